// Stand-in for the host platform: resource texts; the text itself is the only language here.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
