/*
 * Checks before a run that the archivepath directory exists or can be made, and that it is
 * writable.
 */
package kd.fi.aef.common.util;

import java.io.File;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 归档服务器工具
 */
public class ArchiveUtil {
    /**
     * 检查归档服务器（系统参数 archivepath 指定的目录）：可用时返回空串，否则返回原因。
     */
    public static String getServerConfig(OperateOption option) {
        String path = SysParamConfig.getString("archivepath", "");
        if (StringUtils.isEmpty(path)) {
            return ResManager.loadKDString("未配置归档服务器。", "ArchiveUtil_0", "fi-aef-common", new Object[0]);
        }
        File dir = new File(path);
        // The directory is created first, so a configured but not yet existing path passes if it
        // can be made; the mkdirs result is not used, and the next check decides.
        dir.mkdirs();
        if (!dir.isDirectory() || !dir.canWrite()) {
            // The path fills the localized message's %s.
            return String.format(ResManager.loadKDString("归档服务器不可用：%s", "ArchiveUtil_1", "fi-aef-common", new Object[0]), path);
        }
        return "";
    }
}
