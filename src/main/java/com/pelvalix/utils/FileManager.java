/*
 * Reads, writes and deletes files by name in an app-owned folder on Android; isFileExists instead
 * takes a full path. Each name-based method resolves against getAppFolder, which prefers
 * app-specific external storage and falls back to internal storage. Save and delete failures come
 * back as false, with save errors logged; readFile alone throws.
 */
package com.pelvalix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileManager {
	private static final String TAG = "FileManager";

	private static File getAppFolder(Context context) {
		// getExternalFilesDir returns null when shared storage is unavailable, so the internal
		// files directory takes its place.
		File appFolder = context.getExternalFilesDir(null);
		if (appFolder == null) {
			appFolder = context.getFilesDir();
		}
		if (!appFolder.exists()) {
			appFolder.mkdir();
		}

		return appFolder;
	}

	public static boolean isFileExists(String path) {
		File fileIn = new File(path);
		return fileIn.exists();
	}

	public static boolean deleteFile(String fileName, Context context) {
		boolean result = false;
		if (fileName != null) {
			File folder = getAppFolder(context);
			File fileIn = new File(folder, fileName);
			if (fileIn.exists()) {
				result = fileIn.delete();
			}
		}
		return result;
	}

	/**
	 * Throws FileNotFoundException when the file is missing. The caller owns the returned stream
	 * and must close it.
	 */
	public static InputStream readFile(String fileName, Context context) throws IOException {
		File fileIn = new File(getAppFolder(context), fileName);
		InputStream in = new FileInputStream(fileIn);
		return in;
	}

	public static boolean saveFile(byte[] bytet, String fileName, Context context) {
		boolean result = false;
		File fileOut;
		try {
			fileOut = new File(getAppFolder(context), fileName);
			if (!fileOut.exists()) {
				fileOut.createNewFile();
			}
			// FileOutputStream truncates an existing file, so the bytes replace earlier content;
			// finally closes the stream even when the write fails.
			FileOutputStream out = new FileOutputStream(fileOut);
			try {
				out.write(bytet);
			} finally {
				out.close();
			}
			result = true;
		} catch (FileNotFoundException e) {
			Logger.getLogger().error(TAG, e);
		} catch (IOException e) {
			Logger.getLogger().error(TAG, e);
		}
		return result;
	}

	/**
	 * The input stream is read to its end but is left open for the caller to close.
	 */
	public static boolean saveFile(InputStream in, String fileName, Context context) {
		boolean result = false;
		File fileOut;
		try {
			fileOut = new File(getAppFolder(context), fileName);
			if (!fileOut.exists()) {
				fileOut.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(fileOut);
			try {
				readByte(in, out);
				out.flush();
				out.close();
				result = true;
			} catch (IOException e) {
				Logger.getLogger().error(TAG, e);
			} finally {
				out.close();
			}

		} catch (FileNotFoundException e) {
			Logger.getLogger().error(TAG, e);
		} catch (IOException e) {
			Logger.getLogger().error(TAG, e);
		}

		return result;

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 at the end of the stream.
	 */
	private static void readByte(InputStream in, FileOutputStream out) throws IOException {
		byte data[] = new byte[1024];
		int count;

		while ((count = in.read(data)) > 0) {
			out.write(data, 0, count);
		}
	}

}
