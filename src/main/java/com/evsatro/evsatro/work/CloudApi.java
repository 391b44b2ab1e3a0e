/*
 * Wraps the backend HTTP API as one process-wide instance that turns typed calls into requests and
 * parsed JSON. Public methods build parameter maps or JSON bodies and pass them down a fixed
 * chain: requestJson, then requestJsonWithUrlParams, requestJsonWithOptions,
 * openStreamWithAsyncPolling and executeRequest, which resolves the COMMAND path, adds the session
 * header and calls the inherited GET or POST helpers. The session token lives in authToken, is set
 * through createStringEntity and is cleared by logout. For V2 commands a 202 status starts polling
 * of the returned Location through getAsyncTaskResult until the body no longer reports progress.
 * Bodies are read whole and parsed as JSON, and an empty body or a plain "OK" yields null.
 */
package com.evsatro.evsatro.work;

import android.net.Uri;
import android.util.Pair;

import com.AppConfig;
import com.BackendConfig;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.AnswerException;
import com.evsatro.evsatro.tool.CloudApiClient;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.HttpException;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.MiscUtils;
import com.evsatro.evsatro.tool.NetworkDisabledException;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.ResponseErrorException;
import com.evsatro.evsatro.tool.errors.AsyncTaskProcessedException;
import com.evsatro.evsatro.tool.errors.ErrorBody;
import com.evsatro.evsatro.tool.errors.PasswordException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Evsatro network API
 */
public class CloudApi extends CloudApiClient {
    /**
     * Log tag shared by the polling and async-result messages; other methods log under "CloudAPI".
     */
    private static final String TAG = "CloudApi";
    /**
     * Created lazily by getInstance and then kept for the life of the process, so every caller
     * shares one authToken.
     */
    private static CloudApi instance;
    /**
     * Session token copied into the auth header of each request whose options have useAuth set;
     * null means no session, which is what hasAuthToken reports.
     */
    private String authToken = null;

    /**
     * Synchronized on the class so that two threads calling this for the first time still end up
     * with the same single instance.
     */
    synchronized public static CloudApi getInstance() {
        if (instance == null) instance = new CloudApi();
        return instance;
    }

    /**
     * Returns the base URL plus the command path, formatting the path only when it contains '%';
     * for example PROVISIONING_USER_ORDERS with {"42"} gives base +
     * "/provisioning-api/0/users/42/orders/". Passing fewer values than the path has placeholders
     * makes String.format throw.
     */
    static public String buildUrl(COMMAND command,String params[]){
         String url =  getBaseUrl() + (command.path.contains("%")?String.format(command.path, params):command.path);
        return url;
    }

    /**
     * Exchanges a Google sign-in token for a backend session and returns (session token,
     * offer_url), or null when tokenCode is null. The session token is not stored here; authToken
     * changes only through createStringEntity or logout.
     */
    public Pair<String, String> verifyAuthWithGoogleToken(String tokenCode, boolean permanent_auth)
            throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        if (tokenCode == null) {
            return null;
        }

        Map<String, Object> params = new HashMap<>();
        // Length picks the field name: a 300-character token is sent as jwt_token, while a
        // 256-character one still goes as token.
        if (tokenCode.length() > 256) {
            params.put("jwt_token", tokenCode);
        } else {
            params.put("token", tokenCode);
        }
        // The device state is sent as a JSON string inside one form field; if building it fails,
        // the error is logged and the request goes on without "state".
        try {
            JSONObject state = new JSONObject();
            state.put("device_description", USER_AGENT);
            state.put("permanent_auth", permanent_auth);
            params.put("state", state.toString());
        } catch (JSONException e) {
            LogUtils.logErrorWithThrowable("CloudAPI", "VerifyAuthWithGoogleToken> error: ", e);
        }

        JSONObject response = null;
        try {
            // Auth is off because there is no session yet; the command is POST, so the parameters
            // go out as a form body.
            response = requestJson(COMMAND.GOOGLE_OAUTH_CONFIRM, params, false);
        } catch (HttpException e) {
            String msg = e.getDescription();
            // Only a 401 that carries a description becomes a PasswordException, so callers can
            // tell rejected credentials apart; a 401 without a description is rethrown unchanged.
            if ("401".equals(e.getKey())) {
                if (msg != null) {
                    throw new PasswordException(msg, e);
                }
            }
            throw e;
        } catch (Throwable t) {
            LogUtils.logErrorWithThrowable("CloudAPI", COMMAND.GOOGLE_OAUTH_CONFIRM.path + " error: ", t);
            throw t;
        }

        // offer_url may be absent and come back null; only the session token is required.
        String token = (String) MiscUtils.jsonToMap(response).get("token");
        String offer_url = (String) MiscUtils.jsonToMap(response).get("offer_url");
        // A missing or empty token fails the whole exchange with AnswerException instead of
        // returning a pair.
        if (token == null || token.length() == 0) {
            throw new AnswerException("Getting session key was failed");
        }

        return new Pair<>(token, offer_url);
    }

    /**
     * Reflects only the in-memory field, not any token kept in PreferencesStore.
     */
    public boolean hasAuthToken() {
        return authToken != null;
    }

    /**
     * The LOGOUT request is sent with auth and its stream is not read. The token is cleared only
     * after the call returns, so if the request throws, the local session stays in place.
     */
    public void logout() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        this.openStream(COMMAND.LOGOUT, null, null, true);
        authToken = null;
    }

    /**
     * Stores the token that executeRequest puts into the auth header of later authenticated calls;
     * passing null drops the session the same way logout does.
     */
    public void createStringEntity(String token) {
        authToken = token;
    }

    /**
     * GET_ACCOUNT is a GET command, so storage_stat=true is appended to the URL as a query
     * parameter.
     */
    public JSONObject getAccount() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        Map<String, Object> params = new HashMap<>();
        params.put("storage_stat", "true");
        return requestJson(COMMAND.GET_ACCOUNT, params, true);
    }

    /**
     * The email is left out when it is null or empty, while comment is always sent; SEND_FEEDBACK
     * is POST, so both go out in a form body.
     */
    public JSONObject sendFeedback(String email, String message) throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        Map<String, Object> params = new HashMap<>();
        if (email != null && email.length() > 0) {
            params.put("email", email);
        }
        params.put("comment", message);

        return requestJson(COMMAND.SEND_FEEDBACK, params, true);
    }

    /**
     * Upload a zipped log file
     */
    public boolean uploadLog(String params, File file){
        // Sends the file as a multipart "log" part typed application/zip. The params string is
        // used as the full URL, so this skips COMMAND paths, the base URL and the auth header. Any
        // exception gives false rather than propagating.
        RequestBody requestBody = null;
        requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("log", file.getName(), RequestBody.create(MediaType.parse("application/zip"), file))
                .build();

        Request request = new Request.Builder().url(params).post(requestBody).build();
        try {
            // The inherited execute is called with null as its first argument, and only success or
            // failure is used, not the response.
            execute(null,request);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get active subscriptions
     */
    public JSONObject getAllSubscriptions() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        // active=1 goes into the query string because the command is GET.
        Map<String, Object> params = new HashMap<>();
        params.put("active", "1");

        return requestJson(COMMAND.PROVISIONING_ALL_SUBSCRIPTIONS, params, true);

    }

    /**
     * Google purchases of the given user.
     */
    public JSONObject getUserSubscriptions(Long userId) throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        // The user id fills the %s in the path; a null id is rendered by String.valueOf as the
        // text "null".
        return requestJsonWithUrlParams(COMMAND.PROVISIONING_USER_SUBSCRIPTIONS, new String[]{String.valueOf(userId)}, null, true);
    }

    /**
     * Confirms a Google purchase of the given user.
     */
    public JSONObject confirmSubscriptionPayment(Long userId, String subscriptionId, String token) throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        // Builds the JSON body by hand; if that fails, null is returned and no request is made.
        JSONObject body;
        try {
            body = new JSONObject();
            body.put("subscription_id", subscriptionId);
            body.put("token", token);
        } catch (JSONException e) {
            LogUtils.logErrorWithThrowable("CloudAPI", "subscriptionPay> error: ", e);
            return null;
        }

        // A non-null body makes executeRequest take the postBodyWithType branch with this content
        // type instead of form encoding.
        RequestOptions options = new RequestOptions(true);
        options.body = body.toString();
        options.contentType = "application/json";

        // A V1 command, so the reply is returned without any 202 polling.
        return requestJsonWithOptions(COMMAND.PROVISIONING_SUBSCRIPTION_CONFIRM, new String[]{String.valueOf(userId)}, null, null, options);
    }

    public JSONObject getSubscriptions() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        // Reads a key-value entry whose path has {androidSubscriptions} already replaced when the
        // enum was built.
        return requestJsonWithUrlParams(COMMAND.SUBSCRIPTIONS, null, null, true);

    }

    public JSONObject getTransfer() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        return requestJsonWithUrlParams(COMMAND.TRANSFER, null, null, true);
    }

    public JSONObject getIndihomeAccount() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        return requestJsonWithUrlParams(COMMAND.INDIHOME_ACCOUNT, null, null, true);
    }

    /**
     * requestJson and requestJsonWithUrlParams only fill in defaults (no URL parameters, no extra
     * headers, auth as given) before the shared requestJsonWithOptions path.
     */
    private JSONObject requestJson(COMMAND cmd, Map<String, ?> params, boolean authOn)
            throws ClientException, NetworkException, HttpException,
            AnswerException, ResponseErrorException {
        return requestJsonWithUrlParams(cmd, null, params, authOn);
    }

    private JSONObject requestJsonWithUrlParams(COMMAND cmd, String[] urlParams, Map<String, ?> params, boolean authOn)
            throws ClientException, NetworkException, HttpException,
            AnswerException, ResponseErrorException {
        RequestOptions options = new RequestOptions(authOn);
        JSONObject result = requestJsonWithOptions(cmd, urlParams, params, null, options);
        return result;
    }

    /**
     * Turns the request stream into a JSONObject. On a 401, or on a PasswordException, when
     * PreferencesStore still holds a token, the app-wide logout runs and this returns null instead
     * of throwing. Without a stored token, as during sign-in, the exception reaches the caller.
     */
    private JSONObject requestJsonWithOptions(COMMAND cmd, String[] urlParams, Map<String, ?> params, Map<String, String> headers, RequestOptions options)
            throws ClientException, NetworkException,
            AnswerException, ResponseErrorException, HttpException {
        JSONObject result = null;
        InputStream is = null;
        try {
            is = openStreamWithAsyncPolling(cmd, urlParams, params, headers, options);
        } catch (HttpException e) {
            e.printStackTrace();
            if (e.getKey().equals("401")) {
                if (PreferencesStore.INSTANCE.getAuthToken() != null) {
                    App.getInstance().logout();
                } else throw e; // if it's request attempt to auth/login
            } else throw e;
        } catch (PasswordException e) {
            e.printStackTrace();
            if (PreferencesStore.INSTANCE.getAuthToken() != null) {
                App.getInstance().logout();
            } else throw e;
        }
        // Reached after the logout branch above, or when the lower layers produced no stream.
        if (is == null) return null;
        String response = MiscUtils.readStreamToString(is);
        // An empty body counts as "no result" rather than as a format error.
        if (response == null || (response != null && response.length() == 0)) return null;
        try {
            result = new JSONObject(response);
        } catch (JSONException e) {
            // A plain-text "OK" is accepted as success with a null result; any other non-JSON text
            // becomes AnswerException with the parse error as its cause.
            if (response.equals("OK")) result = null;
            else throw new AnswerException("Invalid answer format", e);
        }
        return result;
    }

    /**
     * Per-request settings passed down the chain. useApiV2 is switched on from the command,
     * baseUrl overrides getBaseUrl, and for POST a body wins over entity, which wins over
     * form-encoded params.
     */
    private class RequestOptions {
        public boolean useAuth = false;
        public String baseUrl = null;
        public boolean useApiV2 = false;
        public String body = null;
        public String contentType = null;
        public AbstractHttpEntity entity = null;

        public RequestOptions() {
        }

        public RequestOptions(boolean useAuth) {
            this.useAuth = useAuth;
        }
    }

    /**
     * Raw-stream path used by logout; unlike requestJson it neither reads nor parses the body.
     */
    private InputStream openStream(COMMAND cmd, String[] urlParams, Map<String, ?> params, boolean authOn)
            throws ClientException, NetworkException, HttpException,
            AnswerException, ResponseErrorException {
        return openStreamWithHeaders(cmd, urlParams, params, null, authOn);
    }

    private InputStream openStreamWithHeaders(
            COMMAND cmd, String[] urlParams, Map<String, ?> params, Map<String, String> headers, boolean authOn)
            throws ClientException, NetworkException, HttpException,
            AnswerException, ResponseErrorException {
        RequestOptions options = new RequestOptions(authOn);
        return openStreamWithAsyncPolling(cmd, urlParams, params, headers, options);
    }

    /**
     * Adds the V2 async-task protocol on top of executeRequest. The options object passed in is
     * changed in place when the command is V2.
     */
    private InputStream openStreamWithAsyncPolling(
            COMMAND cmd, String[] urlParams, Map<String, ?> params, Map<String, String> headers, RequestOptions options)
            throws ClientException, NetworkException, HttpException,
            AnswerException, ResponseErrorException {
        if (cmd == null || cmd.path == null) {
            return null;
        }
        if (options == null) options = new RequestOptions();
        if (cmd.apiVersion == API_VERSION.V2) {
            options.useApiV2 = true;
        }

        RequestOptions opts = options;
        // V1 requests are sent once and returned directly; the headers map may stay null here.
        if (!opts.useApiV2) {
            return executeRequest(cmd, urlParams, params, headers, opts);
        }
        // A map must exist because, after the call, the status code is read back from the same map
        // that was passed in.
        if (headers == null) {
            headers = new HashMap<>();
        }
        InputStream is = executeRequest(cmd, urlParams, params, headers, opts);

        boolean continueOn = true;
        // Only a 202 status starts polling; any other code returns the first stream. A non-numeric
        // Status-Code value makes Integer.valueOf throw NumberFormatException.
        if (headers != null && headers.containsKey("Status-Code")) {
            int code = Integer.valueOf(headers.get("Status-Code"));
            if (code == 202) {
                String requestId = headers.get("Mountbit-Request-Id");
                String location = headers.get("Location");
                continueOn = true;
                // The loop has no attempt limit. It ends only when getAsyncTaskResult returns
                // without AsyncTaskProcessedException; any other exception leaves the loop and
                // propagates. A task that finishes after 5 s is fetched on the third poll, at
                // about 6 s.
                while (continueOn) {
                    try {
                        // The wait comes before every poll, the first one included, and happens
                        // outside the synchronized executeRequest, so other requests can run
                        // meanwhile.
                        Thread.sleep(2000L);
                        try {
                            is = getAsyncTaskResult(cmd, location, requestId);
                            continueOn = false;
                            LogUtils.logDebug(TAG, "AsyncTask> completed. Id: " + requestId);
                        } catch (AsyncTaskProcessedException e) {
                            // task is still running, poll again
                        }
                    } catch (InterruptedException e) {
                        // On interruption, polling stops, the interrupt flag is kept and a
                        // NetworkException is thrown.
                        continueOn = false;
                        LogUtils.logErrorWithThrowable(TAG, "AsyncTask> interrupted. Id: " + requestId + ". ", e);
                        Thread.currentThread().interrupt();
                        throw new NetworkException("AsyncTask interrupted", e);
                    }
                }
            }


        }
        return is;
    }

    /**
     * Synchronized on the instance, so at most one request runs through this method at a time. It
     * resolves the path, checks connectivity, sets headers, chooses GET or POST and returns the
     * entity's content stream.
     */
    private synchronized InputStream executeRequest(
            COMMAND cmd, String[] urlParams, Map<String, ?> params, Map<String, String> headers, RequestOptions options)
            throws NetworkException, ResponseErrorException {
        if (cmd == null || cmd.path == null) {
            return null;
        }
        if (options == null) options = new RequestOptions();

        String urlPath = cmd.path;
        METHOD method = cmd.method;
        String firstUrlParam = null;
        // A path with '%' is formatted from urlParams. Otherwise only the first URL parameter is
        // used and appended, URI-encoded; with path "/a/" and parameter "/x y" the leading slash
        // is dropped and the result is "/a/x%20y".
        if (urlPath.contains("%")) {
            urlPath = String.format(urlPath, urlParams);
        } else {
            if (urlParams != null && urlParams.length > 0)
                firstUrlParam = urlParams[0];
        }
        if (firstUrlParam != null) {
            // An empty first parameter gives null without any network call.
            if (firstUrlParam.length() < 1) {
                return null;
            }
            urlPath += Uri.encode(
                    urlPath.endsWith("/") && firstUrlParam.startsWith("/") ?
                            firstUrlParam.substring(1) : firstUrlParam);
        }

        // Connectivity is checked after path resolution but before any header or body work, and
        // failure is reported as NetworkDisabledException.
        if (!isNetworkAvailable()) {
            throw new NetworkDisabledException();
        }

        try {
            if (headers == null) {
                headers = new HashMap<>();
            }
            if (options.useAuth) {
                // The value is whatever authToken holds right now, null included.
                headers.put("Mountbit-Auth", authToken);
            }

            String body = options.body;
            String contentType = options.contentType;

            // Built for both methods: GET appends it to the URL, and POST sends it as the form
            // body when there is neither a body nor an entity.
            String queryString = MiscUtils.toQueryString(params);

            String baseUrl = options.baseUrl != null ? options.baseUrl : getBaseUrl();

            String urlString = baseUrl + urlPath;

            HttpEntity entity = null;

            // Only POST is told apart here; every other method, including the PUT command, goes
            // through the get2 branch below.
            if (method == METHOD.POST) {
                onRequest(method, urlString, params, headers);
                if (body != null) {
                    entity = postBodyWithType(urlString, headers, body, contentType);
                } else if (options.entity != null) {
                    entity = postEntity(urlString, headers, options.entity);
                } else {
                    entity = postBody(urlString, headers, queryString);
                }
                onResponse(urlString, null, headers);
            } else {
                if (queryString != null && queryString.length() > 0) {
                    urlString += "?" + queryString;
                }

                onRequest(method, urlString, params, headers);
                entity = get2(urlString, headers);
                onResponse(urlString, null, headers);
            }

            // The content stream is returned unread; the caller is responsible for reading it.
            InputStream is = null;
            if (entity != null) {
                is = entity.getContent();
            }

            return is;
        } catch (NetworkException e) {
            e.printStackTrace();
            throw e;
        } catch (IllegalStateException e) {
            throw new NetworkException("IO State Exception", e);
        } catch (IOException e) {
            throw new NetworkException("IO Exception", e);
        }
    }

    /**
     * Fetches one poll of an async task from its Location URL with a new header map that carries
     * the session. A 303 is followed by recursing into the new Location. A 200 whose JSON has both
     * "progress" and "state" throws AsyncTaskProcessedException so the caller polls again; any
     * other reply comes back as a buffered stream.
     */
    private InputStream getAsyncTaskResult(COMMAND cmd, String location, String taskId)
            throws NetworkException, HttpException, AsyncTaskProcessedException, PasswordException {

        Map<String, String> headers = new HashMap<>();
        headers.put("Mountbit-Auth", authToken);

        if (!isNetworkAvailable()) {
            throw new NetworkDisabledException();
        }

        try {
            LogUtils.logDebug(TAG, "GetAsyncTaskResult> id: " + taskId);
            // location is the absolute URL from the Location header and is used as it is, without
            // the base URL.
            HttpEntity entity = get2(location, headers);
            if (entity == null) {
                return null;
            }

            // The status is again read from the map passed to get2; when no Status-Code is
            // present, control falls through to the final null.
            if (headers.containsKey("Status-Code")) {
                int code = Integer.valueOf(headers.get("Status-Code"));
                // Each 303 adds one recursive call, and nothing limits how many redirects are
                // followed.
                if (code == 303) {
                    return getAsyncTaskResult(cmd, headers.get("Location"), taskId);
                }

                InputStream is = null;
                try {
                    is = entity.getContent();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new NetworkException("IO Exception", e);
                }
                if (is == null) {
                    return null;
                }
                // The body is buffered because it is read twice. It is first inspected for the
                // in-progress marker, then handed back as a fresh stream. If copying fails, a
                // NetworkException is thrown.
                byte[] result = null;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    IOUtils.copy(is, os);
                    result = os.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new NetworkException("IO Exception", e);
                }

                // Only a 200 body is checked for the in-progress marker; the buffered body of any
                // other code is returned unchanged.
                if (code == 200) {
                    String content = MiscUtils.readStreamToString(toStream(result));
                    if (content != null && content.length() != 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            if (jsonObject.has("progress") && jsonObject.has("state")) {
                                throw new AsyncTaskProcessedException("AsyncTask> worked. Id: " + taskId);
                            }
                        } catch (JSONException e) {
                            LogUtils.logErrorWithThrowable(TAG, "GetAsyncTaskResult> error: " + e.getMessage(), e);
                        }
                    }
                }

                return toStream(result);
            }
        } catch (HttpException e) {
            // The HTTP error body is parsed only for the log line; the exception is then localized
            // with the command path and rethrown.
            ErrorBody body = ErrorBody.fromJson(e.getDescription());
            if (body != null) {
                LogUtils.logError(TAG, "GetAsyncTaskResult> error. code=" + body.code + ", descr=" + body.description);
            }
            e.localize(cmd.path);
            throw e;
        }

        // Reached when get2 returned an entity but no Status-Code header was recorded.
        return null;
    }

    /**
     * Null input gives a null stream.
     */
    private InputStream toStream(byte[] data) {
        if (data == null) {
            return null;
        }
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        return is;
    }

    private void onRequest(METHOD method, String urlPath, Map<String, ?> params, Map<String, String> headers) {
    }

    private void onResponse(String urlPath, JSONObject response, Map<String, String> headers) {
    }

    /**
     * Passes whether a session token is present to ConnectionManager.globalLogout.
     */
    private void updateAuthState() {
        ConnectionManager.globalLogout(hasAuthToken());
    }

    /**
     * Command identifiers
     */
    public enum COMMAND {
        /**
         * Each constant holds a resolved path, an HTTP method (POST when the constructor omits it)
         * and an API version that decides only whether 202 polling applies. The version does not
         * decide the URL, which comes from the path text itself.
         */
        GET_VALUE                   ("/api/{apiVersion}/accounts/get_value/",   METHOD.GET, API_VERSION.V2),
        VALUE                       ("/api/{apiVersion}/accounts/set_value/",   API_VERSION.V2),
        //devices
        DEVICES_REGISTER            ("/billing-api/0/devices/register/",        API_VERSION.V1),
        //accounts
        ACCOUNTS_APPROVE            ("/api/{apiVersion}/accounts/approve/",     METHOD.GET, API_VERSION.V2),

        //albums
        ALBUMS_CREATE               ("/api/{apiVersion}/albums/create/",                API_VERSION.V2),
        /**
         * %s paths need at least one URL parameter and are filled by String.format in
         * executeRequest or buildUrl.
         */
        ALBUMS_ALBUM_ID_MAKE_PUBLIC ("/api/{apiVersion}/albums/%s/make_public/",        API_VERSION.V2),
        ALBUMS_ALBUM_ID_ADD_FILES   ("/api/{apiVersion}/albums/%s/add_files/",          API_VERSION.V2),
        GET_ALBUMS_ALBUM_ID         ("/api/{apiVersion}/albums/%s/",                    METHOD.GET, API_VERSION.V2),
        /**
         * Positional %1$s and %2$s take the first and second URL parameters, so the order of the
         * array matters.
         */
        GET_ALBUMS_ALBUM_ID_FILE_HASH
                                    ("/api/{apiVersion}/albums/%1$s/%2$s/",             METHOD.GET, API_VERSION.V2),
        GET_ALBUMS_ALBUM_ID_FILE_HASH_INFO
                                    ("/api/{apiVersion}/albums/%1$s/%2$s/info/",        METHOD.GET, API_VERSION.V2),

        //common
        DATETIME                    ("/{apiVersion}/datetime/",                         METHOD.GET, API_VERSION.V2),
        //multipart
        MULTIPART_INIT              ("/{apiVersion}/cl_ch_initiate_multipart_upload/",  API_VERSION.V2),
        /**
         * A V1 path with no placeholder, so a single URL parameter would be appended and encoded
         * instead of formatted.
         */
        RENEW                       ("/0/renew/",                                       API_VERSION.V1),
        GET_URL                     ("/{apiVersion}/getter/",                                       API_VERSION.V2),
        MULTIPART_SIGN              ("/{apiVersion}/upload_part_sign/",                             API_VERSION.V2),
        MULTIPART_DONE              ("/{apiVersion}/complete_multipart_upload_sign/",               API_VERSION.V2),
        MULTIPART_ABORT             ("/{apiVersion}/abort_multipart_upload/",                       API_VERSION.V2),
        MULTIPART_LIST              ("/{apiVersion}/list_parts/",                                   API_VERSION.V2),
        GET_PREVIEW                 ("/{apiVersion}/cl_ch_get_preview/",            API_VERSION.V2),
        PUBLISH                     ("/{apiVersion}/cl_ch_publish_files/",          API_VERSION.V2),
        // shares
        GET_SHARES_COLLABORATORS    ("/api/{apiVersion}/shares/collaborators/",                     METHOD.GET, API_VERSION.V2),
        SHARES_ADD                  ("/api/{apiVersion}/shares/add/",                               API_VERSION.V2),
        //Account
        RECOVER_PASSWORD            ("/api/{apiVersion}/accounts/recover_lost_password/",           API_VERSION.V2),
        REGISTER                    ("/api/{apiVersion}/accounts/create/",                          API_VERSION.V2),
        LOGIN                       ("/api/{apiVersion}/accounts/login/",                           API_VERSION.V2),
        OAUTH_URL                   ("/api/{apiVersion}/accounts/oauth_url/",                       API_VERSION.V2),
        GOOGLE_OAUTH_URL            ("/api/{apiVersion}/accounts/google_url/",                      API_VERSION.V2),
        SSO_OAUTH_URL               ("/api/{apiVersion}/sso/tickets/",                              API_VERSION.V2),
        ACCEPT_OFFER                ("/api/{apiVersion}/accounts/accept_offer/",                    API_VERSION.V2),
        DECLINE_OFFER               ("/api/{apiVersion}/accounts/decline_offer/",                   API_VERSION.V2),
        OAUTH_CONFIRM               ("/api/{apiVersion}/accounts/oauth_confirm/",                   API_VERSION.V2),
        GOOGLE_OAUTH_CONFIRM        ("/api/{apiVersion}/accounts/google_confirm/",                  API_VERSION.V2),
        FACEBOOK_OAUTH_CONFIRM      ("/api/{apiVersion}/accounts/facebook_confirm/",                API_VERSION.V2),
        LOGOUT                      ("/api/{apiVersion}/accounts/logout/",                          API_VERSION.V2),
        GET_ACCOUNT                 ("/api/{apiVersion}/accounts/get/",                             METHOD.GET, API_VERSION.V2),
        GET_NOTICES                 ("/billing-api/1/notices/",                                     METHOD.GET, API_VERSION.V1),
        NOTICES_ENABLE              ("/billing-api/1/notices/enable/",                              API_VERSION.V1),
        NOTICES_DISABLE             ("/billing-api/1/notices/disable/",                             API_VERSION.V1),
        CHANGE_ACCOUNT              ("/api/{apiVersion}/accounts/change_profile/",                  API_VERSION.V2),
        GENERATE_LOGIN_KEY          ("/api/{apiVersion}/accounts/generate_login_key/",              API_VERSION.V2),
        LOGIN_BY_KEY                ("/api/{apiVersion}/accounts/login_by_key/",                    API_VERSION.V2),
        ADD_EMAIL                   ("/api/{apiVersion}/accounts/add_email/",                       API_VERSION.V2),
        ADD_PHONE                   ("/api/{apiVersion}/accounts/add_phone/",                       API_VERSION.V2),
        
        // files
        LIST_CHANNEL                ("/api/{apiVersion}/metadata/",                                 METHOD.GET, API_VERSION.V2),
        POST_URL                    ("/api/{apiVersion}/files/create/",                             API_VERSION.V2),
        LOADED                      ("/api/{apiVersion}/files/confirm/",                            API_VERSION.V2),
        DOWNLOAD_EXTRA              ("/api/{apiVersion}/files/download_extra/",                     METHOD.GET, API_VERSION.V2),
        DOWNLOAD_FILE               ("/api/{apiVersion}/files/get/",                                METHOD.GET, API_VERSION.V2),
        REMOVE                      ("/api/{apiVersion}/fileops/delete/",                           API_VERSION.V2),
        REMOVE_MULTI                ("/api/{apiVersion}/fileops/multi/delete/",                     API_VERSION.V2),
        RENAME_FILE                 ("/api/{apiVersion}/fileops/rename/",                           API_VERSION.V2),
        CREATE_FOLDER               ("/api/{apiVersion}/fileops/folder_create/",                    API_VERSION.V2),
        COPY                        ("/api/{apiVersion}/fileops/copy/",                             API_VERSION.V2),
        VERSION                     ("/api/{apiVersion}/soft/get_version/",                         METHOD.GET, API_VERSION.V2),
        /**
         * The version is written literally here; the value matches what {apiVersion} is replaced
         * with in the constructor.
         */
        MOVE                        ("/api/2/fileops/move/",                                        API_VERSION.V2),
        SHARE                       ("/api/{apiVersion}/links/create/",                             API_VERSION.V2),
        GET_SHARED_URL              ("/api/{apiVersion}/links/get/",                                METHOD.GET, API_VERSION.V2),
        DELETE_LINK                 ("/api/{apiVersion}/links/delete/",                             API_VERSION.V2),
        SUBSCRIPTION_CONFIRM        ("/billing-api/0/subscriptions/confirm/",                       API_VERSION.V1),
        SEND_FEEDBACK               ("/api/{apiVersion}/accounts/feedback/",                        API_VERSION.V2),
        //files create part
        MULTIPART_CREATE_PART       ("/api/{apiVersion}/files/create_part/",                        API_VERSION.V2),

        BACKENDS                    ("/api/v1/backends/",                                           METHOD.GET, API_VERSION.V1),
        // subscriptions
        PROVISIONING_ALL_SUBSCRIPTIONS("/provisioning-api/0/google/subscriptions",                  METHOD.GET, API_VERSION.V1),
        /**
         * The same path as PROVISIONING_SUBSCRIPTION_CONFIRM: GET lists a user's purchases, and
         * the POST below confirms one with a JSON body.
         */
        PROVISIONING_USER_SUBSCRIPTIONS("/provisioning-api/0/users/%s/google_purchases",            METHOD.GET, API_VERSION.V1),
        PROVISIONING_SUBSCRIPTION_CONFIRM("/provisioning-api/0/users/%s/google_purchases",              API_VERSION.V1),
        PROVISIONING_USER_ORDERS     ("/provisioning-api/0/users/%s/orders/",                       METHOD.GET, API_VERSION.V1),
        SEARCH                       ("/api/{apiVersion}/files/search/",                  METHOD.GET, API_VERSION.V2),


        /**
         * Marked PUT, but executeRequest treats every non-POST method the same way, through get2
         * with the params in the query string.
         */
        PUSH_REGISTER                ("/api/{apiVersion}/users/%1$s/push_subscriptions/%2$s/",              METHOD.PUT, API_VERSION.V2),
        /**
         * The path ends in a '#' fragment; the user-chosen value is formatted into %1$s before it.
         */
        FAQ_SUBSCRIPTIONS           ("/faq/android-client/%1$s/#c-subscriptions",               METHOD.GET, API_VERSION.V2),
        SUBSCRIPTIONS                ("/api/{apiVersion}/keyvalue/{androidSubscriptions}/",               METHOD.GET, API_VERSION.V2),
        TRANSFER                     ("/api/{apiVersion}/keyvalue/android_transfer/",                     METHOD.GET, API_VERSION.V2),
        INDIHOME_ACCOUNT             ("/api/{apiVersion}/keyvalue/android_indihome_account/",             METHOD.GET, API_VERSION.V2);


        private String path;
        private METHOD method;
        private API_VERSION apiVersion;

        COMMAND(String path, API_VERSION apiVersion) {
            this(path, METHOD.POST, apiVersion);
        }

        /**
         * Placeholders are replaced once at class initialization, so each path is fixed for the
         * life of the process; only '%' placeholders are left for per-request formatting.
         */
        COMMAND(String path, METHOD method, API_VERSION apiVersion) {
            this.path = path
                    .replace("{apiVersion}", "2")
                    .replace("{androidSubscriptions}", "android_subscriptions_v4");
            this.method = method;
            this.apiVersion = apiVersion;
        }

        /**
         * Returns the resolved path rather than the constant's name.
         */
        @Override
        public String toString() {
            return path;
        }
    }

    /**
     * V2 turns on useApiV2 in openStreamWithAsyncPolling, which enables the 202 polling.
     */
    private enum API_VERSION {
        V1, V2
    }

    /**
     * executeRequest only checks for POST; GET, DELETE and PUT all take its GET branch.
     */
    enum METHOD {
        GET, POST, DELETE, PUT
    }

    /**
     * Interface fields are static and final, so these are read from BackendConfig once, when the
     * interface is first used; mobileLoginUrl keeps a %s for the token.
     */
    public interface UrlConstants {
        String serverUrl = BackendConfig.getServerUrl();
        String supportUrl = BackendConfig.getSupportUrl();
        String helpUrl    = BackendConfig.getHelpUrl();
        String mobileLoginUrl = supportUrl + "/billing/mobileLogin/?token=%s&buyPackets=1";
    }

    /**
     * Used by executeRequest whenever RequestOptions.baseUrl is null, and by buildUrl.
     */
    private static String getBaseUrl() {
        // read the server url anew when it may change at runtime, else use the cached one
        return AppConfig.useDynamicServerUrl ?  BackendConfig.getServerUrl() :  UrlConstants.serverUrl;
    }

}// eof
