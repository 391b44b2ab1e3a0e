/*
 * Static helpers shared across the app: request ids and a cached User-Agent, query-string
 * encoding, relative time text, locale forcing, stream, file and JSON reading, MD5 hex, a one-shot
 * battery status reader, keyboard hiding and main-thread dispatch. State lives in static fields: a
 * user id loaded from preferences, the User-Agent string, a main-looper Handler and the battery
 * receiver. Most helpers reach a Context through KUtilsKt.getAppContext or
 * ConnectionManager.getContext instead of taking one as an argument, so those must return a live
 * context before these helpers are called.
 */
package com.evsatro.evsatro.tool;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.evsatro.evsatro.work.ConnectionManager;
import com.vestel.cloud.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class MiscUtils {

    /**
     * Cached user id for request ids; null until setUserId is called or createRequestId finds a
     * positive id in preferences.
     */
    private static Long userId = null;

    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static String userAgent = null;

    public static void setUserId(Long id) {
        userId = id;
    }

    /**
     * Builds an id from the current time in milliseconds, prefixed with the user id when known:
     * user 42 at 5000 ms gives "andr42r5000", and with no user it gives "5000". A stored id is
     * adopted only when positive, so a missing entry (-1) leaves userId null and the preference
     * lookup repeats on later calls.
     */
    public static String createRequestId() {
        String r = "";
        String s = String.valueOf(System.currentTimeMillis());
        if (userId == null) {
            Long id = PreferenceManager
                    .getDefaultSharedPreferences(KUtilsKt.getAppContext())
                    .getLong("profile_user_id", -1L);
            if (id > 0) userId = id;
        }
        if (userId != null) {
            r = String.format("andr%sr%s", userId, s);
        } else {
            r = s;
        }
        return r;
    }

    /**
     * Built once as "android-client (<OS release>; <model>) v<versionName>" and cached; the
     * version part is left off when the package lookup throws.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            String versionName = null;
            try {
                PackageInfo pInfo = KUtilsKt
                        .getAppContext()
                        .getPackageManager()
                        .getPackageInfo(KUtilsKt.getAppContext().getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (Exception e) {
            }

            StringBuilder sb = new StringBuilder();
            sb.append("android-client");
            sb.append(" (");
            sb.append(Build.VERSION.RELEASE);
            sb.append("; ");
            sb.append(Build.MODEL);
            sb.append(")");
            if (versionName != null) {
                sb.append(" ");
                sb.append("v");
                sb.append(versionName);
            }
            userAgent = sb.toString();

        }
        // Filtering runs on every call and stores the result back, so only characters from space
        // to tilde remain, e.g. a model "Café" comes out as "Caf".
        return userAgent = userAgent.replaceAll("[^\\x20-\\x7e]", "");// keep only printable ASCII characters
    }

    /**
     * Keys and values (via toString()) are URL-encoded in UTF-8. Null or empty keys are skipped and null
     * values give "key=". A collection repeats the key, e.g. {a:[1,2], b:null} gives "a=1&a=2&b=".
     * A null or empty map gives "" and an exception gives null.
     */
    public static String toQueryString(Map<String, ? extends Object> m) {
        if (m == null || m.size() == 0) return "";

        try {
            StringBuilder sb = new StringBuilder();
            for (String key : m.keySet()) {
                // Skipped keys add nothing, so a map holding only empty keys gives "" through the
                // empty builder.
                if(key == null || key.length() == 0) continue;

                Object value = m.get(key);
                key = URLEncoder.encode(key, "UTF-8");

                if (value instanceof Collection<?>) {
                    Collection<?> valueList = (Collection<?>) value;
                    for (Object v: valueList) {
                        String valueStr = (v != null) ? v.toString() : "";
                        if (valueStr == null) valueStr = "";
                        valueStr = URLEncoder.encode(valueStr, "UTF-8");
                        sb.append(key).append("=");
                        sb.append(valueStr);
                        sb.append("&");
                    }
                    continue;
                }

                String valueStr = (value != null) ? value.toString() : "";
                if (valueStr == null) valueStr = "";
                valueStr = URLEncoder.encode(valueStr, "UTF-8");
                sb.append(key).append("=");
                sb.append(valueStr);
                sb.append("&");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1); // remove last &
            }

            return sb.toString();
        } catch (Exception ex) {
            // An encoding failure drops the whole result, so callers get null instead of a partial
            // string.
            LogUtils.logNoop("UTILS", "ENCODE TO UTF8: " + m.toString());
            return null;
        }
    }


    /**
     * Picks the DateUtils resolution from the age: under a minute in seconds, under an hour in
     * minutes, under a day in hours, under a week in days, and otherwise years. A timestamp 90
     * minutes old lands in the hour branch. A future timestamp gets a fixed localized string
     * instead.
     */
    public static String formatRelativeTime(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = Math.abs(now - timestamp);
        CharSequence s;

        if (timestamp > now) {
            s = KUtilsKt.getString(R.string.l_files_relativeTime);
        } else {
            if (diff < 60 * 1000) {
                s = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.SECOND_IN_MILLIS, 0);
            } else if (diff < 60 * 60 * 1000) {
                s = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.MINUTE_IN_MILLIS, 0);
            } else if (diff < 24 * 60 * 60 * 1000) {
                s = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.HOUR_IN_MILLIS, 0);
            } else if (diff < 7 * 24 * 60 * 60 * 1000) {
                s = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.DAY_IN_MILLIS, 0);
            } else if (diff > DateUtils.YEAR_IN_MILLIS) {
                s = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.YEAR_IN_MILLIS, 0);
            } else {
                s = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.YEAR_IN_MILLIS, 0);
            }
        }

        return s.toString();
    }


    /**
     * Compares only the language code of the default locale with the preferred language from
     * resources. A default "en_US" against a preferred "de" forces a language-only Locale("de"),
     * while a default "de_DE" is left alone.
     */
    public static void applyPreferredLocale() {
        Locale newLocale = Locale.getDefault();
        String wantedLanguage = KUtilsKt.getString(R.string.l_common_preferredLanguage);
        if (!newLocale.getLanguage().equalsIgnoreCase(wantedLanguage)) {
            LogUtils.logError("Utils", "Required force change locale: "+newLocale+"->"+wantedLanguage);
            setAppLocale(new Locale(wantedLanguage));
        }
    }

    /**
     * Writes the locale into the app resources' configuration, the system Resources configuration
     * and the JVM default. Because the default is updated as well, later applyPreferredLocale
     * calls see a match and stop forcing.
     */
    private static void setAppLocale(Locale appLocale){
        Configuration configuration = ConnectionManager.getContext().getResources().getConfiguration();
        configuration.locale = appLocale;
        ConnectionManager.getContext().getResources().updateConfiguration(configuration, ConnectionManager.getContext().getResources().getDisplayMetrics());

        //Update the system config also
        Configuration systemConfig = Resources.getSystem().getConfiguration();
        systemConfig.locale = appLocale;
        Resources.getSystem().updateConfiguration(systemConfig, Resources.getSystem().getDisplayMetrics());
        Locale.setDefault(appLocale);
    }

    public static String readStreamToString(InputStream is) {
        String result = "";
        try {
            // The \A delimiter matches only the start of input, so next() returns the whole stream
            // as one token; an empty stream throws NoSuchElementException, which gives "".
            result = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
            result = "";
        }
        return result;
    }

    /**
     * Each value is stored through toString, so nested objects and arrays become their JSON text
     * and numbers their decimal text; a null JSON gives an empty map, and a key whose read fails
     * is left out.
     */
    public static Map<String, String> jsonToMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        if (json == null)
            return map;

        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                String value = json.get(key).toString();
                map.put(key, value);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return map;
    }



    /**
     * Cancels the notification posted with id 101 and no tag; other notifications stay.
     */
    public static void cancelNotification(Context ctx) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(101);
    }

    /**
     * Hashes the string's bytes in the platform default charset and appends each digest byte with
     * toHexString. Masking with 0xff keeps sign extension out, so byte -1 gives "ff" rather than
     * "ffffffff". Returns "" when MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest dg = MessageDigest.getInstance("MD5");
            dg.update(s.getBytes());
            byte[] b = dg.digest();

            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                buf.append(Integer.toHexString(b[i] & 0xff));
            }
            return buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Shared receiver; once it is non-null it also marks the monitor as started, so
     * startBatteryMonitor starts only one wait.
     */
    private static BatteryReceiver batteryReceiver = null;
    /**
     * Reads the charging state and the level fraction from the ACTION_BATTERY_CHANGED broadcast
     * into its fields.
     */
    private static class BatteryReceiver extends BroadcastReceiver {
        private float batteryLevel = 1.0f;
        private boolean charging = false;

        CountDownLatch latch = null;

        /**
         * Blocks the calling thread until onReceive counts the latch down. The latch is created
         * before registering because onReceive uses it. The receiver is registered without a
         * handler, so onReceive runs on the main thread, and this wait therefore runs on
         * BatteryWaitThread.
         */
        public void waitForBatteryStatus(Context context) {
            latch = new CountDownLatch(1);
            IntentFilter batFilter = new IntentFilter();
            batFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(this, batFilter);
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Releases the waiting thread; later broadcasts count down a latch already at zero,
            // which has no effect.
            latch.countDown();

            // If any or all of the intent fields is missing,
            // this syntax returns -1, the default field value.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Both charging and full count as charging.
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level as a fraction of scale, e.g. level 45 of scale 100 gives 0.45.
            batteryLevel = (float) level / scale;
        }
    }

    /**
     * Runs the blocking battery wait away from the thread that calls startBatteryMonitor.
     */
    private static class BatteryWaitThread extends Thread {
        private Context context = null;

        public BatteryWaitThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (batteryReceiver != null) {
                batteryReceiver.waitForBatteryStatus(context);
                interrupt();
            }
        }
    }

    /**
     * Only the first call creates the receiver and starts the wait thread at minimum priority;
     * later calls see the receiver and do nothing.
     */
    public static void startBatteryMonitor(Context context) {
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryReceiver();
            BatteryWaitThread t = new BatteryWaitThread(context);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    public static String getDeviceId(boolean makeRandom) {
        return getAndroidId();
    }


    /**
     * Reads the ANDROID_ID secure setting through the connection manager's context.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(ConnectionManager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the whole file into a byte array; returns null on read errors.
     */
    public static byte[] readFileBytes(File file) {
        // A missing file reports length 0 here and then fails to open, which ends in null.
        byte[] b = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(b);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            b = null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            b = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return b;
    }


    /**
     * Hides the keyboard for each field's window through the connection manager's input method
     * service; every field passed must be non-null.
     */
    public static void hideKeyboardForFields(EditText... editTextFields) {
        InputMethodManager imm = (InputMethodManager) ConnectionManager.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        for (EditText view : editTextFields) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True for null, empty or whitespace-only text, e.g. "  " is blank and " a " is not.
     */
    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        return (s.trim().length() == 0);
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runs r at once when already on the main thread, so callers there see its effects before
     * returning; from other threads it is queued on the main handler and runs later.
     */
    public static void runOnMainThread(Runnable r) {
        if (isOnMainThread())
            r.run();
        else
            getMainHandler().post(r);
    }

    /**
     * Returns the symbol for the default locale, e.g. "USD" may give "$"; a null or unknown code
     * throws inside Currency.getInstance, is logged, and gives null.
     */
    public static String getCurrencySymbol(String iso) {
        try {
            Currency c = Currency.getInstance(iso);
            if (c != null) {
                String simbol = c.getSymbol();
                iso.equalsIgnoreCase("RUB");
                return simbol;
            }
        } catch (Exception ex) {
            LogUtils.logErrorWithThrowable("Utils", "getCurrencySymbol> " + iso + ". error:", ex);
        }
        return null;
    }

    public static boolean hasTelephony() {
        return ConnectionManager.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static String boolToFlag(boolean b) {
        return b ? "1" : "0";
    }
}
