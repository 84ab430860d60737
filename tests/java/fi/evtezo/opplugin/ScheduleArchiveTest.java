/*
 * Schedule runs: options name gl_intellexecschema 7 and scheme ids but no page, so pageId stays
 * null until a test reads it from the archive folder. Tests rebuild rows relative to today's
 * month, the books' current periods or added cash and asset tables. They check which objects each
 * org of the schedule archives, and which missing setup throws KDBizException.
 */
package fi.evtezo.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.db.DataStore;
import kd.bos.exception.KDBizException;

/** The intelligent-accounting schedule: every org of the schedule, automatic dates and periods. */
class ScheduleArchiveTest extends ArchiveTestSupport {
    @ParameterizedTest
    @CsvSource({"1,1", "2,2"})
    void archivesEachOrgsBillsOfTheMonthAiarchiveNames(String aiarchive, int monthsBack) throws IOException {
        List<Map<String, Object>> bills = DataStore.rows("ar_finarbill");
        bills.clear();
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        // Eight bills: for the current and each of three earlier months, one on the first day for
        // org 100 and one at 23:30 on the last day for org 101. The ids are back * 10 + 1 and + 2,
        // e.g. two months back gives 21 and 22.
        for (int back = 0; back <= 3; back++) {
            LocalDate first = month.minusMonths(back);
            bills.add(row("id", back * 10 + 1, "org", ref(100), "bizdate", first.toString()));
            bills.add(row("id", back * 10 + 2, "org", ref(101), "bizdate", first.plusMonths(1).minusDays(1) + " 23:30:00"));
        }
        ((Map<String, Object>) ((List<?>) DataStore.rows("aef_archivescheme").get(5).get("entryentity")).get(0)).put("aiarchive", aiarchive);

        assertTrue(run("gl_intellexecschema=7 schemes=6").isSuccess());

        // aiarchive 1 expects last month's pair 11 and 12, and aiarchive 2 expects the pair two
        // months back, 21 and 22.
        assertEquals(Arrays.asList("ar_finarbill_" + (monthsBack * 10 + 1) + ".json", "ar_finarbill_" + (monthsBack * 10 + 2) + ".json"), archived());
        // The run chose its own page id, so the id is read from the name of the one subfolder it
        // wrote.
        pageId = Files.list(dir.resolve("archive")).findFirst().get().getFileName().toString();
        // The schedule route caches neither isFinish nor allcount, yet hasarchievecount is "1" for
        // two files.
        assertNull(cached("isFinish"));
        assertNull(cached("allcount"));
        assertEquals("1", cached("hasarchievecount"));
    }

    @ParameterizedTest
    @CsvSource({"12,1,3001 3002", "12,2,3003", "10,2,''"})
    void archivesTheVouchersOfThePeriodBeforeTheBooksCurrentOne(long curperiod, String aiarchive, String vouchers) throws IOException {
        // Every book gets the given current period; period 10 leaves no vouchers before it.
        for (Map<String, Object> book : DataStore.rows("gl_accountbook")) {
            book.put("curperiod", ref(curperiod));
        }
        ((List<Map<String, Object>>) DataStore.rows("aef_archivescheme").get(1).get("entryentity")).forEach(e -> e.put("aiarchive", aiarchive));

        assertTrue(run("gl_intellexecschema=7 schemes=2").isSuccess());

        // Keeps voucher files and strips non-digits, e.g. "gl_voucher_3001.json" becomes "3001".
        // The CSV value '' expects no voucher.
        assertEquals(vouchers, archived().stream().filter(f -> f.startsWith("gl_voucher_")).map(f -> f.replaceAll("\\D", "")).collect(Collectors.joining(" ")));
    }

    @Test
    void archivesCashAndAssetCardsOfThePreviousPeriod() throws IOException {
        // Cash init and an asset book for org 100 at current period 12, with book-depreciation
        // use; period 11 objects should be archived and card 7002 of period 12 should not.
        DataStore.rows("cas_cashmgtinit").add(row("org", ref(100), "isfinishinit", true, "startperiod", ref(9), "currentperiod", ref(12), "periodtype", ref(1)));
        DataStore.rows("fa_assetbook").add(row("id", 1, "org", ref(100), "enable", "1", "depreuse", row("id", 3, "name", "账面折旧"), "curperiod", ref(12), "startperiod", ref(9), "periodtype", ref(1)));
        DataStore.rows("cas_journal").add(row("id", 6001, "org", ref(100), "period", ref(11)));
        DataStore.rows("fa_card_fin").add(row("id", 7001, "org", ref(100), "period", ref(11)));
        DataStore.rows("fa_card_fin").add(row("id", 7002, "org", ref(100), "period", ref(12)));
        // Limits the schedule to org 100.
        DataStore.rows("gl_intellexecschema").get(0).put("orgentryentity", Collections.singletonList(row("orgid", row("id", 100, "name", "Org A"))));
        for (String billType : new String[]{"cas_journal", "fa_card_fin"}) {
            // Ids derive from the first letter: 'c' - 'a' + 20 = 22 and 'f' - 'a' + 20 = 25,
            // matching schemes=22,25.
            DataStore.rows("aef_archivescheme").add(row("id", billType.charAt(0) - 'a' + 20, "enable", true, "archivetype", "finance", "entryentity",
                    Collections.singletonList(row("billtype", row("number", billType), "printsampleid", "tpl_ar", "aiarchive", "1"))));
        }

        assertTrue(run("gl_intellexecschema=7 schemes=22,25").isSuccess());

        assertEquals(Arrays.asList("cas_journal_6001.json", "fa_card_fin_7001.json"), archived());

        // A later org without a book-depreciation asset book fails, though an earlier org found one.
        DataStore.rows("fa_assetbook").add(row("id", 2, "org", ref(101), "enable", "1", "depreuse", row("id", 4, "name", "税务折旧"), "curperiod", ref(12), "startperiod", ref(9)));
        // Widens the schedule to orgs 100 and 101; org 101's book has a different depreciation use
        // (id 4).
        DataStore.rows("gl_intellexecschema").get(0).put("orgentryentity", Arrays.asList(row("orgid", row("id", 100, "name", "Org A")), row("orgid", row("id", 101, "name", "Org B"))));
        assertTrue(assertThrows(KDBizException.class, () -> run("gl_intellexecschema=7 schemes=25")).getMessage().contains("该组织资产账簿暂无账面折旧的数据。"));
    }

    @Test
    void stopsBeforeArchivingWhenAScheduledOrgIsNotPermitted() throws IOException {
        // The first user loses all-org permission and keeps only org 100, so Org B of the schedule
        // is refused before any file is written.
        DataStore.rows("bos_user").get(0).putAll(row("allorgperm", false, "permorgs", "100"));

        KDBizException e = assertThrows(KDBizException.class, () -> run("gl_intellexecschema=7 schemes=6"));

        assertTrue(e.getMessage().startsWith("Org B"), e.getMessage());
        assertEquals(0, archived().size());
    }

    @Test
    void throwsWhatTheScheduleLacks() {
        // No schedule with id 99.
        assertEquals("不存在智能核算调度方案。", assertThrows(KDBizException.class, () -> run("gl_intellexecschema=99 schemes=6")).getMessage());
        // The missing template that the page route only records makes the schedule route throw.
        assertTrue(assertThrows(KDBizException.class, () -> run("gl_intellexecschema=7 schemes=1")).getMessage().contains("应付单没有可用模板。"));
        // Removing the second book leaves org 101 without a book to archive.
        DataStore.rows("gl_accountbook").remove(1);
        assertTrue(assertThrows(KDBizException.class, () -> run("gl_intellexecschema=7 schemes=2")).getMessage().contains("orgid:101,没有可执行的归档的账簿。"));
        // A schedule with no orgs throws before any scheme is read.
        DataStore.rows("gl_intellexecschema").get(0).put("orgentryentity", Collections.emptyList());
        assertEquals("请先配置智能核算调度组织。", assertThrows(KDBizException.class, () -> run("gl_intellexecschema=7 schemes=6")).getMessage());
    }
}
