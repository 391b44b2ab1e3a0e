// Stand-in for the app's cloud backend (see BackendServer): the photo endpoints the photos library
// reads (user, photos summary, items and trash with paging, trash operations, albums, search
// suggestions), answered from PhotoState.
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
        s.route("GET", USER + "/photos/?", call -> json(200, CleanerRoutes.withLinks(call, summary(photos, owner(call)))));
        s.route("GET", USER + "/photos/items/?", call -> json(200, page(call, items(call, photos, false), "items")));
        s.route("GET", USER + "/photos/trash/items/?", call -> json(200, page(call, items(call, photos, true), "items")));
        s.route("GET", USER + "/photos/trash/operations/?", call -> {
            owner(call);
            return json(200, page(call, new ArrayList<>(), "operations"));
        });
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
        s.route("GET", USER + "/photos/albums/?", call -> json(200, page(call, albums(call, photos), "albums")));
        s.route("GET", USER + "/photos/suggestions/?", call -> json(200, suggestions(call, photos)));
    }

    /** The account of the session; the path's user id must be its own. */
    private static BackendState.Account owner(BackendServer.Call call) {
        BackendState.Account account = call.account();
        if (account.id != Long.parseLong(call.group(1))) throw new BackendServer.Failure(403, "Forbidden");
        return account;
    }

    private static PhotoState.Photo photo(BackendServer.Call call, PhotoState photos) {
        BackendState.Account account = owner(call);
        PhotoState.Photo p = photos.photos.get(call.group(2));
        if (p == null || p.ownerId != account.id) throw new BackendServer.Failure(404, "NotFound");
        return p;
    }

    /** The user with quota, and storage used by what other areas store and by the photos. */
    private static JsonObject user(PhotoState photos, BackendState.Account account) {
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
            JsonObject album = new JsonObject();
            album.addProperty("id", a.id);
            album.addProperty("created", a.created);
            album.addProperty("updated", a.created);
            album.addProperty("description", a.name);
            album.addProperty("type", "simple");
            album.addProperty("items_count", a.photoIds.size());
            result.add(album);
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

    private static JsonObject item(PhotoState.Photo p) {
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

    private static JsonObject links(String name, String href) {
        JsonObject link = new JsonObject();
        link.addProperty("href", href);
        JsonObject links = new JsonObject();
        links.add(name, link);
        return links;
    }
}
