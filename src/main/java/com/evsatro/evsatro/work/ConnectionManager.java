/*
 * Keeps the process-wide login session in static fields: the auth token, the CloudApi client, the
 * cached UserProfile and the names of the per-user storage folders. Connecting and disconnecting
 * run through the static synchronized methods of ConnectionLifecycle, so one init or destroy
 * finishes before another starts. The public initConnection, initConnectionInBackground,
 * destroyConnection and globalLogout methods wrap them. Init stores the token, derives folder
 * names from it and binds it to CloudApi; destroy signs out of each module, clears stored
 * preferences and resets the shared fields through clearModules. The directory getters build
 * users/<dir>/data and users/<dir>/exportdata under app storage and read appContext, so setContext
 * has to run first.
 */
package com.evsatro.evsatro.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.AppConfig;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.notifications.PushManager;
import com.evsatro.evsatro.subscriptions.SubscriptionsManager;
import com.evsatro.evsatro.tool.AnswerException;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.HttpException;
import com.evsatro.evsatro.tool.KUtilsKt;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.MiscUtils;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.ResponseErrorException;
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper;
import com.evsatro.evsatro.ui.utils.KotlinExtensionsKt;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikelogbook.manager.LogBook;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.logging.SessionLogger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.vestel.cloud.R;

import java.io.File;

public class ConnectionManager extends BroadcastReceiver {

    /**
     * Static methods of ConnectionLifecycle are called through this instance; their synchronized
     * modifier locks the ConnectionLifecycle class, not this object.
     */
    private static final ConnectionLifecycle lock = new ConnectionLifecycle();

    /**
     * Volatile so a globalLogout on another thread sees a logout that is already running and
     * returns at once; performGlobalLogout clears it in its finally block.
     */
    private static volatile boolean globalLogoutInProgress = false;

    private static androidx.appcompat.app.AlertDialog progressDialog = null;

    private static Context appContext;
    private static CloudApi cloudApi;
    private static UserProfile userProfile;
    private static String accessToken;
    private static String cachedToken;
    private static String previousToken;
    private static String lastUserKey;
    /**
     * Folder name under users/ for the current account, taken from MiscUtils.md5 of the token;
     * pendingDirName holds the raw token, the folder name that migrateUserDir renames once and
     * then nulls.
     */
    private static String userDirName;
    private static String pendingDirName;


    static String setUserDirName(String dirName) {
        ConnectionManager.userDirName = dirName;
        return dirName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Holds the connected flag, which is true only between a successful init and the next destroy.
     */
    private static class ConnectionLifecycle {
        private static boolean connected;

        /**
         * A null token falls back to the stored one. If a stored token exists and differs, the old
         * session is destroyed first; if it is equal and CloudApi already holds a token, the
         * method returns true without further work. Otherwise it installs the token and returns
         * true, throws on a failed login, and returns false only when no token is available at
         * all. Example: stored "A", called with "B": destroy runs, then the fields are rebuilt for
         * "B".
         */
        static synchronized boolean initConnectionOrThrow2(String token, boolean verifyOnly) throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
            LogUtils.logDebug("Connection", "initConnectionOrThrow(token). Silence: " + verifyOnly);

            if (token == null) {
                token = PreferencesStore.INSTANCE.getAuthToken();
            }

            if (token != null) {
                String _token = PreferencesStore.INSTANCE.getAuthToken();

                // Set before the checks so the early return below still leaves userProfile
                // matching this token.
                userProfile = UserProfile.getInstance(token);

                if (_token != null && !token.equals(_token)) {
                    LogUtils.logDebug("Connection", "init> token changed -> destroyConnection");
                    destroyConnectionOrThrow();
                } else if (token.equals(_token) && cloudApi != null && cloudApi.hasAuthToken()) {
                    LogUtils.logDebug("Connection", "init> already initted");
                    return true;
                }
            }

            LogUtils.logDebug("Connection", "init> clearModules");
            // clearModules nulls cloudApi, so the null check below always fetches
            // CloudApi.getInstance().
            clearModules();

            if (token != null) {
                LogUtils.logDebug("Connection", "init> prepare managers");
                accessToken = token;
                setUserDirName(MiscUtils.md5(token));
                // With the raw token as the pending name, the next getUserDir renames a
                // users/<token> folder to the derived name.
                pendingDirName = token;
                userProfile = UserProfile.getInstance(token);
                // Persisted so later calls with a null token, and initConnectionInBackground,
                // reuse it.
                PreferencesStore.INSTANCE.setAuthToken(token);
                SessionLogger.addFilter(token);

                LogUtils.logDebug("Connection", "init> prepare CloudApi");
                if (cloudApi == null) {
                    cloudApi = CloudApi.getInstance();
                }
                cloudApi.createStringEntity(token);

                // If binding fails the exception leaves the new fields set but connected
                // unchanged.
                if (!cloudApi.hasAuthToken()) {
                    throw new ClientException("Can not login");
                }

                // In verify-only mode no account request is made; the profile keeps the values its
                // constructor loaded from preferences.
                if (!verifyOnly) {
                    userProfile.refresh();
                }
                connected = true;

                LogUtils.logDebug("Connection", "init> success");
                return true;
            } else {
                LogUtils.logDebug("Connection", "init> error");
            }

            return false;
        }

        /**
         * The boolean of the inner call is discarded, so a call with no token anywhere still
         * returns true; any Throwable is handed to onOperationFailed and turned into false.
         */
        static synchronized boolean initConnectionQuietly(String token, boolean verifyOnly) {
            try {
                initConnectionOrThrow2(token, verifyOnly);
                return true;
            } catch (Throwable e) {
                KotlinExtensionsKt.onOperationFailed(App.getInstance(), e, "initConnection", null, true);
                return false;
            }
        }

        /**
         * Runs even when not connected, only logging it. The module logouts run in order; if one
         * throws, the exception reaches the caller, but the finally block still resets connected
         * and the shared fields and cancels the notification.
         */
        static synchronized void destroyConnectionOrThrow() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
            if (!connected) {
                LogUtils.logError("Connection", "DestroyConnection> called when connection not inited");
            }

            try {
                App.getInstance().getWebsocketManager().uninitialize();

                if (AppConfig.subscriptionsManagerEnabled) {
                    SubscriptionsManager.INSTANCE.start();
                }

                ContactManager.clearResources();
                PushManager.getInstance().clearStoredToken();
                if (LogBook.isEnabled()) {
                    LogBook.getInstance().logout();
                }

                // Google sign-out runs only when the web client id resource is not blank.
                String webClientId = KUtilsKt.getString(R.string.google__auth__web__client__id);
                if (!webClientId.trim().isEmpty()) {
                    GoogleSignInOptions options = (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestEmail().requestIdToken(webClientId).build();
                    GoogleSignIn.getClient(App.getInstance(), options).signOut();
                }

                // blockingAwait holds the calling thread until each logout completes; globalLogout
                // runs this path off the main thread.
                FileManager.getInstance().logout().blockingAwait();
                PhotoManager.logout().blockingAwait();
                ContactManager.clearResources().blockingAwait();
                PhotosHelper.INSTANCE.clearDisposables();
                PreferencesStore.INSTANCE.clearAll();
                KUtilsKt.setCachedHeaders(null);
                // Mode 0 is Context.MODE_PRIVATE; clearing this file resets the saved tab
                // selection.
                appContext.getSharedPreferences("DashboardActivity:EXTRA_DISPLAYED_TAB", 0).edit().clear().apply();
                LogUtils.logDebug("Connection", "destroy> prefs clear.");

                // A server logout failure is logged and not rethrown, so the local teardown still
                // completes; the client is then unbound from any token and dropped.
                if (cloudApi != null && cloudApi.hasAuthToken()) {
                    try {
                        cloudApi.logout();
                        LogUtils.logDebug("Connection", "destroy> CloudApi logout.");
                    } catch (Exception e) {
                        LogUtils.logErrorWithThrowable("Connection", "destroy> CloudApi logout error.", e);
                    }

                    cloudApi.createStringEntity((String)null);
                    cloudApi = null;
                }
            } finally {
                connected = false;
                clearModules();
                MiscUtils.cancelNotification(appContext);
                LogUtils.logDebug("Connection", "destroy> success.");
            }

        }
    }

    /**
     * Does nothing while a logout is running or when shouldLogout is false. Called on the main
     * thread it starts a new thread; on any other thread it runs synchronously on that thread.
     */
    public static void globalLogout(boolean shouldLogout) {
        if (globalLogoutInProgress) {
            return;
        }

        if (!shouldLogout) {
            return;
        }

        LogUtils.logError("Connection", "globalLogout> started");
        globalLogoutInProgress = true;

        Runnable logoutTask = () -> performGlobalLogout();
        if (MiscUtils.isOnMainThread()) {
            new Thread(logoutTask).start();
        } else {
            logoutTask.run();
        }
    }

    /**
     * Errors are only logged, and the flag is reset before the dialog dismissal is posted to the
     * main thread, so a new globalLogout can start right after.
     */
    private static void performGlobalLogout() {
        try {
            destroyConnection();
        } catch (Exception e) {
            LogUtils.logErrorWithThrowable("Connection", "globalLogout> destroyConnectionOrThrow error.", e);
        } finally {
            globalLogoutInProgress = false;
        }

        MiscUtils.runOnMainThread(ConnectionManager::dismissDialog);
    }

    /**
     * Resets only the in-memory session fields; the token kept in PreferencesStore is untouched
     * here.
     */
    private static void clearModules() {
        LogUtils.logDebug("Connection", "clear modules");

        cloudApi = null;
        userProfile = null;
        accessToken = null;
        userDirName = null;
        pendingDirName = null;
    }


    public static boolean initConnection(String token) throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        return lock.initConnectionOrThrow2(token, false);
    }

    /**
     * Uses the stored token and runs a full init with profile refresh; failures are reported
     * through initConnectionQuietly, never thrown.
     */
    public static void initConnectionInBackground() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                @Override
                public void run() {
                    lock.initConnectionQuietly(PreferencesStore.INSTANCE.getAuthToken(), false);
                }
            }.start();
        } else {
            lock.initConnectionQuietly(PreferencesStore.INSTANCE.getAuthToken(), false);
        }

    }

    public static void destroyConnection() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        lock.destroyConnectionOrThrow();
    }

    /**
     * The null check makes repeated calls harmless.
     */
    public static void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * These getters lock ConnectionManager.class, not the ConnectionLifecycle lock, so they do not
     * wait for a running init or destroy.
     */
    public static synchronized Context getContext() {
        return appContext;
    }

    public static synchronized CloudApi getCloudApi() {
        return cloudApi;
    }

    public static synchronized UserProfile getUserProfile() {
        return userProfile;
    }

    public static synchronized void setContext(Context context) {
        appContext = context;
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable; the internal cache
     * directory is used then.
     */
    private static File getStorageRoot() {
        File storageRoot = appContext.getExternalFilesDir(null);
        return storageRoot == null ? appContext.getCacheDir() : storageRoot;
    }

    /**
     * Creates the users folder on first use and returns null if it cannot be created or written.
     */
    private static File getUsersDir() {
        File storageRoot = getStorageRoot();
        if (storageRoot == null) {
            return null;
        }
        File usersDir = new File(storageRoot, "users");
        if (!usersDir.exists()) {
            if (!usersDir.mkdirs()) {
                LogUtils.logError("Connection", "UserStorageDir> create error! " + usersDir.getAbsolutePath());
                return null;
            }
            LogUtils.logDebug("Connection", "UserStorageDir> created. " + usersDir.getAbsolutePath());
        }
        if (!usersDir.canWrite()) {
            return null;
        }
        return usersDir;
    }

    // Moves a user directory kept under the pending name to the current user directory name.
    private static void migrateUserDir(File usersDir) {
        // Needs both names. pendingDirName is nulled after one check whether or not the folder
        // existed or the rename succeeded, so migration is tried once per init.
        if (pendingDirName != null && userDirName != null) {
            File userDir = new File(usersDir, userDirName);
            File pendingDir = new File(usersDir, pendingDirName);
            if (pendingDir.exists()) {
                LogUtils.logDebug("Connection", "UserDirMigration> renamed= " + pendingDir.renameTo(userDir));
            }
            pendingDirName = null;
        }

    }

    /**
     * Returns null without a token. Migration runs before the path is built so a renamed folder is
     * picked up; the folder is created if missing.
     */
    private static File getUserDir() {
        String token = accessToken;
        if(token == null){
            return null;
        }
        File usersDir = getUsersDir();
        if(usersDir == null){
            return null;
        }

        migrateUserDir(usersDir);
        File userDir = new File(usersDir, userDirName);
        if(!userDir.exists()){
            if(!userDir.mkdirs()){
                return null;
            }
        }
        if(!userDir.canWrite()){
            return null;
        }

        return userDir;
    }

    /**
     * Needs a client and a non-blank token; a token of "  " gives null. Any failure to create or
     * write users/<dir>/data also gives null.
     */
    public static File getUserDataDir() {
        if (cloudApi != null) {
            String token = accessToken;
            if (token != null && token.trim().length() != 0) {
                File userDir = getUserDir();
                if (userDir == null) {
                    return null;
                }

                File cacheDir = new File(userDir, "data");
                if (!cacheDir.exists()) {
                    if (!cacheDir.mkdirs()) {
                        LogUtils.logError("App", "Error creating directory: " + cacheDir.getAbsolutePath());
                        return null;
                    }
                }
                if (!cacheDir.canWrite()) {
                    return null;
                } else {
                    return cacheDir;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same rules as getUserDataDir for users/<dir>/exportdata, but a failed mkdirs is not logged.
     */
    public static File getExportDir() {
        if (cloudApi != null) {
            String token = accessToken;
            if (token != null && token.trim().length() != 0) {
                File userDir = getUserDir();
                if (userDir == null) {
                    return null;
                }
                File exportDir = new File(userDir, "exportdata");
                if (!exportDir.exists()) {
                    if (!exportDir.mkdirs()) {
                        return null;
                    }
                }
                if (!exportDir.canWrite()) {
                    return null;
                } else {
                    return exportDir;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Calls CloudApi.getInstance() directly, not the session's cloudApi, so it works before
     * initConnection.
     */
    public static Pair<String, String> authenticate(String googleToken, boolean silent) throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        return CloudApi.getInstance().verifyAuthWithGoogleToken(googleToken, silent);
    }
}
