/*
 * Records log messages for one name prefix. Each call goes to the sink or, when the sink declines,
 * to the Android log, and is also added with a timestamp to an in-memory buffer. That buffer is
 * appended to a session file at most about every five seconds. Session files live in the log
 * directory shared through Logger, and a new file starts with device details. Old files beyond ten
 * per prefix are deleted before a file is created, and a file over 30 MiB is continued in a
 * numbered part file. Without a log directory only the sink or the Android log receives messages.
 */
package com.evsatro.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class SessionLogger {

    /**
     * Cap in characters on the buffered text; trimBuffer drops the oldest characters beyond it.
     */
    private static final int BUF_SIZE = 524245;
    /**
     * Most session files kept per prefix; cleanupOldFiles deletes the oldest so that, with the new
     * file, at most this many remain.
     */
    private static final int MAX_FILES = 10;

    /**
     * Substrings removed from messages; static, so shared by every logger.
     */
    private static ArrayList<String> filters = new ArrayList<>();

    /**
     * Starts at zero so the first appended entry triggers a flush.
     */
    private long lastFlushTime = 0;

    /**
     * Null until the first flush creates a file, and reset to null on rotation or when the file
     * can't be opened.
     */
    private File sessionFile = null;

    /**
     * Set by Logger on each lookup; gates only the debug methods.
     */
    private boolean enabled = false;

    /**
     * Pending text not yet written; its initial header text goes out with the first flush.
     */
    private StringBuilder buffer = new StringBuilder("Application Log {{{\n");

    private Logger.LogSink sink;

    private Context context;

    private String namePrefix;

    public SessionLogger(Context context, String namePrefix, Logger.LogSink sink) {
        this.context = context;
        this.namePrefix = namePrefix;
        this.sink = sink;
    }

    public static void addFilter(String filter) {
        filters.add(filter);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Each level method returns the length of the entry added to the buffer, or 0 when there is no
     * log directory. A sink returning true suppresses only the Android log output, not the
     * buffered entry.
     */
    public int info(String tag, String message) {
        message = applyFilters(message);
        if (!notifySink(Log.INFO, tag, message))
            Log.i(tag, message);
        return appendEntry("I: " + tag, message);
    }

    /**
     * Unlike the other levels, debug returns 0 when disabled and does not apply the filters.
     */
    public int debug(String tag, String message) {
        if (!enabled)
            return 0;
        if (!notifySink(Log.DEBUG, tag, message))
            Log.d(tag, message);
        return appendEntry("D: " + tag, message);
    }

    public int verbose(String tag, String message) {
        message = applyFilters(message);
        if (!notifySink(Log.VERBOSE, tag, message))
            Log.v(tag, message);
        return appendEntry("V: " + tag, message);
    }

    public int warn(String tag, String message) {
        message = applyFilters(message);
        if (!notifySink(Log.WARN, tag, message))
            Log.w(tag, message);
        return appendEntry("W: " + tag, message);
    }

    public int error(String tag, String message) {
        message = applyFilters(message);
        if (!notifySink(Log.ERROR, tag, message))
            Log.e(tag, message);
        return appendEntry("E: " + tag, message);
    }

    public int debug(String tag, String message, Throwable throwable) {
        if (!enabled)
            return 0;
        message += "\n" + Log.getStackTraceString(throwable);
        if (!notifySink(Log.DEBUG, tag, message))
            Log.d(tag, message);
        return appendEntry("D: " + tag, message);
    }

    /**
     * Filters run on the message before the stack trace is appended, so trace text is not
     * filtered.
     */
    public int info(String tag, String message, Throwable throwable) {
        message = applyFilters(message) + "\n" + Log.getStackTraceString(throwable);
        if (!notifySink(Log.INFO, tag, message))
            Log.i(tag, message);
        return appendEntry("I: " + tag, message);
    }

    public int warn(String tag, String message, Throwable throwable) {
        message = applyFilters(message) + "\n" + Log.getStackTraceString(throwable);
        if (!notifySink(Log.WARN, tag, message))
            Log.w(tag, message);
        return appendEntry("W: " + tag, message);
    }

    public int error(String tag, String message, Throwable throwable) {
        message = applyFilters(message) + "\n" + Log.getStackTraceString(throwable);
        if (!notifySink(Log.ERROR, tag, message))
            Log.e(tag, message);
        return appendEntry("E: " + tag, message);
    }

    /**
     * Returns the buffered entries wrapped in a header and footer, then writes the same entries to
     * the session file. With no log directory it returns an empty string and leaves the buffer
     * alone.
     */
    public synchronized String exportLog() {
        if (getLogDir() == null)
            return "";
        buffer.append("\n");
        trimBuffer();
        // Trimming happens before the header is added, so the header is never cut off and the
        // result can exceed the cap by the header and footer length.
        buffer.insert(0, "Application Log {{{\n");
        buffer.append("}}}");
        buffer.append(" Application log on ");
        String result = buffer.toString();
        // Strips the header and footer again and writes the remaining entries to the session file.
        buffer.delete(0, "Application Log {{{\n".length());
        // The two footer pieces appended above are exactly as long as this string, so this removes
        // the footer.
        buffer.setLength(buffer.length() - "}}} Application log on ".length());
        flushToDisk();
        buffer.delete(0, buffer.length() - 1);
        return result;
    }

    //<editor-fold desc="Internal">

    private synchronized boolean notifySink(int level, String tag, String message) {
        if (sink == null)
            return false;
        return sink.log(level, tag, message);
    }

    /**
     * Continuation lines are tab-indented so an entry's lines stay grouped. The elapsed-time check
     * limits disk writes to one per five seconds, so recent entries may stay only in memory until
     * a later call or an export.
     */
    private synchronized int appendEntry(String tag, String message) {
        if (getLogDir() == null)
            return 0;
        try {
            message = message.replace("\n", "\n\t");
            String entry = new Date().toString() + "\t:\t" + tag + "\t:\t" + message + "\n";

            buffer.append(entry);
            trimBuffer();

            if (System.currentTimeMillis() - lastFlushTime > 5000) {
                flushToDisk();
                lastFlushTime = System.currentTimeMillis();
            }

            return entry.length();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    private void trimBuffer() {
        // Example: at 524,300 characters trimBy is 55, so the 55 oldest characters go and the
        // length returns to the cap.
        int trimBy = buffer.length() - BUF_SIZE;
        if (trimBy > 0) {
            buffer.delete(0, trimBy);
        }
    }

    private synchronized void startSession() {
        createSessionFile(null, true);
    }

    /**
     * Cleanup runs before the null check, so it happens on every call, including rotation.
     */
    private synchronized void createSessionFile(String filename, boolean addInfo) {
        try {
            cleanupOldFiles();

            if (sessionFile == null) {
                Calendar now = Calendar.getInstance();
                // Without a given name the file is the prefix, an underscore if the prefix is
                // non-empty, then two-digit day and month, four-digit year, an underscore,
                // unpadded 24-hour hour, two-digit minute and second and unpadded 12-hour hour.
                // With an empty prefix the name therefore begins with digits and an underscore,
                // which is what cleanupOldFiles matches.
                String name = (filename == null || filename.trim().length() <= 0) ? (namePrefix + (namePrefix.length() > 0 ? "_" : "")) + String.format("%td%tm%tY_%tk%tM%tS%tl", now, now, now, now, now, now, now) + ".sessionlogfull" : filename;

                String path = createFile(addInfo ? getDeviceInfo() : null, name);
                // If createFile returned null, the File constructor throws a NullPointerException
                // that the catch absorbs, leaving sessionFile null so a later flush tries again.
                sessionFile = new File(path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private synchronized String createFile(String content, String filename) {
        try {
            File dir = getLogDir();

            if (dir != null) {
                File file = new File(dir, filename);
                // An existing file is left untouched and its path still returned, so the header is
                // written only into newly created files.
                if (file.createNewFile()) {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        String info = (content == null ? "" : content);
                        out.write(info.getBytes());
                    } finally {
                        out.close();
                    }
                }
                return file.getAbsolutePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private synchronized void flushToDisk() {
        // Locks the buffer as well as this logger while writing and clearing it.
        synchronized (buffer) {
            try {
                if (sessionFile == null)
                    startSession();

                if (sessionFile != null) {
                    // Both branches open the file in append mode, adding to its end rather than
                    // overwriting it.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        BufferedWriter out = null;
                        try {
                            out = new BufferedWriter(new FileWriter(sessionFile, true));
                            out.append(buffer);
                            out.flush();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // Rethrowing lets a FileNotFoundException from opening the file reach
                            // the handler below, which has to come before the general IOException
                            // catch.
                            throw ex;
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    } else {
                        FileOutputStream out = new FileOutputStream(sessionFile, true);
                        try {
                            out.write(buffer.toString().getBytes());
                        } finally {
                            out.close();
                        }
                    }

                    buffer.delete(0, buffer.length() - 1);

                    rotateIfNeeded();
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                sessionFile = null;
                startSession();
                if (sessionFile != null && sessionFile.exists())
                    flushToDisk();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private synchronized File getLogDir() {
        return Logger.getLogDir();
    }

    /**
     * All values are read before anything is appended, so a failure such as a missing package
     * entry yields an empty string.
     */
    private synchronized String getDeviceInfo() {
        StringBuilder info = new StringBuilder();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            String code = String.valueOf(pInfo.versionCode);
            String pack = pInfo.packageName;
            String device = "" + Build.MODEL;
            String sdk = "" + Build.VERSION.RELEASE;
            String user = "" + Build.USER;

            info.append("Version : ");
            info.append(version);
            info.append("\nCode : ");
            info.append(code);
            info.append("\nPackage : ");
            info.append(pack);
            info.append("\nPhone Model : ");
            info.append(device);
            info.append("\nAndroid Version : ");
            info.append(sdk);
            info.append("\nUser : ");
            info.append(user);
            info.append("\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return info.toString();
    }

    private synchronized void rotateIfNeeded() {
        // 30 MiB is 31,457,280 bytes. sessionFile is cleared first so createSessionFile builds a
        // new file; the part file gets no device header, and when no part name can be made a new
        // timestamped name is used.
        if (sessionFile != null && sessionFile.length() > 30 * 1024 * 1024) {
            String nextName = nextPartName(sessionFile.getName());
            sessionFile = null;
            createSessionFile(nextName, false);
        }
    }

    /**
     * Example: net_x.sessionlogfull becomes net_x_part2.sessionlogfull, which then becomes
     * net_x_part3.sessionlogfull. Returns null for an empty name or when parsing throws, for
     * instance when the extension is absent.
     */
    private String nextPartName(String filename) {
        try {
            if (filename != null && filename.trim().length() > 0) {
                StringBuilder next = new StringBuilder();
                if (filename.contains("part")) {
                    int startPart = filename.indexOf("part");
                    String partTxt = filename.substring(startPart, filename.indexOf(".sessionlogfull"));
                    int partNo = Integer.valueOf(partTxt.substring(4));
                    next.append(filename.substring(0, startPart));
                    // Swaps the number's digits inside the part text, so part9 becomes part10.
                    next.append(partTxt.replace(String.valueOf(partNo), String.valueOf(partNo + 1)));
                    next.append(".sessionlogfull");
                } else {
                    next.append(filename.substring(0, filename.indexOf(".sessionlogfull")));
                    next.append("_part2");
                    next.append(".sessionlogfull");
                }
                return next.toString();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private synchronized void cleanupOldFiles() {
        try {
            File dir = getLogDir();
            if (dir == null)
                return;

            // With a prefix, files are matched by that leading text; with none, only names whose
            // text before the first underscore is all digits count, so files with a non-numeric
            // prefix are left alone.
            File[] logs = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    if (filename.endsWith(".sessionlogfull")) {
                        if (namePrefix.length() > 0)
                            return filename.startsWith(namePrefix);
                        else {
                            int tailIndex = filename.indexOf("_");
                            return (tailIndex > 0 && filename.substring(0, tailIndex).matches("^[0-9]+$"));
                        }
                    }
                    return false;
                }
            });

            if (logs == null || logs.length < MAX_FILES)
                return;

            // Ordered oldest first by modification time. Files with equal times get the next free
            // key, so all of them are kept in the map.
            SortedMap<Long, File> ordered = new TreeMap<>();
            for (File log : logs) {
                long time = log.lastModified();
                while (ordered.containsKey(time))
                    time++;
                ordered.put(time, log);
            }
            Iterator<Long> index = ordered.keySet().iterator();
            // Walks oldest first, deleting while the remaining count is at least MAX_FILES.
            // Example: twelve files lose their three oldest, leaving nine so the file about to be
            // created makes ten; exactly ten lose one.
            int count = logs.length;
            while (index.hasNext()) {
                Long key = index.next();
                if (count >= MAX_FILES) {   //Delete oldest
                    ordered.get(key).delete();
                }
                count--;
            }
        } catch (Exception ex) {

        }
    }

    private String applyFilters(String input) {
        // Iterates over a copy of the shared list, so filters added meanwhile don't affect this
        // message; each filter removes every occurrence of its text.
        ArrayList<String> filters = new ArrayList<>(SessionLogger.filters);
        for (String filter : filters) {
            input = input.replace(filter, "");
        }
        return input;
    }

    //</editor-fold>
}
