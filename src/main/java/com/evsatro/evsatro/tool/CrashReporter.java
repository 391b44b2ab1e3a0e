/*
 * Crash handler that replaces the thread default uncaught-exception handler. On a crash it writes
 * a text report with app version, build and device fields, memory figures, custom lines, the
 * LogUtils tag and the stack with its cause chain into a "traces" folder under the app cache, then
 * passes the crash to the handler it replaced. External cache is preferred over internal.
 * getInstance must run once early with a Context, since init captures the Context, installs the
 * handler and deletes old reports so no more than five .stacktrace files remain.
 */
package com.evsatro.evsatro.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SortedMap;
import java.util.TreeMap;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Created once in getInstance; later calls return it and ignore their arguments.
	 */
	private static CrashReporter instance;
	static File traceDir;
	static File lastReport;
	static String[] extraKeys;
	/**
	 * Prefix of every report file name; it stays empty if the label or version lookup in init
	 * throws.
	 */
	static String appName = "";

	/**
	 * Refilled by collectDeviceInfo each time a report is built, so reports reflect the values at
	 * crash time.
	 */
	String versionName, versionCode, packageName, filePath, phoneModel,
			androidVersion, boardName, brand, device, display, fingerprint,
			host, buildId, model, product, tags;
	long buildTime;
	String buildType, buildUser;

	ArrayList<String> customInfo = new ArrayList<String>();
	ArrayList<String> customEntries = new ArrayList<String>();

	static File legacyTraceDir;

	File internalTraceDir = null;
	File externalTraceDir = null;

	/**
	 * Bytes; these stay 0 when the storage query fails or the directory is null.
	 */
	long totalExternalMemory = 0, availableExternalMemory = 0;

	/**
	 * Captured in init, given the crash after the report is written, and restored as the default
	 * afterwards.
	 */
	private Thread.UncaughtExceptionHandler previousHandler = null;

	private Context context = null;

	/**
	 * There is only one instance for the class Intended to be used as a
	 * singleton
	 */
	public synchronized static CrashReporter getInstance(Context ctx,
			String[] keys) {
		// The synchronized static method ensures two threads cannot create and init two instances.
		if (null == instance) {
			instance = new CrashReporter(ctx);
			instance.init(ctx, keys);
		}
		return instance;
	}

	/**
	 * Lists only ".stacktrace" files, so ".sessionlog" reports are neither listed nor trimmed.
	 * File.listFiles returns null when the directory cannot be listed.
	 */
	public File[] listStackTraces() {
		File dir = new File(getTraceDir(), "");
		return dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return (name.endsWith(".stacktrace"));
			}
		});
	}

	/**
	 * Creates a "traces" subfolder in both cache locations. getExternalCacheDir can return null
	 * when shared storage is unavailable, and mkdirs failures are not checked here; getTraceDir
	 * checks existence later instead.
	 */
	private CrashReporter(Context ctx) {
		internalTraceDir = ctx.getCacheDir(); // /data/data/packageName/cache
		if (internalTraceDir != null) {
			internalTraceDir = new File(internalTraceDir, "traces");
			if (internalTraceDir != null) {
				internalTraceDir.mkdirs();
			}
		}

		externalTraceDir = ctx.getExternalCacheDir();
		if (externalTraceDir != null) {
			externalTraceDir = new File(externalTraceDir, "traces");
			if (externalTraceDir != null) {
				externalTraceDir.mkdirs();
			}
		}
	}

	/**
	 * Evaluated again on every call, so a removed external folder falls back to internal. A null
	 * result means no report can be written.
	 */
	private File getTraceDir() {
		if (externalTraceDir != null && externalTraceDir.exists()) {
			return externalTraceDir;
		} else if (internalTraceDir != null && internalTraceDir.exists()) {
			return internalTraceDir;
		} else {
			return null;
		}
	}

	/**
	 * Each entry ends with a newline; an empty list yields "".
	 */
	private String joinCustomInfo() {
		String joinedData = "";
		for (int i = 0; i < customInfo.size(); i++)
			joinedData += customInfo.get(i) + "\n";
		return joinedData;
	}

	/**
	 * Returning here when no trace folder exists leaves the previous handler in place, so crashes
	 * are not reported at all.
	 */
	private void init(Context ctx, String[] keys) {
		extraKeys = keys;

		traceDir = getTraceDir();
		if (traceDir == null) {
			return;
		}

		// Keeps the first captured handler if init ever runs twice, so this instance is never
		// stored as its own predecessor.
		if (previousHandler == null)
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);

		context = ctx;

		lastReport = null;

		customInfo.clear();
		customEntries.clear();

		try {
			PackageInfo packageInfo;
			packageInfo = ctx.getPackageManager().getPackageInfo(
				ctx.getPackageName(), 0);
			// For a label "Demo", versionName "2.1" and versionCode 37, appName becomes "Demo
			// v2.1.0037", since %04d pads the code to four digits.
			appName = ctx.getString(packageInfo.applicationInfo.labelRes);
			appName += " v" + packageInfo.versionName + "."
					+ String.format("%04d", packageInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		trimOldReports();
	}

	/**
	 * Block counts and size are held in longs before multiplying. For example, 1,000,000 blocks of
	 * 4096 bytes gives 4,096,000,000, which exceeds the int range.
	 */
	private long availableInternalMemory() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	private long totalInternalMemory() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Any exception stops filling partway; fields not yet set keep their previous values, or null
	 * on the first report.
	 */
	private void collectDeviceInfo(Context ctx) {
		// add some extra data
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);

			versionName = pi.versionName;
			versionCode = pi.versionCode + "";
			packageName = pi.packageName;

			phoneModel = android.os.Build.MODEL;
			androidVersion = android.os.Build.VERSION.RELEASE;
			boardName = android.os.Build.BOARD;
			brand = android.os.Build.BRAND;
			device = android.os.Build.DEVICE;
			display = android.os.Build.DISPLAY;
			fingerprint = android.os.Build.FINGERPRINT;
			host = android.os.Build.HOST;
			buildId = android.os.Build.ID;
			model = android.os.Build.MODEL;
			product = android.os.Build.PRODUCT;
			tags = android.os.Build.TAGS;
			buildTime = android.os.Build.TIME;
			buildType = android.os.Build.TYPE;
			buildUser = android.os.Build.USER;

			File f = Environment.getExternalStorageDirectory();
			if (f != null) {
				StatFs externalStatFs = new StatFs(f.getAbsolutePath());
				// The cast to long comes before the multiplication so the product of two int
				// values cannot overflow.
				totalExternalMemory = (long) externalStatFs.getBlockCount()
						* externalStatFs.getBlockSize();
				availableExternalMemory = (long) externalStatFs.getAvailableBlocks()
						* externalStatFs.getBlockSize();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null fields print as the text "null"; the last line adds a blank line that separates device
	 * data from the next section.
	 */
	private String buildDeviceInfo() {
		String deviceInfo = "";

		collectDeviceInfo(context);

		deviceInfo += "Version : " + versionName;
		deviceInfo += "\n";

		deviceInfo += "Code : " + versionCode;
		deviceInfo += "\n";

		deviceInfo += "Package : " + packageName;
		deviceInfo += "\n";

		deviceInfo += "FilePath : " + filePath;
		deviceInfo += "\n";

		deviceInfo += "Phone Model" + phoneModel;
		deviceInfo += "\n";

		deviceInfo += "Android Version : " + androidVersion;
		deviceInfo += "\n";

		deviceInfo += "Board : " + boardName;
		deviceInfo += "\n";

		deviceInfo += "Brand : " + brand;
		deviceInfo += "\n";

		deviceInfo += "Device : " + device;
		deviceInfo += "\n";

		deviceInfo += "Display : " + display;
		deviceInfo += "\n";

		deviceInfo += "Finger Print : " + fingerprint;
		deviceInfo += "\n";

		deviceInfo += "Host : " + host;
		deviceInfo += "\n";

		deviceInfo += "ID : " + buildId;
		deviceInfo += "\n";

		deviceInfo += "Model : " + model;
		deviceInfo += "\n";

		deviceInfo += "Product : " + product;
		deviceInfo += "\n";

		deviceInfo += "Tags : " + tags;
		deviceInfo += "\n";

		deviceInfo += "Time : " + buildTime;
		deviceInfo += "\n";

		deviceInfo += "Type : " + buildType;
		deviceInfo += "\n";

		deviceInfo += "User : " + buildUser;
		deviceInfo += "\n";

		deviceInfo += "Total Internal memory : " + totalInternalMemory();
		deviceInfo += "\n";
		deviceInfo += "Available Internal memory : "
				+ availableInternalMemory();
		deviceInfo += "\n";

		deviceInfo += "Total External memory : " + totalExternalMemory;
		deviceInfo += "\n";
		deviceInfo += "Available External memory : " + availableExternalMemory;
		deviceInfo += "\n";

		deviceInfo += "\n";

		return deviceInfo;
	}

	/**
	 * Builds the whole report in memory, then writes it. The section order is header, device info,
	 * custom lines, JVM memory, log tag, then the stack when a throwable is given.
	 */
	private String buildReport(Throwable ex) {
		String report = "Error Report collected on : "
				+ new Date(System.currentTimeMillis()).toString();

		report += "\n" + "\n";
		report += "Informations :";
		report += "\n";
		report += "==============";
		report += "\n";

		// Devices Info
		report += "\n";
		report += buildDeviceInfo();

		report += "Custom Informations :\n";
		report += "=====================\n";
		report += joinCustomInfo();
		report += "=====================\n";
		report += "Free memory: " + Runtime.getRuntime().freeMemory() + "\n";
		report += "Max memory" + Runtime.getRuntime().maxMemory() + "\n";
		report += "Total memory" + Runtime.getRuntime().totalMemory() + "\n";

		report += "=====================\n";
		report += "\n\n";

		report += LogUtils.getLogTag();
		
		if (ex != null) {
			report += "Stack : \n";
			report += "======= \n";

			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			// For a BaseException subclass this goes through its PrintWriter override and logs the
			// message again.
			ex.printStackTrace(printWriter);
			printWriter.append("\nCause : \n");
			printWriter.append("======= \n");
			Throwable cause = ex.getCause();
			// Walks the cause chain to its end, printing each cause's own trace.
			while (null != cause) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}

			report += result.toString();

			printWriter.close();
			report += "****  End of current Report ***";
		}
		Calendar c = Calendar.getInstance();
		// Name fields in order: day, month, four-digit year, underscore, hour 0–23, minute,
		// second, and hour 1–12, all from one Calendar reading.
		String name = 
			String.format("%td%tm%tY_%tk%tM%tS%tl",
					c, c, c, c, c, c, c);

		name = appName + "_" + name;
		// The extension marks crash reports apart from logs built without a throwable;
		// trimOldReports counts only the first kind.
		name += (null != ex) ? ".stacktrace" : ".sessionlog";
		return writeReportFile(report, name);
	}

	/**
	 * Builds and writes the report on the crashing thread before anything else, because the
	 * platform default handler usually ends the process.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		System.gc();
		ex.printStackTrace();
		buildReport(ex);

		// The check keeps the handler from calling itself when it was already the default at init.
		if (this != previousHandler) {
			previousHandler.uncaughtException(thread, ex);
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		}
	}

	/**
	 * This method writes the content to a new file in the trace directory
	 * and returns the file's path, or null on failure
	 * 
	 * @param content
	 *            String to be written to the file
	 */
	private String writeReportFile(String content, String fileName) {
		// Returns null on any exception or when no trace folder exists.
		String out = null;
		try {
			File traceDir = getTraceDir();
			if (traceDir == null) {
				return null;
			}
			File file = new File(traceDir, fileName);
			// If a file with the same name already exists, for example from a second report in the
			// same second, nothing is written, yet the existing path is still returned.
			if (file.createNewFile()) {
				String text =   "##\n"
								+"#\n"
								+"# " + file.getAbsolutePath() + "\n"
								+"#\n"
								+"#\n\n" 
								+ content;
				FileOutputStream fOut = new FileOutputStream(file);
				try {
					// String.getBytes uses the platform default charset.
					fOut.write(text.getBytes());
				} finally {
					fOut.close();
				}
			}
			out = file.getAbsolutePath();
		} catch (Exception e) {
			// no place to store the trace
		}
		return out;
	}
	
	/**
	 * Runs at init, which keeps the newest five ".stacktrace" files; five or fewer, or an
	 * unlistable folder, means nothing is deleted.
	 */
	private synchronized void trimOldReports() {
		try {
			File[] dirFiles = listStackTraces();
			if (null == dirFiles || dirFiles.length <= 5) { 
				return; 
			}
			
			// Files with equal lastModified values share one key, so only the last one put for
			// that time is in the map, while count still starts from the full file list.
			SortedMap<Long, File> tree = new TreeMap<Long, File>();
			for (File file : dirFiles) {
				tree.put(Long.valueOf(file.lastModified()), file);
			}
			int count = dirFiles.length;
			// Keys iterate oldest first, and a file is deleted while count is above 5. With 8
			// files the three oldest go and 5 remain.
			for (Long key : tree.keySet()){
				if (count > 5){
					tree.get(key).delete();
				}
				count--;
			}
		} catch (Exception e) {
			// Something went wrong
		}
	}


}
