package com.taltario.fl1.webappautoupdate.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtility {

    /**
     * Extracts every entry and folder of the zip file into destDirectory, made if missing. An
     * entry whose path leads outside destDirectory, or a file that holds no entry (no zip), fails
     * the whole unzip.
     */
    public static void unzip(String zipFilePath, String destDirectory) throws IOException {
        File dest_dir = new File(destDirectory);
        if (!dest_dir.exists()) {
            dest_dir.mkdirs();
        }
        String dest_path = dest_dir.getCanonicalPath() + File.separator;
        ZipInputStream zip_in = new ZipInputStream(new FileInputStream(zipFilePath));
        try {
            ZipEntry entry;
            boolean has_entry = false;
            byte[] buffer = new byte[4096];
            while ((entry = zip_in.getNextEntry()) != null) {
                has_entry = true;
                File file = new File(dest_dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(dest_path)) {
                    throw new IOException("zip entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    int count;
                    while ((count = zip_in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                }
                zip_in.closeEntry();
            }
            if (!has_entry) {
                throw new IOException("no zip file: " + zipFilePath);
            }
        } finally {
            zip_in.close();
        }
    }
}
