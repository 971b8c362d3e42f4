/*
 * Writes a zip of a folder by walking it with Files.walkFileTree. Each regular file becomes an
 * entry named by its path relative to the source folder. Directories get no entries of their own,
 * so empty directories are not stored.
 */
package com.syteza.clone.baselib.transfer.utils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void zipFolder(Path sourceFolderPath, Path zipFilePath) throws IOException {
        // Files.newOutputStream truncates an existing file at zipFilePath. Closing the
        // ZipOutputStream at the end of the try block finishes the archive.
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFilePath))) {
            Files.walkFileTree(sourceFolderPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Entry names come from Path.toString, so they use the platform's separator.
                    zos.putNextEntry(new ZipEntry(sourceFolderPath.relativize(file).toString()));
                    Files.copy(file, zos);
                    zos.closeEntry();
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }
}
