/*
 * Holds a server error parsed from a JSON body with code, description and detail fields. fromJson
 * returns null for null, empty or invalid JSON, and optString turns a missing field into an empty
 * string.
 */
package com.evsatro.evsatro.tool.errors;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorBody {
    public String code;
    public String description;
    public String detail;


    public static ErrorBody fromJson(String body) {
        if (body == null || body.length() == 0)
            return null;

        try {
            JSONObject o = new JSONObject(body);

            ErrorBody error = new ErrorBody();
            error.code = o.optString("code");
            error.description = o.optString("description");
            error.detail = o.optString("detail");
            return error;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
