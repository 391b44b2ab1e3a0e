// Stand-in for the app's cloud backend (see BackendServer): push subscriptions. A device's push
// token is stored under the account and the session token it is linked with, replacing the one
// stored before for that session.
package com.backendstub;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import static com.backendstub.BackendServer.json;

public class PushRoutes {
    private static final Map<BackendServer, Map<String, Map<String, String>>> STORE = new WeakHashMap<>();

    /** The subscriptions a server holds, by the session token they are linked with. */
    public static synchronized Map<String, Map<String, String>> subscriptions(BackendServer s) {
        return STORE.computeIfAbsent(s, k -> new ConcurrentHashMap<>());
    }

    static void register(BackendServer s) {
        s.route("PUT", "/api/2/users/(\\d+)/push_subscriptions/([^/]+)/?", call -> {
            BackendState.Account account = call.account();
            if (account.id != Long.parseLong(call.group(1)) || call.state.accountByToken(call.group(2)) != account)
                throw new BackendServer.Failure(403, "Forbidden");
            Map<String, String> form = call.form();
            String token = form.get("push_token");
            if (token == null || token.isEmpty()) throw new BackendServer.Failure(400, "PushTokenRequired");
            subscriptions(s).put(call.group(2), form);
            return json(200, form);
        });
    }
}
