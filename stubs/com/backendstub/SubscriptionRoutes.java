// Stand-in for the app's cloud backend (see BackendServer): the provisioning endpoints of the
// subscriptions screen (the plan list, paged, and a user's Google purchases with their
// confirmation), answered from the plans and purchases kept here. Google Play can't be asked
// whether a purchase token was paid: a token counts only once the store side has vouched for it
// (paidTokens, empty unless a test puts one in), so a confirmation is refused by default.
package com.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

import static com.backendstub.BackendServer.json;

public class SubscriptionRoutes {

    public static class Plan {
        public final String id, name, description, billingPeriod;
        public final long size, created;

        public Plan(String id, String name, String description, long size, String billingPeriod, long created) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.size = size;
            this.billingPeriod = billingPeriod;
            this.created = created;
        }
    }

    public static class Purchase {
        public final String subscriptionId, token;
        public final long created, expired;

        Purchase(String subscriptionId, String token, long created, long expired) {
            this.subscriptionId = subscriptionId;
            this.token = token;
            this.created = created;
            this.expired = expired;
        }
    }

    private static final Map<BackendServer, SubscriptionRoutes> STATES = new ConcurrentHashMap<>();

    public final List<Plan> plans = new CopyOnWriteArrayList<>();
    public final Map<Long, List<Purchase>> purchases = new ConcurrentHashMap<>();
    public final Set<String> paidTokens = ConcurrentHashMap.newKeySet();

    public static SubscriptionRoutes of(BackendServer server) {
        return STATES.get(server);
    }

    static void register(BackendServer s) {
        SubscriptionRoutes state = new SubscriptionRoutes();
        STATES.put(s, state);
        long now = System.currentTimeMillis();
        state.plans.add(new Plan("cloud_100gb_monthly", "100 GB", "100 GB of cloud storage", 100L << 30, "monthly", now));
        state.plans.add(new Plan("cloud_1tb_yearly", "1 TB", "1 TB of cloud storage", 1L << 40, "yearly", now));
        s.route("GET", "/provisioning-api/0/google/subscriptions/?", state::plans);
        s.route("GET", "/provisioning-api/0/users/(\\d+)/google_purchases/?", call -> {
            JsonArray content = new JsonArray();
            for (Purchase p : state.purchasesOf(call)) content.add(purchase(p));
            JsonObject answer = new JsonObject();
            answer.add("content", content);
            return json(200, answer);
        });
        s.route("POST", "/provisioning-api/0/users/(\\d+)/google_purchases/?", state::confirm);
    }

    /** The plan list; limit/offset pages end with an empty next_page, as the app loops on it. */
    private MockResponse plans(BackendServer.Call call) {
        int limit = call.query("limit") == null ? plans.size() : Integer.parseInt(call.query("limit"));
        int offset = call.query("offset") == null ? 0 : Integer.parseInt(call.query("offset"));
        JsonArray content = new JsonArray();
        for (int i = offset; i < Math.min(plans.size(), offset + limit); i++) {
            Plan p = plans.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("subscription_id", p.id);
            o.addProperty("name", p.name);
            o.addProperty("description", p.description);
            o.addProperty("size", p.size);
            o.addProperty("billing_period", p.billingPeriod);
            o.addProperty("created", p.created);
            o.addProperty("updated", p.created);
            int count = 0;
            for (List<Purchase> list : purchases.values()) for (Purchase b : list) if (b.subscriptionId.equals(p.id)) count++;
            o.addProperty("count_of_activations", count);
            o.add("related_products", new JsonArray());
            content.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("content", content);
        answer.addProperty("total_count", plans.size());
        int next = offset + limit;
        answer.addProperty("next_page", next < plans.size() ? call.server.url()
                + "/provisioning-api/0/google/subscriptions/?limit=" + limit + "&offset=" + next : "");
        return json(200, answer);
    }

    private List<Purchase> purchasesOf(BackendServer.Call call) {
        BackendState.Account a = call.account();
        if (a.id != Long.parseLong(call.group(1))) throw new BackendServer.Failure(403, "Forbidden");
        return purchases.computeIfAbsent(a.id, id -> new CopyOnWriteArrayList<>());
    }

    /** Records a purchase the store has vouched for; 402 when it has not (unpaid), 409 when known. */
    private MockResponse confirm(BackendServer.Call call) {
        List<Purchase> mine = purchasesOf(call);
        JsonObject body = call.json();
        String id = body.get("subscription_id").getAsString();
        String token = body.get("token").getAsString();
        Plan plan = null;
        for (Plan p : plans) if (p.id.equals(id)) plan = p;
        if (plan == null) throw new BackendServer.Failure(404, "SubscriptionNotFound");
        for (List<Purchase> list : purchases.values())
            for (Purchase p : list)
                if (p.token.equals(token)) throw new BackendServer.Failure(409, list == mine ? "PurchaseExists" : "PurchaseExistsAtAnotherUser");
        if (!paidTokens.contains(token)) throw new BackendServer.Failure(402, "PurchaseNotPaid");
        long now = System.currentTimeMillis();
        Purchase p = new Purchase(id, token, now, now + ("yearly".equals(plan.billingPeriod) ? 365L : 30L) * 86_400_000L);
        mine.add(p);
        call.account().subscriptionState = 1;
        return json(200, purchase(p));
    }

    private static JsonObject purchase(Purchase p) {
        JsonObject o = new JsonObject();
        o.addProperty("subscription_id", p.subscriptionId);
        o.addProperty("created", p.created);
        o.addProperty("updated", p.created);
        o.addProperty("expired", p.expired);
        return o;
    }
}
