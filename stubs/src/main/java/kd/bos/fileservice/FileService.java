// Stand-in for the host platform: the file service. Files go into the folder of the system property
// bos.fileservice.dir (default: fileservice in the temp folder); the URL is the file's.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class FileService {
    public static String upload(InputStream in, String name) throws IOException {
        File file = new File(System.getProperty("bos.fileservice.dir", new File(System.getProperty("java.io.tmpdir"), "fileservice").getPath()), name);
        FileUtils.copyInputStreamToFile(in, file);
        return file.toURI().toString();
    }
}
