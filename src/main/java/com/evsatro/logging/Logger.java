/*
 * Holds one process-wide logging setup: init stores the application context, sink and session-file
 * directory once, and later init calls are ignored. Loggers are created on demand, cached by name
 * prefix and share that context, sink and directory; with no directory, session files are neither
 * written nor listed.
 */
package com.evsatro.logging;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

public class Logger {

    /**
     * Loggers keyed by prefix, created on first lookup; a null prefix uses the empty key.
     */
    private static Map<String, SessionLogger> loggers;

    private static Context appContext;

    private static boolean initialized;

    private static File logDir;

    private static boolean verbose;

    private static LogSink sink;

    public static void init(Context context, LogSink sink) {
        init(context, sink, null, true);
    }

    /**
     * Verbose only decides whether a directory is chosen: without a path, a traces folder under
     * the external cache, else under the internal cache. A null sink becomes one that declines
     * every message, sending output to the Android log.
     */
    public static void init(Context context, LogSink sink, String logDirPath, boolean verbose) {
        if (initialized)
            return;
        Logger.appContext = context;
        Logger.sink = sink;
        if (sink == null)
            Logger.sink = new LogSink() {
                @Override
                public boolean log(int level, String tag, String message) {
                    return false;
                }
            };
        if (verbose) {
            if (logDirPath == null) {
                File dir = Logger.appContext.getExternalCacheDir();
                if (dir == null)
                    dir = Logger.appContext.getCacheDir();
                if (dir != null) {
                    dir = new File(dir, "traces");
                    dir.mkdirs();
                }
                logDir = dir;
            } else {
                logDir = new File(logDirPath);
            }
        } else {
            logDir = null;
        }
        initialized = true;
    }

    public static void setVerbose(boolean verbose) {
        Logger.verbose = verbose;
    }

    /**
     * Throws until init has run. Each lookup resets the logger's enabled state from the flag set
     * by setVerbose.
     */
    private static synchronized SessionLogger getLogger(String prefix) {
        if (appContext == null)
            throw new RuntimeException("Logger> context not initialized!");

        if (loggers == null) {
            loggers = new HashMap<>();
        }

        if (prefix == null)
            prefix = "";

        SessionLogger logger = loggers.get(prefix);
        if (logger == null) {
            logger = new SessionLogger(appContext, prefix, sink);
            loggers.put(prefix, logger);
        }

        logger.setEnabled(verbose);

        return logger;
    }

    public static synchronized File getLogDir() {
        return logDir;
    }

    public static File[] listSessionFiles() {
        // An unset directory yields an empty array; listFiles itself can still return null if the
        // directory can't be read.
        if (getLogDir() == null)
            return new File[0];
        return new File(getLogDir(), "").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".sessionlogfull");
            }
        });
    }

    public static SessionLogger getDefaultLogger() {
        return getLogger("");
    }

    public interface LogSink {
        boolean log(int priority, String tag, String message);
    }
}
