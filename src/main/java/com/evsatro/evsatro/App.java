/*
 * Starts up the application and tears down the session. onCreate first runs AppBase's injection.
 * Then, only in the primary process, it publishes the singleton and runs initComponents, which
 * sets up logging, the HTTP client, Realm and the file, photo, contact and cleaner managers, and
 * starts background work when an auth token is stored. Logout runs off the main thread: it posts a
 * progress dialog, destroys the connection, resets analytics properties and posts navigation to
 * login, with currentActivity shared by both UI steps. A global RxJava error handler sorts errors
 * that no subscriber received into logged, rethrown and unknown.
 */
package com.evsatro.evsatro;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evsatro.evsatro.notifications.NotificationsHelper;
import com.evsatro.evsatro.tool.CloudApiClient;
import com.evsatro.evsatro.tool.CrashReporter;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.MiscUtils;
import com.evsatro.evsatro.ui.BaseActivity;
import com.evsatro.evsatro.ui.DialogHelper;
import com.evsatro.evsatro.ui.cleaner.CleanerHelper;
import com.evsatro.evsatro.ui.contacts.utils.ContactSyncStarter;
import com.evsatro.evsatro.ui.files.utils.FilesHelper;
import com.evsatro.evsatro.ui.photos.utils.ScanForegroundNotification;
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper;
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter;
import com.evsatro.evsatro.ui.photos.utils.UploadForegroundNotification;
import com.evsatro.evsatro.ui.photos.utils.UploadPowerController;
import com.evsatro.evsatro.ui.utils.KotlinExtensionsKt;
import com.evsatro.evsatro.websocket.WebSocketManager;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.cloudikecleaner.core.CleanerManager;
import com.evsatro.cloudikecleaner.core.CleanerManagerHolder;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikelocalfs.LocalFs;
import com.evsatro.cloudikelogbook.manager.LogBook;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.logging.Logger;
import com.galmenix.util.ProcessUtilsKt;
import com.vestel.cloud.R;

import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;
import io.realm.Realm;

import java.io.IOException;
import java.net.SocketException;
import java.util.Calendar;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class App extends AppBase {

    /**
     * Set only in the primary process during onCreate, so getInstance returns null in any other
     * process of the app.
     */
    private static App instance;
    /**
     * Holds the CrashReporter from initComponents and is null before that and in non-primary
     * processes.
     */
    private static CrashReporter appSettings;
    /**
     * Passed, together with sslSocketFactory, to CloudApiClient.init in initComponents.
     */
    private static X509TrustManager trustManager;
    private static SSLSocketFactory sslSocketFactory;
    static {
        // Runs once, when App is loaded, and makes App's class loader the context loader of the
        // loading thread. Code on that thread that resolves classes through
        // Thread.getContextClassLoader then finds the app's classes.
        ClassLoader curThreadClassLoader = App.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(curThreadClassLoader);
    }

    private Context appContext = null;
    /**
     * The activity that the logout dialog and login navigation run against. navigateToLogin treats
     * null like an activity that is not resumed.
     */
    public BaseActivity currentActivity = null;

    private FileManager fileManager = null;
    private PhotoManager photoManager = null;
    private ContactManager contactManager = null;
    private CleanerManager cleanerManager = null;

    /**
     * The same object as WebSocketManager.INSTANCE, registered first for activity lifecycle
     * callbacks in initComponents.
     */
    private WebSocketManager websocketManager = WebSocketManager.INSTANCE;

    public int activityCount = 0;

    /**
     * Both fields point at one LiveData object, which starts as false; write through
     * mutableInsecureConnection and observe insecureConnection.
     */
    public MutableLiveData<Boolean> mutableInsecureConnection;
    public LiveData<Boolean> insecureConnection
            = mutableInsecureConnection = new MutableLiveData<>(false);

    public static App getInstance() {
        return instance;
    }

    public static CrashReporter getAppSettings() {
        return appSettings;
    }

    public WebSocketManager getWebsocketManager() { return websocketManager; }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Drops cached timeline date formats before the framework applies the new configuration,
        // so the next formatting rebuilds them under the new settings.
        TimelineDateFormatter.resetCachedFormats();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the primary process sets instance and initializes components; the analytics init
        // below runs in every process.
        if (ProcessUtilsKt.isPrimaryProcess(this)) {
            instance = this;
            initComponents();
        }
        ItemListAnalytics.INSTANCE.init(this);
    }

    private void initComponents() {
        registerActivityLifecycleCallbacks(websocketManager);

        // Notification channels exist only from API 26 (O), so older versions skip creating them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationsHelper.createChannels(this);
        }

        // Installed before the managers start, so errors from their Rx streams that reach no
        // subscriber go through this handler.
        installRxErrorHandler();
        Logger.init(getApplicationContext(), LogUtils.getLogHandler());
        Logger.setVerbose(false);

        ConnectionManager.setContext(getApplicationContext());
        // The second argument is null, and the returned reporter is kept in the static appSettings
        // that getAppSettings returns.
        appSettings = CrashReporter.getInstance(getApplicationContext(), null);
        LogUtils.logDebug("App", "onCreate()");
        // Logs the cache size in MiB: with a 512 MiB heap, getMaxMemoryCacheSize gives 268435456
        // bytes and this prints 256.0.
        LogUtils.logDebug("App", "BitmapsCache> " + ((float)getMaxMemoryCacheSize() / 1024 / 1024));

        CloudApiClient.init(MiscUtils.getUserAgent(), null, sslSocketFactory, trustManager);

        MiscUtils.startBatteryMonitor(getApplicationContext());
        LogUtils.logDebug("App", "Device> hasTelephony=" + MiscUtils.hasTelephony());

        // Realm has to be initialized before any Realm instance is opened; this is done ahead of
        // the managers set up below.
        Realm.init(this);

        // A build-time AppConfig flag switches upload power control; when it is on,
        // UploadPowerController receives activity lifecycle events.
        if (com.AppConfig.UPLOAD_POWER_CONTROL) {
            registerActivityLifecycleCallbacks(new UploadPowerController(this));
        }
        LogBook.init(this);

        // initialize runs before getInstance, and the instance it returns is kept in fileManager.
        com.evsatro.cloudikefiles.core.FileManager.initialize(this);
        fileManager = com.evsatro.cloudikefiles.core.FileManager.getInstance();

        // PhotoManager is initialized before the next lines reach its timeline and upload manager,
        // where the scan and upload foreground notifications are attached.
        PhotoManager.INSTANCE.initialize(
                this, PhotoManager.CompetitionMode.STANDALONE,
                "com.evsatro.NO_COMPETITOR_APP", true);
        photoManager = PhotoManager.INSTANCE;
        PhotoManager.getTimeline().setBackgroundProvider(new ScanForegroundNotification(this));
        PhotoManager.INSTANCE.getUploadManager().addForegroundListener(new UploadForegroundNotification(this));
        // Creates the channels for the scan and upload foreground notifications, again only on API
        // 26 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ScanForegroundNotification.createChannel(this);
            UploadForegroundNotification.createChannel(this);
        }
        PhotosHelper.setUploadThresholdDefault();

        ContactManager.initialize(
                this, ContactManager.CompetitionMode.STANDALONE,
                "com.evsatro.NO_COMPETITOR_APP",
                true, true);
        contactManager = ContactManager.INSTANCE;

        cleanerManager = CleanerManagerHolder.INSTANCE.ensureCleanerManager(this);


        PreferencesStore prefs = PreferencesStore.INSTANCE;
        // With a stored auth token, opens the connection in the background and starts the
        // configured uploads and syncs through clearCaches.
        if (prefs.getAuthToken() != null) {
            ConnectionManager.initConnectionInBackground();
            clearCaches();
        }

        // A zero launch date marks a first launch: the current time is recorded and the launch
        // count cleared, so the increment below counts this launch from a fresh count.
        if (prefs.getLaunchDate() == 0) {
            prefs.setLaunchDate(Calendar.getInstance().getTimeInMillis());
            prefs.clearLaunchCount();
        }
        prefs.incrementLaunchCount();

        LocalFs.LocalFsCompanion.init(this);
    }

    /**
     * Starts the configured file upload and the contact sync, starts photo auto-upload and photo
     * sync only when auto-upload is enabled, and then prepares the cleaner.
     */
    public static void clearCaches() {
        FilesHelper.startConfiguredUpload();
        ContactSyncStarter.startSync();
        if (PhotosHelper.isAutoUploadEnabled()) {
            PhotosHelper.startAutoUpload();
            PhotosHelper.startSync();
        }
        CleanerHelper.prepareCleaner();
    }

    /**
     * Progress dialog shown while logging out. At most one is referenced, because each show
     * dismisses the previous one first.
     */
    public androidx.appcompat.app.AlertDialog loggingOutDialog = null;

    /**
     * Keeps performLogout off the main thread. Called from the main thread, it starts a new
     * thread; from any other thread, it runs inline.
     */
    public void logout() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                @Override
                public void run() {
                    performLogout();
                }
            }.start();
        } else performLogout();
    }

    private void performLogout() {
        // UI steps are posted to the main looper. Posts made from this thread run in the order
        // they were made, so the progress dialog appears before navigation dismisses it.
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // show progressdialog
            main.post(() -> showLogoutProgress());
            Logger.getDefaultLogger().info("App", "start logging out");
            ConnectionManager.destroyConnection();
            Logger.getDefaultLogger().info("App", "connection destroyed");
            resetPreferences();
            // navigate to login
            main.post(() -> navigateToLogin());
        } catch (Throwable error) {
            // Any failure, including one from destroyConnection or resetPreferences, removes the
            // dialog and reports through onOperationFailed. Navigation to login is then never
            // posted.
            main.post(() -> dismissLogoutProgress());
            KotlinExtensionsKt.onOperationFailed(App.getInstance(), error, "Logging out", null, false);
        }
    }

    private void showLogoutProgress() {
        // Dismisses any earlier dialog, so the field refers only to the newest one.
        dismissLogoutProgress();
        loggingOutDialog = DialogHelper.showProgressDialog(
                currentActivity,
                getResources().getString(R.string.l_notification_loggingOut)
        );
    }

    private void navigateToLogin() {
        dismissLogoutProgress();
        // Navigates only when an activity exists and is at least RESUMED. Otherwise the whole
        // process ends through System.exit(0).
        if (currentActivity != null && currentActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            Intent i = new Intent(currentActivity, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            currentActivity.startActivity(i);
            // finishAffinity closes this activity and those below it that share its affinity.
            // overridePendingTransition(0, 0) removes the switch animation.
            currentActivity.finishAffinity();
            currentActivity.overridePendingTransition(0, 0);
        } else {
            Logger.getDefaultLogger().info("App", "App is not in foreground");
            System.exit(0);
        }
    }

    void resetPreferences() {
        // Sets each listed analytics user property to the false flag, and the contacts frequency
        // property to "none".
        ItemListAnalytics.INSTANCE.setUserProperty("login_status", MiscUtils.boolToFlag(false));
        ItemListAnalytics.INSTANCE.setUserProperty("s_aupl_status", MiscUtils.boolToFlag(false));
        ItemListAnalytics.INSTANCE.setUserProperty("s_aupl_3g", MiscUtils.boolToFlag(false));
        ItemListAnalytics.INSTANCE.setUserProperty("s_aupl_video", MiscUtils.boolToFlag(false));
        ItemListAnalytics.INSTANCE.setUserProperty("s_pinpass", MiscUtils.boolToFlag(false));
        ItemListAnalytics.INSTANCE.setUserProperty("s_biometric", MiscUtils.boolToFlag(false));
        ItemListAnalytics.INSTANCE.setUserProperty("s_cntcs_frequency", "none");
    }

    private void dismissLogoutProgress() {
        // Clears the reference after dismissing. showLogoutProgress, navigateToLogin and the
        // logout failure path all call this.
        KotlinExtensionsKt.dismissDialog(loggingOutDialog);
        loggingOutDialog = null;
    }

    /**
     * Returns half of the VM's maximum heap in bytes, cast to int.
     */
    private static int getMaxMemoryCacheSize() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        return (int)(maxMemory / 2);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.logDebug("OutOfMemory", "low memory!");
        // Asks the VM for a collection; System.gc is only a hint.
        System.gc();
    }

    //
    // RxJava
    //
    private void installRxErrorHandler() {
        // Replaces any earlier RxJava global error handler; RxJava sends this handler errors that
        // no subscriber could receive.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                handleError(e);
            }

            public void handleError(Throwable e) throws Exception {
                // Unwraps UndeliverableException first and OnErrorNotImplementedException second,
                // so a nested pair reaches the real cause. An UndeliverableException without a
                // cause leaves e null; every instanceof test then fails and the final warning logs
                // null.
                if (e instanceof UndeliverableException) {
                    e = e.getCause();
                }
                if (e instanceof OnErrorNotImplementedException && e.getCause() != null) {
                    e = e.getCause();
                }
                if ((e instanceof IOException) || (e instanceof SocketException)) {
                    // network errors are only logged
                    Logger.getDefaultLogger().debug("RxErrorHandler", "Exception caught", e);
                    return;
                } else if (e instanceof InterruptedException) {
                    Logger.getDefaultLogger().debug("RxErrorHandler", "Exception caught", e);
                    return;
                } else if ((e instanceof NullPointerException)
                        || (e instanceof IllegalArgumentException)
                        || (e instanceof UnsupportedOperationException)) {
                    // handed to the thread's uncaught exception handler
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    return;
                } else if (e instanceof IllegalStateException) {
                    // IllegalStateException takes the same path as the three types above.
                    // getUncaughtExceptionHandler falls back to the thread's ThreadGroup when no
                    // handler is set.
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    return;
                }
                // Any other type is logged both as a warning and as an error, and then swallowed.
                LogUtils.logWarning("App", "Undeliverable exception received, not sure what to do", e);
                Logger.getDefaultLogger().error("RxErrorHandler", "Undeliverable exception received, not sure what to do", e);
            }
        });
    }

}
