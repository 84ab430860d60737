// Stand-in for the host platform: application metadata; an app's id is its number here.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }
}
