package com.norvolin.tvlib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * The file at a relative name under the app's files folder, with its parent folders made. URLs
	 * are names too: "http://host/logos/1.png" gives files/http:/host/logos/1.png.
	 */
	public static File makeFile(Context context, String name) {
		return makeFile(context.getFilesDir(), name);
	}

	/**
	 * Same as makeFile, under the app's cache folder.
	 */
	public static File makeCacheFile(Context context, String name) {
		return makeFile(context.getCacheDir(), name);
	}

	private static File makeFile(File dir, String name) {
		File file = new File(dir, name);
		File parentDir = file.getParentFile();
		if (parentDir != null)
			parentDir.mkdirs();
		return file;
	}

	/**
	 * Writes the rest of the stream to file, replacing it. The stream is left open.
	 */
	public static void copyStreamToFile(InputStream is, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) > 0)
				out.write(buffer, 0, count);
		} finally {
			out.close();
		}
	}
}
