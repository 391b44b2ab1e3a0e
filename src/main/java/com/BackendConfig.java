package com;

import com.evsatro.evsatro.work.endpoints.EndpointRepository;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Where the backend is. The setting {@code backend.url} (a system property, scheme://host[:port]
 * with no path), when set, names the API server and web site both; otherwise the first endpoint
 * stored by EndpointRepository (https://apiHost, https://webHost) is used.
 */
public class BackendConfig {
    public static final String SETTING = "backend.url";

    /** The API server: scheme://host[:port], no trailing slash. */
    public static String getServerUrl() {
        String url = System.getProperty(SETTING);
        return url != null ? url : "https://" + endpoint().get("apiHost").getAsString();
    }

    /** The web site (invites, public links, support pages). */
    public static String getWebUrl() {
        String url = System.getProperty(SETTING);
        return url != null ? url : "https://" + endpoint().get("webHost").getAsString();
    }

    public static String getSupportUrl() {
        return getWebUrl();
    }

    public static String getHelpUrl() {
        return getWebUrl() + "/help";
    }

    /** A public file link is this prefix followed by the file's public_hash. */
    public static String publicHashPrefix() {
        return getWebUrl() + "/public/";
    }

    private static JsonObject endpoint() {
        String all = EndpointRepository.getInstance().getPrefs().getString("all", "[]");
        return JsonParser.parseString(all).getAsJsonArray().get(0).getAsJsonObject();
    }
}
