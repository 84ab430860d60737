package fi.evtezo.opplugin;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.ArchivePageEngin;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.JudgePageUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.engine.ArchiveEngineImpl;
import kd.fi.bd.util.PeriodUtil;

import org.apache.commons.io.FilenameUtils;

/**
 * @Description: 异步归档服务。归档引擎入口。
 */
public class ArchiveOpService extends EntityOperateService {

    /***
     * 缓存工具
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    /**
     * 归档线程数
     */
    private static final int threadSize = 5;

    /**
     * 归档互斥锁-业务标识
     */
    private static final String ARCHIVE_MUTEX_KEY = "archiveMutexKey";

    /**
     * 归档线程池
     */
    private static final ThreadPool threadPool;

    static {
        // The pool size comes from the system parameter archivethreadsize and falls back to
        // threadSize (5) when the parameter is not set.
        int archivethreadsize = SysParamConfig.getInt("archivethreadsize", threadSize);
        // Only values from 1 to 10 are used as given; anything else falls back to 5, so 8 gives 8
        // threads while 0 or 12 give 5. The pool is static, so it is sized once when the class
        // loads and every instance of this service shares it.
        threadPool = ThreadPools.newFixedThreadPool("fi/evtezo/ArchiveEngin", (archivethreadsize >= 1 && archivethreadsize <= 10) ? archivethreadsize : threadSize);
    }

    private static final Log logger = LogFactory.getLog(ArchiveOpService.class);

    /**
     * Adds the scheme header and entry fields that executeOperate, isFa and buildOption read from
     * the passed schemes (enable, archivetype, the entry bill type), on top of whatever the base
     * class requests.
     */
    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        fieldKeys.add("name");
        fieldKeys.add("org");
        fieldKeys.add("enable");
        fieldKeys.add("archivetype");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.billtype");
        fieldKeys.add("entryentity.archivetype");
        fieldKeys.add("entryentity.archiverange");
        fieldKeys.add("entryentity.isneedattachfile");
        fieldKeys.add("entryentity.archiveperiod");
        fieldKeys.add("entryentity.printsampleid");
        fieldKeys.add("entryentity.largesamplejson");
        fieldKeys.add("entryentity.largesamplejson_tag");
        fieldKeys.add("entryentity.datefield");
    }

    /**
     * The order is fixed: server configuration check, then page-driven archiving, then scheduled
     * archiving. Each path returns or throws before the next one can run.
     */
    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        OperateOption option = getOption();
        String pageId = null;
        // Only archive-page requests carry a page id at this point, so the configuration error can
        // be cached for that page; on other paths pageId stays null until the scheduled loop
        // creates one.
        if (JudgePageUtil.isFromArchievePage(option)) {
            pageId = option.getVariableValue("pageId");
        }
        // A non-empty message means the archive server is not usable. Scheduled runs get a fatal
        // operation error, archive-page runs get the message in the cache with the run marked
        // finished and failed, and all other callers get an exception.
        String message = ArchiveUtil.getServerConfig(option);
        if (!StringUtils.isEmpty(message)) {
            if (JudgePageUtil.isFromIntellexec(option)) {
                addErrorInfo(message);
                return;
            }
            if (JudgePageUtil.isFromArchievePage(option)) {
                createCacheInfo(pageId, true, false, message);
                return;
            }
            throw new KDBizException(message);
        }


        // Page-driven runs archive exactly once with the option as sent. Any exception is logged
        // and rethrown with its full stack trace as the message, so the caller sees where it
        // failed.
        if (JudgePageUtil.isFromArchievePage(option) || JudgePageUtil.isFromMergeRptArchivePage(option)) {
            try {
                archieveFromArchievePage(option, pageId);
            } catch (Exception e) {
                String stackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error(stackTraceMessage);
                throw new KDBizException(stackTraceMessage);
            }
            return;
        }

        // Scheduled path. Disabled schemes are skipped without any message; each enabled scheme is
        // archived for every organization in the scheduling scheme.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.getBoolean("enable")) {//判断方案是否可用
                //判断当前方案是否包含资产卡片
                boolean isFa = isFa(dynamicObject);
                // Stored as the text "true" or "false"; getLockKey parses it back to decide
                // whether the lock key includes the depreciation use.
                option.setVariableValue("isFa", isFa + "");
                // One new page id per scheme, shared by all of that scheme's organization runs, so
                // their cache keys share one prefix.
                pageId = DBServiceHelper.genStringId();
                //构建普通归档Options
                buildOption(option, dynamicObject);
                //获取智能调度方案
                Long pk = Long.valueOf(option.getVariableValue("gl_intellexecschema"));
                DynamicObject intelScheme = BusinessDataServiceHelper.loadSingle(pk, "gl_intellexecschema");
                if (intelScheme == null) {
                    throw new KDBizException(ResManager.loadKDString("不存在智能核算调度方案。", "ArchiveOpService_0", "fi-aef-opplugin", new Object[0]));
                }
                DynamicObjectCollection orgls = (DynamicObjectCollection) intelScheme.get("orgentryentity");
                if (orgls == null || orgls.isEmpty()) {//判断方案内组织是否为空
                    throw new KDBizException(ResManager.loadKDString("请先配置智能核算调度组织。", "ArchiveOpService_1", "fi-aef-opplugin", new Object[0]));
                }
                //权限校验
                HasPermOrgResult userPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
                // Users with permission on all organizations skip the check. For everyone else,
                // every organization in the scheduling scheme must be in the archive permission
                // set, and the first one that is missing aborts the whole scheme before any
                // organization is archived.
                if (!userPermOrgs.hasAllOrgPerm()) {
                    HasPermOrgResult archivePermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "15", "aef", "aef_archive", "/=N=NAA4+3V2");
                    for (DynamicObject orgEntry : orgls) {
                        if (!archivePermOrgs.getHasPermOrgs().contains(orgEntry.getLong("orgid.id"))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s无权限。", "ArchiveOpService_2", "fi-aef-opplugin", new Object[0]), orgEntry.getString("orgid.name")));
                        }
                    }
                }
                // Organizations are archived one after another with the same option object. Each
                // pass overwrites org and pageId, while variables written during an earlier pass
                // stay in the option unless the next pass writes them again.
                for (DynamicObject orgEntry : orgls) {//获取方案配置的多组织 按组织循环归档
                    option.setVariableValue("org", orgEntry.getString("orgid.id"));
                    option.setVariableValue("pageId", pageId);
                    archieveFromArchievePage(option, pageId);
                }
            }
        }
    }

    /**
     * 功能描述: 通过归档方案构造OperateOption
     *
     * @param option        操作参数option
     * @param archiveScheme 归档方案
     * @return:
     */
    private void buildOption(OperateOption option, DynamicObject archiveScheme) {
        // 设置方案id
        option.setVariableValue("archiveplan", archiveScheme.getString("id"));
        // 归档类型
        String archivetype = archiveScheme.getString("archivetype");
        option.setVariableValue("archivetype", archivetype);
        // 根据分录单据标识,获取应用id(provider)
        DynamicObjectCollection archiveSchemeEntry = archiveScheme.getDynamicObjectCollection("entryentity");
        // Only the first entry with a non-blank bill type decides app_id. buildAiOption later
        // compares app_id with "gl" and "cas" to choose how periods are derived.
        for (DynamicObject dyn : archiveSchemeEntry) {
            String billTypeNumber = dyn.getString("billtype.number");
            if (StringUtils.isNotBlank(billTypeNumber)) {
                // The entity metadata of the bill type supplies the application id that is stored
                // in the option.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billTypeNumber);
                String appId = dataEntityType.getAppId();
                option.setVariableValue("app_id", appId);
                break;
            }
        }
    }

    /***
     * 功能描述: 页面归档走新归档方式
     *
     * @param option  操作参数option
     * @param pageId  页面缓存id
     * @return:
     */
    private void archieveFromArchievePage(OperateOption option, String pageId) {
        // Collects one future per submitted task so the results can be awaited after all tasks
        // have started.
        List<Future<ArchiveResult>> resultList = new ArrayList<>(16);
        List<SchemeEntry> schemes;

        // Merged-report requests build a single entry from option values and take the page id from
        // the option rather than from the argument.
        if (option.containsVariable("mergeRptArchivePage")) {
            pageId = option.getVariableValue("pageId");
            schemes = buildSchemesByMergeRpt(option);
            boolean isMergeRptArchiveCheckAuth = SysParamConfig.getBoolean("isMergeRptArchiveCheckAuth", false);
            option.setVariableValue("isMergeRptArchiveCheckAuth", Boolean.toString(isMergeRptArchiveCheckAuth));
        } else {
            // Other requests reload the scheme by the archiveplan id. That id is written by
            // buildOption on the scheduled path and is expected in the option on the page path.
            DynamicObject schemeDynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(option.getVariableValue("archiveplan")), "aef_archivescheme");
            DynamicObjectCollection archiveSchemeEntry = schemeDynamicObject.getDynamicObjectCollection("entryentity");

            boolean isSupportGeneralledgerNew = SysParamConfig.getBoolean("support_gl_rpt_generalledger_new", false);
            option.setVariableValue("support_gl_rpt_generalledger_new", Boolean.toString(isSupportGeneralledgerNew));
            // An XBRL pilot scheme is marked in the option with "1". Real-time export (exportvat)
            // is only allowed with such a scheme: otherwise the cache is marked finished and
            // failed with the reason before the exception, so a page polling the cache also sees
            // the result.
            if (schemeDynamicObject.getBoolean("isxbrlpilot")) {
                option.setVariableValue("isxbrlpilot", "1");
            } else if (SysParamConfig.getBoolean("exportvat", false)) {
                pageId = option.getVariableValue("pageId");
                cache.put(pageId + "isFinish", Boolean.TRUE.toString());
                cache.put(pageId + "isSuccess", Boolean.FALSE.toString());
                cache.put(pageId + "errorMsg", ResManager.loadKDString("实时导出只能选择电子凭证试点方案。", "ArchiveOpService_12",
                        "fi-aef-opplugin", new Object[0]));
                throw new KDBizException(ResManager.loadKDString("实时导出只能选择电子凭证试点方案。", "ArchiveOpService_12",
                        "fi-aef-opplugin", new Object[0]));
            }
            // Building and splitting are treated as one step. On any failure the page cache gets
            // finished, failed and an error text that includes the exception message, and the same
            // text is thrown.
            try {
                schemes = buildSchemes(archiveSchemeEntry, option);
                schemes = SplitDataUtil.splitData(schemes, option);
            } catch (Exception e) {
                pageId = option.getVariableValue("pageId");
                cache.put(pageId + "isFinish", Boolean.TRUE.toString());
                cache.put(pageId + "isSuccess", Boolean.FALSE.toString());
                logger.error("切分归档方案失败", e);
                cache.put(pageId + "errorMsg", String.format(ResManager.loadKDString("切分归档方案失败：%s", "ArchiveOpService_10", "fi-aef-opplugin", new Object[0]), e.getMessage()));
                throw new KDBizException(String.format(ResManager.loadKDString("切分归档方案失败：%s", "ArchiveOpService_10", "fi-aef-opplugin", new Object[0]), e.getMessage()));
            }
        }
        logger.info("schemes.size :{}", schemes.size());
        // No entries to archive ends the run as finished but unsuccessful, with no error message,
        // no lock and no tasks.
        if (schemes.isEmpty()) {
            pageId = option.getVariableValue("pageId");
            cache.put(pageId + "isFinish", Boolean.TRUE.toString());
            cache.put(pageId + "isSuccess", Boolean.FALSE.toString());
            return;
        }
        // Expected record count. Each finance-report entry counts 1, entries that isRptFrom
        // accepts count 0, and all others count their ids, plus 1 for a tcvat_nsrxx entry in a tax
        // run. Example: a finance report, a voucher entry with 120 ids and a tcvat_nsrxx tax entry
        // with 3 ids give 1 + 120 + 3 + 1 = 125.
        int allcount = 0;
        for (SchemeEntry scheme : schemes) {
            String billType = scheme.getBillType();
            if (JudgeBillType.isFinaceRpt(billType)) {
                allcount++;
                continue;
            }
            if (!JudgeBillType.isRptFrom(billType)) {
                allcount += scheme.getIds().size();
                if ("tax".equals(option.getVariableValue("archivetype")) && scheme.getBillType().equals("tcvat_nsrxx")) {
                    allcount += 1;
                }
            }
        }
        logger.info("allcount :{}", allcount);
        // The total is written under the page id so the page can compare it with hasarchievecount
        // later.
        cache.put(pageId + "allcount", allcount + "");
        // isReverse and the current trace id are put into the option that every submitted task
        // receives.
        option.setVariableValue("isReverse", "1");
        option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());
        //获取分账簿参数值
        getIsSplitBookParam(option);
        // With support_fi_archive_new on (the default) and real-time export off, each entry runs
        // on ArchiveEngineImpl; otherwise it runs on ArchivePageEngin.
        boolean isSupport = SysParamConfig.getBoolean("support_fi_archive_new", true);
        // Chooses between the platform's ThreadService task pool and this class's static pool for
        // every task of this run.
        boolean enablePlatformThreadPool = FiBillParamUtil.getBooleanValue("83bfebc8000002ac", "/T89/HOQNVSV","enableplatformthreadpool",null);

        //互斥锁校验
        long schemeId = schemes.get(0).getSchemeId();
        final DLock dLock = requireMutexFromDLock(option, schemeId);
        // A null lock means another run holds the same key. The page gets finished, failed and the
        // message, the operation result is set to failed, and the exception stops the run.
        if (Objects.isNull(dLock)) {
            //未取得锁，缓存结束、失败与错误信息并报错
            String message = ResManager.loadKDString("当前操作归档的数据已被锁定，请稍后再试。", "AbstractArchiveLogicUnit_2", "fi-aef-common", new Object[0]);
            createCacheInfo(pageId, true, false, message);
            throw new KDBizException(message);
        }

        // One task per SchemeEntry. Every task gets the same option object, so the option must be
        // complete before this loop starts.
        for (SchemeEntry scheme : schemes) {
            Future<ArchiveResult> future;
            if (isSupport && !SysParamConfig.getBoolean("exportvat", false)) {
                if (enablePlatformThreadPool){
                    future = ThreadService.submit(new ArchiveEngineImpl(scheme, option), TaskType.AEF_ARCHIVE_TASK);
                }else {
                    future = threadPool.submit(new ArchiveEngineImpl(scheme, option));
                }
            } else {
                if (enablePlatformThreadPool){
                    future = ThreadService.submit(new ArchivePageEngin(scheme, option), TaskType.AEF_ARCHIVE_TASK);
                }else {
                    future = threadPool.submit(new ArchivePageEngin(scheme, option));
                }
            }
            resultList.add(future);
        }
        // For scheduled runs the progress keys of this page id are removed as soon as all tasks
        // are submitted, before their results are awaited.
        if (JudgePageUtil.isFromIntellexec(option)) {
            cache.remove(pageId + "isFinish");
            cache.remove(pageId + "isSuccess");
            cache.remove(pageId + "hasarchievecount");
            cache.remove(pageId + "allcount");
            cache.remove(pageId + "errorMsg");
            cache.remove(pageId + "finishedBill");
        }
        // The result starts as success so that only a failing or unreadable task can turn it to
        // failure.
        getOperationResult().setSuccess(true);
        int successPkIdsSize = 0;
        // Each get() blocks until its task ends. The result starts as success and turns to failure
        // if any task reports failure or its result cannot be read; such a task adds no count.
        for (Future<ArchiveResult> taskResult : resultList) {
            try {
                if (!taskResult.get().getIsSuccess()) {
                    getOperationResult().setSuccess(false);
                }
                // The future is already complete after the first get(), so the second call returns
                // the same result. A task that reports failure still adds its success ids.
                // Example: tasks with 50 and 30 success ids, the second one failed, give a failed
                // result and a count of 80.
                successPkIdsSize += taskResult.get().getSuccessPkIds().size();
            } catch (Exception e) {
                // 单个任务结果获取失败时归档失败
                getOperationResult().setSuccess(false);
            }
        }
        // The lock is released only after every future has been awaited, so it covers the whole
        // run of all tasks.
        dLock.unlock();
        // Written after the scheduled-run cleanup above, so this key stays in the cache on both
        // paths.
        cache.put(pageId + "hasarchievecount", successPkIdsSize + "");
        // Real-time export: the organization code is read from the cache under this page id, the
        // export is produced, and the zip is stored and its URL cached under exporturl.
        if (SysParamConfig.getBoolean("exportvat", false)) {
            String orgUnionCode = cache.get(pageId + "orgUnionCode");
            Map<String, String> result = FileUtils.exportNew(orgUnionCode);
            if (!result.isEmpty()) {
                String filePath = result.get("fileName");
                if (StringUtils.isNotBlank(filePath)) {
                    // The path is rebuilt from its directory part and file name before the file is
                    // opened for upload.
                    try (InputStream in = new BufferedInputStream(new FileInputStream(FilenameUtils.getFullPath(filePath) + FilenameUtils.getName(filePath)))) {
                        String url = FileUtils.saveAsUrl(in, "receiver_" + orgUnionCode + "_" + System.currentTimeMillis() + ".zip");
                        cache.put(pageId + "exporturl", url);
                    } catch (IOException e) {
                        // An I/O failure becomes a business exception. Because of the finally
                        // block the local export file is deleted whether or not the upload
                        // succeeded.
                        throw new KDBizException(e.getMessage());
                    } finally {
                        FileUtils.deleteFile(filePath);
                    }
                }
            }
        }

    }

    /**
     * 互斥锁校验
     *
     * @param option
     * @param schemeId
     * @return
     */
    private DLock requireMutexFromDLock(OperateOption option, long schemeId) {
        // Holds the error log row written when the lock cannot be taken.
        List<DynamicObject> errDynObjList = new ArrayList<>(1);

        String archiveType = option.getVariableValue("archivetype");

        // The key depends on the archive type; see getLockKey for what each type includes.
        String uniqueKey = getLockKey(option, archiveType, schemeId);
        // When tryLock succeeds, the held lock is returned and the caller must unlock it.
        DLock dLock = DLock.create(uniqueKey).fastMode();
        if (dLock.tryLock()) {
            logger.info("获取到了锁：{}", uniqueKey);
            return dLock;
        }
        // The failure message names the archive type and the exact key that was busy.
        String messageTemplate = ResManager.loadKDString("归档类型：%1$s，获取锁失败：%2$s。",
                "ArchiveOpService_17", "fi-aef-opplugin", new Object[0]);
        String errorMsg = String.format(messageTemplate, archiveType, uniqueKey);

        // 记录获取锁失败日志
        errDynObjList.add(LogUtil.generateArchiveErrorLog("", 0L, schemeId, "1", "",
                errorMsg));
        // The failure is both logged and saved as an archive error log row below.
        logger.error("获取不到锁：{}", uniqueKey);

        // The list always holds the one row added above on this path, so this check always passes.
        if (CollectionUtils.isNotEmpty(errDynObjList)){
            // The log row is saved in its own new transaction, so it does not depend on the
            // caller's transaction. A save failure only marks that transaction for rollback and is
            // swallowed, and the method still returns null.
            try (TXHandle tx = TX.requiresNew("ArchiveOpService")) {
                try {
                    LogUtil.saveErrorLog(errDynObjList);
                }catch (Exception e){
                    tx.markRollback();
                }
            }
        }
        return null;
    }

    /**
     * 按归档类型区分维度，返回归档互斥锁标识。
     *
     * @param option
     * @param archiveType
     * @param schemeId
     * @return
     */
    private String getLockKey(OperateOption option, String archiveType, long schemeId) {
        // Archive types other than the four handled below leave this empty, so all such runs share
        // the single key "archiveMutexKey:".
        String uniqueKey = "";
        // Finance keys are scoped by organization, plus either the depreciation use (asset cards)
        // or the book type (general ledger). Example: org 1001 with book type 7 gives
        // "archiveMutexKey:finance:1001:7"; cash runs without a book type give
        // "archiveMutexKey:finance:1001".
        if ("finance".equals(archiveType)) {
            boolean isFa = Boolean.parseBoolean(option.getVariableValue("isFa"));
            // org must be a numeric string here; otherwise parsing throws before any lock is
            // taken.
            long orgId = Long.parseLong(option.getVariableValue("org"));
            if (isFa) {
                // fadepreuse is written by setFa during scheduled runs.
                String depreUseId = option.getVariableValue("fadepreuse");
                uniqueKey = archiveType + ":" + orgId + ":" + depreUseId;
            } else {
                String bookType = "";
                // The booktype value is written by buildAiOption for scheduled GL entries, and
                // that happens before the lock key is built.
                if (option.containsVariable("booktype")) {
                    bookType = option.getVariableValue("booktype");
                }
                if (!"".equals(bookType)) {
                    // 核算账表
                    uniqueKey = archiveType + ":" + orgId + ":" + bookType;
                } else {
                    // 现金
                    uniqueKey = archiveType + ":" + orgId;

                }
            }
        } else if ("bill".equals(archiveType)) {
            // Bill runs lock per organization only, so two bill schemes for the same organization
            // exclude each other.
            long orgId = Long.parseLong(option.getVariableValue("org"));
            uniqueKey = archiveType + ":" + orgId;
        } else if ("reportform".equals(archiveType)) {
            // Report-form keys use the scheme id with the consolidation scene and year, using
            // empty text when either is absent. Example: scheme 55 with neither gives
            // "archiveMutexKey:reportform:55::".
            String bcmScene = "";
            if (option.containsVariable("bcmscene")) {
                bcmScene = option.getVariableValue("bcmscene");
            }
            String bcmFy = "";
            if (option.containsVariable("bcmfy")) {
                bcmFy = option.getVariableValue("bcmfy");
            }
            uniqueKey = archiveType + ":" + schemeId + ":" + bcmScene + ":" + bcmFy;
        } else if ("tax".equals(archiveType)) {
            // Tax keys use the organization text as given, without parsing it.
            String org = option.getVariableValue("org");
            uniqueKey = archiveType + ":" + org;
        }

        // The common prefix keeps these keys apart from other uses of the same lock service.
        return ARCHIVE_MUTEX_KEY + ":" + uniqueKey;
    }

    /**
     * Copies the issplitbook system parameter (default true) into the option as "true" or "false"
     * for the tasks.
     */
    private void getIsSplitBookParam(OperateOption option) {
        boolean isSplitBook = SysParamConfig.getBoolean("issplitbook", true);
        option.setVariableValue("issplitbook", Boolean.toString(isSplitBook));
    }

    /**
     * 功能描述: 构造页面归档方案
     *
     * @param archiveSchemeEntry 归档方案分录
     * @param option             操作参数option
     * @return: java.util.List<kd.fi.aef.entity.SchemeEntry>
     */
    private List<SchemeEntry> buildSchemes(DynamicObjectCollection archiveSchemeEntry, OperateOption option) {
        // Returns one SchemeEntry for each entry that can be archived. Entries without a usable
        // template are left out and named in a message.
        List<SchemeEntry> schemes = new ArrayList<>();
        // Report-form schemes are rejected for scheduled runs. Otherwise they yield one aef_rpt
        // entry per scheme entry, without any template check, with the range taken from
        // largesamplejson_tag.
        if ("reportform".equals(option.getVariableValue("archivetype"))) {
            if (JudgePageUtil.isFromIntellexec(option)) {
                throw new KDBizException(ResManager.loadKDString("暂不支持合并报表智能方案归档", "ArchiveOpService_13", "fi-aef-opplugin", new Object[0]));
            }

            boolean isMergeRptArchiveCheckAuth = SysParamConfig.getBoolean("isMergeRptArchiveCheckAuth", false);
            option.setVariableValue("isMergeRptArchiveCheckAuth", Boolean.toString(isMergeRptArchiveCheckAuth));

            //合并报表查询
            for (DynamicObject scheme : archiveSchemeEntry) {
                SchemeEntry entry = new SchemeEntry();
                // The scheme id is the primary key of the entry's parent, which is the scheme
                // header, converted through its text form.
                entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
                entry.setPageId(option.getVariableValue("pageId"));
                entry.setUploadWay(option.getVariableValue("uploadway"));
                entry.setArchiverange(scheme.getString("largesamplejson_tag"));
                entry.setBillType("aef_rpt");
                schemes.add(entry);
            }
            return schemes;
        }

        // Maps each enabled template number to 1 or 2 (see getTemplateStatusMap). A number missing
        // from the map counts as an unusable template.
        Map<String, Integer> templateStatusMap = getTemplateStatusMap(archiveSchemeEntry);
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档所有分录模板为：{}", "ArchiveOpService_14", "fi-aef-opplugin", new Object[0]), templateStatusMap);
        Set<String> noTemplatebill = new HashSet<>();
        //单据查询
        for (DynamicObject scheme : archiveSchemeEntry) {
            SchemeEntry entry = new SchemeEntry();
            String printsampleId = scheme.getString("printsampleid");//模板id
            String printtemplate_tag = scheme.getString("printtemplate_tag");//模板多选
            List<String> templatenumbers = new ArrayList<>(2);
            List<PrintTemplate> templateList = new ArrayList<>(2);
            // The multi-template selection is kept only for templates in the map, each gets its
            // print type from the map, and the filtered list is written back to the entry as JSON.
            if (StringUtils.isNotBlank(printtemplate_tag)) {
                templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag, PrintTemplate.class);

                templateList = templateList.stream()
                        .filter(template -> templateStatusMap.containsKey(template.getTemplateNumber()))
                        .collect(Collectors.toList());
                if (templateList.size() > 0) {
                    for (PrintTemplate printTemplate : templateList) {
                        printTemplate.setPrintType(templateStatusMap.get(printTemplate.getTemplateNumber()));
                    }
                }

                templatenumbers = templateList
                        .stream()
                        .map(PrintTemplate::getTemplateNumber)
                        .collect(Collectors.toList());
                entry.setPrintTemplatetag(SerializationUtils.toJsonString(templateList));
            }
            // The bill type comes from the entry and is reused by every branch below.
            String billType = scheme.getString("billtype.number");

            String archiveType = option.getVariableValue("archivetype");
            // Tax entries are built entirely by buildTaxEntry and appended to the result whatever
            // that method decided.
            if ("tax".equals(archiveType)) {
                buildTaxEntry(entry, option, scheme, templateStatusMap, noTemplatebill);
                schemes.add(entry);
            } else {
                // Electronic statements in an XBRL pilot run skip the template check and take
                // their fields from buildElecEntry.
                if (option.containsVariable("isxbrlpilot") && "bei_elecstatement".equals(billType)) {
                    entry.setBillType(billType);
                    MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
                    String appid = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
                    entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
                    entry.setApplicationId(appid);
                    buildElecEntry(entry, option, scheme);
                    schemes.add(entry);
                } else {
                    Set<String> allTemplateNumbers = templateStatusMap.keySet();
                    // Keeps only the multi-selected numbers that have a status. When a tag was
                    // present this list was already filtered above.
                    templatenumbers.retainAll(allTemplateNumbers);
                    // The entry is kept when its single template is usable or any multi-selected
                    // template is. Example: print sample "T1" missing from the map but a tag with
                    // "T2" at status 2 is kept; if neither is usable, the bill type is noted and
                    // the entry is dropped.
                    if (templateStatusMap.containsKey(printsampleId) || templatenumbers.size() > 0) {
                        entry.setBillType(billType);
                        MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
                        String applicationId = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
                        entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
                        entry.setApplicationId(applicationId);
                        entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
                        entry.setPrintsampleId(printsampleId);
                        // The single-template print type is set only when a print sample id
                        // exists. It is null when only a multi-selected template matched.
                        if (StringUtils.isNotBlank(printsampleId)) {
                            entry.setPrintType(templateStatusMap.get(printsampleId));//原模板
                        }
                        entry.setArchieveAttach(scheme.getString("isneedattachfile"));
                        entry.setAttachtabJson(scheme.getString("attachtabJson"));
                        entry.setPageId(option.getVariableValue("pageId"));
                        entry.setUploadWay(option.getVariableValue("uploadway"));
                        // Only bill archiving reads the date field and range JSON from the entry.
                        if ("bill".equals(option.getVariableValue("archivetype"))) {
                            entry.setDateField(scheme.getString("datefield"));
                            entry.setArchiverange(scheme.getString("archiverangejson"));
                        }
                        //总账凭证需设置组织间模板
                        if ("gl_voucher".equals(billType)) {
                            String largesamplejson_tag = scheme.getString("largesamplejson_tag");
                            if (!StringUtils.isEmpty(largesamplejson_tag)) {
                                Map<String, String> map = new HashMap<>(16);
                                Map<String, Printsample> refBillInfoMap = new HashMap<>(16);
                                List<Printsample> list = SerializationUtils.fromJsonStringToList(largesamplejson_tag, Printsample.class);
                                for (Printsample printsample : list) {
                                    map.put(printsample.getBillType(), printsample.getRefbillsampleid());
                                    refBillInfoMap.put(printsample.getBillType(), printsample);
                                }
                                entry.setRefBillTempInfo(map);
                                entry.setRefBillAllInfo(refBillInfoMap);
                            }
                        }
                        //智能调度构造归档日期
                        if (JudgePageUtil.isFromIntellexec(option)) {
                            String aiRange = scheme.getString("aiarchive");
                            buildAiOption(option, aiRange, archiveType, billType);
                            // The period id comes from buildAiOption and is "0" when no earlier
                            // period exists.
                            if ("finance".equals(archiveType)) {
                                // The finance period is read from startperiod, which is "0" when
                                // no usable earlier period exists.
                                entry.setPeriodId(Long.parseLong(option.getVariableValue("startperiod")));
                            }
                            if ("bill".equals(archiveType)) {
                                // The map holds exactly one pair, start date to end date, and is
                                // stored Base64-serialized on the entry.
                                Map<Date, Date> intelldateMap = new HashMap<>(2);
                                // Start dates are parsed as yyyy-MM-dd and keep the start of that
                                // day.
                                Date startDate = DateUtil.stringToDate(option.getVariableValue("startdate"), "yyyy-MM-dd");
                                // The end date is read with 23:59:59 so the range covers the
                                // whole last day.
                                Date endDate = DateUtil.stringToDate(option.getVariableValue("enddate") + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                                intelldateMap.put(startDate, endDate);
                                entry.setIntelldateJson(SerializationUtils.serializeToBase64(intelldateMap));
                            }
                        }
                        schemes.add(entry);
                    } else {
                        noTemplatebill.add(billType);
                    }
                }
            }
        }
        // Display names are joined with commas and the trailing comma is cut off, so "A,B,"
        // becomes "A,B".
        if (!noTemplatebill.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String s : noTemplatebill) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(s);
                sb.append(type.getDisplayName()).append(',');
            }
            // A scheduled run fails on any bill type without a template. A page run only caches
            // the message under nothavetemplate and keeps the remaining entries.
            if (JudgePageUtil.isFromIntellexec(option)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s没有可用模板。", "ArchiveOpService_3", "fi-aef-opplugin", new Object[0]), sb.substring(0, sb.length() - 1)));
            } else {
                cache.put(option.getVariableValue("pageId") + "nothavetemplate", String.format(ResManager.loadKDString("%s没有可用模板。", "ArchiveOpService_3", "fi-aef-opplugin", new Object[0]), sb.substring(0, sb.length() - 1)));
            }
        }
        return schemes;
    }

    /**
     * 查询模板信息
     */
    private Map<String, Integer> getTemplateStatusMap(DynamicObjectCollection archiveSchemeEntry) {
        // Collects every single and multi-selected template number of all entries, looks up the
        // enabled ones in bas_manageprinttpl (status 1), then looks up the rest in
        // bos_manageprinttpl (status 2). Example: T1 enabled in the first table gives 1, T2
        // enabled only in the second gives 2, and a disabled or unknown T3 is absent.
        Map<String, Integer> map = new HashMap<>();
        List<String> allList = new ArrayList<>();
        for (DynamicObject schemeEntry : archiveSchemeEntry) {
            String printFormId = schemeEntry.getString("printsampleid");//模板id
            String printtemplate_tag = schemeEntry.getString("printtemplate_tag");//模板多选
            if (StringUtils.isNotBlank(printFormId)) {
                allList.add(printFormId);
            }
            if (StringUtils.isNotBlank(printtemplate_tag)) {
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag, PrintTemplate.class);
                List<String> templatenumbers = templateList
                        .stream()
                        .map(PrintTemplate::getTemplateNumber)
                        .collect(Collectors.toList());
                allList.addAll(templatenumbers);
            }
        }
        List<String> oldList = new ArrayList<>();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter oldNumberFilter = new QFilter("printtplid.number", "in", allList);
        DynamicObjectCollection printsamples = QueryServiceHelper.query("bas_manageprinttpl", "printtplid.number,enable", new QFilter[]{enableFilter, oldNumberFilter});
        for (DynamicObject printsample : printsamples) {
            oldList.add(printsample.getString("printtplid.number"));
            map.put(printsample.getString("printtplid.number"), 1);
        }
        // Removes every occurrence of the numbers already found, so the second query asks only for
        // the rest.
        allList.removeAll(oldList);
        QFilter newNumberFilter = new QFilter("printtplid.number", "in", allList);
        DynamicObjectCollection newPrintsamples = QueryServiceHelper.query("bos_manageprinttpl", "printtplid.number,enable", new QFilter[]{enableFilter, newNumberFilter});
        for (DynamicObject printsample : newPrintsamples) {
            // Status 1 is never overwritten by a later match in the second table.
            if (!map.containsKey(printsample.getString("printtplid.number"))) {
                map.put(printsample.getString("printtplid.number"), 2);
            }
        }
        return map;
    }

    /**
     * Writes the finish and success flags for the page, and the message only on failure. It always
     * sets the operation result to failed, whatever isSuccess says.
     */
    private void createCacheInfo(String pageId, boolean isFinish, boolean isSuccess, String msg) {

        cache.put(pageId + "isFinish", String.valueOf(isFinish));
        cache.put(pageId + "isSuccess", String.valueOf(isSuccess));
        if (!isSuccess) {
            cache.put(pageId + "errorMsg", msg);
        }
        getOperationResult().setSuccess(false);

    }

    /***
     * 功能描述: 企业智能核算归档方法的失败返回处理
     *
     * @param str  错误信息
     * @return:
     */
    private void addErrorInfo(String str) {
        // Reports the text as a fatal error on the operation result, using the same text for
        // message and title, for scheduled callers that read errors from the result instead of the
        // cache.
        OperateErrorInfo errorInfo = new OperateErrorInfo(str, ErrorLevel.FatalError, 0);
        errorInfo.setMessage(str);
        errorInfo.setTitle(str);
        getOperationResult().addErrorInfo(errorInfo);
    }

    /***
     * 功能描述: 正式获取智能核算，存放OptionVariableValue里，供后续使用
     *
     * @param  option 操作参数option
     * @param aiRange   归档范围
     * @param archiveType 归档类型
     * @param billType  单据类型
     * @return:
     */
    private void buildAiOption(OperateOption option, String aiRange, String archiveType, String billType) {
        // Requires org to be set as a numeric string; every branch below works for this one
        // organization.
        long orgId = Long.parseLong(option.getVariableValue("org"));
        // With controlperiodselect on (the default) periods follow the book's current period; when
        // it is off they follow the period that contains today.
        boolean isControlPeriodSelect = SysParamConfig.getBoolean("controlperiodselect", true);
        switch (archiveType) {
            case "finance":
                // Asset cards use the asset book periods. Other finance entries use general ledger
                // or cash periods depending on app_id, and any other app sets no period at all.
                if ("fa_card_fin".equals(billType)) {
                    setFa(orgId, aiRange, option, isControlPeriodSelect);
                } else {
                    String appId = option.getVariableValue("app_id");
                    if ("gl".equals(appId)) {
                        Long booktypeId = getBook(orgId);
                        // booktype is stored before the period lookup because getLockKey later
                        // includes it in the finance lock key.
                        option.setVariableValue("booktype", booktypeId.toString());
                        setPeriod4Gl(orgId, booktypeId, aiRange, option, isControlPeriodSelect);
                    } else if ("cas".equals(appId)) {
                        setPeriod4Cas(option, aiRange, orgId, isControlPeriodSelect);
                    }
                }
                break;
            case "bill":
                // aiRange "2" uses the getBBefore... date pair and any other value uses the
                // getBefore... pair. Both are written as text and parsed later as yyyy-MM-dd.
                if ("2".equals(aiRange)) {
                    option.setVariableValue("startdate", DateUtil.getBBeforeFirstMonthdate());
                    option.setVariableValue("enddate", DateUtil.getBBeforeLastMonthdate());
                } else {
                    option.setVariableValue("startdate", DateUtil.getBeforeFirstMonthdate());
                    option.setVariableValue("enddate", DateUtil.getBeforeLastMonthdate());
                }
                break;
            // Report forms are also rejected here, for callers that reach this method directly.
            case "reportform":
                throw new KDBizException(ResManager.loadKDString("暂不支持合并报表智能方案归档", "ArchiveOpService_13", "fi-aef-opplugin", new Object[0]));
            default:
                break;
        }
    }

    private void setPeriod4Cas(OperateOption option, String aiRange, long orgId, boolean isControlPeriodSelect) {
        // Reads the initialized cash management setup of the organization. The current period must
        // be set and differ from the start period; otherwise the organization has nothing to
        // archive and an exception is thrown.
        QFilter orgQFilter = new QFilter("org", "=", orgId);
        QFilter isFinishInitQFilter = new QFilter("isfinishinit", "=", Boolean.TRUE);
        DynamicObject bookDynObj = QueryServiceHelper.queryOne("cas_cashmgtinit",
                "startperiod, currentperiod, periodtype", new QFilter[]{orgQFilter, isFinishInitQFilter});
        if (Objects.nonNull(bookDynObj) &&
                bookDynObj.getLong("currentperiod") != 0 &&
                bookDynObj.getLong("currentperiod") != bookDynObj.getLong("startperiod")) {
            DynamicObject beforePeriod;
            // Adjustment periods are excluded in both lookups (false). If the previous period is
            // an adjustment period the result is null instead of an earlier period.
            if (isControlPeriodSelect) {
                beforePeriod = getPreviousPeriod(bookDynObj.get("currentperiod"), false);
            } else {
                DynamicObject currentperiod = PeriodUtil.getPeriodByDate(new Date(), bookDynObj.getLong("periodtype"));
                beforePeriod = getPreviousPeriod(currentperiod.getLong("id"), false);
            }
            if (Objects.nonNull(beforePeriod)) {
                // aiRange "1" archives the previous period and "2" the one before it; any other
                // value writes no period. Example: current 105 with earlier periods 104 and 103
                // gives 104 for "1" and 103 for "2".
                if ("1".equals(aiRange)) {
                    option.setVariableValue("startperiod", beforePeriod.getString("id"));
                    option.setVariableValue("endperiod", beforePeriod.getString("id"));
                }
                if ("2".equals(aiRange)) {
                    DynamicObject bbeforeperiod = getPreviousPeriod(beforePeriod.getLong("id"), false);
                    if (bbeforeperiod != null) {
                        option.setVariableValue("startperiod", bbeforeperiod.getString("id"));
                        option.setVariableValue("endperiod", bbeforeperiod.getString("id"));
                    } else {
                        option.setVariableValue("startperiod", "0");
                        option.setVariableValue("endperiod", "0");
                    }
                }
            } else {
                // "0" marks that no earlier period was found, and is read back as period id 0.
                option.setVariableValue("startperiod", "0");
                option.setVariableValue("endperiod", "0");
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("该账簿暂无需要归档的数据。", "ArchiveEdit_32", "fi-aef-formplugin", new Object[0]));
        }
    }

    /***
     * 功能描述: 获取组织的账簿类型，优先取主账簿
     *
     * @param orgid 组织id
    @return: long
     */
    private long getBook(long orgid) {
        // Prefers the book whose type has account type "1". If several do, the last one read wins;
        // without one the first row is used; with no books the run fails naming the organization
        // id.
        QFilter orgF = new QFilter("org", "=", orgid);
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype.id,bookstype.name, bookstype.accounttype", new QFilter[]{orgF});
        if (books != null && books.size() > 0) {
            Map<String, Long> bookMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : books) {
                if ("1".equals(dynamicObject.getString("bookstype.accounttype"))) {
                    bookMap.put("mainbook", dynamicObject.getLong("bookstype.id"));
                }
            }
            if (bookMap.containsKey("mainbook")) {
                return bookMap.get("mainbook");
            } else {
                return books.get(0).getLong("bookstype.id");
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("orgid:%s,没有可执行的归档的账簿。", "ArchiveOpService_7", "fi-aef-opplugin", new Object[0]), orgid));
        }
    }

    /**
     * Builds the single merged-report entry from option values only. It has no organization and
     * sets no scheme id.
     */
    private List<SchemeEntry> buildSchemesByMergeRpt(OperateOption option) {
        List<SchemeEntry> schemes = new ArrayList<>();
        SchemeEntry entry = new SchemeEntry();
        entry.setPageId(option.getVariableValue("pageId"));
        entry.setUploadWay(option.getVariableValue("uploadway"));
        entry.setArchiverange(option.getVariableValue("mergeRptArchiveRangeJsonInfo"));
        entry.setBillType("aef_rpt");
        schemes.add(entry);
        return schemes;
    }

    /***
     * 功能描述: 设置期间
     *
     * @param orgid 组织id
     * @param  aiRange  归档范围
     * @param option 操作参数option
    @return: void
     */
    private void setFa(long orgid, String aiRange, OperateOption option, boolean isControlPeriodSelect) {
        // Only enabled asset books of the organization are considered, and none at all is an
        // error.
        QFilter orgF = new QFilter("org", "=", orgid);
        QFilter enableF = new QFilter("enable", "=", "1");
        DynamicObject[] assetbooks = BusinessDataServiceHelper.load("fa_assetbook", "id,depreuse,curperiod,startperiod,periodtype", new QFilter[]{orgF, enableF});
        if (assetbooks.length == 0) {
            throw new KDBizException(ResManager.loadKDString("该组织资产账簿暂无需要归档的数据。", "ArchiveOpService_15", "fi-aef-opplugin", new Object[0]));
        }
        DynamicObject beforeperiod = null;
        boolean hasDepreuse = false;
        for (DynamicObject dynamicObject : assetbooks) {
            // Picks the first book whose depreciation use name equals the localized
            // book-depreciation text and whose current period is set and differs from its start
            // period. Its depreciation use id goes to fadepreuse for the lock key.
            if (ResManager.loadKDString("账面折旧", "ArchiveOpService_11", "fi-aef-opplugin", new Object[0]).equals(dynamicObject.getString("depreuse.name"))
                    && dynamicObject.getLong("curperiod_id") != 0
                    && dynamicObject.getLong("curperiod_id") != dynamicObject.getLong("startperiod_id")) {
                option.setVariableValue("fadepreuse", dynamicObject.getString("depreuse_id"));
                hasDepreuse = true;
                if (isControlPeriodSelect) {
                    beforeperiod = getPreviousPeriod(dynamicObject.get("curperiod_id"), false);
                } else {
                    DynamicObject curperiod = PeriodUtil.getPeriodByDate(new Date(), dynamicObject.getLong("periodtype_id"));
                    beforeperiod = getPreviousPeriod(curperiod.getLong("id"), false);
                }
                break;
            }
        }
        // Books exist but none matched the depreciation use and period rules.
        if (!hasDepreuse) {
            throw new KDBizException(ResManager.loadKDString("该组织资产账簿暂无账面折旧的数据。", "ArchiveOpService_16", "fi-aef-opplugin", new Object[0]));
        }
        if (beforeperiod != null) {
            // Here "2" goes two periods back and every other value, "1" included, one period back.
            // Adjustment periods are excluded from both lookups.
            if ("2".equals(aiRange)) {
                DynamicObject bbeforeperiod = getPreviousPeriod(beforeperiod.getLong("id"), false);
                if (bbeforeperiod != null) {
                    option.setVariableValue("startperiod", bbeforeperiod.getString("id"));
                    option.setVariableValue("endperiod", bbeforeperiod.getString("id"));
                } else {
                    option.setVariableValue("startperiod", "0");
                    option.setVariableValue("endperiod", "0");
                }
            } else {
                option.setVariableValue("startperiod", beforeperiod.getString("id"));
                option.setVariableValue("endperiod", beforeperiod.getString("id"));
            }
        } else {
            // No earlier period yields "0" for both bounds.
            option.setVariableValue("startperiod", "0");
            option.setVariableValue("endperiod", "0");
        }
    }

    /**
     * @Description 获取前期间.
     * @Param [curPeriodId] 当前期间id
     * @return kd.bos.dataentity.entity.DynamicObject 前一期间，取不到时返回null
     * @Throw
     */
    private DynamicObject getPreviousPeriod(Object curPeriodId, boolean isContainAdjustPeriod) {
        // Returns the period with the highest id below the given one in the same period type,
        // which treats a lower id as an earlier period.
        if (curPeriodId == null) {
            return null;
        }
        try {
            // 当前期间
            String entityName = "bd_period";
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate,isadjustperiod";
            // The current period is loaded only to learn its period type; a missing period makes
            // the next line fail, which the catch turns into null.
            DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);

            // 上一期间
            Object periodtypeid = currPeriod.get("periodtype_id");
            QFilter filterDate = new QFilter("id", "<", curPeriodId);
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
            // Sorting by id descending with a limit of 1 returns only the nearest lower id.
            DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector, new QFilter[]{filterDate, filterType}, "id desc", 1);
            if (coll == null || coll.isEmpty()) {
                return null;
            }
            DynamicObject dynamicObject = coll.get(0);
            // When adjustment periods are not allowed and the nearest one is an adjustment period,
            // null is returned instead of looking further back.
            if (isContainAdjustPeriod) {
                return dynamicObject;
            }
            if (!dynamicObject.getBoolean("isadjustperiod")) {
                return dynamicObject;
            }

        } catch (Exception e) {// 查询期间失败时返回null
            return null;
        }
        return null;
    }

    /***
     * 功能描述: 设置期间
     *
     * @param orgId     组织id
     * @param booktypeId 账簿类型id
     * @param  aiRange  归档范围
     * @param option 操作参数option
    @return: void
     */
    private void setPeriod4Gl(long orgId, long booktypeId, String aiRange, OperateOption option, boolean isControlPeriodSelect) {
        // Same rules as the cash variant, but for the ledger book of this organization and book
        // type. Adjustment periods are accepted here (true), and "2" goes two periods back while
        // any other value goes one back.
        QFilter orgF = new QFilter("org", "=", orgId);
        QFilter typeB = new QFilter("bookstype", "=", booktypeId);
        DynamicObject bookDyo = QueryServiceHelper.queryOne("gl_accountbook", "id,curperiod,periodtype,startperiod", new QFilter[]{orgF, typeB});
        if (bookDyo != null && bookDyo.getLong("curperiod") != 0
                && bookDyo.getLong("curperiod") != bookDyo.getLong("startperiod")) {
            DynamicObject beforeperiod;
            if (isControlPeriodSelect) {
                beforeperiod = getPreviousPeriod(bookDyo.get("curperiod"), true);
            } else {
                DynamicObject curperiod = PeriodUtil.getPeriodByDate(new Date(), bookDyo.getLong("periodtype"));
                beforeperiod = getPreviousPeriod(curperiod.getLong("id"), true);
            }
            if (beforeperiod != null) {
                if ("2".equals(aiRange)) {
                    DynamicObject bbeforeperiod = getPreviousPeriod(beforeperiod.getLong("id"), true);
                    if (bbeforeperiod != null) {
                        option.setVariableValue("startperiod", bbeforeperiod.getString("id"));
                        option.setVariableValue("endperiod", bbeforeperiod.getString("id"));
                    } else {
                        option.setVariableValue("startperiod", "0");
                        option.setVariableValue("endperiod", "0");
                    }
                } else {
                    option.setVariableValue("startperiod", beforeperiod.getString("id"));
                    option.setVariableValue("endperiod", beforeperiod.getString("id"));
                }
            } else {
                option.setVariableValue("startperiod", "0");
                option.setVariableValue("endperiod", "0");
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("该账簿暂无需要归档的数据。", "ArchiveEdit_32", "fi-aef-formplugin", new Object[0]));
        }
    }

    /***
     * 功能描述: 判断归档方案分录是否包含资产卡片(fa_card_fin)
     *
     * @param  archiveScheme 归档方案
     * @return: boolean  true/false
     */
    private boolean isFa(DynamicObject archiveScheme) {
        // True when any entry's bill type is fa_card_fin; an empty entry list gives false.
        DynamicObjectCollection entries = archiveScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            if ("fa_card_fin".equals(entry.getString("billtype.number"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills an electronic-statement entry with the scheme id, attachment flag, date field and
     * range. For scheduled runs the dates are derived as for bill archiving, giving one
     * start-to-end pair with the end at 23:59:59.
     */
    private void buildElecEntry(SchemeEntry entry, OperateOption option, DynamicObject scheme) {
        entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
        entry.setArchieveAttach(scheme.getString("isneedattachfile"));
        entry.setPageId(option.getVariableValue("pageId"));
        entry.setUploadWay(option.getVariableValue("uploadway"));
        entry.setDateField(scheme.getString("datefield"));
        entry.setArchiverange(scheme.getString("archiverangejson"));

        if (JudgePageUtil.isFromIntellexec(option)) {
            String aiRange = scheme.getString("aiarchive");
            buildAiOption(option, aiRange, "bill", "bei_elecstatement");
            Map<Date, Date> intellDateMap = new HashMap<>(2);
            Date startDate = DateUtil.stringToDate(option.getVariableValue("startdate"), "yyyy-MM-dd");
            Date endDate = DateUtil.stringToDate(option.getVariableValue("enddate") + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
            intellDateMap.put(startDate, endDate);
            entry.setIntelldateJson(SerializationUtils.serializeToBase64(intellDateMap));
        }
    }

    private void buildTaxEntry(SchemeEntry entry, OperateOption option, DynamicObject scheme, Map<String, Integer> templateStatusMap, Set<String> noTemplatebill) {
        // archiverangereport must be JSON; its taxarchivedata value chooses the branch. "bill"
        // checks templates, "tccit" uses none, and any other value leaves the entry with only its
        // template tag and scheduled dates.
        Map<String, Object> rangeMap = SerializationUtils.fromJsonString(scheme.getString("archiverangereport"), Map.class);
        String taxarchivedata = (String) rangeMap.get("taxarchivedata");
        String billType = scheme.getString("billtype.number");
        //智能调度构造归档日期
        if (JudgePageUtil.isFromIntellexec(option)) {
            String aiRange = scheme.getString("aiarchive");
            // Called with type "bill", so only startdate and enddate are written, whatever the tax
            // bill type is.
            buildAiOption(option, aiRange, "bill", billType);
            Map<Date, Date> intelldateMap = new HashMap<>(2);
            Date startDate = DateUtil.stringToDate(option.getVariableValue("startdate"), "yyyy-MM-dd");
            Date endDate = DateUtil.stringToDate(option.getVariableValue("enddate") + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
            intelldateMap.put(startDate, endDate);
            entry.setIntelldateJson(SerializationUtils.serializeToBase64(intelldateMap));
        }
        if ("bill".equals(taxarchivedata)) {
            String printsampleId = scheme.getString("printsampleid");
            // The tag is read from the entry, where buildSchemes already kept only usable
            // templates, so a non-empty list means at least one usable template.
            String printtemplate_tag = entry.getPrintTemplatetag();
            List<String> templatenumbers = new ArrayList<>(2);
            if (StringUtils.isNotBlank(printtemplate_tag)) {
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag, PrintTemplate.class);
                templatenumbers = templateList
                        .stream()
                        .map(PrintTemplate::getTemplateNumber)
                        .collect(Collectors.toList());
            }
            // A bill-data tax entry needs a usable template, just like an ordinary bill. Otherwise
            // its bill type is noted for the no-template message.
            if (templateStatusMap.containsKey(printsampleId) || templatenumbers.size() > 0) {
                entry.setBillType(billType);
                MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
                String appid = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
                entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
                entry.setApplicationId(appid);
                entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
                entry.setPrintsampleId(printsampleId);
                if (StringUtils.isNotBlank(printsampleId)) {
                    entry.setPrintType(templateStatusMap.get(printsampleId));//原模板
                }
                entry.setArchieveAttach(scheme.getString("isneedattachfile"));
                entry.setAttachtabJson(scheme.getString("attachtabJson"));
                entry.setPageId(option.getVariableValue("pageId"));
                entry.setUploadWay(option.getVariableValue("uploadway"));
                entry.setDateField(scheme.getString("datefield"));
                entry.setArchiverange(scheme.getString("archiverangejson"));
                entry.setArchiverangeReport(scheme.getString("archiverangereport"));

            } else {
                noTemplatebill.add(billType);
            }
        }
        // Tax data entries of type tccit need no template, so the print sample id is set to empty
        // text.
        if ("tccit".equals(taxarchivedata)) {
            entry.setBillType(billType);
            MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
            String appid = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
            entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
            entry.setApplicationId(appid);
            entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
            entry.setPrintsampleId("");
            entry.setArchieveAttach(scheme.getString("isneedattachfile"));
            entry.setAttachtabJson(scheme.getString("attachtabJson"));
            entry.setPageId(option.getVariableValue("pageId"));
            entry.setUploadWay(option.getVariableValue("uploadway"));
            entry.setDateField(scheme.getString("datefield"));
            entry.setArchiverange(scheme.getString("archiverangejson"));
            entry.setArchiverangeReport(scheme.getString("archiverangereport"));

        }
    }
}
