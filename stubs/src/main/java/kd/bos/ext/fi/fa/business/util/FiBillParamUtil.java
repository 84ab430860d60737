// Stand-in for the host platform: platform parameters, read from the system property bos.<key>.
package kd.bos.ext.fi.fa.business.util;

public class FiBillParamUtil {
    public static boolean getBooleanValue(String appId, String formId, String key, Object org) {
        return Boolean.parseBoolean(System.getProperty("bos." + key));
    }
}
