// Stand-in for the platform's node description, read from JVM properties: instance.appIds (a
// comma list, unset for none), instance.appSplit ("true" when apps have their own databases)
// and instance.id.
package kd.bos.instance;

public class Instance {

    public static String[] getAppIds() {
        String appIds = System.getProperty("instance.appIds");
        return appIds == null ? null : appIds.split(",");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("instance.appSplit");
    }

    public static String getInstanceId() {
        return System.getProperty("instance.id", "local");
    }
}
