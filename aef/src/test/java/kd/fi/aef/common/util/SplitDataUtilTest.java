/*
 * Checks SplitDataUtil against the sample data file, with the split size set to 2 through a system
 * property. It covers date-range bill entries and finance period ranges.
 */
package kd.fi.aef.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DataStore;
import kd.fi.aef.entity.SchemeEntry;

class SplitDataUtilTest {
    @BeforeEach
    void loadSampleData() throws IOException {
        // The path is relative to the working directory.
        DataStore.load(new File("../start/sample-data.json"));
        System.setProperty("aef.archivesplitsize", "2");
    }

    @AfterEach
    void clearSplitSize() {
        // Clearing the property lets other tests fall back to the default batch size of 100.
        System.clearProperty("aef.archivesplitsize");
    }

    /**
     * Every entry is for org 100, with bizdate as its date field.
     */
    private static SchemeEntry entry(String billType, String range) {
        SchemeEntry entry = new SchemeEntry();
        entry.setBillType(billType);
        entry.setOrgId(100L);
        entry.setDateField("bizdate");
        entry.setArchiverange(range);
        return entry;
    }

    private static List<List<Long>> ids(List<SchemeEntry> entries) {
        return entries.stream().map(SchemeEntry::getIds).collect(Collectors.toList());
    }

    @Test
    void cutsTheOrgsBillsInRangeIntoBatchesAndDropsEmptyEntries() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("archivetype", "bill");
        List<SchemeEntry> entries = Arrays.asList(entry("ar_finarbill", "{\"startdate\":\"2026-11-01\",\"enddate\":\"2026-11-30\"}"),
                entry("ar_finarbill", "{\"startdate\":\"2025-01-01\",\"enddate\":\"2025-01-31\"}"), entry("aef_rpt", "{}"), entry(null, null));

        List<SchemeEntry> parts = SplitDataUtil.splitData(entries, option);

        // Three in-range bills become batches of 2 and 1; the out-of-range entry and the null-type
        // entry vanish; aef_rpt passes through with its empty ids and lands third.
        assertEquals(Arrays.asList(Arrays.asList(1001L, 1002L), Collections.singletonList(1003L), Collections.emptyList()), ids(parts));
        assertEquals("aef_rpt", parts.get(2).getBillType());
    }

    @Test
    void takesFinanceObjectsOfThePeriodRangeOrOfTheEntrysPeriod() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("archivetype", "finance");
        option.setVariableValue("startperiod", "10");
        option.setVariableValue("endperiod", "11");
        SchemeEntry scheduled = entry("gl_voucher", null);
        scheduled.setPeriodId(10L);

        List<SchemeEntry> parts = SplitDataUtil.splitData(Arrays.asList(entry("gl_voucher", null), entry("gl_rpt_generalledger", null), scheduled), option);

        // The period range 10 to 11 yields three vouchers, split 2 and 1; the general-ledger
        // report passes with no ids; the entry with period 10 selects only 3003.
        assertEquals(Arrays.asList(Arrays.asList(3001L, 3002L), Collections.singletonList(3003L), Collections.emptyList(), Collections.singletonList(3003L)), ids(parts));
    }
}
