/*
 * Archives one SchemeEntry as a Callable. call writes either one file for a whole report or one
 * JSON file per object id, each through archive. archive counts successes in the ArchiveResult and
 * passes every outcome to report. report keeps the page's progress counters in the shared archive
 * cache, so several engines for the same page add to the same totals. write is the extension point
 * that ArchivePageEngin overrides.
 */
package kd.fi.aef.logic.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.JudgePageUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.SchemeEntry;

/**
 * 归档引擎：分录中每个对象在归档服务器（系统参数 archivepath）上存为一个文件，内含对象数据与归档模板，
 * 并在页面缓存中更新进度。
 */
public class ArchiveEngineImpl implements Callable<ArchiveResult> {
    private static final Log logger = LogFactory.getLog(ArchiveEngineImpl.class);
    /**
     * The one archive cache shared through CacheHelper; report locks on it.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
    protected final SchemeEntry entry;
    protected final OperateOption option;

    public ArchiveEngineImpl(SchemeEntry entry, OperateOption option) {
        this.entry = entry;
        this.option = option;
    }

    @Override
    public ArchiveResult call() {
        ArchiveResult result = new ArchiveResult();
        String billType = entry.getBillType();
        // A report entry gets one file named by its type plus a generated id; a general-ledger
        // report counts toward progress, a merge report does not.
        if (JudgeBillType.isFinaceRpt(billType) || JudgeBillType.isRptFrom(billType)) {
            // 账表与合并报表整体归档为一个文件
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("billType", billType);
            if (JudgeBillType.isRptFrom(billType)) {
                // The merge report's range string is stored as is, so its JSON ends up escaped
                // inside the file.
                content.put("range", entry.getArchiverange());
            } else {
                content.put("org", entry.getOrgId());
                content.put("periodId", entry.getPeriodId());
                content.put("startperiod", option.getVariableValue("startperiod"));
                content.put("endperiod", option.getVariableValue("endperiod"));
                content.put("booktype", option.getVariableValue("booktype"));
                content.put("printTemplates", entry.getPrintTemplatetag());
            }
            archive(result, entry.getOrgId(), billType + "_" + DBServiceHelper.genStringId(), content, JudgeBillType.isFinaceRpt(billType));
        }
        // A null load result becomes null content, which archive records as a missing-object
        // failure instead of writing a file.
        for (Long id : entry.getIds()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, billType);
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("billType", billType);
            content.put("printsampleId", entry.getPrintsampleId());
            content.put("printType", entry.getPrintType());
            content.put("printTemplates", entry.getPrintTemplatetag());
            content.put("refBillTemplates", entry.getRefBillTempInfo());
            content.put("data", bill);
            archive(result, id, billType + "_" + id, bill == null ? null : content, true);
        }
        // 税务归档中纳税人信息额外归档一次
        if ("tax".equals(option.getVariableValue("archivetype")) && "tcvat_nsrxx".equals(billType)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(entry.getOrgId(), "bos_org");
            archive(result, "nsrxx_" + entry.getOrgId(), "tcvat_nsrxx_org_" + entry.getOrgId(), org, true);
        }
        return result;
    }

    /**
     * 归档一个对象；counted 为 false 的对象（合并报表）不计入进度。
     */
    private void archive(ArchiveResult result, Object pk, String name, Object content, boolean counted) {
        String error = null;
        try {
            // Missing content is thrown and caught below, so it is logged and reported like any
            // write failure.
            if (content == null) {
                throw new KDBizException(ResManager.loadKDString("归档对象不存在。", "ArchiveEngineImpl_0", "fi-aef-common", new Object[0]));
            }
            write(name + ".json", SerializationUtils.toJsonString(content));
            if (counted) {
                result.getSuccessPkIds().add(pk);
            }
        } catch (Exception e) {
            error = name + ": " + e.getMessage();
            result.setIsSuccess(false);
            logger.error(error, e);
        }
        // report runs after both success and failure, so the finished count advances either way.
        report(error, counted);
    }

    protected void write(String fileName, String content) throws IOException {
        writeFile(new File(SysParamConfig.getString("archivepath", ""), entry.getPageId()), fileName, content);
    }

    protected static void writeFile(File dir, String fileName, String content) throws IOException {
        // mkdirs runs on each write, and Files.write replaces an existing file of the same name.
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 更新页面进度：全部对象完成时 isFinish 为 true，有对象失败时 isSuccess 为 false 并记录 errorMsg。
     * 智能调度没有页面，不更新。
     */
    private void report(String error, boolean counted) {
        // Scheduled runs have no page to update.
        if (JudgePageUtil.isFromIntellexec(option)) {
            return;
        }
        String pageId = entry.getPageId();
        // The counters are read, incremented and written under the cache lock, so concurrent
        // engines of one page cannot lose an update.
        synchronized (cache) {
            if (counted) {
                // Failures count as finished too; only successes also raise hasarchievecount.
                cache.put(pageId + "finishedBill", count(pageId + "finishedBill") + 1 + "");
                if (error == null) {
                    cache.put(pageId + "hasarchievecount", count(pageId + "hasarchievecount") + 1 + "");
                } else {
                    String errorMsg = cache.get(pageId + "errorMsg");
                    // Errors accumulate one per line.
                    cache.put(pageId + "errorMsg", errorMsg == null ? error : errorMsg + "\n" + error);
                }
            }
            // An absent allcount reads as 0. E.g. with allcount 3, the third counted object gives
            // 3 >= 3, so isFinish becomes true, and isSuccess is true only if no errorMsg was
            // stored. The check also runs for uncounted objects.
            if (count(pageId + "finishedBill") >= count(pageId + "allcount")) {
                cache.put(pageId + "isFinish", Boolean.TRUE.toString());
                cache.put(pageId + "isSuccess", String.valueOf(cache.get(pageId + "errorMsg") == null));
            }
        }
    }

    private int count(String key) {
        String value = cache.get(key);
        // An absent key reads as 0; a non-numeric value would throw NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }
}
