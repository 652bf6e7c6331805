/*
 * Copies a bundled asset into a file, creating any missing parent folders first. Any IOException,
 * including a failed folder creation, deletes the destination and is rethrown; the asset stream is
 * closed in every case.
 */
package com.norvolin.tvlib.utils;

import android.content.Context;

import com.norvolin.tvlib.app.shared.IOHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtil {

	public static void copyAssetToFile(String assetName, File destFile, Context context) throws IOException {
		InputStream is = null;
		boolean wasIOError = false;
		try {
			is = context.getAssets().open(assetName);
			File parentDir = destFile.getParentFile();
			if (parentDir != null && !parentDir.exists()) {
				if (!parentDir.mkdirs()) {
					throw new IOException("Failed to created directory: " + parentDir.getPath());
				}
			}
			FileUtil.copyStreamToFile(is, destFile);
		} catch (IOException e) {
			wasIOError = true;
			throw e;
		} finally {
			IOHelper.closeSilent(is);
			if (wasIOError) {
				destFile.delete();
			}
		}
	}
}
