/*
 * Page runs of the other scheme types: plan 2 finance with vouchers and a general-ledger report,
 * plan 3 tax, plan 4 electronic statements with real-time export, and plan 5 report forms. Each
 * test checks the cache entries under the run's pageId and the archive file names. The export
 * tests also open the zip whose file URI the run caches under exporturl.
 */
package fi.evtezo.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/** Finance, tax, electronic statement and report-form schemes from the archive page. */
class PageSchemeTypesTest extends ArchiveTestSupport {
    @Test
    void archivesVouchersWithTheirReferenceTemplatesAndTheReportAsOneUnit() throws IOException {
        // "page" without '=' is the only bare key run accepts. Both periods are 11, so one period
        // is archived.
        OperationResult result = run("page archiveplan=2 org=100 archivetype=finance uploadway=1 startperiod=11 endperiod=11");

        assertTrue(result.isSuccess());
        // Three units: the two vouchers plus the report counted as one.
        assertEquals(Arrays.asList("3", "3", "true", "true"), Arrays.asList(cached("allcount"), cached("hasarchievecount"), cached("isFinish"), cached("isSuccess")));
        List<String> files = archived();
        // Sorted names put the report first because 'r' (0x72) sorts before 'v' (0x76). Its suffix
        // varies, so only the prefix is checked at index 0.
        assertEquals(Arrays.asList("gl_voucher_3001.json", "gl_voucher_3002.json"), files.subList(1, 3));
        assertTrue(files.get(0).startsWith("gl_rpt_generalledger_"));
        String report = new String(Files.readAllBytes(dir.resolve("archive").resolve(pageId).resolve(files.get(0))), "UTF-8");
        assertTrue(report.contains("\"printTemplates\":\"[{\\\"templateNumber\\\":\\\"tpl_rpt\\\",\\\"printType\\\":1}]\""), report);
        String voucher = new String(Files.readAllBytes(dir.resolve("archive").resolve(pageId).resolve("gl_voucher_3001.json")), "UTF-8");
        // A voucher carries printType 2 and maps each referenced bill type to its template, here
        // ar_finarbill to tpl_ar.
        assertTrue(voucher.contains("\"printType\":2") && voucher.contains("\"refBillTemplates\":{\"ar_finarbill\":\"tpl_ar\"}"), voucher);
    }

    @Test
    void archivesTaxRecordsWithAndWithoutTemplate() throws IOException {
        assertTrue(run("page archiveplan=3 org=100 archivetype=tax uploadway=1").isSuccess());

        assertEquals(Arrays.asList("3", "3", "true", "true"), Arrays.asList(cached("allcount"), cached("hasarchievecount"), cached("isFinish"), cached("isSuccess")));
        // Two bill types give three files: one tccit declaration and two tcvat declarations.
        assertEquals(Arrays.asList("tccit_declare_4101.json", "tcvat_declare_4001.json", "tcvat_declare_4002.json"), archived());
    }

    @Test
    void taxpayerInformationCountsOneMoreUnit() throws IOException {
        // Adds taxpayer row 4201 for org 100 and turns the third scheme into a single tcvat_nsrxx
        // entry.
        DataStore.rows("tcvat_nsrxx").add(row("id", 4201, "org", ref(100), "bizdate", "2026-11-01"));
        DataStore.rows("aef_archivescheme").get(2).put("entryentity", Collections.singletonList(row("billtype", row("number", "tcvat_nsrxx"),
                "archiverangereport", "{\"taxarchivedata\":\"tccit\"}", "datefield", "bizdate")));

        assertTrue(run("page archiveplan=3 org=100 archivetype=tax uploadway=1").isSuccess());

        // Two units: the row's own file plus tcvat_nsrxx_org_100.json for the org.
        assertEquals(Arrays.asList("2", "2", "true", "true"), Arrays.asList(cached("allcount"), cached("hasarchievecount"), cached("isFinish"), cached("isSuccess")));
        assertEquals(Arrays.asList("tcvat_nsrxx_4201.json", "tcvat_nsrxx_org_100.json"), archived());
    }

    @Test
    void realTimeExportZipsThePilotSchemesStatementsOfEachRunAlone() throws IOException {
        // The property is cleared again before the next test by the support's setup.
        System.setProperty("aef.exportvat", "true");

        assertTrue(run("page archiveplan=4 org=100 archivetype=bill uploadway=1").isSuccess());

        // orgUnionCode also names the org's export folder checked at the end.
        assertEquals(Arrays.asList("true", "true", "91A100"), Arrays.asList(cached("isFinish"), cached("isSuccess"), cached("orgUnionCode")));
        assertEquals(Arrays.asList("bei_elecstatement_5001.json", "bei_elecstatement_5002.json"), archived());
        // The first export zip holds exactly the files this run archived.
        assertEquals(archived(), zipped());
        // 同一组织的下一次实时导出只含本次归档的电子回单
        DataStore.rows("bei_elecstatement").add(row("id", 5003, "org", ref(100), "bizdate", "2026-10-05"));
        // The entry's October 2026 range covers the added row 5003.
        DataStore.rows("aef_archivescheme").get(3).put("entryentity", Collections.singletonList(row("billtype", row("number", "bei_elecstatement"),
                "datefield", "bizdate", "archiverangejson", "{\"startdate\":\"2026-10-01\",\"enddate\":\"2026-10-31\"}")));

        assertTrue(run("page archiveplan=4 org=100 archivetype=bill uploadway=1").isSuccess());

        assertEquals(Collections.singletonList("bei_elecstatement_5003.json"), zipped());
        // The org's export folder is left empty after the second export.
        assertEquals(0, dir.resolve("export").resolve("91A100").toFile().list().length);
    }

    /** The names of the files in the zip uploaded by the page's real-time export. */
    private List<String> zipped() throws IOException {
        List<String> zipped = new ArrayList<>();
        // exporturl must be a file: URI, because Paths.get(URI) only resolves providers installed
        // in the JVM.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(URI.create(cached("exporturl")))))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                zipped.add(entry.getName());
            }
        }
        // Sorted to match archived, which also sorts.
        Collections.sort(zipped);
        return zipped;
    }

    @Test
    void realTimeExportRefusesASchemeThatIsNoPilot() throws IOException {
        System.setProperty("aef.exportvat", "true");

        // Plan 1 is a bill scheme, not a pilot scheme, so the run throws. It still caches a
        // finished, failed page with errorMsg and writes no file.
        assertThrows(KDBizException.class, () -> run(PAGE));

        assertEquals(Arrays.asList("true", "false", "实时导出只能选择电子凭证试点方案。"), Arrays.asList(cached("isFinish"), cached("isSuccess"), cached("errorMsg")));
        assertEquals(0, archived().size());
    }

    @Test
    void archivesEachReportFormEntryWithItsRangeAndRefusesTheSchedule() throws IOException {
        assertTrue(run("page archiveplan=5 org=100 archivetype=reportform uploadway=1").isSuccess());

        // allcount is "0" even though the run succeeds and writes aef_rpt_ files.
        assertEquals(Arrays.asList("0", "true", "true"), Arrays.asList(cached("allcount"), cached("isFinish"), cached("isSuccess")));
        StringBuilder ranges = new StringBuilder();
        for (String file : archived()) {
            assertTrue(file.startsWith("aef_rpt_"));
            ranges.append(new String(Files.readAllBytes(dir.resolve("archive").resolve(pageId).resolve(file)), "UTF-8"));
        }
        // The ranges of both the BS and the PL entries must appear somewhere in the written files.
        assertTrue(ranges.indexOf("\\\"BS\\\"") > 0 && ranges.indexOf("\\\"PL\\\"") > 0, ranges.toString());
        // The schedule route refuses the report-form scheme with a KDBizException.
        KDBizException e = assertThrows(KDBizException.class, () -> run("gl_intellexecschema=7 schemes=5"));
        assertTrue(e.getMessage().contains("暂不支持合并报表智能方案归档"));
    }
}
