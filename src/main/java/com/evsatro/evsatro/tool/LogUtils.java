package com.evsatro.evsatro.tool;

import android.util.Log;

import com.evsatro.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's logging front: every call goes to the default session logger, whose files are what
 * feedback uploads (zipped) and what a crash report names.
 */
public class LogUtils {
	private static final String ZIP_DIR = "logzip";

	/** The sink Logger mirrors each entry to; false leaves the entry to logcat. */
	public static Logger.LogSink getLogHandler() {
		return (priority, tag, message) -> false;
	}

	public static void logDebug(String tag, String message) {
		Logger.getDefaultLogger().debug(tag, message);
	}

	public static void logNoop(String tag, String message) {
	}

	public static void logWarning(String tag, String message, Throwable throwable) {
		Logger.getDefaultLogger().warn(tag, message, throwable);
	}

	public static void logError(String tag, String message) {
		Logger.getDefaultLogger().error(tag, message);
	}

	public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
		Logger.getDefaultLogger().error(tag, message, throwable);
	}

	/** The session log kept so far, for a crash report. */
	public static String getLogTag() {
		return Logger.getDefaultLogger().exportLog();
	}

	/** The session log files written so far. */
	public static File[] getLogFiles() {
		return Logger.listSessionFiles();
	}

	/** Zips the session log files into one file of the given name; null when there is none. */
	public static File zipLogFiles(String name) {
		File[] logs = getLogFiles();
		File dir = Logger.getLogDir();
		if (logs == null || logs.length == 0 || dir == null) return null;
		File zipDir = new File(dir, ZIP_DIR);
		zipDir.mkdirs();
		File zip = new File(zipDir, name.isEmpty() ? "logs.zip" : name);
		byte[] buf = new byte[8192];
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File log : logs) {
				out.putNextEntry(new ZipEntry(log.getName()));
				try (InputStream in = new FileInputStream(log)) {
					for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				}
				out.closeEntry();
			}
		} catch (IOException e) {
			Log.e("LogUtils", "zipLogFiles", e);
			zip.delete();
			return null;
		}
		return zip;
	}

	public static void deleteZipFiles() {
		File dir = Logger.getLogDir();
		File[] zips = dir == null ? null : new File(dir, ZIP_DIR).listFiles();
		if (zips != null) for (File zip : zips) zip.delete();
	}
}
