/*
 * Wraps one shared OkHttp client and the blocking HTTP calls made through it. init builds the
 * client with fixed timeouts, a User-Agent interceptor and optional pinning or TLS settings, and
 * getClient builds a plain one if init was never called. Every get or post helper ends in execute.
 * execute merges the caller's header map into the request, writes the status and chosen response
 * headers back into that same map, and maps a status of 400 or more to a ServerException subclass.
 * Network or stream failures surface as NetworkException.
 */
package com.evsatro.evsatro.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsatro.evsatro.tool.errors.FileAlreadyExistsException;
import com.evsatro.evsatro.tool.errors.FileNotFoundException;
import com.evsatro.evsatro.tool.errors.QuotaExceeded;
import com.evsatro.evsatro.tool.errors.WhiteListException;
import com.evsatro.evsatro.work.ConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * The app's HTTP plumbing: one shared OkHttp client (User-Agent on every request), and the
 * blocking calls CloudApi builds on. A call writes the answer's Status-Code, Location and
 * Mountbit-Request-Id into the headers map it was given, and turns an error status into the
 * matching exception, the answer body being its message.
 */
public class CloudApiClient {
    /**
     * Read by the interceptor at each request, not when the client is built, so a later assignment
     * takes effect at once; null means no User-Agent is added.
     */
    public static String USER_AGENT;
    private static OkHttpClient client;

    /**
     * Synchronized with getClient on the class, so a caller never gets a half-replaced client;
     * each call builds a new client and drops the previous one.
     */
    public static synchronized void init(String userAgent, CertificatePinner pinner, SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
        USER_AGENT = userAgent;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // A request that already names its own User-Agent keeps it, because the
                    // interceptor only adds the header when it is missing.
                    if (USER_AGENT == null || request.header("User-Agent") != null) return chain.proceed(request);
                    return chain.proceed(request.newBuilder().header("User-Agent", USER_AGENT).build());
                });
        // Null pinner or TLS arguments leave OkHttp's defaults; the socket factory is applied only
        // when both it and the trust manager are given.
        if (pinner != null) builder.certificatePinner(pinner);
        if (sslSocketFactory != null && trustManager != null) builder.sslSocketFactory(sslSocketFactory, trustManager);
        client = builder.build();
    }

    public static synchronized OkHttpClient getClient() {
        // Lazy fallback with no pinning and default TLS, keeping whatever USER_AGENT holds at that
        // moment.
        if (client == null) init(USER_AGENT, null, null, null);
        return client;
    }

    public static boolean isNetworkAvailable() {
        // A missing ConnectivityManager or no active network both count as unavailable.
        ConnectivityManager cm = (ConnectivityManager) ConnectionManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    protected HttpEntity get2(String url, Map<String, String> headers) throws NetworkException {
        return execute(headers, new Request.Builder().url(url).get().build());
    }

    /** POSTs the form-urlencoded query string. */
    protected HttpEntity postBody(String url, Map<String, String> headers, String queryString) throws NetworkException {
        return postBodyWithType(url, headers, queryString == null ? "" : queryString, "application/x-www-form-urlencoded");
    }

    protected HttpEntity postBodyWithType(String url, Map<String, String> headers, String body, String contentType) throws NetworkException {
        return execute(headers, new Request.Builder().url(url).post(RequestBody.create(MediaType.parse(contentType), body)).build());
    }

    protected HttpEntity postEntity(String url, Map<String, String> headers, AbstractHttpEntity entity) throws NetworkException {
        // The whole entity is buffered in memory before sending, since OkHttp needs a RequestBody
        // rather than an HttpEntity.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            entity.writeTo(bytes);
        } catch (IOException e) {
            throw new NetworkException("IO Exception", e);
        }
        // An entity without a content type is posted with a null media type.
        String type = entity.getContentType() == null ? null : entity.getContentType().getValue();
        return execute(headers, new Request.Builder().url(url).post(RequestBody.create(type == null ? null : MediaType.parse(type), bytes.toByteArray())).build());
    }

    /** Sends the request with the given headers; returns the answer body of a non-error status. */
    protected HttpEntity execute(Map<String, String> headers, Request request) throws NetworkException {
        Request.Builder builder = request.newBuilder();
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // header() replaces any same-named header already on the request, and map entries
                // with null values are skipped.
                if (h.getValue() != null) builder.header(h.getKey(), h.getValue());
            }
        }
        // try-with-resources closes the response after the body has been read fully into memory.
        try (Response response = getClient().newCall(builder.build()).execute()) {
            byte[] body = response.body() == null ? new byte[0] : response.body().bytes();
            int code = response.code();
            // The map passed in also carries results back out, so callers read Status-Code,
            // Location and Mountbit-Request-Id from it after the call.
            if (headers != null) {
                headers.put("Status-Code", String.valueOf(code));
                putHeader(headers, response, "Location");
                putHeader(headers, response, "Mountbit-Request-Id");
            }
            // For example, 404 throws FileNotFoundException with the UTF-8 body as its message,
            // and 500 throws HttpException("500", body); ServerException is unchecked, so it
            // passes the IOException catch below.
            if (code >= 400) throw toException(code, new String(body, "UTF-8"));
            ByteArrayEntity entity = new ByteArrayEntity(body);
            // Copies the response Content-Type, which may be null, onto the returned entity.
            entity.setContentType(response.header("Content-Type"));
            return entity;
        } catch (IOException e) {
            throw new NetworkException("IO Exception", e);
        }
    }

    private static void putHeader(Map<String, String> headers, Response response, String name) {
        String value = response.header(name);
        if (value != null) headers.put(name, value);
    }

    /** The error of an HTTP status: 402 quota, 403 refused, 404 not found, 409 exists, else HttpException. */
    private static ServerException toException(int code, final String body) {
        switch (code) {
            case 402:
                return new QuotaExceeded(body);
            case 403:
                return new WhiteListException(body);
            case 404:
                return new FileNotFoundException(body);
            case 409:
                return new FileAlreadyExistsException(body);
            default:
                return new HttpException(String.valueOf(code), body);
        }
    }
}
