/*
 * Runs an archive operation for archive schemes and reports progress and outcome through a
 * distributed cache keyed by page id. executeOperate first checks the server configuration. When
 * called from the archive page it archives the scheme named in the option once. Otherwise, for
 * each enabled scheme, it fills the option and archives once per org of the scheduling scheme, one
 * org after another. Each run goes through archieveFromArchievePage: buildSchemes turns the
 * scheme's rows into SchemeEntry tasks, using getTemplateStatusMap for template checks and
 * buildAiOption for period and date ranges, and the tasks are split, counted, submitted to a
 * thread pool and awaited. The methods pass values to each other through OperateOption variables,
 * so a variable must be set before the step that reads it.
 */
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

import org.apache.commons.io.FilenameUtils;

public class ArchiveOpService extends EntityOperateService {
    /**
     * Distributed cache for the archive module. Every key is the page id followed by a suffix such
     * as isFinish, isSuccess, errorMsg, allcount, hasarchievecount, nothavetemplate or exporturl.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
    private static final int threadSize = 5;
    /**
     * Static pool of threadSize (5) threads shared by every instance of this class. Archive tasks
     * go here only when the platform thread pool parameter is off.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("fi/evtezo/ArchiveEngin",threadSize);
    private static final Log logger = LogFactory.getLog(ArchiveOpService.class);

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

    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        OperateOption option = getOption();
        String pageId = null;
        // A page id comes from the option only on the archive page path. The other path creates
        // its own page id for each scheme further down.
        if (JudgePageUtil.isFromArchievePage(option)) {
            pageId = option.getVariableValue("pageId");
        }
        //检查服务器配置
        String msg = ArchiveUtil.getServerConfig(option);
        // A non-empty message means the server configuration check failed. The caller decides how
        // it is reported: an error entry for scheduled runs, failure values in the cache for the
        // archive page, and an exception for any other caller.
        if (!StringUtils.isEmpty(msg)) {
            if (JudgePageUtil.isFromIntellexec(option)) {
                addErrorInfo(msg);
                return;
            } else if (JudgePageUtil.isFromArchievePage(option)) {
                // Marks the page's run as finished and failed, with the message under errorMsg,
                // and returns without archiving.
                createCacheInfo(pageId, true, false, msg);
                return;
            }
            throw new KDBizException(msg);
        }

        // On the page path, any exception from archiving is logged and thrown again as a
        // KDBizException whose text is the full stack trace. This includes the KDBizExceptions
        // that archieveFromArchievePage throws itself.
        if (JudgePageUtil.isFromArchievePage(option)) {
            try {
                archieveFromArchievePage(option, pageId);
            } catch (Exception e) {
                String stackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error(stackTraceMessage);
                throw new KDBizException(stackTraceMessage);
            }
        } else {//从智能财务进入
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Disabled schemes are skipped without any message.
                if(dynamicObject.getBoolean("enable")) {
                    boolean isFa = isFa(dynamicObject);
                    // Stored as the text "true" or "false".
                    option.setVariableValue("isFa", isFa + "");
                    // One page id per scheme, shared by all of its orgs. Each org run writes
                    // allcount and hasarchievecount under the same keys, so a later org overwrites
                    // the values of an earlier one.
                    pageId = DBServiceHelper.genStringId();
                    buildOption(option, dynamicObject);
                    // The scheduling scheme id must already be present in the option as a number.
                    // Long.valueOf throws NumberFormatException if the value is missing or not
                    // numeric.
                    Long pk = Long.valueOf(option.getVariableValue("gl_intellexecschema"));
                    DynamicObject intelScheme = BusinessDataServiceHelper.loadSingle(pk, "gl_intellexecschema");
                    if (intelScheme == null)
                        throw new KDBizException(ResManager.loadKDString("不存在智能核算调度方案。", "ArchiveOpService_0", "fi-aef-opplugin", new Object[0]));
                    DynamicObjectCollection orgls = (DynamicObjectCollection) intelScheme.get("orgentryentity");
                    if (orgls == null || orgls.isEmpty())
                        throw new KDBizException(ResManager.loadKDString("请先配置智能核算调度组织。", "ArchiveOpService_1", "fi-aef-opplugin", new Object[0]));
                    // The permission check is skipped when the user has permission on all orgs.
                    // Otherwise every scheduled org must be in the user's archive permission set.
                    // The first org that is not stops the whole run before any org has been
                    // archived.
                    HasPermOrgResult userPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
                    if (!userPermOrgs.hasAllOrgPerm()) {
                        HasPermOrgResult archivePermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "15", "aef", "aef_archive", "/=N=NAA4+3V2");
                        for (DynamicObject orgEntry : orgls) {
                            if (!archivePermOrgs.getHasPermOrgs().contains(orgEntry.getLong("orgid.id")))
                                throw new KDBizException(orgEntry.getString("orgid.name") + "not has permision");
                        }
                    }
                    // The same option object serves every org, so only org and pageId are reset
                    // here. Period and date variables set for an earlier org stay in place unless
                    // the next run overwrites them.
                    for (DynamicObject orgEntry : orgls) {
                        option.setVariableValue("org", orgEntry.getString("orgid.id"));
                        option.setVariableValue("pageId", pageId);
                        archieveFromArchievePage(option, pageId);
                    }
                }
            }
        }
    }

    /**
     * Writes the scheme id, the archive type and an app id into the option. The app id comes from
     * the first entry row with a non-blank bill type. If no row has one, app_id is left as it was,
     * and buildAiOption reads it for finance schemes.
     */
    private void buildOption(OperateOption option, DynamicObject archiveScheme) {
        option.setVariableValue("archiveplan", archiveScheme.getString("id"));
        String archivetype = archiveScheme.getString("archivetype");
        option.setVariableValue("archivetype", archivetype);
        DynamicObjectCollection archiveSchemeEntry = archiveScheme.getDynamicObjectCollection("entryentity");
        for(DynamicObject dyn : archiveSchemeEntry ) {
            String billTypeNumber = dyn.getString("billtype.number");
            if(StringUtils.isNotBlank(billTypeNumber)) {

                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billTypeNumber);
                String appId = dataEntityType.getAppId();
                option.setVariableValue("app_id", appId);
                break;
            }
        }
    }

    private void archieveFromArchievePage(OperateOption option, String pageId) {
        // The scheme id is read back from the option, so buildOption or the page must have set
        // archiveplan first. The full scheme is loaded here, which gives access to row fields such
        // as printtemplate_tag and aiarchive.
        DynamicObject schemeDynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(option.getVariableValue("archiveplan")), "aef_archivescheme");
        DynamicObjectCollection archiveSchemeEntry = schemeDynamicObject.getDynamicObjectCollection("entryentity");
        // 存入option支持新旧公式的版本
        boolean isSupportGeneralledgerNew = SysParamConfig.getBoolean("support_gl_rpt_generalledger_new", false);
        // Stored as text so the engines can read it from the option.
        option.setVariableValue("support_gl_rpt_generalledger_new", Boolean.toString(isSupportGeneralledgerNew));
        // A pilot scheme only sets the isxbrlpilot flag, and buildSchemes tests only that the
        // variable exists. A non-pilot scheme with the real-time export parameter on is refused:
        // failure values are written to the cache and an exception is thrown.
        if (schemeDynamicObject.getBoolean("isxbrlpilot")) {
            option.setVariableValue("isxbrlpilot", "1");
        } else if (SysParamConfig.getBoolean("exportvat", false)) {
            pageId = option.getVariableValue("pageId");
            cache.put(pageId + "isFinish", Boolean.TRUE.toString());
            cache.put(pageId + "isSuccess", Boolean.FALSE.toString());
            cache.put(pageId + "errorMsg", ResManager.loadKDString("实时导出只能选择电子凭证试点方案。", "ArchiveOpService_12",  "fi-aef-opplugin",  new Object[0]));
            throw new KDBizException(ResManager.loadKDString("实时导出只能选择电子凭证试点方案。", "ArchiveOpService_12",  "fi-aef-opplugin",  new Object[0]));
        }
        List<SchemeEntry> schemes = new ArrayList<>(16);
        List<Future<ArchiveResult>> resultList = new ArrayList<>(schemes.size());
        try {
            // Rows become tasks first, then SplitDataUtil may split them into more tasks. Any
            // exception in either step is written to the cache as a failed finish with the stack
            // trace text, then thrown again.
            schemes = buildSchemes(archiveSchemeEntry, option);
            schemes = SplitDataUtil.splitData(schemes,option);
        }catch (Exception e){
            pageId = option.getVariableValue("pageId");
            cache.put(pageId + "isFinish", Boolean.TRUE.toString());
            cache.put(pageId + "isSuccess", Boolean.FALSE.toString());
            cache.put(pageId + "errorMsg", String.format(ResManager.loadKDString("切分归档方案失败：%s", "ArchiveOpService_10", "fi-aef-opplugin", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("切分归档方案失败：%s", "ArchiveOpService_10", "fi-aef-opplugin", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        logger.info("schemes.size :{}",schemes.size());
        // With no tasks the run is marked finished and unsuccessful, with no error message, and
        // the operation result is left as it was.
        if (schemes.isEmpty()) {
            pageId = option.getVariableValue("pageId");
            cache.put(pageId + "isFinish", Boolean.TRUE.toString());
            cache.put(pageId + "isSuccess",Boolean.FALSE.toString());
            return;

        }
        //处理计数
        int allcount = 0;
        for (SchemeEntry scheme : schemes) {
            String billType = scheme.getBillType();
            if (JudgeBillType.isFinaceRpt(billType)) {
                allcount++;
            } else if (!JudgeBillType.isRptFrom(billType)) {
                allcount += scheme.getIds().size();
                // 税务归档中纳税人信息额外计数一次
                if("tax".equals(option.getVariableValue("archivetype")) && scheme.getBillType().equals("tcvat_nsrxx")) {
                    allcount += 1;
                }
            }
        }
        logger.info("allcount :{}",allcount);
        cache.put(pageId + "allcount", allcount + "");
        // Values the engines read from the option. The trace id lets their log lines be matched
        // with this request.
        option.setVariableValue("isReverse", "1");
        option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());
        // 增加是否拆分帐簿控制
        getIsSplitBookParam(option);
        // ArchiveEngineImpl is used when the new-archive parameter is on (the default) and
        // real-time export is off; ArchivePageEngin is used otherwise. The parameter read next
        // chooses between the platform thread service and the static threadPool.
        boolean isSupport = SysParamConfig.getBoolean("support_fi_archive_new", true);
        boolean enablePlatformThreadPool = FiBillParamUtil.getBooleanValue("83bfebc8000002ac", "/T89/HOQNVSV", "enableplatformthreadpool", null);
        // Each task gets its own engine instance, but all of them share the same option object.
        for (SchemeEntry scheme : schemes) {
            Future<ArchiveResult> future = null;
            if (isSupport && !SysParamConfig.getBoolean("exportvat", false)) {
                //提交线程
                if (enablePlatformThreadPool){
                    future = ThreadService.submit(new ArchiveEngineImpl(scheme, option), TaskType.AEF_ARCHIVE_TASK);
                }else {
                    future = threadPool.submit(new ArchiveEngineImpl(scheme, option));
                }
            } else {
                //提交线程
                if (enablePlatformThreadPool){
                    future = ThreadService.submit(new ArchivePageEngin(scheme, option), TaskType.AEF_ARCHIVE_TASK);
                }else {
                    future = threadPool.submit(new ArchivePageEngin(scheme, option));
                }
            }
            resultList.add(future);
        }
        // For scheduled runs the progress keys are removed right after submission. After that only
        // hasarchievecount, written below, and any export URL are stored for this page id.
        if (JudgePageUtil.isFromIntellexec(option)) {
            cache.remove(pageId + "isFinish");
            cache.remove(pageId + "isSuccess");
            cache.remove(pageId + "hasarchievecount");
            cache.remove(pageId + "allcount");
            cache.remove(pageId + "errorMsg");
            cache.remove(pageId + "finishedBill");
        }
        // Starts as success. Any task that reports failure, or whose get throws, clears the flag.
        getOperationResult().setSuccess(true);
        int successPkIdsSize = 0;

        // Each get blocks until its task ends, so this method returns only after every submitted
        // task has finished. That is what makes the per-org loop in executeOperate run one org at
        // a time. A task that throws clears the success flag and adds nothing to hasarchievecount.
        for (Future<ArchiveResult> taskResult : resultList) {
            try {
                if(!taskResult.get().getIsSuccess() ) {
                    getOperationResult().setSuccess(false);
                }
                // Counts the ids each task reports as archived, summed over all tasks.
                successPkIdsSize += taskResult.get().getSuccessPkIds().size();
            }catch (Exception e) {
                //单个任务执行异常时归档失败
                getOperationResult().setSuccess(false);
            }

        }
        cache.put(pageId + "hasarchievecount", successPkIdsSize + "");
        // Real-time export: the engines are expected to have stored the org code under
        // orgUnionCode. exportNew returns a map whose fileName entry is a local path. That file is
        // uploaded as a zip whose name holds the org code and the current time, and the URL is
        // stored under exporturl. The finally block deletes the local file whether or not the
        // upload worked. An IOException is thrown again as a KDBizException with only its message.
        if (SysParamConfig.getBoolean("exportvat", false)) {
            String orgUnionCode = cache.get(pageId + "orgUnionCode");
            Map<String, String> result = FileUtils.exportNew(orgUnionCode);
            if (!result.isEmpty()) {
                String filePath = result.get("fileName");
                if (StringUtils.isNotBlank(filePath)) {
                    try (InputStream in = new BufferedInputStream(new FileInputStream( FilenameUtils.getFullPath(filePath) + FilenameUtils.getName(filePath)))) {
                        String url = FileUtils.saveAsUrl(in, "receiver_" + orgUnionCode + "_" + System.currentTimeMillis() + ".zip");
                        // 文件服务上传成功
                        cache.put(pageId + "exporturl", url);
                    } catch (IOException e) {
                        throw new KDBizException(e.getMessage());
                    }finally {
                        FileUtils.deleteFile(filePath);
                    }
                }
            }
        }

    }

    // 是否拆分账簿
    private void getIsSplitBookParam(OperateOption option) {
        // Defaults to true when the parameter is not set, and is passed on to the engines as text.
        boolean isSplitBook = SysParamConfig.getBoolean("issplitbook", true);
        option.setVariableValue("issplitbook", Boolean.toString(isSplitBook));
    }
    /**
     * 构建归档服务参数
     */
    private List<SchemeEntry> buildSchemes(DynamicObjectCollection archiveSchemeEntry, OperateOption option) {
        // Builds one SchemeEntry per scheme row, but a row may produce no task, and the split step
        // may change the count later. Rows whose templates are all unusable are left out. Their
        // bill types are collected and then either thrown as an error (scheduled runs) or recorded
        // in the cache (page runs).
        List<SchemeEntry> schemes = new ArrayList<>();
        //合并报表，归档参数有别于其他方案，单独处理
        if ("reportform".equals(option.getVariableValue("archivetype"))) {
            //暂不支持合并报表智能方案归档
            if (JudgePageUtil.isFromIntellexec(option)) {
                throw new KDBizException(ResManager.loadKDString("暂不支持合并报表智能方案归档", "ArchiveOpService_13", "fi-aef-opplugin", new Object[0]));
            }
            for (DynamicObject scheme : archiveSchemeEntry) {
                SchemeEntry entry = new SchemeEntry();
                // The scheme id is the parent scheme's primary key, turned into text and then
                // parsed as a long.
                entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
                entry.setPageId(option.getVariableValue("pageId"));
                entry.setUploadWay(option.getVariableValue("uploadway"));
                entry.setArchiverange(scheme.getString("largesamplejson_tag"));
                entry.setBillType("aef_rpt");
                schemes.add(entry);
            }
            return schemes;
        }
        // Holds only templates that are enabled: 1 for the bas table and 2 for the bos table.
        // Missing numbers are treated as unusable.
        Map<String, Integer> templateStatusMap = getTemplateStatusMap(archiveSchemeEntry);
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档所有分录模板为：{}", "ArchiveOpService_14", "fi-aef-opplugin", new Object[0]),templateStatusMap);
        Set<String> noTemplatebill = new HashSet<>();
        for (DynamicObject  scheme : archiveSchemeEntry ) {
            SchemeEntry entry = new SchemeEntry();
            String printsampleId = scheme.getString("printsampleid");
            String printtemplate_tag = scheme.getString("printtemplate_tag");
            List<String> templatenumbers = new ArrayList<>(2) ;
            List<PrintTemplate> templateList = new ArrayList<>(2);
            // 处理多模板场景
            if(StringUtils.isNotBlank(printtemplate_tag)){
                templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag, PrintTemplate.class);
                templateList = templateList.stream().
                        filter(template -> templateStatusMap.containsKey(template.getTemplateNumber()))
                        .collect(Collectors.toList());
                if(templateList.size()>0){
                    for(PrintTemplate printTemplate:templateList){
                        printTemplate.setPrintType(templateStatusMap.get(printTemplate.getTemplateNumber()));
                    }
                }
                templatenumbers = templateList.stream().map(PrintTemplate::getTemplateNumber).collect(Collectors.toList());
                // 构造多模板信息
                entry.setPrintTemplatetag(SerializationUtils.toJsonString(templateList));
            }
            String billType = scheme.getString("billtype.number");
            String archiveType = option.getVariableValue("archivetype");

            // Tax rows are always added, even when buildTaxEntry sets no bill type on them. This
            // happens when taxarchivedata is neither bill nor tccit, or when no template is
            // usable.
            if("tax".equals(archiveType)) {
                buildTaxEntry(entry, option, scheme, templateStatusMap, noTemplatebill);
                schemes.add(entry);
                continue;
            } else if (option.containsVariable("isxbrlpilot") && "bei_elecstatement".equals(billType)){ // 电子凭证

                entry.setBillType(billType);
                MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
                String appid = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
                entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
                entry.setApplicationId(appid);

                buildElecEntry(entry, option, scheme);
                schemes.add(entry);
                continue;
            }

            // A row is kept when its single print sample is enabled in either table or at least
            // one of its multi-templates survived. Otherwise only its bill type is recorded and no
            // task is added.
            Set<String> allTemplateNumbers = templateStatusMap.keySet();
            templatenumbers.retainAll(allTemplateNumbers);
            if (!templateStatusMap.containsKey(printsampleId) && templatenumbers.size() <= 0) {
                noTemplatebill.add(billType);
            } else {
                entry.setBillType(billType);
                MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
                String applicationId = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
                entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
                entry.setApplicationId(applicationId);
                entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
                entry.setPrintsampleId(printsampleId);
                // A blank print sample id leaves the print type unset. The print types are then
                // carried by the multi-template JSON.
                if(StringUtils.isNotBlank(printsampleId)){
                    entry.setPrintType(templateStatusMap.get(printsampleId));
                }
                entry.setArchieveAttach(scheme.getString("isneedattachfile"));
                entry.setAttachtabJson(scheme.getString("attachtabJson"));
                entry.setPageId(option.getVariableValue("pageId"));
                entry.setUploadWay(option.getVariableValue("uploadway"));
                // Only bill archives carry the date field and the JSON of the archive range.
                if ("bill".equals(option.getVariableValue("archivetype"))) {// 构造单据或其他归档日期字段体系
                    entry.setDateField(scheme.getString("datefield"));
                    // 构造单据或其他归档参数JSON
                    entry.setArchiverange(scheme.getString("archiverangejson"));
                }

                // For vouchers, largesamplejson_tag lists per-bill-type reference templates. If a
                // bill type appears twice in that list, the later entry replaces the earlier one
                // in both maps.
                if ("gl_voucher".equals(billType)) {// 设置凭证参照单据模板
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
                // 智能方案自动归档参数设置
                if (JudgePageUtil.isFromIntellexec(option)) {
                    String aiRange = scheme.getString("aiarchive");
                    buildAiOption(option, aiRange, archiveType, billType);

                    if ("finance".equals(archiveType)) {
                        // If no previous period was found, the start period is "0", which parses
                        // to 0.
                        entry.setPeriodId(Long.parseLong(option.getVariableValue("startperiod")));
                    }
                    if ("bill".equals(archiveType)) {
                        Map<Date, Date> intelldateMap = new HashMap<>(2);
                        Date startDate = DateUtil.stringToDate(option.getVariableValue("startdate"), "yyyy-MM-dd");
                        // The end date is parsed with 23:59:59 appended, so the range covers
                        // the whole last day. The map holds exactly one start-to-end pair.
                        Date endDate = DateUtil.stringToDate(option.getVariableValue("enddate") + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                        intelldateMap.put(startDate, endDate);
                        entry.setIntelldateJson(SerializationUtils.serializeToBase64(intelldateMap));
                    }
                }
                schemes.add(entry);
            }

        }
        // The message lists each bill type's display name, separated by commas. The last character
        // is cut off to drop the trailing comma.
        if (!noTemplatebill.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String s : noTemplatebill) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(s);
                sb.append(type.getDisplayName()).append(',');
            }
            if (JudgePageUtil.isFromIntellexec(option)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s没有可用模板。", "ArchiveOpService_3", "fi-aef-opplugin", new Object[0]), sb.substring(0, sb.length() - 1)));
            } else {//有分录没有可用模板
                // On the page path the missing-template message is only stored under
                // nothavetemplate, and archiving goes on with the rows that were kept.
                cache.put(option.getVariableValue("pageId") + "nothavetemplate", String.format(ResManager.loadKDString("%s没有可用模板。", "ArchiveOpService_3", "fi-aef-opplugin", new Object[0]), sb.substring(0, sb.length() - 1)));
            }
        }
        return schemes;
    }

    /**
     * Maps each template number used by the rows to the table where it is enabled. First every
     * single print sample id and every multi-template number are collected. Enabled matches in
     * bas_manageprinttpl get 1, and the numbers not found there are looked up in
     * bos_manageprinttpl, where enabled matches get 2. Example: [T1, T2, T3] with T1 enabled in
     * bas and T2 enabled in bos gives {T1:1, T2:2}, and T3 is absent.
     */
    private Map<String, Integer> getTemplateStatusMap(DynamicObjectCollection archiveSchemeEntry) {

        Map<String, Integer> map = new HashMap<>();
        List<String> allList = new ArrayList<>();
        for(DynamicObject schemeEntry : archiveSchemeEntry ){
            String printFormId = schemeEntry.getString("printsampleid");
            String printtemplate_tag = schemeEntry.getString("printtemplate_tag");
            if(StringUtils.isNotBlank(printFormId)) {
                allList.add(printFormId);
            }
            if (StringUtils.isNotBlank(printtemplate_tag)) {
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag, PrintTemplate.class);
                List<String> templatenumbers = templateList.stream().map(PrintTemplate::getTemplateNumber).collect(Collectors.toList());
                allList.addAll(templatenumbers);
            }
        }
        List<String> oldList = new ArrayList<>();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter oldNumberFilter = new QFilter("printtplid.number", "in", allList);
        DynamicObjectCollection  printsamples = QueryServiceHelper.query("bas_manageprinttpl", "printtplid.number,enable",new QFilter[]{enableFilter,oldNumberFilter});

        for (DynamicObject printsample : printsamples) {
            oldList.add(printsample.getString("printtplid.number")); // 旧表
            map.put(printsample.getString("printtplid.number"), 1);
        }
        // removeAll drops every copy of a number found in the first table, so repeated numbers are
        // not looked up again in the second table.
        allList.removeAll(oldList);
        QFilter newNumberFilter = new QFilter("printtplid.number", "in", allList);
        DynamicObjectCollection  newPrintsamples = QueryServiceHelper.query("bos_manageprinttpl", "printtplid.number,enable",new QFilter[]{enableFilter,newNumberFilter});
        for (DynamicObject printsample : newPrintsamples) {
            if(!map.containsKey(printsample.getString("printtplid.number")) ){ //新表
                map.put(printsample.getString("printtplid.number"), 2);
            }
        }
        return  map;
    }



    /**
     * Writes errorMsg only when isSuccess is false. The operation result is set to failure
     * whatever flags are passed.
     */
    private void createCacheInfo(String pageId, boolean isFinish, boolean isSuccess, String msg) {
        cache.put(pageId + "isFinish", String.valueOf(isFinish));
        cache.put(pageId + "isSuccess", String.valueOf(isSuccess));
        if (!isSuccess) {
            cache.put(pageId + "errorMsg", msg);
        }
        getOperationResult().setSuccess(false);
    }

    private void addErrorInfo(String str) {
        // The message is also used as the error's title.
        OperateErrorInfo errorInfo = new OperateErrorInfo(str, ErrorLevel.FatalError, 0);
        errorInfo.setMessage(str);
        errorInfo.setTitle(str);
        getOperationResult().addErrorInfo(errorInfo);
    }

    /**
     * Fills the period or date variables that the task builders read, based on the archive type.
     * Finance: fixed-asset cards use setFa, app_id gl uses the main book with setPeriod, app_id
     * cas uses setPeriod4Cas, and other apps set nothing. Bill: aiRange "2" selects the
     * getBBefore… date pair and any other value the getBefore… pair. Report form throws. Any other
     * type sets nothing. Tax and electronic statement callers pass "bill" here.
     */
    private void buildAiOption(OperateOption option, String aiRange, String archiveType, String billType) {
        // The org must already be set in the option as a number, which executeOperate does before
        // each org run.
        long orgId = Long.parseLong(option.getVariableValue("org"));
        switch (archiveType) {
            case "finance":
                if ("fa_card_fin".equals(billType)) {
                    setFa(orgId, aiRange, option);
                } else {
                    String appId = option.getVariableValue("app_id");
                    if ("gl".equals(appId)) {
                        //获取账簿类型并设置期间
                        Long booktypeId = getBook(orgId);
                        option.setVariableValue("booktype", booktypeId.toString());
                        setPeriod(orgId, booktypeId, aiRange, option);
                    } else if ("cas".equals(appId)) {
                        setPeriod4Cas(option, aiRange, orgId);
                    }
                }
                break;
            case "bill":
                //单据归档 处理上期或上上期
                if ("2".equals(aiRange)) {
                    option.setVariableValue("startdate", DateUtil.getBBeforeFirstMonthdate());
                    option.setVariableValue("enddate", DateUtil.getBBeforeLastMonthdate());
                } else {
                    option.setVariableValue("startdate", DateUtil.getBeforeFirstMonthdate());
                    option.setVariableValue("enddate", DateUtil.getBeforeLastMonthdate());
                }
                break;
            case "reportform":
                throw new KDBizException(ResManager.loadKDString("暂不支持合并报表智能方案归档", "ArchiveOpService_13", "fi-aef-opplugin", new Object[0]));
            default:
                break;
        }

    }

    /**
     * Cash management: the org's initialized record gives the current and start periods. The run
     * is refused when there is no record, the current period is 0, or the current period equals
     * the start period. aiRange "1" uses the previous period and "2" the one before it, or "0"
     * when there is none. Any other aiRange leaves the period variables unchanged.
     */
    private void setPeriod4Cas(OperateOption option, String aiRange, long orgId) {
        QFilter orgQFilter = new QFilter("org", "=", orgId);
        QFilter isFinishInitQFilter = new QFilter("isfinishinit", "=", Boolean.TRUE);
        DynamicObject bookDynObj = QueryServiceHelper.queryOne("cas_cashmgtinit", "startperiod, currentperiod",
                new QFilter[]{orgQFilter, isFinishInitQFilter});
        if (Objects.isNull(bookDynObj) || bookDynObj.getLong("currentperiod") == 0 ||
                bookDynObj.getLong("currentperiod") == bookDynObj.getLong("startperiod")) {
            throw new KDBizException(ResManager.loadKDString("该账簿暂无需要归档的数据。", "ArchiveEdit_32", "fi-aef-formplugin", new Object[0]));
        }
        DynamicObject beforePeriod = getPreviousPeriod(bookDynObj.get("currentperiod"));
        if (Objects.nonNull(beforePeriod)) {
            if ("1".equals(aiRange)) {
                option.setVariableValue("startperiod", beforePeriod.getString("id"));
                option.setVariableValue("endperiod", beforePeriod.getString("id"));
            }
            if ("2".equals(aiRange)) {
                DynamicObject bbeforeperiod = getPreviousPeriod(beforePeriod.getLong("id"));
                if (bbeforeperiod != null) {
                    option.setVariableValue("startperiod", bbeforeperiod.getString("id"));
                    option.setVariableValue("endperiod", bbeforeperiod.getString("id"));

                } else {
                    option.setVariableValue("startperiod", "0");
                    option.setVariableValue("endperiod", "0");
                }
            }
        } else {
            option.setVariableValue("startperiod", "0");
            option.setVariableValue("endperiod", "0");
        }
    }

    /**
     * 获取当前组织下账簿类型主账簿，如果没有返回第一个。
     */
    private long getBook(long orgid) {
        // Returns the book type whose account type is "1". If several rows have it, the last one
        // read wins. If none has it, the first row's book type is returned. An org with no books
        // throws.
        QFilter orgF = new QFilter("org", "=", orgid);
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype.id,bookstype.name, bookstype.accounttype", new QFilter[]{orgF});
        if (books != null && books.size() > 0) {
            Map<String, Long> bookMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : books) {
                if ("1".equals(dynamicObject.getString("bookstype.accounttype")))
                    bookMap.put("mainbook", dynamicObject.getLong("bookstype.id"));
            }
            if (bookMap.containsKey("mainbook"))
                return bookMap.get("mainbook");
            return books.get(0).getLong("bookstype.id");
        }
        throw new KDBizException(String.format(ResManager.loadKDString("orgid:%s,没有可执行的归档的账簿。", "ArchiveOpService_7", "fi-aef-opplugin", new Object[0]), orgid));
    }

    /**
     * Fixed assets: uses the first enabled asset book of the org whose depreciation use name
     * matches the localized resource text and whose current period is set and differs from its
     * start period. It records that depreciation use as fadepreuse. The period range is then set
     * as in setPeriod: "2" means the period before the previous one, and anything else means the
     * previous period.
     */
    private void setFa(long orgid, String aiRange, OperateOption option) {
        QFilter orgF = new QFilter("org", "=", orgid);
        QFilter enableF = new QFilter("enable", "=", "1");
        DynamicObject[] assetbooks = BusinessDataServiceHelper.load("fa_assetbook", "id,depreuse,curperiod,startperiod", new QFilter[]{orgF, enableF});
        if (assetbooks.length == 0) {
            throw new KDBizException(ResManager.loadKDString("该组织资产账簿暂无需要归档的数据。", "ArchiveOpService_15", "fi-aef-opplugin", new Object[0]));
        }
        DynamicObject beforeperiod = null;
        boolean hasDepreuse = false;
        for (DynamicObject dynamicObject : assetbooks) {
            if (ResManager.loadKDString("账面折旧", "ArchiveOpService_11", "fi-aef-opplugin", new Object[0]).equals(dynamicObject.getString("depreuse.name"))) {
                if (dynamicObject.getLong("curperiod_id") != 0 && dynamicObject.getLong("curperiod_id") != dynamicObject.getLong("startperiod_id")) {
                    option.setVariableValue("fadepreuse", dynamicObject.getString("depreuse_id"));
                    hasDepreuse = true;
                    beforeperiod = getPreviousPeriod(dynamicObject.get("curperiod_id"));
                    break;
                }
            }
        }
        // The option is shared by every org, so only a book of this org counts.
        if (!hasDepreuse)
            throw new KDBizException(ResManager.loadKDString("该组织资产账簿暂无账面折旧的数据。", "ArchiveOpService_16", "fi-aef-opplugin", new Object[0]));
        if (beforeperiod != null) {
            if ("2".equals(aiRange)) {
                DynamicObject bbeforeperiod = getPreviousPeriod(beforeperiod.getLong("id"));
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
    }

    /**
     * Previous period means the bd_period row with the largest id below the current id and the
     * same period type, not one found by date. Example: current id 105 with same-type ids 101 and
     * 103 gives 103. A null id, no such row, or any exception while loading returns null, and
     * callers then write "0".
     */
    private DynamicObject getPreviousPeriod(Object curPeriodId) {
        if (curPeriodId == null)
            return null;
        try {
            String entityName = "bd_period";
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);
            Object periodtypeid = currPeriod.get("periodtype_id");
            QFilter filterDate = new QFilter("id", "<", curPeriodId);
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
            DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector, new QFilter[]{filterDate, filterType}, "id desc", 1);
            if (coll == null || coll.isEmpty())
                return null;
            return coll.get(0);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * General ledger: finds the org's book of the given book type. The run is refused when there
     * is no such book, its current period is 0, or its current period equals its start period. The
     * period range is then taken from the previous period or, for aiRange "2", the one before it.
     */
    private void setPeriod(long orgId, long booktypeId, String aiRange, OperateOption option) {
        QFilter orgF = new QFilter("org", "=", orgId);
        QFilter typeB = new QFilter("bookstype", "=", booktypeId);
        DynamicObject bookDyo = QueryServiceHelper.queryOne("gl_accountbook", "id,curperiod,periodtype,startperiod", new QFilter[]{orgF, typeB});
        if (bookDyo == null || bookDyo.getLong("curperiod") == 0 || bookDyo.getLong("curperiod") == bookDyo.getLong("startperiod"))
            throw new KDBizException(ResManager.loadKDString("该账簿暂无需要归档的数据。", "ArchiveEdit_32", "fi-aef-formplugin", new Object[0]));
        DynamicObject beforeperiod = getPreviousPeriod(bookDyo.get("curperiod"));
        if (beforeperiod != null) {
            if ("2".equals(aiRange)) {
                DynamicObject bbeforeperiod = getPreviousPeriod(beforeperiod.getLong("id"));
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
    }

    /**
     * True as soon as any entry row has the fixed-asset card bill type.
     */
    private boolean isFa(DynamicObject archiveScheme) {
        DynamicObjectCollection entries = archiveScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            if ("fa_card_fin".equals(entry.getString("billtype.number")))
                return true;
        }
        return false;
    }

    /**
     * Fills an electronic statement task without any template check. For scheduled runs it gets
     * the bill-style previous-month dates, stored the same way as in buildSchemes.
     */
    private void buildElecEntry(SchemeEntry entry, OperateOption option, DynamicObject scheme) {
        entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
        entry.setArchieveAttach(scheme.getString("isneedattachfile"));
        entry.setPageId(option.getVariableValue("pageId"));
        entry.setUploadWay(option.getVariableValue("uploadway"));

        // 构造单据或其他归档日期字段体系
        entry.setDateField(scheme.getString("datefield"));
        // 构造单据或其他归档参数JSON
        entry.setArchiverange(scheme.getString("archiverangejson"));
        // 智能方案自动归档参数设置
        if (JudgePageUtil.isFromIntellexec(option)) {
            String aiRange = scheme.getString("aiarchive");
            buildAiOption(option, aiRange, "bill", "bei_elecstatement");

            Map<Date, Date> intelldateMap = new HashMap<>(2);
            Date startDate = DateUtil.stringToDate(option.getVariableValue("startdate"), "yyyy-MM-dd");
            Date endDate = DateUtil.stringToDate(option.getVariableValue("enddate") + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
            intelldateMap.put(startDate, endDate);
            entry.setIntelldateJson(SerializationUtils.serializeToBase64(intelldateMap));
        }
    }

    /**
     * Tax tasks depend on taxarchivedata in the row's archiverangereport JSON. "bill" needs a
     * usable template and otherwise only records the bill type as missing. "tccit" is built with
     * an empty print sample id and no template check. Any other value leaves the task without a
     * bill type. For scheduled runs the dates are filled first, the same way as for bill archives.
     */
    private void buildTaxEntry(SchemeEntry entry, OperateOption option, DynamicObject scheme, Map<String, Integer> templateStatusMap, Set<String> noTemplatebill) {
        Map<String, Object> rangeMap = SerializationUtils.fromJsonString(scheme.getString("archiverangereport"), Map.class);
        String taxarchivedata = (String) rangeMap.get("taxarchivedata");
        String billType = scheme.getString("billtype.number");
        // 智能方案自动归档参数设置
        if (JudgePageUtil.isFromIntellexec(option)) {
            String aiRange = scheme.getString("aiarchive");
            buildAiOption(option, aiRange, "bill", billType);
            Map<Date, Date> intelldateMap = new HashMap<>(2);
            Date startDate = DateUtil.stringToDate(option.getVariableValue("startdate"), "yyyy-MM-dd");
            Date endDate = DateUtil.stringToDate(option.getVariableValue("enddate") + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
            intelldateMap.put(startDate, endDate);
            entry.setIntelldateJson(SerializationUtils.serializeToBase64(intelldateMap));
        }

        if ("bill".equals(taxarchivedata)) {
            // 构造多模板信息
            String printsampleId = scheme.getString("printsampleid");
            // Reads the multi-template JSON already stored on the entry by buildSchemes, which
            // holds only enabled templates. This is why a row whose listed templates are all
            // disabled counts as having none.
            String printtemplate_tag = entry.getPrintTemplatetag();
            List<String> templatenumbers = new ArrayList<>(2);
            if (StringUtils.isNotBlank(printtemplate_tag)) {
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag, PrintTemplate.class);
                templatenumbers = templateList.stream().map(PrintTemplate::getTemplateNumber).collect(Collectors.toList());
            }
            if (!templateStatusMap.containsKey(printsampleId) && templatenumbers.size() <= 0) {
                noTemplatebill.add(billType);
            } else {
                entry.setBillType(billType);
                MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
                String appid = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
                entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
                entry.setApplicationId(appid);
                entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
                entry.setPrintsampleId(printsampleId);
                if (StringUtils.isNotBlank(printsampleId)) {
                    entry.setPrintType(templateStatusMap.get(printsampleId));
                }
                entry.setArchieveAttach(scheme.getString("isneedattachfile"));
                entry.setAttachtabJson(scheme.getString("attachtabJson"));
                entry.setPageId(option.getVariableValue("pageId"));
                entry.setUploadWay(option.getVariableValue("uploadway"));
                // 构造单据或其他归档日期字段体系
                entry.setDateField(scheme.getString("datefield"));
                // 构造单据或其他归档参数JSON
                entry.setArchiverange(scheme.getString("archiverangejson"));

                entry.setArchiverangeReport(scheme.getString("archiverangereport"));
            }
        }
        if ("tccit".equals(taxarchivedata)) {
            // 不使用打印模板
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
            // 构造单据或其他归档日期字段体系
            entry.setDateField(scheme.getString("datefield"));
            // 构造单据或其他归档参数JSON
            entry.setArchiverange(scheme.getString("archiverangejson"));

            entry.setArchiverangeReport(scheme.getString("archiverangereport"));
        }
    }

}
