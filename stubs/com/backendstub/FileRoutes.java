// Stand-in for the app's cloud backend (see BackendServer): the files endpoints (metadata listing with
// image previews, fileops, links, tasks, uploads and ranged downloads), answered from FileStore. Paths
// come as the client sends them, slashes encoded as %2F.
package com.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static com.backendstub.BackendServer.json;
import static com.backendstub.FileStore.meta;
import static com.backendstub.FileStore.name;
import static com.backendstub.FileStore.norm;
import static com.backendstub.FileStore.parent;

public class FileRoutes {

    private static final int PART_SIZE = 5_242_880;
    private static final Map<BackendServer, FileStore> STORES = new WeakHashMap<>();

    public static synchronized FileStore store(BackendServer s) {
        return STORES.computeIfAbsent(s, k -> new FileStore());
    }

    static void register(BackendServer s) {
        FileStore fs = store(s);
        s.route("GET", "/api/2/metadata/(.*?)/?", c -> {
            long a = c.account().id;
            FileStore.Node n = fs.get(a, c.group(1));
            if (n == null) return BackendServer.error(404, "NotFound");
            List<FileStore.Node> content = null;
            if ("true".equals(c.query("listing"))) {
                List<FileStore.Node> all = fs.children(a, n.path);
                int offset = Integer.parseInt(c.query("offset")), limit = Integer.parseInt(c.query("limit"));
                content = new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
            }
            return json(200, withPreviews(meta(n, content, false), c));
        });
        s.route("POST", "/api/2/fileops/folder_create/?", c -> {
            long a = c.account().id;
            String path = norm(str(c.json(), "path"));
            if (fs.get(a, path) != null) return BackendServer.error(403, "AlreadyExists");
            return json(200, meta(fs.put(a, path, true, null), null, false));
        });
        s.route("POST", "/api/2/fileops/rename/?", c -> {
            long a = c.account().id;
            JsonObject r = c.json();
            String from = norm(str(r, "path"));
            String to = norm(parent(from) + "/" + str(r, "newname"));
            if (fs.get(a, to) != null) return BackendServer.error(403, "AlreadyExists");
            return json(200, meta(fs.copy(a, from, to, true), null, false));
        });
        s.route("POST", "/api/2/fileops/(copy|move)/?", c -> {
            long a = c.account().id;
            JsonObject r = c.json();
            String from = norm(str(r, "from_path"));
            String dir = norm(str(r, "to_path"));
            boolean move = c.group(1).equals("move");
            if (move && parent(from).equals(dir)) return BackendServer.error(409, "SameFolder");
            String to = norm(dir + "/" + name(from));
            if (fs.get(a, to) != null) {
                if (!r.get("overwrite").getAsBoolean()) return BackendServer.error(403, "AlreadyExists");
                fs.remove(a, to);
            }
            return json(200, meta(fs.copy(a, from, to, move), null, false));
        });
        s.route("POST", "/api/2/fileops/delete/?", c -> {
            long a = c.account().id;
            String path = norm(str(c.json(), "path"));
            if (path.equals("/")) return BackendServer.error(403, "Forbidden");
            return json(200, meta(fs.remove(a, path), null, true));
        });
        s.route("POST", "/api/2/fileops/multi/delete/?", c -> {
            long a = c.account().id;
            JsonArray deleted = new JsonArray();
            int failed = 0;
            for (JsonElement p : c.json().getAsJsonArray("path")) {
                FileStore.Node n = fs.get(a, p.getAsString());
                if (n == null || n.path.equals("/")) failed++;
                else deleted.add(meta(fs.remove(a, n.path), null, true));
            }
            JsonObject result = new JsonObject();
            result.addProperty("success", deleted.size());
            result.addProperty("failed", failed);
            result.add("nodes", deleted);
            JsonObject location = new JsonObject();
            location.addProperty("location", c.server.url() + "/api/2/task/" + fs.finishTask(result) + "/");
            return json(202, location);
        });
        s.route("GET", "/api/2/task/([^/]+)/?", c -> {
            c.account();
            JsonObject result = fs.tasks.get(c.group(1));
            if (result == null) return BackendServer.error(404, "NotFound");
            JsonObject status = new JsonObject();
            status.addProperty("state", "done");
            status.addProperty("result_url", c.server.url() + "/api/2/task/" + c.group(1) + "/result/");
            return json(200, status);
        });
        s.route("GET", "/api/2/task/([^/]+)/result/?", c -> {
            c.account();
            JsonObject result = fs.tasks.get(c.group(1));
            return result == null ? BackendServer.error(404, "NotFound") : json(200, result);
        });
        s.route("POST", "/api/2/links/(create|delete)/?", c -> {
            long a = c.account().id;
            FileStore.Node n = fs.get(a, str(c.json(), "path"));
            if (n == null) return BackendServer.error(404, "NotFound");
            boolean create = c.group(1).equals("create");
            n.publicHash = create ? fs.newId().replace("-", "") : null;
            n.publicHashCreated = create ? System.currentTimeMillis() : 0;
            return json(200, meta(n, null, false));
        });
        s.route("POST", "/api/2/files/create/?", c -> {
            long a = c.account().id;
            JsonObject r = c.json();
            FileStore.Node existing = fs.get(a, str(r, "path"));
            boolean overwrite = r.get("overwrite").getAsBoolean();
            JsonElement version = r.get("version");
            if (existing != null && !overwrite) return BackendServer.error(409, "AlreadyExists");
            if (existing != null && version != null && !version.isJsonNull() && version.getAsLong() != existing.version)
                return BackendServer.error(403, "VersionMismatch");
            String id = fs.newId();
            fs.uploads.put(id, new FileStore.Upload(a, r));
            JsonObject o = new JsonObject();
            o.addProperty("url", c.server.url() + "/upload/" + id + "/1");
            o.addProperty("method", "PUT");
            o.addProperty("confirm_url", c.server.url() + "/api/2/files/confirm/" + id + "/");
            if (r.get("size").getAsLong() > PART_SIZE) o.addProperty("temp_path", id);
            return json(200, o);
        });
        s.route("POST", "/api/2/files/create_part/?", c -> {
            c.account();
            JsonObject r = c.json();
            String id = str(r, "temp_path");
            if (!fs.uploads.containsKey(id)) return BackendServer.error(404, "NotFound");
            JsonObject o = new JsonObject();
            o.addProperty("url", c.server.url() + "/upload/" + id + "/" + r.get("part_num").getAsInt());
            o.addProperty("method", "PUT");
            return json(200, o);
        });
        s.route("PUT", "/upload/([^/]+)/(\\d+)", c -> {
            FileStore.Upload u = fs.uploads.get(c.group(1));
            if (u == null) return BackendServer.error(404, "NotFound");
            u.parts.put(Integer.parseInt(c.group(2)), c.request.getBody().readByteArray());
            return new MockResponse().setResponseCode(201);
        });
        s.route("POST", "/api/2/files/confirm/([^/]+)/?", c -> {
            long a = c.account().id;
            FileStore.Upload u = fs.uploads.remove(c.group(1));
            if (u == null || u.account != a) return BackendServer.error(404, "NotFound");
            byte[] data = FileStore.join(u.parts);
            if (data.length != u.request.get("size").getAsLong()) return BackendServer.error(400, "SizeMismatch");
            FileStore.Node n = fs.put(a, str(u.request, "path"), false, data);
            n.deviceId = str(u.request, "device_id");
            n.deviceRef = str(u.request, "device_reference");
            return json(200, meta(n, null, false));
        });
        s.route("GET", "/api/2/files/get/(.+)", c -> {
            String token = c.request.getHeader("Mountbit-Auth");
            long a = c.account().id;
            FileStore.Node n = fs.get(a, c.group(1));
            if (n == null || n.folder) return BackendServer.error(404, "NotFound");
            JsonObject o = new JsonObject();
            o.addProperty("url", c.server.url() + "/download/" + token + "/" + n.version);
            o.addProperty("path", n.path);
            o.addProperty("method", "GET");
            o.addProperty("version", n.version);
            o.addProperty("size", n.data.length);
            o.addProperty("created", n.created);
            o.addProperty("modified", n.modified);
            o.addProperty("deleted", false);
            return json(200, o);
        });
        // The pre-signed download URL: the session token and the file version, no auth header.
        s.route("GET", "/download/([^/]+)/(\\d+)", c -> {
            BackendState.Account account = c.state.accountByToken(c.group(1));
            if (account == null) return BackendServer.error(401, "Unauthorized");
            FileStore.Node n = null;
            for (FileStore.Node x : fs.tree(account.id).values()) {
                if (x.version == Long.parseLong(c.group(2)) && !x.folder) n = x;
            }
            if (n == null) return BackendServer.error(404, "NotFound");
            String range = c.request.getHeader("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            from = Math.min(from, n.data.length);
            MockResponse r = new MockResponse().setResponseCode(range == null ? 200 : 206)
                .setBody(new Buffer().write(n.data, from, n.data.length - from));
            if (range != null) r.setHeader("Content-Range", "bytes " + from + "-" + (n.data.length - 1) + "/" + n.data.length);
            if (fs.downloadRate > 0) r.throttleBody(fs.downloadRate, 1, TimeUnit.SECONDS);
            return r;
        });
    }

    /**
     * An image's metadata, listed or not, links its preview: the image's bytes, from the URL that
     * files/get gives (as a video's stream link).
     */
    private static JsonObject withPreviews(JsonObject m, BackendServer.Call c) {
        if (m.has("content")) for (JsonElement e : m.getAsJsonArray("content")) withPreviews(e.getAsJsonObject(), c);
        if (!"image".equals(str(m, "icon"))) return m;
        JsonObject link = new JsonObject(), thumbnails = new JsonObject(), extra = new JsonObject();
        link.addProperty("link", c.server.url() + "/download/" + c.request.getHeader("Mountbit-Auth") + "/" + m.get("version").getAsLong());
        thumbnails.add("preview", link);
        extra.add("thumbnails", thumbnails);
        m.add("extradata", extra);
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
