/*
 * Caches the account details for one auth token. The constructor seeds fields from
 * PreferencesStore so values are available before any network call, and refresh replaces them from
 * the server account response and writes most of them back. getInstance keeps one shared instance
 * and builds a new one when the token changes. refresh also resolves a subscriptions URL according
 * to AppConfig flags and sends a broadcast when it sets or clears one, then stores an extra-info
 * URL for the transfer or extra-account setup. It reaches the server through
 * ConnectionManager.getCloudApi, so it needs an initialised connection.
 */
package com.evsatro.evsatro.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.AppConfig;
import com.evsatro.evsatro.tool.AnswerException;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.CloudApiClient;
import com.evsatro.evsatro.tool.HttpException;
import com.evsatro.evsatro.tool.KUtilsKt;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.ResponseErrorException;
import com.evsatro.evsatro.tool.errors.FileNotFoundException;
import com.vestel.cloud.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    private boolean profileLoaded = false;
    /**
     * The token this instance belongs to; getInstance compares it to decide whether the cached
     * instance can be reused.
     */
    private volatile String token = null;

    private String name = null;
    private Long storageSize = null;
    private Long quotaSize = null;
    private Float balance = null;
    private boolean featureEnabled = false;
    private Long userId = null, familyUserId = null;

    private Boolean billingEnabled = null;

    /**
     * The account's subscription state from accounts/get ("subscription_state"; 0 none, 1 or more
     * subscribed), null until a refresh brings it. LoginActivity offers the plans below 1.
     */
    private Long subscriptionState = null;

    /**
     * Null until a refresh finds storage_stat in the account response; it is not persisted.
     */
    private StorageStats storageStats = null;

    private String lastUrl;

    /**
     * subscriptionState and storageStats are not stored in preferences, so they stay null here
     * until refresh.
     */
    private UserProfile(String token) {
        this.token = token;

        name = PreferencesStore.INSTANCE.getProfileName();
        storageSize = PreferencesStore.INSTANCE.getProfileStorageSize();
        quotaSize = PreferencesStore.INSTANCE.getProfileStorageQuota();
        balance = PreferencesStore.INSTANCE.getProfileBalans();
        billingEnabled = PreferencesStore.INSTANCE.isProfileBillingAvailable();
        featureEnabled = PreferencesStore.INSTANCE.isSmsAlert();
        userId = PreferencesStore.INSTANCE.getProfileUserId();
        familyUserId = PreferencesStore.INSTANCE.getProfileFamilyUserId();
        lastUrl = PreferencesStore.INSTANCE.getSubscriptionsUrl();
    }

    private static UserProfile cachedInstance;

    /**
     * Compares with Objects.equals, so two null tokens match. Example: getInstance("A") twice
     * returns the same object; getInstance("B") then builds a new one from the same stored values.
     */
    public static synchronized UserProfile getInstance(String token) {
        if (cachedInstance == null || !cachedInstance.isSameToken(token)) {
            cachedInstance = new UserProfile(token);
        }
        return cachedInstance;
    }

    private boolean isSameToken(String token) {
        return Objects.equals(token, this.token);
    }

    /**
     * Maps each file type to its size and count stored as decimal strings, parsed back on each
     * read. An unknown type makes the map return null and the array access throw
     * NullPointerException.
     */
    public class StorageStats {
        private Map<String, String[]> stats;

        StorageStats(Map<String, String[]> stats) {
            this.stats = stats;
        }

        public Set<String> getFileTypes() {
            return stats.keySet();
        }

        public long getSizeOf(String fileType) {
            return Long.parseLong(stats.get(fileType)[0]);
        }

        public int getCountOf(String fileType) {
            return Integer.parseInt(stats.get(fileType)[1]);
        }
    }

    /**
     * Throws the network exceptions of getAccount; missing numeric fields read as the sentinel -1
     * and are then mapped.
     */
    public void refresh() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        JSONObject jAcc = ConnectionManager.getCloudApi().getAccount();

        name = jAcc.optString("name");

        long l_storage_size = jAcc.optLong("storage_size", -1);
        // Zero or missing becomes null; example: 0 gives null, 2048 stays 2048.
        storageSize = l_storage_size > 0 ? l_storage_size : null;

        // A missing quota_size stays -1 rather than null.
        quotaSize = jAcc.optLong("quota_size", -1);

        float f_balance = (float) jAcc.optDouble("balance", -1);
        balance = f_balance > 0 ? f_balance : null;
        billingEnabled = null;
        long l_uid = jAcc.optLong("userid", -1);
        userId = l_uid > 0 ? l_uid : null;

        // Unlike the ids, 0 is kept here, since >= 0 passes; only the missing sentinel -1 becomes
        // null.
        long l_subs = jAcc.optLong("subscription_state", -1);
        subscriptionState = l_subs >= 0 ? l_subs : null;

        long l_fuid = jAcc.optLong("family_user_id", -1);
        familyUserId = l_fuid > 0 ? l_fuid : null;

        featureEnabled = false;

        // billingEnabled stays null unless features carries a billing key.
        JSONObject features = jAcc.optJSONObject("features");
        if (features != null && features.has("billing")) {
            billingEnabled = features.optBoolean("billing");
        }

        // Size keys drive the loop; a type missing from file_types_count makes getInt throw
        // JSONException, which is caught and leaves the previous storageStats in place.
        JSONObject storage_stat = jAcc.optJSONObject("storage_stat");
        if (storage_stat != null) {
            try {
                Map<String, String[]> stats_Map = new HashMap<>();
                JSONObject file_types_size = storage_stat.getJSONObject("file_types_size");
                JSONObject file_types_count = storage_stat.getJSONObject("file_types_count");

                Iterator<String> keys = file_types_size.keys();
                while (keys.hasNext()) {
                    String type = keys.next();

                    long size = file_types_size.getLong(type);
                    int count = file_types_count.getInt(type);

                    stats_Map.put(type, new String[]{String.valueOf(size), String.valueOf(count)});
                }

                this.storageStats = new StorageStats(stats_Map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // subscriptionState and storageStats are not written back, so they are lost until the next
        // refresh.
        PreferencesStore.INSTANCE.setProfileName(name);
        PreferencesStore.INSTANCE.setProfileStorageSize(storageSize);
        PreferencesStore.INSTANCE.setProfileStorageQuota(quotaSize);
        PreferencesStore.INSTANCE.setProfileBalans(balance);
        PreferencesStore.INSTANCE.setProfileBillingAvailable(billingEnabled);
        PreferencesStore.INSTANCE.setProfileUserId(userId);
        PreferencesStore.INSTANCE.setProfileFamilyUserId(familyUserId);
        if (!profileLoaded) {
            PreferencesStore.INSTANCE.setSmsAlert(featureEnabled);
        }

        lastUrl = null;
        // With none of the listed flags set, "value" is a plain URL string; otherwise it is an
        // object with isEnabled, url and blacklist fields.
        if (AppConfig.subscriptionsEnabled) {
            if (!AppConfig.transferEnabled && !AppConfig.externalSubscriptionsEnabled && !AppConfig.extraAccountEnabled
                    && !AppConfig.partnerSubscriptionsEnabled && !AppConfig.hostedSubscriptionsEnabled) {
                String url = null;
                try {
                    url = ConnectionManager.getCloudApi().getSubscriptions().getString("value");
                } catch (FileNotFoundException | JSONException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(url)) {
                    // Example: a value of "/plans" becomes "/plans?token=<auth
                    // token>&lang=<preferred language>".
                    url += "?token=" + PreferencesStore.INSTANCE.getAuthToken() + "&lang=" + KUtilsKt.getString(R.string.l_common_preferredLanguage);
                    if (lastUrl == null || !lastUrl.equals(url)) {
                        lastUrl = url;
                        PreferencesStore.INSTANCE.setSubscriptionsUrl(url);
                        SubscriptionsChangedNotifier.sendChangedBroadcast(ConnectionManager.getContext());
                    }
                } else {
                    if (lastUrl != null) {
                        lastUrl = null;
                        PreferencesStore.INSTANCE.setSubscriptionsUrl((String)null);
                        SubscriptionsChangedNotifier.sendChangedBroadcast(ConnectionManager.getContext());
                    }
                }
            } else {
                JSONObject subsJSON = null;
                String url = null;
                try {
                    subsJSON = ConnectionManager.getCloudApi().getSubscriptions().getJSONObject("value");
                    // The url is taken only when isEnabled is true. Any blacklist entry containing
                    // the account name clears it; name defaults to "" from optString, and an empty
                    // name matches every entry.
                    if (subsJSON.getBoolean("isEnabled")) {
                        url = subsJSON.getString("url");
                    }
                    JSONArray blackList = subsJSON.getJSONArray("blacklist");
                    for (int i = 0; i < blackList.length(); ++i) {
                        String pattern = blackList.getString(i);
                        if (pattern.contains(name)) {
                            url = null;
                            break;
                        }
                    }
                } catch (FileNotFoundException | JSONException e) {
                    e.printStackTrace();
                }

                // The parameters are saved whenever the value object was read, even if the url
                // ended up cleared.
                if (subsJSON != null) {
                    PreferencesStore.INSTANCE.setSubscriptionParams(subsJSON.toString());
                }

                if (!TextUtils.isEmpty(url)) {
                    if (lastUrl == null || !lastUrl.equals(url)) {
                        lastUrl = url;
                        PreferencesStore.INSTANCE.setSubscriptionsUrl(url);
                        SubscriptionsChangedNotifier.sendChangedBroadcast(ConnectionManager.getContext());
                    }
                } else {
                    lastUrl = null;
                    PreferencesStore.INSTANCE.setSubscriptionsUrl((String)null);
                    SubscriptionsChangedNotifier.sendChangedBroadcast(ConnectionManager.getContext());
                }
            }
        }

        // Transfer takes precedence over the extra account. When isEnabled is false the stored URL
        // becomes null and authByCookie is not touched.
        String extraUrl = null;
        try {
            JSONObject value = null;
            if (AppConfig.transferEnabled) {
                value = ConnectionManager.getCloudApi().getTransfer().getJSONObject("value");
            } else if (AppConfig.extraAccountEnabled) {
                value = ConnectionManager.getCloudApi().getIndihomeAccount().getJSONObject("value");
            }

            if (value != null) {
                if (value.getBoolean("isEnabled")) {
                    extraUrl = value.getString("url");
                    JSONArray blackList = value.getJSONArray("blacklist");
                    for (int i = 0; i < blackList.length(); ++i) {
                        String pattern = blackList.getString(i);
                        if (pattern.contains(name)) {
                            extraUrl = null;
                            break;
                        }
                    }
                    PreferencesStore.INSTANCE.setExtraInfoAuthByCookie(value.getBoolean("authByCookie"));
                }
                PreferencesStore.INSTANCE.setExtraInfoUrl(extraUrl);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            if (CloudApiClient.isNetworkAvailable()) {
                PreferencesStore.INSTANCE.setExtraInfoUrl(extraUrl);
            }
        }
    }

    public String getName() {
        return name;
    }

    public Long getStorageSize() {
        return storageSize;
    }

    public Long getQuotaSize() {
        return quotaSize;
    }

    public StorageStats getStorageStats() {
        return storageStats;
    }

    public Long getSubscriptionState() {
        return subscriptionState;
    }

    /**
     * The static helper sends a broadcast with this fixed action string; receivers registered for
     * that action are told the subscriptions URL changed.
     */
    public static abstract class SubscriptionsChangedNotifier extends BroadcastReceiver {

        public static void sendChangedBroadcast(Context context) {
            context.sendBroadcast(new Intent("com.evsatro.evsatro.work.Profile.SubscriptionsChangedReceiver.ACTION"));
        }
    }
}
