/*
 * Zips a file or folder tree into one archive by recursion, and deletes files; ZipFolder owns the
 * stream and closes it, while zipFiles only writes entries into it.
 */
package org.cocos2dx.cpp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File work for the crash reports.
 */
public class FileHelp {
	/**
	 * Zips the file or folder at srcPath into a new zip at zipPath, entries named from srcPath's
	 * own name down.
	 */
	public static void ZipFolder(String srcPath, String zipPath) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
			File src = new File(srcPath);
			zipFiles(src, src.getName(), out);
		}
	}

	private static void zipFiles(File file, String entryName, ZipOutputStream out) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				// Folders add no entry of their own; each file's entry is its path from srcPath's
				// name down, e.g. dumps/a.dmp for a.dmp inside the folder dumps.
				zipFiles(child, entryName + "/" + child.getName(), out);
			}
			return;
		}
		out.putNextEntry(new ZipEntry(entryName));
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}

	public static void DeleteFile(String path) {
		new File(path).delete();
	}
}
