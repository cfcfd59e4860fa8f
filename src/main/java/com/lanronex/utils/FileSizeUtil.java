/*
 * Sums file lengths recursively through a folder tree, then converts the byte count to the
 * requested unit by repeated division by 1024.
 */
package com.lanronex.utils;

import java.io.File;

/**
 * Size of a file or of a folder with everything in it.
 */
public class FileSizeUtil {
	/**
	 * @param unit 1 = B, 2 = KB, 3 = MB, 4 = GB
	 * @return the size in that unit; 0 for a path that does not exist
	 */
	public static double getFileOrFilesSize(String path, int unit) {
		double size = sizeOf(new File(path));
		// Divides unit-1 times: 3145728 bytes with unit 3 gives 3.0; unit 1 or lower leaves bytes.
		for (int i = 1; i < unit; i++) {
			size /= 1024;
		}
		return size;
	}

	private static long sizeOf(File f) {
		// A missing path is not a directory, and File.length gives 0 for it.
		if (!f.isDirectory()) {
			return f.length();
		}
		long size = 0;
		File[] children = f.listFiles();
		// listFiles returns null on an I/O error or a denied folder, which then counts as 0.
		if (children != null) {
			for (File c : children) {
				size += sizeOf(c);
			}
		}
		return size;
	}
}
