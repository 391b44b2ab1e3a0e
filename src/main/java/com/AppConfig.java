package com;

/**
 * The build's feature flags: this is the plain build, with the store subscriptions page, no
 * partner (transfer, IndiHome, extra account, hosted/partner/external subscriptions) pages.
 */
public class AppConfig {
    /** Photo upload pauses on low battery (App registers UploadPowerController). */
    public static final boolean UPLOAD_POWER_CONTROL = true;
    /** Preloader defaults: upload photos over Wi-Fi only, and no videos. */
    public static final boolean defaultAutoUploadWifi = true;
    public static final boolean defaultAutoUploadVideo = false;

    public static final boolean isTransferBuild = false;
    /** The partner builds' flags, which a test may turn on as such a build would. */
    public static boolean isIndihome = false;
    /** The websocket scheme: wss when true, ws (beside a plain http server) when false. */
    public static final boolean isSecure = false;
    /** The change-language page, with the preferred language appended (the button is hidden). */
    public static final String languageUrl = "";
    public static final boolean termsHidden = false;

    /** The subscriptions page URL comes from the server's android_subscriptions_v4 key. */
    public static final boolean subscriptionsEnabled = true;
    public static final boolean subscriptionsManagerEnabled = false;
    public static final boolean useSubscriptionsUrl = true;
    public static final boolean isTokenPresentByDefault = false;
    public static final boolean refreshStorageEnabled = true;
    public static final boolean expirationNoticeEnabled = true;
    public static final boolean hostedSubscriptionsEnabled = false;
    public static final boolean partnerSubscriptionsEnabled = false;
    public static final boolean externalSubscriptionsEnabled = false;
    public static boolean extraAccountEnabled = false;
    public static final boolean transferEnabled = false;

    /** The server URL is read anew on each request, so a changed setting applies at once. */
    public static final boolean useDynamicServerUrl = true;
}
