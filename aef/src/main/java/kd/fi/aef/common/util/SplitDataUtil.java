/*
 * Turns scheme entries into engine work units. For each entry it queries the ids of the bill
 * type's objects for the entry's org, narrowed by period or date range, and copies the entry once
 * per batch of ids. Report types pass through unsplit. Entries with no bill type, or with no
 * matching objects, produce nothing.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.entity.SchemeEntry;

/**
 * 切分归档分录
 */
public class SplitDataUtil {
    /**
     * 查出每个分录在其范围内的组织对象，按系统参数 archivesplitsize（默认100）切成多个分录；
     * 无可归档对象的分录被丢弃，账表与合并报表整体作为一个单元。
     */
    public static List<SchemeEntry> splitData(List<SchemeEntry> entries, OperateOption option) {
        // Batch size comes from the property aef.archivesplitsize; a non-numeric value makes
        // getInt throw.
        int size = SysParamConfig.getInt("archivesplitsize", 100);
        List<SchemeEntry> result = new ArrayList<>();
        for (SchemeEntry entry : entries) {
            String billType = entry.getBillType();
            if (JudgeBillType.isFinaceRpt(billType) || JudgeBillType.isRptFrom(billType)) {
                // Report entries keep whatever ids they held, an empty list by default.
                result.add(entry);
                continue;
            }
            // 税务分录未设置单据类型时无可归档对象
            if (StringUtils.isEmpty(billType)) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", entry.getOrgId()));
            String dateField = entry.getDateField();
            if ("finance".equals(option.getVariableValue("archivetype"))) {
                // 财务对象按期间范围，智能调度取分录的期间
                Object start = entry.getPeriodId() != null ? entry.getPeriodId() : option.getVariableValue("startperiod");
                Object end = entry.getPeriodId() != null ? entry.getPeriodId() : option.getVariableValue("endperiod");
                filters.add(new QFilter("period", ">=", start));
                filters.add(new QFilter("period", "<=", end));
            } else if (StringUtils.isNotBlank(dateField) && StringUtils.isNotBlank(entry.getIntelldateJson())) {
                // Each map entry adds a start bound and an end bound on the date field.
                Map<Date, Date> range = SerializationUtils.deSerializeFromBase64(entry.getIntelldateJson());
                for (Map.Entry<Date, Date> dates : range.entrySet()) {
                    filters.add(new QFilter(dateField, ">=", dates.getKey()));
                    filters.add(new QFilter(dateField, "<=", dates.getValue()));
                }
            } else if (StringUtils.isNotBlank(dateField) && StringUtils.isNotBlank(entry.getArchiverange())) {
                // Used only when there is no scheduled date map; if neither range is set, only the
                // org filter applies.
                Map<?, ?> range = SerializationUtils.fromJsonString(entry.getArchiverange(), Map.class);
                filters.add(new QFilter(dateField, ">=", DateUtil.stringToDate((String) range.get("startdate"), "yyyy-MM-dd")));
                // The end date gets 23:59:59, so objects timed during the last day, e.g. at 14:00,
                // still fall inside.
                filters.add(new QFilter(dateField, "<=", DateUtil.stringToDate(range.get("enddate") + " 23:59:59", "yyyy-MM-dd HH:mm:ss")));
            }
            List<Long> ids = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(billType, "id", filters.toArray(new QFilter[0]))) {
                ids.add(row.getLong("id"));
            }
            // E.g. 5 ids with size 2 give batches [0,2), [2,4) and [4,5); zero ids give no batch,
            // so the entry is dropped.
            for (int i = 0; i < ids.size(); i += size) {
                // The JSON round trip gives each part its own copy of the entry, so setting ids on
                // one part does not touch the others or the input.
                SchemeEntry part = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(entry), SchemeEntry.class);
                part.setIds(new ArrayList<>(ids.subList(i, Math.min(ids.size(), i + size))));
                result.add(part);
            }
        }
        return result;
    }
}
