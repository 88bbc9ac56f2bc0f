package kd.bos.openapi.base.statdata;

import kd.bos.openapi.base.dataservice.OpenApiDataServiceImpl;

public class ApiStatUtil {

    /** The statistics switch of this node: JVM property api_stat, on unless "false". */
    public static boolean getMCApiStatEnable() {
        // Unset or any value but "false" (case ignored) counts as on.
        return !"false".equalsIgnoreCase(System.getProperty("api_stat"));
    }

    /** The statistics switch of the configuration parameters, on unless "false". */
    public static boolean getApiStatEnableParameter() {
        // A missing parameter defaults to "true", so statistics are on.
        return !"false".equalsIgnoreCase(new OpenApiDataServiceImpl().getSysParameter("api_stat", "true"));
    }
}
