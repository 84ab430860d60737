// Stand-in for the host platform: an entity's metadata.
package kd.bos.entity;

public class MainEntityType {
    private final String appId;
    private final String displayName;

    MainEntityType(String appId, String displayName) {
        this.appId = appId;
        this.displayName = displayName;
    }

    public String getAppId() {
        return appId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
