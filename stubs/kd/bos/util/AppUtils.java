// Stand-in for the platform's app utilities: the apps deployed alone are the comma list in JVM
// property app.deployAlone.
package kd.bos.util;

import java.util.Arrays;

public class AppUtils {

    public static boolean isDeployAloneApp(String appId) {
        return Arrays.asList(System.getProperty("app.deployAlone", "").split(",")).contains(appId);
    }
}
