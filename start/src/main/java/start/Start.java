// The start: does the host platform's part for one run of the archive operation, through the
// stand-in. Arguments: the data set file, then key=value option variables; schemes=<id>,<id> hands
// those aef_archivescheme rows to the operation (the scheduled route).
package start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.EntityOperateService;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;

/**
 * Runs one archive operation against a JSON data set, then prints what it left behind: the result
 * and its errors, the archive cache entries, files written since the start, and the error log
 * rows.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        long started = System.currentTimeMillis();
        // The data set path must be the first argument, and loading replaces whatever the store
        // held.
        DataStore.load(new File(args[0]));
        OperateOption option = OperateOption.create();
        List<Object> schemes = new ArrayList<>();
        // Splitting at the first = keeps any later = signs in the value. For example,
        // schemes=11,12 adds the strings 11 and 12 as keys, and every other pair becomes an option
        // variable.
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            String[] kv = arg.split("=", 2);
            if ("schemes".equals(kv[0])) {
                schemes.addAll(Arrays.asList(kv[1].split(",")));
            } else {
                option.setVariableValue(kv[0], kv[1]);
            }
        }
        // The service class is looked up by name at run time, so it needs a public no-argument
        // constructor.
        EntityOperateService service = (EntityOperateService) Class.forName("fi.evtezo.opplugin.ArchiveOpService").newInstance();
        try {
            // With no schemes given, the key list is empty and the operation runs on no rows.
            OperationResult result = service.invokeOperation("aef_archivescheme", schemes, option);
            System.out.println("success: " + result.isSuccess());
            result.getAllErrorInfo().forEach(error -> System.out.println("error: " + error.getMessage()));
        } catch (RuntimeException e) {
            // Only the first line of the message is printed.
            System.out.println("exception: " + e.getMessage().split("\n")[0]);
        }
        for (Map.Entry<String, String> entry : CacheHelper.getDistributeCache(CacheModule.archive).getAll().entrySet()) {
            System.out.println("cache: " + entry.getKey() + " = " + entry.getValue());
        }
        for (String dir : new String[]{System.getProperty("aef.archivepath"), System.getProperty("bos.fileservice.dir")}) {
            printFiles(dir == null ? null : new File(dir), started);
        }
        DataStore.rows("aef_archiveerrorlog").forEach(row -> System.out.println("error log: " + row));
    }

    /**
     * Walks the folder tree and prints each file changed since the start, less one second. With
     * since=10000, a file stamped 9000 still prints.
     */
    private static void printFiles(File file, long since) {
        File[] children = file == null ? null : file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                printFiles(child, since);
            } else if (child.lastModified() >= since - 1000) {
                System.out.println("file: " + child);
            }
        }
    }
}
