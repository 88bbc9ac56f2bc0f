// Stand-in for the platform's system parameter service: the app parameters set on this node are
// the JVM properties named appparam.<key>.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final String PREFIX = "appparam.";

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                params.put(name.substring(PREFIX.length()), System.getProperty(name));
            }
        }
        return params;
    }
}
