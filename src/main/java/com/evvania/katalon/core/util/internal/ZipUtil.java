/*
 * Works on zip archives through java.util.zip streams and keeps no shared state. extract reads the
 * entries in order and writes each one under the destination folder. compress and compressFolder
 * both write their entries through add, which copies one file's bytes into a new entry. Only
 * compressFolder wraps its IOException in FileCompressionException; the other two let it
 * propagate.
 */
package com.evvania.katalon.core.util.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives: extracts one, packs files or a folder into one.
 */
public class ZipUtil {

    private ZipUtil() {
    }

    /**
     * Extracts the archive into the folder; an entry that would land outside it is refused.
     */
    public static void extract(File zipFile, File destination) throws IOException {
        // The root is made absolute and normalized so the startsWith check compares like with
        // like; for example, an entry named ../x.txt resolves into the root's parent and is
        // refused.
        Path root = destination.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("The entry " + entry.getName() + " is outside the archive's folder");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are created because an archive need not list folder entries
                    // before their files.
                    Files.createDirectories(target.getParent());
                    // This reads the current entry to its end and fails if the target already
                    // exists, since no replace option is passed.
                    Files.copy(zip, target);
                }
            }
        }
    }

    /**
     * Packs the files, each under its own name, into the archive.
     */
    public static void compress(List<Path> files, Path zipFile) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            for (Path file : files) {
                // Only the file name is kept, so two files with the same name from different
                // folders give duplicate entry names, which ZipOutputStream rejects.
                add(zip, file.getFileName().toString(), file);
            }
        }
    }

    /**
     * Packs the folder's files, under their paths relative to the folder, into the archive.
     */
    public static void compressFolder(File zipFile, File folder) throws FileCompressionException {
        Path root = folder.toPath();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()));
                Stream<Path> files = Files.walk(root)) {
            // Files.walk also yields the root and every subfolder, but only regular files become
            // entries, so empty folders are not packed.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names use '/' whatever the platform separator is; for example, sub\a.txt
                // on Windows becomes sub/a.txt.
                add(zip, root.relativize(file).toString().replace(File.separatorChar, '/'), file);
            }
        } catch (IOException e) {
            // Failures to open the archive, walk the folder or write an entry all end here, with
            // the folder named in the message.
            throw new FileCompressionException(folder, e);
        }
    }

    private static void add(ZipOutputStream zip, String name, Path file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = Files.newInputStream(file)) {
            // The file is streamed into the entry rather than loaded whole.
            in.transferTo(zip);
        }
        zip.closeEntry();
    }

    /**
     * A folder could not be packed.
     */
    public static class FileCompressionException extends Exception {

        private static final long serialVersionUID = 1L;

        public FileCompressionException(File folder, Throwable cause) {
            super("Cannot compress " + folder + ": " + cause.getMessage(), cause);
        }
    }
}
