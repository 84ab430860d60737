/*
 * Page runs of the bill scheme, plan 1 for org 100, checked through the cache entries left under
 * the run's pageId and the files in the archive folder. Variants cover the engine and thread-pool
 * switches, template filtering, an unconfigured archive server, an empty range and a folder that
 * cannot be written.
 */
package fi.evtezo.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/** Bill schemes from the archive page, and the routes that stop a run. */
class PageArchiveTest extends ArchiveTestSupport {
    @Test
    void archivesTheOrgsBillsInRangeAndNamesTheEntryWithoutTemplate() throws IOException {
        OperationResult result = run(PAGE);

        assertTrue(result.isSuccess());
        // Cache values are strings, so counts and flags compare as "3" and "true".
        assertEquals(Arrays.asList("3", "3", "true", "true"), Arrays.asList(cached("allcount"), cached("hasarchievecount"), cached("isFinish"), cached("isSuccess")));
        assertEquals(Arrays.asList("ar_finarbill_1001.json", "ar_finarbill_1002.json", "ar_finarbill_1003.json"), archived());
        // The run still succeeds: a bill type with no usable template is only recorded under
        // nothavetemplate.
        assertEquals("应付单没有可用模板。", cached("nothavetemplate"));
        // Each page run writes into a subfolder named by its pageId.
        String file = new String(Files.readAllBytes(dir.resolve("archive").resolve(pageId).resolve("ar_finarbill_1001.json")), "UTF-8");
        // The record carries template tpl_ar with printType 1 and the bill's own number.
        assertTrue(file.contains("\"printsampleId\":\"tpl_ar\",\"printType\":1") && file.contains("\"billno\":\"AR-1\""), file);
    }

    @ParameterizedTest
    @CsvSource({"false,true", "true,true", "false,false"})
    void bothEnginesOnBothPoolsGiveTheSameResult(String newEngine, String platformPool) throws IOException {
        // The three CSV rows pair the engine switch with the pool switch; the combination of new
        // engine without platform pool is not run.
        System.setProperty("aef.support_fi_archive_new", newEngine);
        System.setProperty("bos.enableplatformthreadpool", platformPool);

        assertTrue(run(PAGE).isSuccess());
        assertEquals(Arrays.asList("3", "3", "true", "true"), Arrays.asList(cached("allcount"), cached("hasarchievecount"), cached("isFinish"), cached("isSuccess")));
        assertEquals(3, archived().size());
    }

    @Test
    void keepsOnlyEnabledTemplatesAndTheOldTableWins() throws IOException {
        // Only tpl_ar gets an enabled manage-print-template row; tpl_ap, also named in the tag
        // below, gets none.
        DataStore.rows("bos_manageprinttpl").add(row("printtplid", row("number", "tpl_ar"), "enable", "1"));
        // Replaces the first scheme's entries with one ar_finarbill entry that names its templates
        // through printtemplate_tag and dates by bizdate.
        DataStore.rows("aef_archivescheme").get(0).put("entryentity", Collections.singletonList(row("billtype", row("number", "ar_finarbill"),
                "printtemplate_tag", "[{\"templateNumber\":\"tpl_ap\"},{\"templateNumber\":\"tpl_ar\"}]", "datefield", "bizdate")));

        run(PAGE);

        // Bill 1004 was not among the first test's files, and it is expected once the entry dates
        // by bizdate.
        String file = new String(Files.readAllBytes(dir.resolve("archive").resolve(pageId).resolve("ar_finarbill_1004.json")), "UTF-8");
        // The escapes are doubled because printTemplates is a JSON string nested in the JSON file;
        // only tpl_ar remains in it.
        assertTrue(file.contains("\"printTemplates\":\"[{\\\"templateNumber\\\":\\\"tpl_ar\\\",\\\"printType\\\":1}]\""), file);
        assertNull(cached("nothavetemplate"));
    }

    @Test
    void anUnusableServerStopsEachRouteAsItsCodeSays() {
        // With no archive path, the three routes fail differently: the page run returns failure
        // and caches errorMsg, the schedule run returns the message as its first error, and a run
        // with neither page nor pageId throws.
        System.clearProperty("aef.archivepath");

        assertFalse(run(PAGE).isSuccess());
        assertEquals(Arrays.asList("true", "false", "未配置归档服务器。"), Arrays.asList(cached("isFinish"), cached("isSuccess"), cached("errorMsg")));
        assertEquals("未配置归档服务器。", run("gl_intellexecschema=7 schemes=6").getAllErrorInfo().get(0).getMessage());
        assertThrows(KDBizException.class, () -> run("archiveplan=1 org=100 archivetype=bill"));
    }

    @Test
    void nothingInRangeFinishesThePageUnsuccessful() throws IOException {
        // Emptying the bill table leaves nothing in range, so the page finishes unsuccessful and
        // allcount is never cached.
        DataStore.rows("ar_finarbill").clear();

        run(PAGE);

        assertEquals(Arrays.asList("true", "false"), Arrays.asList(cached("isFinish"), cached("isSuccess")));
        assertNull(cached("allcount"));
        assertEquals(0, archived().size());
    }

    @Test
    void aFailedObjectFailsThePageWithItsError() throws IOException {
        Files.createDirectories(dir.resolve("archive"));
        // A regular file takes the place of the subfolder that run pageId=blocked would create, so
        // no object's file can be written.
        Files.createFile(dir.resolve("archive").resolve("blocked"));

        OperationResult result = run("pageId=blocked archiveplan=1 org=100 archivetype=bill uploadway=1");

        assertFalse(result.isSuccess());
        // No object counts as archived, and errorMsg begins with the failing object's file-name
        // prefix.
        assertEquals(Arrays.asList("true", "false", "0"), Arrays.asList(cached("isFinish"), cached("isSuccess"), cached("hasarchievecount")));
        assertTrue(cached("errorMsg").startsWith("ar_finarbill_"), cached("errorMsg"));
    }
}
