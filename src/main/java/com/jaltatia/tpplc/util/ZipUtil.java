/*
 * Extracts every entry of a zip archive into a target directory and creates directories as needed.
 * Each entry name is resolved through entryFile, which throws an IOException for any entry whose
 * canonical path lies outside the target; extraction then stops at that entry, and files written
 * before it remain.
 */
package com.jaltatia.tpplc.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

	public static void unzip(String zipFile, String targetDir) throws IOException {
		ZipFile zf = new ZipFile(zipFile);
		Enumeration<?> entries = zf.entries();
		int BUFFER = 1024;
		byte[] buffer = new byte[BUFFER];
		while (entries.hasMoreElements()) {
			ZipEntry zipEntry = (ZipEntry) entries.nextElement();
			if (zipEntry.isDirectory()) {
				File dir = entryFile(targetDir, zipEntry.getName());
				dir.mkdirs();
				continue;
			}
			File file = entryFile(targetDir, zipEntry.getName());
			BufferedInputStream bis = new BufferedInputStream(
					zf.getInputStream(zipEntry));
			File parent = file.getParentFile();
			// Parents are created here because an archive may list a file without listing its
			// directory first.
			if (parent != null && (!parent.exists())) {
				parent.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);
			int len = 0;
			while ((len = bis.read(buffer, 0, BUFFER)) != -1) {
				fos.write(buffer, 0, len);
			}
			bos.flush();
			bos.close();
			fos.close();
			bis.close();
		}
		zf.close();
	}

	private static File entryFile(String targetDir, String entryName) throws IOException {
		File base;
		// The entry always goes inside targetDir, with or without a trailing separator: "/data/out"
		// plus "a.txt" gives "/data/out/a.txt".
		if (targetDir.isEmpty() || targetDir.endsWith("/") || targetDir.endsWith(File.separator)) {
			base = new File(targetDir.isEmpty() ? "." : targetDir);
		} else {
			base = new File(targetDir).getAbsoluteFile();
		}
		// Canonical paths resolve "." and "..", so the entry "../x" under "/data/out" resolves to
		// "/data/x" and fails the check below.
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps "/data/output/a" from passing as a path inside "/data/out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		File file = new File(base, entryName);
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + entryName);
		}
		return file;
	}
}
