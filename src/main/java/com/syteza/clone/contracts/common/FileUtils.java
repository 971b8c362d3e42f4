/*
 * Zips a file or a directory tree into one archive, extracts an archive into a directory, and
 * deletes trees recursively. folderZip collects regular files with getAllFilesInDir and names each
 * entry by its path relative to the input through getRelativeFilePath. uncompressZipToFile
 * resolves each entry through getOrCreateFile, which throws for entry names whose canonical path
 * falls outside the output directory and creates missing parent folders. The public zip and unzip
 * methods report any failure as false and print the exception instead of throwing.
 */
package com.syteza.clone.contracts.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Returns false when the input does not exist or any read or write fails; an archive file that
     * was partly written is left in place. Empty directories add no entries, because only regular
     * files are collected.
     */
    public static boolean folderZip(String inputFileName, String zipFileName) {
        File inputFile = new File(inputFileName);
        boolean ret = false;
        if (!inputFile.exists()) {
            return ret;
        }

        ZipEntry zipEntry;
        ZipOutputStream zos = null;
        BufferedInputStream bis = null;
        try {
            List<File> fileArrayList = getAllFilesInDir(inputFile);
            zos = new ZipOutputStream(new FileOutputStream(zipFileName));
            for (File file : fileArrayList) {
                byte[] buffer = new byte[2048];

                // For input "/a/b" and file "/a/b/c/d.txt" the entry is named "c/d.txt"; when the
                // input is a single file, the entry is just its file name.
                zipEntry = new ZipEntry(getRelativeFilePath(inputFileName, file));
                zipEntry.setTime(file.lastModified());

                zos.putNextEntry(zipEntry);
                bis = new BufferedInputStream(new FileInputStream(file));

                try {
                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                    zos.flush();
                } finally {
                    // Each source stream is closed before the next file starts, even when copying
                    // fails.
                    bis.close();
                }
            }

            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Directory entries are skipped, since getOrCreateFile creates parent folders on demand. The
     * first failing entry stops extraction and returns false, while files already extracted stay
     * on disk.
     */
    public static boolean uncompressZipToFile(String zipFileName, String outputPath) {
        boolean ret = false;
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFileName);
            Enumeration entries = zf.entries();
            File outputFile;
            ZipEntry ze;
            BufferedInputStream bis = null;
            OutputStream os = null;
            while (entries.hasMoreElements()) {
                ze = (ZipEntry) entries.nextElement();
                if (!ze.isDirectory()) {
                    bis = null;
                    os = null;
                    try {
                        outputFile = getOrCreateFile(outputPath, ze.getName());
                        os = new BufferedOutputStream(new FileOutputStream(outputFile));
                        bis = new BufferedInputStream(zf.getInputStream(ze));
                        byte[] readContent = new byte[1024];
                        int readCount;
                        while ((readCount = bis.read(readContent)) != -1) {
                            os.write(readContent, 0, readCount);
                        }
                        os.flush();
                    } finally {
                        if (bis != null) {
                            bis.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    }
                }
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Joins the output path and entry name, dropping one leading separator from the name. Example:
     * path "/out" and name "x/y.txt" give "/out/x/y.txt", while name "../z" resolves to "/z",
     * which does not start with "/out/" and so throws an IOException.
     */
    private static File getOrCreateFile(String path, String fileName) throws IOException {
        StringBuilder sb = new StringBuilder(path);
        if (!path.endsWith(File.separator)) {
            sb.append(File.separatorChar);
        }
        String basePath = new File(sb.toString()).getCanonicalPath();
        // The trailing separator makes a sibling such as "/outside" fail the prefix test against
        // "/out/".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        sb.append(fileName, (fileName.startsWith(File.separator) ? 1 : 0), fileName.length());

        File file = new File(sb.toString());
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + fileName);
        }
        File parent = file.getParentFile();

        if (!parent.exists()) {
            parent.mkdirs();
        }

        return file;
    }

    /**
     * A plain file comes back as a one-element list. For a directory, only regular files are
     * collected, recursing into subdirectories; an empty or unreadable directory yields an empty
     * list.
     */
    private static List<File> getAllFilesInDir(File dir) {
        List<File> paths = new ArrayList<>();

        if (dir.isFile()) {
            paths.add(dir);
            return paths;
        }

        File files[] = dir.listFiles();
        if (files == null || files.length <= 0) {
            return paths;
        }

        for (File file : files) {
            if (file.isFile()) {
                paths.add(file);
            } else if (file.isDirectory()) {
                paths.addAll(getAllFilesInDir(file));
            }
        }

        return paths;
    }

    /**
     * Strips the parent's absolute path and then one leading separator, e.g. parent "/a/b" and
     * file "/a/b/c.txt" give "c.txt". A file outside the parent keeps its full absolute path
     * without the leading separator.
     */
    private static String getRelativeFilePath(String parent, File file) {
        File parentFile = new File(parent);
        String parentPath = parentFile.getAbsolutePath();
        String fileAbsPath = file.getAbsolutePath();

        if (fileAbsPath.equals(parentPath)) {
            return file.getName();
        }

        if (fileAbsPath.startsWith(parentPath)) {
            fileAbsPath = fileAbsPath.substring(parentPath.length());
        }

        if (fileAbsPath.startsWith(File.separator)) {
            fileAbsPath = fileAbsPath.substring(1);
        }

        return fileAbsPath;
    }

    /**
     * A missing file counts as deleted and returns true. Children's results are ignored, so a
     * child that cannot be removed leaves the directory non-empty and its own delete returns
     * false; an error while listing the directory also ends in false.
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }

        boolean ret = false;
        try {
            if (!file.exists()) {
                return true;
            }

            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (File f : fileList) {
                    deleteFile(f);
                }
            }

            ret = file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
