/*
 * Lazy singleton that owns the endpoints_prefs SharedPreferences and, when the instance is
 * created, seeds key all with a Gson JSON list of the prod and dev EndpointConfig defaults if that
 * key is missing or empty. getInstance creates the instance on its first call and returns it
 * afterwards.
 */
package com.evsatro.evsatro.work.endpoints;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsatro.evsatro.work.ConnectionManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class EndpointRepository {
    private static EndpointRepository instance;

    private Gson gson = new Gson();
    /**
     * Evaluated when the instance is created, so ConnectionManager.getContext() must return a
     * usable context before the first getInstance call.
     */
    private SharedPreferences prefs = ConnectionManager.getContext().getSharedPreferences("endpoints_prefs", Context.MODE_PRIVATE);
    /**
     * The anonymous TypeToken subclass keeps the ArrayList<EndpointConfig> element type, which
     * erasure would otherwise hide from Gson.
     */
    private Type listType = new TypeToken<ArrayList<EndpointConfig>>() {
    }.getType();

    private EndpointRepository() {
        // Seed the stored endpoint list on first use
        if (prefs.getString("all", "").isEmpty()) {
            // A missing key reads as the empty default, so both an absent and an empty value lead
            // to seeding; a stored non-empty list is left alone.
            saveDefaults();
        }
    }

    private void saveDefaults() {
        ArrayList<EndpointConfig> all = new ArrayList<>();
        all.add(EndpointConfig.createProd());
        all.add(EndpointConfig.createDev());

        String res = gson.toJson(all, listType);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after construction already sees the list.
        prefs.edit().putString("all", res).apply();
    }

    public static EndpointRepository getInstance() {
        if (instance == null) {
            instance = new EndpointRepository();
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }
}
