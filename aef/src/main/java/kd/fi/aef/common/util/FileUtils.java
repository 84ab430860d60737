/*
 * Manages per-org real-time export directories under exportpath: an org's files are packed into a
 * zip, after which the directory is emptied. It also passes uploads to the platform file service.
 */
package kd.fi.aef.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;

/**
 * 文件工具：实时导出（系统参数 exportpath 下每个组织一个目录）与文件服务。
 */
public class FileUtils {
    public static File getExportDir(String orgUnionCode) {
        // exportpath defaults to aef-export under java.io.tmpdir; each org gets a subdirectory
        // named by its union code.
        return new File(SysParamConfig.getString("exportpath", new File(System.getProperty("java.io.tmpdir"), "aef-export").getPath()), orgUnionCode);
    }

    /**
     * 将组织的实时导出打成 zip 并清空其目录，下次导出只含新写入的文件；返回 fileName -> zip 路径，无可导出文件时为空。
     */
    public static Map<String, String> exportNew(String orgUnionCode) {
        Map<String, String> result = new HashMap<>(2);
        // An empty union code, a missing directory (listFiles then gives null) or an empty
        // directory each return the empty map without creating a zip.
        File dir = StringUtils.isEmpty(orgUnionCode) ? null : getExportDir(orgUnionCode);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || files.length == 0) {
            return result;
        }
        // The zip goes in the parent exportpath directory, not in the org's own, so it is not
        // among the files it packs; the millisecond suffix keeps successive exports apart.
        File zip = new File(dir.getParentFile(), orgUnionCode + "_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // Deletion happens only after the zip stream has closed without error; an IOException
        // leaves the files in place for the next export.
        for (File file : files) {
            deleteFile(file.getPath());
        }
        result.put("fileName", zip.getPath());
        return result;
    }

    /**
     * 上传到文件服务，返回其 URL
     */
    public static String saveAsUrl(InputStream in, String name) throws IOException {
        return FileService.upload(in, name);
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
