// Stand-in for the app's cloud backend (see BackendServer): the account endpoints (Google sign-in
// confirmation, profile with quota and storage use, logout, feedback with a log upload URL,
// key-value settings) and the client version check, answered from BackendState.
package com.backendstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import static com.backendstub.BackendServer.json;

class AccountRoutes {

    static void register(BackendServer s) {
        s.route("POST", "/api/2/accounts/google_confirm/", AccountRoutes::googleConfirm);
        s.route("GET", "/api/2/accounts/get/", AccountRoutes::get);
        s.route("POST", "/api/2/accounts/logout/", call -> {
            call.account();
            call.state.closeSession(call.request.getHeader("Mountbit-Auth"));
            return new MockResponse().setBody("OK");
        });
        s.route("POST", "/api/2/accounts/feedback/", call -> {
            Map<String, String> form = call.form();
            String comment = form.get("comment");
            if (comment == null || comment.isEmpty()) throw new BackendServer.Failure(400, "CommentRequired");
            BackendState.Feedback f = call.state.addFeedback(call.account(), form.get("email"), comment);
            JsonObject answer = new JsonObject();
            answer.addProperty("url_upload_logs", call.server.url() + "/feedback/" + f.id + "/logs_" + f.id + ".zip");
            return json(200, answer);
        });
        s.route("POST", "/feedback/(\\d+)/[^/]+", AccountRoutes::uploadLogs);
        s.route("GET", "/api/2/keyvalue/([^/]+)/", call -> {
            call.account();
            String value = call.state.keyValues.get(call.group(1));
            if (value == null) throw new BackendServer.Failure(404, "NotFound");
            JsonObject answer = new JsonObject();
            answer.add("value", JsonParser.parseString(value));
            return json(200, answer);
        });
        s.route("GET", "/api/2/soft/clients/android-client/?", call -> {
            BackendState.ClientRelease r = call.state.androidClient;
            JsonObject answer = new JsonObject();
            answer.addProperty("id", "android-client");
            answer.addProperty("type", "android-client");
            answer.addProperty("created", String.valueOf(r.updated));
            answer.addProperty("updated", String.valueOf(r.updated));
            answer.addProperty("current_version", r.currentVersion);
            answer.addProperty("minimal_version", r.minimalVersion);
            answer.addProperty("download_link", r.downloadLink);
            return json(200, answer);
        });
    }

    /**
     * Google's ID token can't be checked here: a JWT names the account by its payload's email (or
     * sub), any other token names it by itself. The answer is a new session token.
     */
    private static MockResponse googleConfirm(BackendServer.Call call) {
        Map<String, String> form = call.form();
        String token = form.containsKey("jwt_token") ? form.get("jwt_token") : form.get("token");
        if (token == null || token.trim().isEmpty()) throw new BackendServer.Failure(401, "InvalidToken");
        String email = token;
        String[] parts = token.split("\\.", -1);
        if (parts.length == 3) {
            try {
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                email = claims.has("email") ? claims.get("email").getAsString() : claims.get("sub").getAsString();
            } catch (RuntimeException e) {
                throw new BackendServer.Failure(401, "InvalidToken");
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", call.state.openSession(call.state.account(email)));
        return json(200, answer);
    }

    private static MockResponse get(BackendServer.Call call) {
        BackendState.Account a = call.account();
        JsonObject answer = new JsonObject();
        answer.addProperty("userid", a.id);
        answer.addProperty("name", a.name);
        answer.addProperty("quota_size", a.quota);
        answer.addProperty("storage_size", a.storageSize());
        answer.addProperty("subscription_state", a.subscriptionState);
        if (a.familyUserId != null) answer.addProperty("family_user_id", a.familyUserId);
        JsonObject features = new JsonObject();
        features.addProperty("billing", false);
        answer.add("features", features);
        if ("true".equals(call.query("storage_stat"))) {
            JsonObject sizes = new JsonObject();
            JsonObject counts = new JsonObject();
            a.usage.forEach((type, u) -> {
                sizes.addProperty(type, u[0]);
                counts.addProperty(type, u[1]);
            });
            JsonObject stat = new JsonObject();
            stat.add("file_types_size", sizes);
            stat.add("file_types_count", counts);
            answer.add("storage_stat", stat);
        }
        return json(200, answer);
    }

    /** The multipart upload of a feedback's zipped logs (part "log"); no auth, as the app sends it. */
    private static MockResponse uploadLogs(BackendServer.Call call) {
        long id = Long.parseLong(call.group(1));
        BackendState.Feedback feedback = null;
        for (BackendState.Feedback f : call.state.feedback) if (f.id == id) feedback = f;
        if (feedback == null) throw new BackendServer.Failure(404, "NotFound");
        String type = call.request.getHeader("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw new BackendServer.Failure(400, "MultipartRequired");
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so the part's bytes come back unchanged.
        String body = new String(call.bytes, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"log\"")) continue;
            String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            feedback.logs = content.getBytes(StandardCharsets.ISO_8859_1);
            return new MockResponse().setBody("OK");
        }
        throw new BackendServer.Failure(400, "LogRequired");
    }
}
