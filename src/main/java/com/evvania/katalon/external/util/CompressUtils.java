/*
 * Builds gzip-compressed tar archives from given files and folders. The public static overloads
 * each create a private Compress that holds an entry-name prefix, the source files and an exclude
 * list, then call its compress method once. It opens a file, buffer, gzip and tar stream chain and
 * walks each source recursively, writing regular files as entries. Paths in the exclude list are
 * skipped along with everything beneath them.
 */
package com.evvania.katalon.external.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public final class CompressUtils {
	private static class Compress {
		private String rootFolderName;

		private File[] sourceFiles;

		private File[] excludes;

		public Compress(String rootFolderName, File[] sourceFiles, File[] excludes) {
			this.rootFolderName = rootFolderName;
			this.sourceFiles = sourceFiles;
			this.excludes = excludes;
		}

		public Compress(File[] sourceFiles, File[] excludes) {
			// The default prefix ".", so a source "a.txt" is stored as "./a.txt" on Unix.
			this(".", sourceFiles, excludes);
		}

		public void compress(String outputFilePath) throws IOException {
			// Closing the tar stream finishes the archive and closes the gzip and file streams
			// beneath it.
			try (TarArchiveOutputStream out = getTarArchiveOutputStream(outputFilePath)) {
				for (File f : sourceFiles) {
					addToArchiveCompression(out, f, rootFolderName);
				}
			}
		}

		private TarArchiveOutputStream getTarArchiveOutputStream(String filePath) throws IOException {
			BufferedOutputStream buffered = new BufferedOutputStream(new FileOutputStream(filePath));
			GzipCompressorOutputStream gzip = new GzipCompressorOutputStream(buffered);
			TarArchiveOutputStream tarOut = new TarArchiveOutputStream(gzip);
			// Allows entry sizes and numeric header fields beyond the classic tar octal limits.
			tarOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
			tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
			tarOut.setAddPaxHeadersForNonAsciiNames(true);
			return tarOut;
		}

		private void addToArchiveCompression(TarArchiveOutputStream outputStream, File file, String dir)
				throws IOException {
			// Matches by exact absolute-path string, so an exclude naming the same file through a
			// different path form will not match.
			if (Arrays.asList(excludes).stream()
					.filter(excluded -> excluded.getAbsolutePath().equals(file.getAbsolutePath())).findAny().isPresent()) {
				return;
			}

			// With prefix "data" and a child "a.txt" of folder "logs", this gives
			// "data/logs/a.txt" on Unix, using the platform separator.
			String entry = dir + File.separator + file.getName();
			if (file.isFile()) {
				outputStream.putArchiveEntry(new TarArchiveEntry(file, entry));
				try (FileInputStream in = new FileInputStream(file)) {
					IOUtils.copy(in, outputStream);
				}
				outputStream.closeArchiveEntry();
			} else if (file.isDirectory()) {
				File[] children = file.listFiles();
				if (children != null) {
					for (File child : children) {
						addToArchiveCompression(outputStream, child, entry);
					}
				}
			}
		}
	}

	private CompressUtils() {

	}

	public static void compressFolder(String outputFilePath, String rootFolderName, File folder) throws IOException {
		// The folder itself is not stored; its children go directly under rootFolderName.
		compress(outputFilePath, rootFolderName, folder.listFiles(), new File[0]);
	}

	public static void compressFolder(String outputFilePath, String rootFolderName, File folder, File[] excludes)
			throws IOException {
		compress(outputFilePath, rootFolderName, folder.listFiles(), excludes);
	}

	public static void compress(String outputFilePath, String rootFolderName, File[] files, File[] excludes)
			throws IOException {
		Compress compress = new Compress(rootFolderName, files, excludes);
		compress.compress(outputFilePath);
	}

	public static void compress(String outputFilePath, File[] files, File[] excludes) throws IOException {
		Compress compress = new Compress(files, excludes);
		compress.compress(outputFilePath);
	}

	public static void compress(String outputFilePath, File[] files) throws IOException {
		compress(outputFilePath, files, new File[0]);
	}
	
	public static void main(String[] args) throws IOException {
		compress("/Users/sampleuser/Documents/test.tar.gz", new File[] {
				new File("/Users/sampleuser/Documents/sample-cert.cer"),
				new File("/Users/sampleuser/Documents/test_1 (Converted).mov")
		});
	}
}
