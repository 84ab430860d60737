/*
 * Base for the archive operation tests. Before each test it loads the sample data into DataStore,
 * clears every aef. and bos. system property, and points the archive, export, file-service and
 * lock folders into the JUnit temp folder. Tests call run with space-separated key=value options,
 * which invokes ArchiveOpService on aef_archivescheme and records pageId. cached prefixes that
 * pageId to each cache key it reads, archived lists the written archive files, and ref and row
 * build map rows to add to DataStore.
 */
package fi.evtezo.opplugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;

/**
 * Runs the part's ArchiveOpService as the host does, on the sample data set, with the archive
 * server, file service, export and lock folders in a temp folder.
 */
abstract class ArchiveTestSupport {
    /**
     * The value "1" of page is ignored, because run only reacts to the key.
     */
    static final String PAGE = "page=1 archiveplan=1 org=100 archivetype=bill uploadway=1";
    protected final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
    @TempDir
    Path dir;
    /**
     * The prefix of every cache key read by cached. It is null until a run names page or pageId,
     * and runs naming neither keep the previous value.
     */
    String pageId;

    @BeforeEach
    void loadSampleData() throws IOException {
        // The path is relative to the working directory, so the tests must start one folder beside
        // start.
        DataStore.load(new File("../start/sample-data.json"));
        // Without this, switches such as aef.exportvat set by one test would remain in the JVM for
        // the next test. Clearing comes before the four folder properties are set again.
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("aef.") || k.startsWith("bos.")).forEach(System::clearProperty);
        System.setProperty("aef.archivepath", dir.resolve("archive").toString());
        System.setProperty("aef.exportpath", dir.resolve("export").toString());
        System.setProperty("bos.fileservice.dir", dir.resolve("fileservice").toString());
        System.setProperty("bos.dlock.dir", dir.resolve("lock").toString());
    }

    /** Runs the operation with key=value options ("page" gives a new pageId, schemes=1,2 hands in schemes). */
    OperationResult run(String options) {
        OperateOption option = OperateOption.create();
        List<Object> schemes = new ArrayList<>();
        // Options split on single spaces, so a value can't hold one. split("=", 2) keeps any
        // further '=' in the value. A bare key gives a one-element pair, which only "page"
        // tolerates; any other bare key throws at pair[1].
        for (String kv : options.split(" ")) {
            String[] pair = kv.split("=", 2);
            if ("schemes".equals(pair[0])) {
                // Ids stay strings, e.g. "schemes=22,25" hands in ["22", "25"].
                schemes.addAll(Arrays.asList(pair[1].split(",")));
            } else if ("page".equals(pair[0])) {
                // nanoTime keeps each page run's cache keys and archive subfolder apart from those
                // of earlier runs.
                pageId = "page" + System.nanoTime();
                option.setVariableValue("pageId", pageId);
            } else {
                // If both page and pageId appear, the later one decides the prefix.
                pageId = "pageId".equals(pair[0]) ? pair[1] : pageId;
                option.setVariableValue(pair[0], pair[1]);
            }
        }
        // With no schemes option the list handed in is empty.
        return new ArchiveOpService().invokeOperation("aef_archivescheme", schemes, option);
    }

    String cached(String key) {
        return cache.get(pageId + key);
    }

    /** The names of the archive files. */
    List<String> archived() throws IOException {
        Path archive = dir.resolve("archive");
        // Files.walk would throw NoSuchFileException on a folder no run created.
        if (!Files.exists(archive)) {
            return new ArrayList<>();
        }
        // Walks every subfolder, so files of all runs in this test are listed together by bare
        // name.
        try (Stream<Path> files = Files.walk(archive)) {
            return files.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    static Map<String, Object> ref(long id) {
        Map<String, Object> ref = new HashMap<>();
        ref.put("id", id);
        return ref;
    }

    /**
     * Arguments alternate key and value, e.g. row("id", 1, "org", ref(100)) gives {id=1,
     * org={id=100}}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key
     * throws ClassCastException.
     */
    static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }
}
