// Stand-in for the app's cloud backend (see BackendServer): the photo endpoints the photos library
// calls (user, photos summary, items and trash with paging, photo and trash operations, albums with
// their items and operations, search suggestions), answered from and stored in PhotoState.
package com.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import static com.backendstub.BackendServer.json;

class PhotoRoutes {

    private static final String USER = "/api/2/users/(\\d+)";
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    static void register(BackendServer s) {
        PhotoState photos = PhotoState.attach(s);
        s.route("GET", USER + "/?", call -> json(200, user(photos, owner(call))));
        s.route("GET", USER + "/photos/?", call -> json(200, UploadRoutes.withUploadLink(call, CleanerRoutes.withLinks(call, summary(photos, owner(call))))));
        s.route("GET", USER + "/photos/items/?", call -> json(200, page(call, items(call, photos, false), "items")));
        s.route("GET", USER + "/photos/trash/items/?", call -> json(200, page(call, items(call, photos, true), "items")));
        s.route("GET", USER + "/photos/trash/operations/?", call -> json(200,
                page(call, photos.operations.getOrDefault("photos/trash" + owner(call).id, new ArrayList<>()), "operations")));
        s.route("GET", USER + "/photos/items/([^/]+)/?", call -> json(200, item(photo(call, photos))));
        s.route("GET", USER + "/photos/items/([^/]+)/content/?", call -> {
            PhotoState.Photo p = photo(call, photos);
            JsonObject content = new JsonObject();
            content.addProperty("file_name", p.id + (p.video ? ".mp4" : ".jpg"));
            content.addProperty("mime", p.video ? "video/mp4" : "image/jpeg");
            content.addProperty("size", p.size);
            content.addProperty("checksum", p.checksum);
            content.add("_links", links("data", call.server.url() + "/content/" + p.id));
            return json(200, content);
        });
        // The content link needs no auth; a Range "bytes=N-" answers the rest of the bytes (206).
        s.route("GET", "/content/([^/]+)", call -> {
            PhotoState.Photo p = photos.photos.get(call.group(1));
            if (p == null) throw new BackendServer.Failure(404, "NotFound");
            String range = call.request.getHeader("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            okio.Buffer body = new okio.Buffer().write(p.data, from, p.data.length - from);
            return new MockResponse().setResponseCode(from > 0 ? 206 : 200).setBody(body);
        });
        s.route("GET", USER + "/photos/albums/?", call -> json(200, page(call, albums(call, photos), "albums")));
        s.route("GET", USER + "/photos/suggestions/?", call -> json(200, suggestions(call, photos)));
        s.route("POST", USER + "/photos/albums/?", call -> {
            JsonObject req = call.json();
            PhotoState.Album a = photos.addAlbum(owner(call), req.get("description").getAsString());
            edit(photos, a, req);
            return json(201, album(call, a));
        });
        s.route("GET", USER + "/photos/albums/([^/]+)/?", call -> json(200, album(call, album(call, photos))));
        s.route("PUT", USER + "/photos/albums/([^/]+)/?", call -> {
            PhotoState.Album a = album(call, photos);
            a.name = call.json().get("description").getAsString();
            edit(photos, a, call.json());
            FamilyRoutes.album(call.server, owner(call), "photos_album_changed", a.id);
            return json(200, album(call, a));
        });
        s.route("DELETE", USER + "/photos/albums/([^/]+)/?", call -> {
            photos.albums.remove(album(call, photos).id);
            FamilyRoutes.album(call.server, owner(call), "photos_album_deleted", call.group(2));
            return new MockResponse().setResponseCode(204);
        });
        s.route("GET", USER + "/photos/albums/([^/]+)/items/?", call -> {
            List<JsonObject> items = new ArrayList<>();
            for (String id : album(call, photos).photoIds) items.add(item(photos.photos.get(id)));
            return json(200, page(call, items, "items"));
        });
        s.route("POST", USER + "/photos/albums/([^/]+)/operations/?", call -> {
            PhotoState.Album a = album(call, photos);
            JsonObject op = operation(call, photos, (action, p) -> {
                if (action.equals("add_items") && !a.photoIds.contains(p.id)) a.photoIds.add(p.id);
                if (action.equals("delete_items")) a.photoIds.remove(p.id);
            });
            a.updated = photos.tick();
            a.operations.add(op);
            FamilyRoutes.album(call.server, owner(call), "photos_album_operation_done", a.id);
            return json(201, op);
        });
        s.route("GET", USER + "/photos/albums/([^/]+)/operations/?", call ->
                json(200, page(call, album(call, photos).operations, "operations")));
        for (String space : new String[]{"photos", "photos/trash"}) {
            boolean trash = space.endsWith("trash");
            s.route("POST", USER + "/" + space + "/operations/?", call -> {
                JsonObject op = operation(call, photos, (action, p) -> {
                    if (action.equals(trash ? "restore_items" : "delete_items")) p.deleted = trash ? 0 : photos.tick();
                    p.updated = photos.tick();
                });
                photos.operations.computeIfAbsent(space + owner(call).id, k -> new ArrayList<>()).add(op);
                return json(201, op);
            });
        }
        s.route("POST", USER + "/families/?", call -> {
            BackendState.Account account = call.account();
            if (account.id != Long.parseLong(call.group(1)) || photos.familyOf(account.id) != null) throw new BackendServer.Failure(409, "Conflict");
            JsonObject req = call.json();
            return json(201, family(photos.addFamily(account, req.get("name").getAsString(), req.get("is_opened").getAsBoolean())));
        });
        s.route("GET", USER + "/families/?", call -> {
            BackendState.Account account = call.account();
            if (account.id != Long.parseLong(call.group(1))) throw new BackendServer.Failure(403, "Forbidden");
            PhotoState.Family f = photos.familyOf(account.id);
            JsonArray list = new JsonArray();
            if (f != null) list.add(family(f));
            JsonObject embedded = new JsonObject();
            embedded.add("families", list);
            JsonObject answer = new JsonObject();
            answer.add("_embedded", embedded);
            return json(200, answer);
        });
        s.route("GET", USER + "/families/([^/]+)/members/?", call -> {
            PhotoState.Family f = family(call, photos, false);
            JsonArray list = new JsonArray();
            f.members.forEach((id, userId) -> {
                JsonObject m = new JsonObject();
                m.addProperty("id", id);
                m.addProperty("name", "user " + userId);
                m.addProperty("user_id", userId);
                m.addProperty("role", userId == f.ownerId ? "owner" : "member");
                list.add(m);
            });
            JsonObject embedded = new JsonObject();
            embedded.add("members", list);
            JsonObject answer = new JsonObject();
            answer.add("_embedded", embedded);
            return json(200, answer);
        });
        s.route("DELETE", USER + "/families/([^/]+)/members/([^/]+)/?", call -> {
            PhotoState.Family f = family(call, photos, true);
            Long removed = f.members.remove(call.group(3));
            if (removed == null) throw new BackendServer.Failure(404, "NotFound");
            FamilyRoutes.revoked(call.server, f, removed);
            return new MockResponse().setResponseCode(204);
        });
        s.route("GET", USER + "/photos/operations/?", call -> json(200,
                page(call, photos.operations.getOrDefault("photos" + owner(call).id, new ArrayList<>()), "operations")));
    }

    /** The path's family, which the session's account must belong to (or own, for changes). */
    private static PhotoState.Family family(BackendServer.Call call, PhotoState photos, boolean ownerOnly) {
        BackendState.Account account = call.account();
        PhotoState.Family f = photos.families.get(call.group(2));
        if (account.id != Long.parseLong(call.group(1)) || f == null || !f.members.containsValue(account.id)) throw new BackendServer.Failure(404, "NotFound");
        if (ownerOnly && f.ownerId != account.id) throw new BackendServer.Failure(403, "Forbidden");
        return f;
    }

    private static JsonObject family(PhotoState.Family f) {
        JsonObject family = new JsonObject();
        family.addProperty("id", f.id);
        family.addProperty("name", f.name);
        family.addProperty("created", f.created);
        family.addProperty("updated", f.created);
        family.addProperty("invite_hash", "i" + f.id);
        family.addProperty("invite_expires", f.created + 86_400_000L);
        family.addProperty("is_opened", f.opened);
        family.addProperty("owner_id", f.ownerId);
        family.addProperty("shared_user_id", f.shared.id);
        return family;
    }

    /** Type and shared-for-edit from a create or update body; a shared album gets a link. */
    private static void edit(PhotoState photos, PhotoState.Album a, JsonObject req) {
        if (req.has("type")) a.type = req.get("type").getAsString();
        if (req.has("shared_edit")) a.sharedEdit = req.get("shared_edit").getAsBoolean();
        a.updated = photos.tick();
    }

    private static PhotoState.Album album(BackendServer.Call call, PhotoState photos) {
        BackendState.Account account = owner(call);
        PhotoState.Album a = photos.albums.get(call.group(2));
        if (a == null || a.ownerId != account.id) throw new BackendServer.Failure(404, "NotFound");
        return a;
    }

    private static JsonObject album(BackendServer.Call call, PhotoState.Album a) {
        JsonObject album = new JsonObject();
        album.addProperty("id", a.id);
        album.addProperty("created", a.created);
        album.addProperty("updated", a.updated);
        album.addProperty("description", a.name);
        album.addProperty("type", a.type);
        album.addProperty("shared_edit", a.sharedEdit);
        album.addProperty("items_count", a.photoIds.size());
        // The dates its photos were taken span, first to last; an empty album has none.
        java.util.LongSummaryStatistics taken = a.photoIds.stream().map(PhotoState.of(call.server).photos::get)
                .filter(java.util.Objects::nonNull).mapToLong(p -> p.createdOriginal).summaryStatistics();
        if (taken.getCount() > 0) {
            album.addProperty("first_photo_created", taken.getMin());
            album.addProperty("last_photo_created", taken.getMax());
        }
        if (a.type.contains("shared")) {
            album.addProperty("shared_hash", "h" + a.id);
            album.add("_links", links("shared_link", call.server.url() + "/shared/h" + a.id));
        }
        return album;
    }

    /** Applies an operation's action to each source photo (the item URL's last segment), at once. */
    private static JsonObject operation(BackendServer.Call call, PhotoState photos,
                                        java.util.function.BiConsumer<String, PhotoState.Photo> apply) {
        BackendState.Account account = owner(call);
        JsonObject req = call.json();
        String action = req.get("action").getAsString();
        JsonArray output = new JsonArray();
        for (com.google.gson.JsonElement source : req.getAsJsonArray("sources")) {
            String[] parts = source.getAsString().replaceAll("/+$", "").split("/");
            PhotoState.Photo p = UploadRoutes.photo(call.server, parts[parts.length - 1]);
            JsonObject out = new JsonObject();
            boolean found = p != null && (p.ownerId == account.id || p.ownerId == call.account().id);
            if (found && p.ownerId != account.id) p = photos.copy(p, account.id);
            else if (found) apply.accept(action, p);
            out.addProperty("code", found ? "Ok" : "NotFound");
            out.addProperty("status", found ? 200 : 404);
            JsonObject detail = new JsonObject();
            detail.addProperty("item_id", found ? p.id : "");
            out.add("detail", detail);
            output.add(out);
        }
        long now = photos.tick();
        JsonObject op = new JsonObject();
        op.addProperty("id", "op" + call.state.nextId());
        op.addProperty("created", now);
        op.addProperty("updated", now);
        op.addProperty("action", action);
        op.addProperty("state", "done");
        JsonObject result = new JsonObject();
        result.addProperty("code", "Ok");
        result.addProperty("status", 200);
        op.add("result", result);
        op.add("output", output);
        return op;
    }

    /** The account of the path: the session's own, or the shared user of its family. */
    private static BackendState.Account owner(BackendServer.Call call) {
        BackendState.Account account = call.account();
        if (account.id == Long.parseLong(call.group(1))) return account;
        PhotoState.Family family = PhotoState.of(call.server).familyOf(account.id);
        if (family == null || family.shared.id != Long.parseLong(call.group(1))) throw new BackendServer.Failure(403, "Forbidden");
        return family.shared;
    }

    private static PhotoState.Photo photo(BackendServer.Call call, PhotoState photos) {
        BackendState.Account account = owner(call);
        PhotoState.Photo p = photos.photos.get(call.group(2));
        if (p == null || p.ownerId != account.id) throw new BackendServer.Failure(404, "NotFound");
        return p;
    }

    /** The user with quota, and storage used by what other areas store and by the photos. */
    static JsonObject user(PhotoState photos, BackendState.Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("name", account.name);
        user.addProperty("quota_size", account.quota);
        long used = 0;
        for (long[] u : account.usage.values()) used += u[0];
        for (PhotoState.Photo p : photos.photos.values()) if (p.ownerId == account.id) used += p.size;
        user.addProperty("storage_size", used);
        return user;
    }

    private static JsonObject summary(PhotoState photos, BackendState.Account account) {
        int images = 0, videos = 0;
        long imagesSize = 0, videosSize = 0, updated = 0, trashUpdated = 0;
        for (PhotoState.Photo p : photos.photosOf(account.id, false)) {
            if (p.video) { videos++; videosSize += p.size; } else { images++; imagesSize += p.size; }
            updated = Math.max(updated, p.updated);
        }
        List<PhotoState.Photo> trash = photos.photosOf(account.id, true);
        long trashSize = 0;
        for (PhotoState.Photo p : trash) { trashSize += p.size; trashUpdated = Math.max(trashUpdated, p.updated); }
        JsonObject summary = new JsonObject();
        summary.addProperty("items_updated", Instant.ofEpochMilli(updated).toString());
        summary.addProperty("trash_items_updated", Instant.ofEpochMilli(trashUpdated).toString());
        summary.addProperty("storage_size", imagesSize + videosSize + trashSize);
        summary.addProperty("images_count", images);
        summary.addProperty("images_size", imagesSize);
        summary.addProperty("videos_count", videos);
        summary.addProperty("videos_size", videosSize);
        summary.addProperty("trash_count", trash.size());
        summary.addProperty("trash_size", trashSize);
        return summary;
    }

    /** Items updated after updated__gt, oldest change first, narrowed by type and suggestion ids. */
    private static List<JsonObject> items(BackendServer.Call call, PhotoState photos, boolean trashed) {
        BackendState.Account account = owner(call);
        String after = call.query("updated__gt");
        String type = call.query("type");
        List<String> suggestions = call.queries("suggestion_id__in");
        Map<String, PhotoState.Album> albums = new LinkedHashMap<>();
        for (PhotoState.Album a : photos.albumsOf(account.id)) albums.put(a.id, a);
        List<JsonObject> result = new ArrayList<>();
        for (PhotoState.Photo p : photos.photosOf(account.id, trashed)) {
            if (after != null && p.updated <= Long.parseLong(after)) continue;
            if (type != null && !type.equals(p.video ? "video" : "image")) continue;
            if (!suggestions.isEmpty() && suggestions.stream().noneMatch(id -> matches(id, p, albums))) continue;
            result.add(item(p));
        }
        return result;
    }

    private static boolean matches(String suggestionId, PhotoState.Photo p, Map<String, PhotoState.Album> albums) {
        if (suggestionId.startsWith("addr:")) return suggestionId.substring(5).equals(p.address);
        if (suggestionId.startsWith("cal:")) return suggestionId.substring(4).equals(MONTH.format(Instant.ofEpochMilli(p.createdOriginal)));
        PhotoState.Album album = albums.get(suggestionId);
        return album != null && album.photoIds.contains(p.id);
    }

    private static List<JsonObject> albums(BackendServer.Call call, PhotoState photos) {
        List<String> suggestions = call.queries("suggestion_id__in");
        List<JsonObject> result = new ArrayList<>();
        for (PhotoState.Album a : photos.albumsOf(owner(call).id)) {
            if (!suggestions.isEmpty() && !suggestions.contains(a.id)) continue;
            result.add(album(call, a));
        }
        return result;
    }

    /** Places, albums and months whose name has a word beginning with tokens__startswith. */
    private static JsonObject suggestions(BackendServer.Call call, PhotoState photos) {
        BackendState.Account account = owner(call);
        String query = call.query("tokens__startswith");
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        Map<String, String> places = new LinkedHashMap<>(), months = new LinkedHashMap<>();
        for (PhotoState.Photo p : photos.photosOf(account.id, false)) {
            if (p.address != null) places.put("addr:" + p.address, p.address);
            String month = MONTH.format(Instant.ofEpochMilli(p.createdOriginal));
            months.put("cal:" + month, month);
        }
        Map<String, String> albums = new LinkedHashMap<>();
        for (PhotoState.Album a : photos.albumsOf(account.id)) albums.put(a.id, a.name);
        JsonObject embedded = new JsonObject();
        embedded.add("address_suggestions", suggestionList(places, q, "address", account));
        embedded.add("album_suggestions", suggestionList(albums, q, "album", account));
        embedded.add("calendar_suggestions", suggestionList(months, q, "calendar", account));
        embedded.add("label_suggestions", new JsonArray());
        JsonObject answer = new JsonObject();
        answer.add("_embedded", embedded);
        answer.add("_links", new JsonObject());
        return answer;
    }

    private static JsonArray suggestionList(Map<String, String> names, String q, String type, BackendState.Account account) {
        JsonArray list = new JsonArray();
        names.forEach((id, name) -> {
            boolean hit = false;
            for (String word : name.toLowerCase(Locale.ROOT).split("[\\s,]+")) hit |= word.startsWith(q);
            if (!hit) return;
            JsonObject s = new JsonObject();
            s.addProperty("id", id);
            s.addProperty("name", name);
            s.addProperty("type", type);
            s.addProperty("subtype", type);
            s.addProperty("created", Instant.EPOCH.toString());
            s.addProperty("updated", Instant.EPOCH.toString());
            s.addProperty("user_id", account.id);
            s.addProperty("lang", "en");
            list.add(s);
        });
        return list;
    }

    static JsonObject item(PhotoState.Photo p) {
        JsonObject item = new JsonObject();
        item.addProperty("id", p.id);
        item.addProperty("created", p.created);
        item.addProperty("updated", p.updated);
        item.addProperty("deleted", p.deleted);
        item.addProperty("user_id", p.ownerId);
        item.addProperty("created_original", p.createdOriginal);
        item.addProperty("type", p.video ? "video" : "image");
        item.addProperty("width", p.width);
        item.addProperty("height", p.height);
        item.addProperty("data_size", p.size);
        item.addProperty("checksum", p.checksum);
        return item;
    }

    /** One page of a list: limit and offset from the query, and a next link while more remain. */
    private static JsonObject page(BackendServer.Call call, List<JsonObject> all, String name) {
        String limitParam = call.query("limit");
        String offsetParam = call.query("offset");
        int limit = limitParam == null ? 100 : Integer.parseInt(limitParam);
        int offset = offsetParam == null ? 0 : Integer.parseInt(offsetParam);
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) items.add(all.get(i));
        JsonObject embedded = new JsonObject();
        embedded.add(name, items);
        JsonObject answer = new JsonObject();
        answer.add("_embedded", embedded);
        JsonObject links = new JsonObject();
        if (offset + limit < all.size()) {
            String next = call.request.getRequestUrl().newBuilder()
                    .setQueryParameter("offset", String.valueOf(offset + limit)).build().toString();
            links = links("next", next);
        }
        answer.add("_links", links);
        return answer;
    }

    static JsonObject links(String name, String href) {
        JsonObject link = new JsonObject();
        link.addProperty("href", href);
        JsonObject links = new JsonObject();
        links.add(name, link);
        return links;
    }
}
