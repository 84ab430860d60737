/*
 * Runs the archive operation through the shared test support and checks three areas. The first is
 * the mutual-exclusion lock. Its key is built from the archive type and org, or, for the
 * merge-report page, from the type, a 0, the scene and the fiscal year. The second is the
 * merge-report page, which archives its range with no scheme. The third is which periods a
 * scheduled run picks. Each lock test takes a DLock itself and releases it in finally, so a
 * failing assertion cannot leave the key held for later tests. Results are read back from the page
 * cache, the archive directory and the error-log rows.
 */
package fi.evtezo.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.db.DataStore;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/** 002: the archive lock, the merge-report page and the period rules of the schedule. */
class LockAndMergePageTest extends ArchiveTestSupport {
    /**
     * Options for a merge-report page run; its range JSON holds scene S1, which the archived file
     * is later checked to contain.
     */
    static final String MERGE_PAGE = "mergeRptArchivePage=true page uploadway=1 archivetype=reportform bcmscene=S1 bcmfy=2026 mergeRptArchiveRangeJsonInfo={\"scene\":\"S1\"}";

    /**
     * Each row pairs a lock key with options that should map to it; PAGE is the bill case for org
     * 100.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "archiveMutexKey:bill:100|" + PAGE,
            "archiveMutexKey:finance:100|page archiveplan=2 org=100 archivetype=finance uploadway=1 startperiod=11 endperiod=11",
            "archiveMutexKey:tax:100|page archiveplan=3 org=100 archivetype=tax uploadway=1",
            "archiveMutexKey:reportform:0:S1:2026|" + MERGE_PAGE})
    void refusesARunWhileItsKeyIsHeldAndLogsTheRefusal(String key, String options) throws IOException {
        // Taking the key before the run makes the run find it held.
        DLock held = DLock.create(key).fastMode();
        assertTrue(held.tryLock());
        try {
            assertThrows(KDBizException.class, () -> run(options));
        } finally {
            held.unlock();
        }

        // A refused run still leaves the page finished and failed, with the lock message as its
        // error.
        assertEquals(Arrays.asList("true", "false", "当前操作归档的数据已被锁定，请稍后再试。"), Arrays.asList(cached("isFinish"), cached("isSuccess"), cached("errorMsg")));
        assertEquals(0, archived().size());
        List<Map<String, Object>> logs = DataStore.rows("aef_archiveerrorlog");
        assertEquals(1, logs.size());
        // The regex keeps only the archivetype value, e.g. reportform for MERGE_PAGE, so the
        // expected log text names the type and the exact key.
        assertEquals("归档类型：" + options.replaceAll(".*archivetype=(\\w+).*", "$1") + "，获取锁失败：" + key + "。", logs.get(0).get("errormsg"));
    }

    @Test
    void aRunOnAnotherKeyGoesThroughAndFreesItsKey() throws IOException {
        // A key for org 101 differs from the run's org-100 key, so holding it must not block the
        // run.
        DLock held = DLock.create("archiveMutexKey:bill:101").fastMode();
        assertTrue(held.tryLock());
        try {
            assertTrue(run(PAGE).isSuccess());
        } finally {
            held.unlock();
        }

        assertEquals(3, archived().size());
        // Taking the org-100 key after the run shows the run released it.
        DLock after = DLock.create("archiveMutexKey:bill:100").fastMode();
        assertTrue(after.tryLock());
        after.unlock();
    }

    @Test
    void archivesTheMergeReportPagesRangeWithNoScheme() throws IOException {
        assertTrue(run(MERGE_PAGE).isSuccess());

        // The merge report is not counted, so allcount stays 0 and the engine's 0 >= 0 progress
        // check marks the page finished.
        assertEquals(Arrays.asList("0", "true", "true"), Arrays.asList(cached("allcount"), cached("isFinish"), cached("isSuccess")));
        String file = archived().get(0);
        // The range was stored as a string inside the JSON file, so its quotes appear escaped, as
        // {\"scene\":\"S1\"}.
        assertTrue(new String(Files.readAllBytes(dir.resolve("archive").resolve(pageId).resolve(file)), "UTF-8").contains("{\\\"scene\\\":\\\"S1\\\"}"));
    }

    @Test
    void cashSkipsAnAdjustmentPeriodWhereTheLedgerKeepsIt() throws IOException {
        // Period 13 is a one-day adjustment period; period 14 follows it and becomes every book's
        // current period.
        DataStore.rows("bd_period").add(row("id", 13, "periodtype", ref(1), "begindate", "2026-12-31", "enddate", "2026-12-31", "isadjustperiod", true));
        DataStore.rows("bd_period").add(row("id", 14, "periodtype", ref(1), "begindate", "2027-01-01", "enddate", "2027-01-31", "isadjustperiod", false));
        DataStore.rows("gl_accountbook").forEach(book -> book.put("curperiod", ref(14)));
        // Both a voucher and a cash journal fall in adjustment period 13; scheme 22 adds
        // cas_journal to the run.
        DataStore.rows("gl_voucher").add(row("id", 3013, "org", ref(100), "period", ref(13)));
        DataStore.rows("cas_cashmgtinit").add(row("org", ref(100), "isfinishinit", true, "startperiod", ref(9), "currentperiod", ref(14), "periodtype", ref(1)));
        DataStore.rows("cas_journal").add(row("id", 6013, "org", ref(100), "period", ref(13)));
        DataStore.rows("gl_intellexecschema").get(0).put("orgentryentity", Arrays.asList(row("orgid", row("id", 100, "name", "Org A"))));
        DataStore.rows("aef_archivescheme").add(row("id", 22, "enable", true, "archivetype", "finance", "entryentity",
                Arrays.asList(row("billtype", row("number", "cas_journal"), "printsampleid", "tpl_ar", "aiarchive", "1"))));

        run("gl_intellexecschema=7 schemes=2,22");

        // The first archived file is left out; of the rest only the voucher remains, so the
        // journal in the adjustment period was skipped.
        assertEquals(Arrays.asList("gl_voucher_3013.json"), archived().subList(1, archived().size()));
    }

    @Test
    void withoutPeriodControlTakesThePeriodBeforeToday() throws IOException {
        // Turns off period control through the aef. system property prefix that SysParamConfig
        // reads.
        System.setProperty("aef.controlperiodselect", "false");
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        // Period 20 covers last month and 21 this month, both of period type 2, which the next
        // steps give every book.
        DataStore.rows("bd_period").add(row("id", 20, "periodtype", ref(2), "begindate", month.minusMonths(1).toString(), "enddate", month.minusDays(1).toString()));
        DataStore.rows("bd_period").add(row("id", 21, "periodtype", ref(2), "begindate", month.toString(), "enddate", month.plusMonths(1).minusDays(1).toString()));
        DataStore.rows("gl_accountbook").forEach(book -> book.put("periodtype", ref(2)));
        DataStore.rows("gl_voucher").add(row("id", 3020, "org", ref(100), "period", ref(20)));

        run("gl_intellexecschema=7 schemes=2");

        // The voucher of last month's period is the last file archived.
        assertEquals("gl_voucher_3020.json", archived().get(archived().size() - 1));
    }
}
