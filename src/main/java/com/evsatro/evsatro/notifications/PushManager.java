/*
 * Keeps this device's push token registered with the backend for the logged-in user.
 * onLocaleChanged runs on locale broadcasts and when the push service issues a new token. It
 * compares the stored app version, Android version and language with the current ones, and fetches
 * a token from Google or Huawei push services when any of them differs or the stored device id is
 * missing. A single-thread executor sends the token in a PUT request. Only an HTTP 200 answer
 * stores the token together with the current versions and language, so the next check passes.
 */
package com.evsatro.evsatro.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.BackendConfig;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.CloudApiClient;
import com.evsatro.evsatro.tool.KUtilsKt;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.MiscUtils;
import com.evsatro.evsatro.tool.ServiceUtil;
import com.evsatro.evsatro.work.CloudApi;
import com.evsatro.evsatro.work.PreferencesStore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.vestel.cloud.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushManager {
    /**
     * Created lazily by getInstance; the constructor registers the locale receiver, so creation
     * needs the app context to be available.
     */
    private static PushManager instance;

    /**
     * Wraps the preferences_fcm file. Each accessor is synchronized on the wrapper, and writes use
     * apply, so values are visible in memory at once and reach disk later.
     */
    private static class FcmPreferences {
        private SharedPreferences preferences = KUtilsKt.getAppContext()
                .getSharedPreferences("preferences_fcm", Context.MODE_PRIVATE);
        private final String keyDeviceId = "fcm_device_id";
        private final String keyAppVersion = "fcm_register_app_version";
        private final String keyAndroidVersion = "fcm_register_android_version";
        private final String keyLocalization = "fcm_register_localization";
        private final String keyRegisteredOnBackend = "fcm_registered_on_backend";

        FcmPreferences() {}

        /**
         * Removes every key, including the device id, so all three change checks fail on the next
         * onLocaleChanged and a new token is fetched.
         */
        public synchronized void clear() {
            preferences.edit().clear().apply();
        }

        synchronized String getDeviceId() {
            return preferences.getString(keyDeviceId, null);
        }

        /**
         * null removes the key, which getDeviceId then reports as null.
         */
        synchronized void setDeviceId(@Nullable String deviceId) {
            if (deviceId == null) {
                preferences.edit().remove(keyDeviceId).apply();
            } else {
                preferences.edit().putString(keyDeviceId, deviceId).apply();
            }
        }

        synchronized String getAppVersion() {
            return preferences.getString(keyAppVersion, null);
        }

        synchronized void setAppVersion(String version) {
            preferences.edit().putString(keyAppVersion, version).apply();
        }

        synchronized String getAndroidVersion() {
            return preferences.getString(keyAndroidVersion, null);
        }

        synchronized void setAndroidVersion(String version) {
            preferences.edit().putString(keyAndroidVersion, version).apply();
        }

        synchronized String getLocalization() {
            return preferences.getString(keyLocalization, null);
        }

        synchronized void setLocalization(String localization) {
            preferences.edit().putString(keyLocalization, localization).apply();
        }
    }

    private FcmPreferences preferences = new FcmPreferences();
    private ExecutorService executor;

    /**
     * Any locale change re-runs the checks; a new language string makes isLanguageUnchanged drop
     * the device id and starts a fresh registration.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocaleChanged(context);
        }
    };


    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Logged in simply means an auth token is present in PreferencesStore.
     */
    public static boolean isUserLoggedIn() {
        return PreferencesStore.INSTANCE.getAuthToken() != null;
    }

    private PushManager() {
        registerLocaleReceiver();
    }

    /**
     * Example: after an app update the saved version 1.2 differs from 1.3, so the device id is
     * removed and fetchToken starts a new registration. With nothing changed and an id stored,
     * nothing happens.
     */
    public void onLocaleChanged(Context c) {
        if (isUserLoggedIn() == false) {
            return;
        }
        // each check drops the stored device id when the saved value differs
        isAppVersionUnchanged();
        isAndroidVersionUnchanged();
        isLanguageUnchanged();
        String deviceId = preferences.getDeviceId();
        // An id made only of whitespace counts as missing.
        if (deviceId == null || deviceId.trim().length() == 0) {
            fetchToken(c);
        }
    }

    public void clearStoredToken() {
        preferences.clear();
    }

    /**
     * Runs only after the backend accepted the token. Saving the versions and language here is
     * what lets the next onLocaleChanged skip re-registration.
     */
    private void storeToken(String token) {
        preferences.setDeviceId(token);
        saveAndroidVersion();
        saveAppVersion();
        saveLanguage();
    }

    /**
     * Registered on the application context, so it does not depend on any single activity.
     */
    private void registerLocaleReceiver() {
        KUtilsKt.getAppContext().registerReceiver(localeReceiver,
                new IntentFilter("android.intent.action.LOCALE_CHANGED"));
    }

    /**
     * A null saved value, as on first run or after clearStoredToken, counts as a change; the
     * comparison ignores case.
     */
    private boolean isAppVersionUnchanged() {
        String savedVersion = preferences.getAppVersion();
        String currViersion = currentAppVersion();
        if (savedVersion == null
                || currViersion == null
                || !savedVersion.equalsIgnoreCase(currViersion)) {
            preferences.setDeviceId(null);
            return false;
        }
        return true;
    }

    /**
     * Applies the app-version rule, with Build.VERSION.RELEASE as the current value.
     */
    private boolean isAndroidVersionUnchanged() {
        String savedVersion = preferences.getAndroidVersion();
        String currViersion = Build.VERSION.RELEASE;
        if (savedVersion == null
                || currViersion == null
                || !savedVersion.equalsIgnoreCase(currViersion)) {
            preferences.setDeviceId(null);
            return false;
        }
        return true;
    }

    /**
     * Applies the same rule, with the preferredLanguage string resource as the current value,
     * which follows the current locale.
     */
    private boolean isLanguageUnchanged() {
        String savedLocalization = preferences.getLocalization();
        String currLocalization = KUtilsKt.getString(R.string.l_common_preferredLanguage);
        if (savedLocalization == null
                || currLocalization == null
                || !savedLocalization.equalsIgnoreCase(currLocalization)) {
            preferences.setDeviceId(null);
            return false;
        }
        return true;
    }


    /**
     * Reads versionName from the package manager and returns null if the lookup fails or
     * versionName is unset, which isAppVersionUnchanged treats as a change.
     */
    @Nullable
    private String currentAppVersion() {
        String appVersion = null;
        try {
            PackageInfo info;
            info = KUtilsKt.getAppContext().getPackageManager()
                    .getPackageInfo(KUtilsKt.getAppContext().getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }


    private void saveAppVersion() {
        // A null version is not saved, so the old value stays and the next check fails again,
        // fetching a new token.
        String appVersion = currentAppVersion();
        if (appVersion != null) {
            preferences.setAppVersion(appVersion);
        }
    }


    private void saveAndroidVersion() {
        String androidVersion = Build.VERSION.RELEASE;
        preferences.setAndroidVersion(androidVersion);
    }

    private void saveLanguage() {
        String lang = KUtilsKt.getString(R.string.l_common_preferredLanguage);
        preferences.setLocalization(lang);
    }

    /**
     * Runs on the single-thread executor, so registrations happen one at a time in submission
     * order.
     */
    private static class TokenRegistrationTask implements Runnable {
        private final String tag = "PushRegister";

        private String token;

        TokenRegistrationTask(@NonNull String token) {
            this.token = token;
        }

        @Override
        public void run() {
            try {
                if (sendToken(token)) {
                    LogUtils.logDebug(tag, "register success.");
                    // Because the token is stored only on success, a failed send leaves the device
                    // id empty and a later onLocaleChanged retries.
                    PushManager.getInstance().storeToken(token);
                }
            } catch (Exception e) {
                // Any exception, including one from storeToken, is logged and not rethrown.
                LogUtils.logErrorWithThrowable(tag,
                        "Failed to complete token refresh", e);
            }
        }

        /**
         * Returns true only for HTTP 200. For example, a 201 or 204 logs the status and returns
         * false, so the token is not stored. A 401 logs the user out, and any status outside 200
         * to 303 also has its error body logged.
         */
        private boolean sendToken(@NonNull String token) {
            PreferencesStore store = PreferencesStore.INSTANCE;
            if (store.getProfileUserId() == null || store.getAuthToken() == null) {
                LogUtils.logError(tag, "send token error. User not logined.");
                return false;
            }

            LogUtils.logDebug(tag, "send token: " + token);

            String url = CloudApi.buildUrl(CloudApi.COMMAND.PUSH_REGISTER,
                    new String[]{String.valueOf(store.getProfileUserId()),
                            store.getAuthToken()});

            Map<String, String> params = new HashMap<>();
            params.put("localization", KUtilsKt.getString(R.string.l_common_preferredLanguage));
            // A service type other than these two leaves the platform parameter out.
            switch (ServiceUtil.INSTANCE.getServiceType(KUtilsKt.getAppContext())) {
                case GOOGLE_SERVICES:
                    params.put("platform", "android:fcm");
                    break;
                case HUAWEI_SERVICES:
                    params.put("platform", "android:hpk");
                    break;
            }
            params.put("push_token", token);
            params.put("link_with", "auth_token");
            params.put("device_description", CloudApiClient.USER_AGENT);

            // The params are sent form-encoded as the PUT body; a null result aborts before any
            // connection is opened.
            String body = MiscUtils.toQueryString(params);
            if (body == null) {
                LogUtils.logError(tag, "send token error. Body not created.");
                return false;
            }
            HttpURLConnection con = null;
            try {
                URL obj = new URL(url);
                con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("PUT");
                con.setDoOutput(true);

                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Accept", "application/json");
                // The auth token is sent both among the URL arguments and in this header.
                con.setRequestProperty("Mountbit-Auth", store.getAuthToken());
                con.setRequestProperty("User-Agent", MiscUtils.getUserAgent());
                con.setRequestProperty("Mountbit-Request-Id", MiscUtils.createRequestId());

                // The writer is closed in finally even if the write fails, which closes the
                // request body before the response code is read.
                OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
                try {
                    writer.write(body);
                    writer.flush();
                } finally {
                    writer.close();
                }

                int responseCode = con.getResponseCode();
                String responseBody = null;
                if (responseCode == 401) {
                    App.getInstance().logout();
                } else if (responseCode < 200 || responseCode > 303) {
                    try {
                        responseBody = MiscUtils.readStreamToString(con.getErrorStream());
                    } catch (Exception e) {
                        LogUtils.logErrorWithThrowable(tag, "send token. Get body error.", e);
                    }
                }

                LogUtils.logDebug(tag, "send token. StatusCode: " + responseCode
                        + (responseBody != null ? "\nBody: " + responseBody : ""));

                return responseCode == 200 ? true : false;

            } catch (MalformedURLException e) {
                LogUtils.logErrorWithThrowable(tag, "send token error.", e);
            } catch (IOException e) {
                LogUtils.logErrorWithThrowable(tag, "send token error.", e);
            } finally {
                // The connection is released on every path, including after a caught exception.
                if (con != null) {
                    con.disconnect();
                }
            }
            return false;
        }
    }


    /**
     * Both branches finish asynchronously and hand the token to a single-thread executor created
     * on first use. The lock on this PushManager keeps two callbacks from creating two executors.
     */
    private void fetchToken(Context c) {
        switch (ServiceUtil.INSTANCE.getServiceType(c)) {
            case GOOGLE_SERVICES:
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                        new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    LogUtils.logErrorWithThrowable("PushManager",
                                            "getInstanceId> failed: ", task.getException());
                                    return;
                                }
                                // On success, the Firebase token string goes to a new registration
                                // task.
                                String token = task.getResult().toString();
                                synchronized (PushManager.this) {
                                    if (executor == null) {
                                        executor = Executors.newFixedThreadPool(1);
                                    }
                                    executor.submit(new TokenRegistrationTask(token));
                                }
                            }
                        }
                );
                break;
            case HUAWEI_SERVICES:
                // The Huawei token is read on a separate thread so the blocking call stays off the
                // caller's thread. An empty token is skipped, and an ApiException is only logged.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The app id is read from the AppGallery Connect configuration for
                            // this context.
                            String appId = AGConnectServicesConfig.fromContext(c)
                                    .getString("client/app_id");
                            String token = HmsInstanceId.getInstance(c).getToken(appId, "HCM");
                            LogUtils.logDebug("PushManager", "get token: " + token);
                            if (!TextUtils.isEmpty(token)) {
                                synchronized (PushManager.this) {
                                    if (executor == null) {
                                        executor = Executors.newFixedThreadPool(1);
                                    }
                                    executor.submit(new TokenRegistrationTask(token));
                                }
                            }
                        } catch (ApiException e) {
                            LogUtils.logError("PushManager", "get hms token failed, " + e);
                        }
                    }
                }.start();
                break;
        }
    }
}
