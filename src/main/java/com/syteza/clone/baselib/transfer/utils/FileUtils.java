/*
 * Recursive file helpers built on java.io.File. cleanDir deletes a directory tree depth-first.
 * copyFile streams one file to a destination, creating its parent directories first. copyDir walks
 * a source tree, calling copyFile for files and itself for subdirectories.
 */
package com.syteza.clone.baselib.transfer.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {
    /**
     * Does nothing for null, missing or non-directory input. Files are deleted and subdirectories
     * cleared first, because the final Files.delete only succeeds on an empty directory. Failed
     * child deletions are ignored, and a failed final delete is only printed.
     */
    public static void cleanDir(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isFile()) {
                    child.delete();
                } else if (child.isDirectory()) {
                    cleanDir(child);
                }
            }
            try {
                Files.delete(file.toPath());
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        // destFile needs a parent path, since new File(null) throws NullPointerException.
        File parent = new File(destFile.getParent());
        parent.mkdirs();
        // The destination is truncated if it exists. Try-with-resources closes all four streams
        // even when a read or write throws.
        try (FileInputStream fis = new FileInputStream(srcFile);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(fis);
             FileOutputStream outputStream = new FileOutputStream(destFile);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
            byte[] buffer = new byte[1024 * 5];
            int readSize = 0;
            while ((readSize = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, readSize);
            }
            bufferedOutputStream.flush();
        }
    }

    //传递一个文件夹路径，多级目录进行递归拷贝
    public static void copyDir(String srcDir, String destPath) throws IOException {
        // srcDir must be an existing, listable directory. Otherwise listFiles returns null and the
        // loop throws NullPointerException.
        new File(destPath).mkdirs();
        File[] fileArray = new File(srcDir).listFiles();
        for (File file : fileArray) {
            if (file.isFile()) {
                File destFile = new File(new File(destPath).getAbsolutePath() + File.separator + file.getName());
                copyFile(file, destFile);
            } else if (file.isDirectory()) {
                String innerSrcPath = new File(srcDir, file.getName()).getPath();
                String innerDestPath = new File(destPath, file.getName()).getPath();
                copyDir(innerSrcPath, innerDestPath);
            }
        }
    }
}
