package com.elrinix.checkins.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

	/**
	 * Reads the named asset whole and decodes it as UTF-8. A missing asset makes open throw before
	 * any buffer is allocated.
	 */
	public static String loadTestLabelDataFromAssets(Context context,
			String fileName) throws Exception {
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = assetManager.open(fileName);
		byte[] byteBuffer = new byte[inputStream.available()];
		try {
			inputStream.read(byteBuffer);
		} finally {
			// Close the InputStream and release the resources
			inputStream.close();
		}
		// Convert the buffer into a string.
		return new String(byteBuffer, StandardCharsets.UTF_8);
	}
}
