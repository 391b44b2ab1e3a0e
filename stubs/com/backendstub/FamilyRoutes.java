// Part of the backend stand-in (see BackendServer): deleting a family cloud, joining one through its
// invite link (the web page does that, not the app), removing a member from the web, and the websocket
// events the backend sends when a family or an album changes: to the family's members, or to the
// album owner's devices.
package com.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import okhttp3.mockwebserver.MockResponse;

public final class FamilyRoutes {
    private FamilyRoutes() {
    }

    static void register(BackendServer s) {
        s.route("DELETE", "/api/2/family_cloud/families/([^/]+)/?", call -> {
            PhotoState.Family f = PhotoState.of(call.server).families.get(call.group(1));
            if (f == null || f.ownerId != call.account().id) throw new BackendServer.Failure(404, "NotFound");
            delete(call.server, f);
            return new MockResponse().setResponseCode(204);
        });
    }

    /** Its owner deletes the family cloud (from the app, another device or the web): the members hear of it. */
    public static void delete(BackendServer s, PhotoState.Family f) {
        PhotoState.of(s).families.remove(f.id);
        tell(s, f, "family_deleted", new JsonObject());
    }

    /** The owner removes a member elsewhere (the web), as the app's remove does. */
    public static void remove(BackendServer s, PhotoState.Family f, long userId) {
        if (!f.members.values().remove(userId)) throw new BackendServer.Failure(404, "NotFound");
        revoked(s, f, userId);
    }

    /** The account opens the family's invite link (hash "i" + family id) and joins it. */
    public static void join(BackendServer s, String inviteHash, BackendState.Account account) {
        PhotoState photos = PhotoState.of(s);
        PhotoState.Family f = photos.families.get(inviteHash.substring(1));
        if (f == null) throw new BackendServer.Failure(404, "NotFound");
        photos.join(f, account);
        JsonObject resource = new JsonObject();
        resource.addProperty("user_id", account.id);
        tell(s, f, "family_user_joined", resource);
    }

    /** A member left the family or was removed from it: the others and the member hear of it. */
    static void revoked(BackendServer s, PhotoState.Family f, long userId) {
        JsonObject resource = new JsonObject();
        resource.addProperty("user_id", userId);
        tell(s, f, "family_member_revoked", resource);
        s.push(userId, frame("family", "family_member_revoked", f, resource));
    }

    /** An album changed or was deleted (type photos_album_changed or photos_album_deleted). */
    static void album(BackendServer s, BackendState.Account owner, String type, String albumId) {
        JsonObject resource = new JsonObject();
        resource.addProperty("id", albumId);
        for (PhotoState.Family f : PhotoState.of(s).families.values()) {
            if (f.shared.id == owner.id) {
                tell(s, f, type, resource);
                return;
            }
        }
        s.push(owner.id, frame("photos", type, null, resource));
    }

    private static void tell(BackendServer s, PhotoState.Family f, String type, JsonObject resource) {
        String frame = frame("family", type, f, resource);
        for (long member : f.members.values()) s.push(member, frame);
    }

    private static String frame(String group, String type, PhotoState.Family f, JsonObject resource) {
        JsonObject event = new JsonObject();
        event.addProperty("group", group);
        event.addProperty("type", type);
        if (f != null) event.addProperty("family_id", f.id);
        event.add("resource", resource);
        JsonArray frame = new JsonArray();
        frame.add(event);
        return frame.toString();
    }
}
