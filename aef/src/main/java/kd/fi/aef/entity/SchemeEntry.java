/*
 * Holds one unit of archive work: the org and bill type, the print settings, the selection range
 * and, after splitting, the exact object ids. SplitDataUtil reads the type, org, date field and
 * ranges to query ids, then copies the entry per batch through a JSON round trip.
 * ArchiveEngineImpl reads the type, org, page, print settings and ids to write one file per
 * object. A field added here reaches split parts only as far as that round trip carries it.
 */
package kd.fi.aef.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 归档分录：归档引擎的一个工作单元。
 */
public class SchemeEntry {
    private long schemeId;
    /**
     * The org whose objects are queried; the engine also loads it for taxpayer data and report
     * content.
     */
    private long orgId;
    /**
     * Report types (the gl_rpt_ prefix or aef_rpt) skip splitting and are archived as one file; an
     * empty type drops the entry during splitting.
     */
    private String billType;
    private String applicationId;
    /**
     * Prefix of every page-cache key, and the name of the archive subdirectory the engine writes
     * to.
     */
    private String pageId;
    private String uploadWay;
    /**
     * The engine copies this, together with printType, printTemplatetag and refBillTempInfo, into
     * each archived object's file.
     */
    private String printsampleId;
    private Integer printType;
    private String printTemplatetag;
    private String archieveAttach;
    private String attachtabJson;
    /**
     * 归档日期字段
     */
    private String dateField;
    /**
     * 归档范围JSON，如 {"startdate":"2026-11-01","enddate":"2026-11-30"}；合并报表为其范围
     */
    private String archiverange;
    private String archiverangeReport;
    /**
     * 智能调度的归档日期：Base64 序列化的 Map<Date, Date>
     */
    private String intelldateJson;
    /**
     * 智能调度的归档期间，未设置时为 null
     */
    private Long periodId;
    /**
     * 凭证参照单据模板：单据类型 -> 模板
     */
    private Map<String, String> refBillTempInfo;
    private Map<String, Printsample> refBillAllInfo;
    /**
     * 本单元要归档的对象id，由 SplitDataUtil 填入
     */
    private List<Long> ids = new ArrayList<>();

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setUploadWay(String uploadWay) {
        this.uploadWay = uploadWay;
    }

    public String getPrintsampleId() {
        return printsampleId;
    }

    public void setPrintsampleId(String printsampleId) {
        this.printsampleId = printsampleId;
    }

    public Integer getPrintType() {
        return printType;
    }

    public void setPrintType(Integer printType) {
        this.printType = printType;
    }

    public String getPrintTemplatetag() {
        return printTemplatetag;
    }

    public void setPrintTemplatetag(String printTemplatetag) {
        this.printTemplatetag = printTemplatetag;
    }

    public void setArchieveAttach(String archieveAttach) {
        this.archieveAttach = archieveAttach;
    }

    public void setAttachtabJson(String attachtabJson) {
        this.attachtabJson = attachtabJson;
    }

    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public String getArchiverange() {
        return archiverange;
    }

    public void setArchiverange(String archiverange) {
        this.archiverange = archiverange;
    }

    public void setArchiverangeReport(String archiverangeReport) {
        this.archiverangeReport = archiverangeReport;
    }

    public String getIntelldateJson() {
        return intelldateJson;
    }

    public void setIntelldateJson(String intelldateJson) {
        this.intelldateJson = intelldateJson;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Map<String, String> getRefBillTempInfo() {
        return refBillTempInfo;
    }

    public void setRefBillTempInfo(Map<String, String> refBillTempInfo) {
        this.refBillTempInfo = refBillTempInfo;
    }

    public void setRefBillAllInfo(Map<String, Printsample> refBillAllInfo) {
        this.refBillAllInfo = refBillAllInfo;
    }

    /**
     * Returns the live list; an entry built without ids gives an empty list, so the engine's
     * per-id loop does nothing for it.
     */
    public List<Long> getIds() {
        return ids;
    }

    /**
     * SplitDataUtil passes a fresh list per batch, so split parts never share one.
     */
    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
