/*
 * Static helpers: a random string, an installed package's version code, and recursive deletion.
 */
package com.jaltatia.tpplc.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class FileUtils {

	public static String randomString(int length) {
		return RandomStrings.randomStringOfLength(length);
	}

	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that is not installed gives 0.
			return 0;
		}
	}

	public static void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Children are deleted first because a directory that still has entries cannot be
				// deleted. For a plain file, listFiles returns null and only the delete runs.
				// Failed deletes are ignored.
				deleteDirectory(file);
			}
		}
		dir.delete();
	}
}
