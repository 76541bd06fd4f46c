/*
 * Writes files and folder trees into one zip archive. The constructor opens the output file,
 * compress can be called any number of times to add entries, and close must come last to finish
 * the archive.
 */
package cn.com.galbero.obookpusher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {
    private ZipOutputStream out;

    public ZipCompressor(File zipFile) throws IOException {
        out = new ZipOutputStream(new FileOutputStream(zipFile));
    }

    // adds the file or folder at path under basedir + its own name
    public void compress(String basedir, String path) throws IOException {
        File file = new File(path);
        String name = basedir + file.getName();
        if (file.isDirectory()) {
            // A folder gets its own entry ending in "/" before its children. For example,
            // compress("", "/x/book") adds "book/" and then "book/a.txt" for /x/book/a.txt.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            for (String f : file.list()) {
                compress(name + "/", path + "/" + f);
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream is = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int byteCount;
        while ((byteCount = is.read(buffer)) != -1) {
            out.write(buffer, 0, byteCount);
        }
        is.close();
        out.closeEntry();
    }

    public void close() throws IOException {
        out.close();
    }
}
