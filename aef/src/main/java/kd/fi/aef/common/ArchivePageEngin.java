package kd.fi.aef.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    public ArchivePageEngin(SchemeEntry entry, OperateOption option) {
        super(entry, option);
    }

    @Override
    protected void write(String fileName, String content) throws IOException {
        super.write(fileName, content);
        if (SysParamConfig.getBoolean("exportvat", false)) {
            String orgUnionCode = BusinessDataServiceHelper.loadSingle(entry.getOrgId(), "bos_org").getString("unioncode");
            File dir = FileUtils.getExportDir(orgUnionCode);
            dir.mkdirs();
            Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
            CacheHelper.getDistributeCache(CacheModule.archive).put(entry.getPageId() + "orgUnionCode", orgUnionCode);
        }
    }
}
