/*
 * Writes text to a file path, creating the file and any missing parent directories first, and
 * reports success as a boolean instead of throwing. writeFile checks existence and calls
 * createFile, which calls createDir recursively up the path until it reaches an existing
 * directory; then it opens the stream, writes, flushes and closes. Exceptions are printed and
 * swallowed at each level, so a false return is the only sign of failure.
 */
package com.d.after_sales.tools.helper;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class FileHelper {

    /**
     * 向文件写入数据
     *
     * @param path
     * @param value
     * @return 失败：false，成功：true
     */
    public static boolean writeFile(String path, String value) {
        // Overwrites rather than appends, in UTF-8; ChipController writes "0" and "1" to sysfs
        // paths through this.
        return writeFile(path, value, false, "UTF-8");
    }

    /**
     * 向文件写入数据
     *
     * @param path 绝对路径
     * @return 失败：false，成功：true
     */
    public static boolean writeFile(String path, String content, boolean isAppend, String charsetName) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        boolean isWritten = false;
        // Null content becomes "", which with isAppend false truncates the file to zero length.
        if (content == null) {
            content = "";
        }
        // 如果未设置编码则默认utf8
        if (TextUtils.isEmpty(charsetName)) {
            charsetName = "UTF-8";
        }
        // 文件不存在且创建失败则直接返回
        if (!fileExists(path) && !createFile(path)) {
            return isWritten;
        }
        FileOutputStream fos = null;
        OutputStreamWriter writer = null;
        try {
            fos = new FileOutputStream(path, isAppend);
            writer = new OutputStreamWriter(fos, charsetName);
            writer.write(content);
            writer.flush();
            // 写入成功
            isWritten = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Content was flushed above, and any IOException from either close is only printed.
            closeCloseableObjectSecurity(fos);
            closeCloseableObjectSecurity(writer);
        }
        return isWritten;
    }

    /**
     * 文件是否存在
     *
     * @param filePath
     * @return
     */
    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return false;
        return new File(filePath).exists();
    }

    /**
     * 创建文件，父目录不存在时一并创建
     */
    public static boolean createFile(String path) {
        return createFile(new File(path));
    }

    public static boolean createFile(File file) {
        boolean result = false;
        try {
            // getParentFile() is null for a bare name such as "a.txt"; the NullPointerException is
            // caught and false returned.
            if (file.getParentFile().exists()) {
                // The boolean from createNewFile is ignored, so true is returned whenever no
                // exception is thrown.
                file.createNewFile();
            } else {
                // createDir never reports failure, so a directory that could not be made surfaces
                // as an IOException from createNewFile.
                createDir(file.getParentFile().getAbsolutePath());
                file.createNewFile();
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 递归创建文件夹
     *
     * @param path
     * @return 文件夹路径
     */
    public static String createDir(String path) {
        try {
            File dir = new File(path);
            if (dir.exists()) {
                return path;
            }

            // With the parent present one mkdir is enough; otherwise the chain is built first,
            // e.g. /a/b/c with only /a present makes b, then c.
            if (dir.getParentFile().exists()) {
                dir.mkdir();
                return dir.getAbsolutePath();
            }

            createDir(dir.getParentFile().getAbsolutePath());
            dir.mkdir();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The input path is returned even when mkdir failed or an exception was caught, so it does
        // not confirm the directory exists.
        return path;
    }

    /**
     * 安全关闭可关闭的对象，close()时抛出的异常只打印不抛出。
     *
     * @param closeable
     */
    public static void closeCloseableObjectSecurity(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
