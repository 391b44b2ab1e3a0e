// Stand-in for the app's cloud backend (see BackendServer): what the cleaner's PhotosApi reads, the
// photos summary's links (self and the templated item link, added to PhotoRoutes' summary) and a
// HEAD on an item, answering from PhotoState whether the account holds that photo outside the trash.
package com.backendstub;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

class CleanerRoutes {

    static void register(BackendServer s) {
        s.route("HEAD", "/api/2/users/(\\d+)/photos/items/([^/]+)/?", CleanerRoutes::head);
    }

    /** The summary's _links: self, and item with an {item_id} placeholder. */
    static JsonObject withLinks(BackendServer.Call call, JsonObject summary) {
        String base = call.server.url() + "/api/2/users/" + call.group(1) + "/photos/";
        JsonObject links = summary.has("_links") ? summary.getAsJsonObject("_links") : new JsonObject();
        links.add("self", link(base, false));
        links.add("item", link(base + "items/{item_id}", true));
        summary.add("_links", links);
        return summary;
    }

    private static JsonObject link(String href, boolean templated) {
        JsonObject link = new JsonObject();
        link.addProperty("href", href);
        link.addProperty("templated", templated);
        return link;
    }

    /** A HEAD answer carries no body, errors included. */
    private static MockResponse head(BackendServer.Call call) {
        int status;
        try {
            BackendState.Account account = call.account();
            PhotoState.Photo p = PhotoState.of(call.server).photos.get(call.group(2));
            if (account.id != Long.parseLong(call.group(1))) status = 403;
            else status = p != null && p.ownerId == account.id && p.deleted == 0 ? 200 : 404;
        } catch (BackendServer.Failure f) {
            status = f.status;
        }
        return new MockResponse().setResponseCode(status);
    }
}
