/*
 * Extends the archive engine's write. When the system parameter exportvat is true, each file is
 * also copied into the org's real-time export directory after it is written to the archive server.
 */
package kd.fi.aef.common;

import java.io.IOException;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.engine.ArchiveEngineImpl;

/**
 * 旧归档引擎：归档同新引擎；实时导出（系统参数 exportvat）开启时，另将每个归档对象写入组织的实时导出，
 * 并将组织统一编码存入页面缓存 orgUnionCode。
 */
public class ArchivePageEngin extends ArchiveEngineImpl {
    /**
     * 组织统一编码，首次写入实时导出时读取
     */
    private String orgUnionCode;

    public ArchivePageEngin(SchemeEntry entry, OperateOption option) {
        super(entry, option);
    }

    @Override
    protected void write(String fileName, String content) throws IOException {
        super.write(fileName, content);
        if (SysParamConfig.getBoolean("exportvat", false)) {
            // The union code is loaded at most once per engine instance and is also published to
            // the page cache under pageId + orgUnionCode.
            if (orgUnionCode == null) {
                orgUnionCode = BusinessDataServiceHelper.loadSingle(entry.getOrgId(), "bos_org").getString("unioncode");
                CacheHelper.getDistributeCache(CacheModule.archive).put(entry.getPageId() + "orgUnionCode", orgUnionCode);
            }
            // The copy goes to the same directory that FileUtils.exportNew later zips and empties
            // for this union code.
            writeFile(FileUtils.getExportDir(orgUnionCode), fileName, content);
        }
    }
}
