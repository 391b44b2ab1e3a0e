// Stand-in for the app's cloud backend (see BackendServer): the two photo upload protocols the photos
// library speaks, storing what it is sent in PhotoState. Chunked: a storage object is created, its
// parts go to the part links it answers, and an add_items operation on the object's link makes the
// photo (PhotoRoutes' operations take it through photo()). Proxy (tus-like), offered in the photos
// summary's upload_item link while `proxy` is on: PUT sends the file with its Upload-Params, HEAD
// tells what is held, GET the photo made, PATCH the rest from Upload-Offset. A photo that would pass
// the account's quota is refused (402); a file whose checksum the account holds answers with that photo.
package com.backendstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

import static com.backendstub.BackendServer.json;

public class UploadRoutes {

    private static final String USER = "/api/2/users/(\\d+)/photos";
    private static final Map<BackendServer, UploadRoutes> ALL = new WeakHashMap<>();

    /** A file on its way in: its owner, what the client said of it and the parts received. */
    private static class Upload {
        final long ownerId;
        final JsonObject meta;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
        /** The photo made once all the bytes came. */
        volatile PhotoState.Photo photo;

        Upload(long ownerId, JsonObject meta) {
            this.ownerId = ownerId;
            this.meta = meta;
        }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            parts.values().forEach(out::writeBytes);
            return out.toByteArray();
        }
    }

    /** Whether the photos summary offers the proxy upload link (else the library uploads in parts). */
    public volatile boolean proxy;
    private final PhotoState photos;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private UploadRoutes(PhotoState photos) {
        this.photos = photos;
    }

    public static synchronized UploadRoutes of(BackendServer server) {
        return ALL.get(server);
    }

    static void register(BackendServer s) {
        UploadRoutes r = new UploadRoutes(PhotoState.of(s));
        synchronized (UploadRoutes.class) {
            ALL.put(s, r);
        }
        s.route("POST", USER + "/storage/?", call -> {
            JsonObject req = call.json();
            PhotoState.Photo held = r.admit(call, req);
            if (held != null) {
                JsonObject file = new JsonObject();
                file.add("photo", PhotoRoutes.item(held));
                JsonObject conflict = new JsonObject();
                conflict.add("file", file);
                return json(409, conflict);
            }
            String id = "s" + call.state.nextId();
            r.uploads.put(id, new Upload(call.account().id, req));
            req.addProperty("id", id);
            req.add("_links", PhotoRoutes.links("self", call.server.url() + "/api/2/users/" + call.group(1) + "/photos/storage/" + id + "/"));
            return json(201, req);
        });
        s.route("GET", USER + "/storage/([^/]+)/(\\d+)/?", call -> {
            r.upload(call);
            JsonObject uploadLink = new JsonObject();
            uploadLink.addProperty("url", call.server.url() + "/parts/" + call.group(2) + "/" + call.group(3));
            uploadLink.addProperty("method", "put");
            JsonObject headers = new JsonObject();
            headers.addProperty("Content-Type", "application/octet-stream");
            uploadLink.add("headers", headers);
            JsonObject part = new JsonObject();
            part.addProperty("id", call.group(3));
            part.add("upload_link", uploadLink);
            return json(200, part);
        });
        // The part link is the client's to send to as it was answered: it needs no session.
        s.route("PUT", "/parts/([^/]+)/(\\d+)", call -> {
            Upload u = r.uploads.get(call.group(1));
            if (u == null) throw new BackendServer.Failure(404, "NotFound");
            u.parts.put(Integer.parseInt(call.group(2)), call.bytes);
            return new MockResponse().setResponseCode(200);
        });
        s.route("GET", USER + "/operations/([^/]+)/?", call -> {
            for (JsonObject op : r.photos.operations.getOrDefault("photos" + call.account().id, java.util.List.of())) {
                if (op.get("id").getAsString().equals(call.group(2))) return json(200, op);
            }
            throw new BackendServer.Failure(404, "NotFound");
        });
        s.route("PUT", USER + "/uploads/([^/]+)/?", call -> {
            String params = call.request.getHeader("Upload-Params").substring("b64:".length());
            JsonObject meta = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(params), StandardCharsets.UTF_8)).getAsJsonObject();
            PhotoState.Photo held = r.admit(call, meta);
            if (held != null) return json(200, PhotoRoutes.item(held));
            Upload u = new Upload(call.account().id, meta);
            r.uploads.put(call.group(2), u);
            u.parts.put(0, call.bytes);
            return r.answer(u);
        });
        s.route("HEAD", USER + "/uploads/([^/]+)/?", call -> {
            Upload u;
            try {
                u = r.upload(call);
            } catch (BackendServer.Failure f) {
                return new MockResponse().setResponseCode(f.status);
            }
            MockResponse answer = new MockResponse().setResponseCode(200).setHeader("Upload-Offset", u.bytes().length)
                    .setHeader("Upload-Length", u.meta.get("size").getAsLong());
            return u.photo == null ? answer : answer.setHeader("Upload-Confirmed", "true");
        });
        s.route("GET", USER + "/uploads/([^/]+)/?", call -> {
            Upload u = r.upload(call);
            if (u.photo == null) throw new BackendServer.Failure(404, "NotFound");
            JsonObject clientData = new JsonObject();
            clientData.add("media_item", PhotoRoutes.item(u.photo));
            JsonObject info = new JsonObject();
            info.add("client_data", clientData);
            return json(200, info);
        });
        s.route("PATCH", USER + "/uploads/([^/]+)/?", call -> {
            Upload u = r.upload(call);
            if (Long.parseLong(call.request.getHeader("Upload-Offset")) != u.bytes().length) throw new BackendServer.Failure(409, "Conflict");
            u.parts.put(u.parts.size(), call.bytes);
            return r.answer(u);
        });
    }

    /** The summary's upload_item link while proxy uploads are offered; {upload_id} is the client's. */
    static JsonObject withUploadLink(BackendServer.Call call, JsonObject summary) {
        if (of(call.server).proxy) {
            summary.getAsJsonObject("_links").add("upload_item", PhotoRoutes.links("self", call.server.url() + "/api/2/users/"
                    + call.group(1) + "/photos/uploads/{upload_id}/").getAsJsonObject("self"));
        }
        return summary;
    }

    /** The photo of an id: one held, or the one a storage object makes once all its bytes came. */
    static PhotoState.Photo photo(BackendServer server, String id) {
        UploadRoutes r = of(server);
        Upload u = r.uploads.get(id);
        return u == null ? r.photos.photos.get(id) : r.make(u);
    }

    /**
     * Checks the session (its own space only) and the quota for a file described by the client;
     * returns the account's photo that already has its checksum, if any.
     */
    private PhotoState.Photo admit(BackendServer.Call call, JsonObject meta) {
        BackendState.Account account = call.account();
        if (account.id != Long.parseLong(call.group(1))) throw new BackendServer.Failure(403, "Forbidden");
        JsonObject user = PhotoRoutes.user(photos, account);
        if (user.get("storage_size").getAsLong() + meta.get("size").getAsLong() > account.quota) {
            throw new BackendServer.Failure(402, "QuotaExceeded");
        }
        String checksum = meta.get("checksum").getAsString();
        for (PhotoState.Photo p : photos.photosOf(account.id, false)) if (checksum.equals(p.checksum)) return p;
        return null;
    }

    private Upload upload(BackendServer.Call call) {
        Upload u = uploads.get(call.group(2));
        if (u == null || u.ownerId != call.account().id) throw new BackendServer.Failure(404, "NotFound");
        return u;
    }

    /** A proxy upload's answer: the photo once the file is whole, else nothing yet. */
    private MockResponse answer(Upload u) {
        PhotoState.Photo made = make(u);
        return made == null ? new MockResponse().setResponseCode(204) : json(201, PhotoRoutes.item(made));
    }

    private synchronized PhotoState.Photo make(Upload u) {
        byte[] bytes = u.bytes();
        if (u.photo != null || bytes.length != u.meta.get("size").getAsLong()) return u.photo;
        String name = u.meta.get("file_name").getAsString();
        JsonObject client = u.meta.has("client_data") ? u.meta.getAsJsonObject("client_data")
                : u.meta.getAsJsonObject("metadata").getAsJsonObject("client_data");
        PhotoState.Photo p = new PhotoState.Photo("p" + photos.accounts.nextId(), u.ownerId, photos.tick(),
                client.get("created").getAsLong(), name.matches("(?i).*\\.(mp4|3gp|mov|mkv|webm)"), bytes.length, null);
        p.checksum = u.meta.get("checksum").getAsString();
        p.data = bytes;
        photos.photos.put(p.id, p);
        return u.photo = p;
    }
}
