/*
 * Reads each archive parameter fresh from the System properties on every call, so a property set
 * at runtime takes effect on the next read.
 */
package kd.fi.aef.common.util;

/**
 * 归档系统参数：取 JVM 系统属性 aef.<参数>，未设置时取默认值。
 */
public class SysParamConfig {
    public static String getString(String key, String defaultValue) {
        return System.getProperty("aef." + key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // Any value other than true, ignoring case, reads as false; only an unset property falls
        // back to the default.
        String value = getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        // Surrounding spaces are trimmed, but a non-numeric value throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
