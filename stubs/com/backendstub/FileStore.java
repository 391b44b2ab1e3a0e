// Stand-in for the app's cloud backend (see BackendServer): each account's folder tree, the file
// bytes, public links, pending uploads and finished tasks, kept in memory. FileRoutes answers from it.
package com.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FileStore {
    /** Bytes a second that a file download is sent at, as over a slow network; 0 sends at once. */
    public volatile long downloadRate;

    public static class Node {
        public String path;
        public boolean folder;
        public byte[] data = new byte[0];
        public long created, modified, version;
        public String publicHash;
        public long publicHashCreated;
        public String deviceId, deviceRef;
    }

    /** An upload opened by files/create: where it goes and the parts received so far. */
    public static class Upload {
        final long account;
        final JsonObject request;
        final Map<Integer, byte[]> parts = new TreeMap<>();

        Upload(long account, JsonObject request) {
            this.account = account;
            this.request = request;
        }
    }

    private final AtomicLong versions = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, TreeMap<String, Node>> trees = new ConcurrentHashMap<>();
    public final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> tasks = new ConcurrentHashMap<>();

    /** "a/b", "/a/b/" and "/a/b" all name "/a/b"; "" names the root "/". */
    public static String norm(String path) {
        String p = path.replaceAll("/+", "/");
        if (!p.startsWith("/")) p = "/" + p;
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    public static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    public static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public synchronized TreeMap<String, Node> tree(long account) {
        return trees.computeIfAbsent(account, a -> {
            TreeMap<String, Node> t = new TreeMap<>();
            Node root = new Node();
            root.path = "/";
            root.folder = true;
            root.version = versions.incrementAndGet();
            t.put("/", root);
            return t;
        });
    }

    public synchronized Node get(long account, String path) {
        return tree(account).get(norm(path));
    }

    public synchronized List<Node> children(long account, String path) {
        List<Node> result = new ArrayList<>();
        String dir = norm(path);
        for (Node n : tree(account).values()) {
            if (!n.path.equals("/") && parent(n.path).equals(dir)) result.add(n);
        }
        return result;
    }

    /** Adds a folder or file at path; its parent folder must exist. */
    public synchronized Node put(long account, String path, boolean folder, byte[] data) {
        String p = norm(path);
        Node parent = tree(account).get(parent(p));
        if (parent == null || !parent.folder) throw new BackendServer.Failure(404, "ParentNotFound");
        Node n = tree(account).get(p);
        if (n == null) {
            n = new Node();
            n.path = p;
            n.folder = folder;
            n.created = System.currentTimeMillis();
            tree(account).put(p, n);
        }
        if (data != null) n.data = data;
        touch(n);
        return n;
    }

    public void touch(Node n) {
        n.modified = System.currentTimeMillis();
        n.version = versions.incrementAndGet();
    }

    /** Removes path and everything under it; returns the removed node. */
    public synchronized Node remove(long account, String path) {
        String p = norm(path);
        Node n = tree(account).remove(p);
        if (n == null) throw new BackendServer.Failure(404, "NotFound");
        tree(account).keySet().removeIf(k -> k.startsWith(p + "/"));
        return n;
    }

    /** Copies (or moves) from and everything under it to the path to. */
    public synchronized Node copy(long account, String from, String to, boolean move) {
        String f = norm(from), t = norm(to);
        TreeMap<String, Node> tree = tree(account);
        Node result = null;
        for (Node n : new ArrayList<>(tree.values())) {
            if (!n.path.equals(f) && !n.path.startsWith(f + "/")) continue;
            boolean top = n.path.equals(f);
            Node c = move ? n : new Node();
            if (move) tree.remove(n.path);
            else {
                c.folder = n.folder;
                c.data = n.data;
                c.created = System.currentTimeMillis();
            }
            c.path = t + n.path.substring(f.length());
            touch(c);
            tree.put(c.path, c);
            if (top) result = c;
        }
        if (result == null) throw new BackendServer.Failure(404, "NotFound");
        return result;
    }

    public String newId() {
        return UUID.randomUUID().toString();
    }

    /** A finished task: its status is done, its result the given JSON. */
    public String finishTask(JsonObject result) {
        String id = newId();
        tasks.put(id, result);
        return id;
    }

    public static byte[] join(Map<Integer, byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : parts.values()) out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static final String[][] ICONS = {
        {"image", "jpg", "png", "gif"}, {"ebook_adobe", "pdf"}, {"archive", "zip", "rar", "7z"},
        {"audio", "mp3", "wma"}, {"video", "mp4", "mkv", "avi"}, {"document_text", "txt"},
    };

    static String icon(Node n) {
        if (n.folder) return "folder";
        String ext = name(n.path).contains(".") ? name(n.path).substring(name(n.path).lastIndexOf('.') + 1) : "";
        for (String[] row : ICONS) {
            for (int i = 1; i < row.length; i++) if (row[i].equalsIgnoreCase(ext)) return row[0];
        }
        return "unknown";
    }

    /** The FileMetadata JSON of a node, with the listed children when given. */
    public static JsonObject meta(Node n, List<Node> content, boolean deleted) {
        JsonObject o = new JsonObject();
        o.addProperty("path", n.path);
        o.addProperty("folder", n.folder);
        o.addProperty("icon", icon(n));
        o.addProperty("bytes", n.folder ? 0 : n.data.length);
        o.addProperty("created", n.created);
        o.addProperty("modified", n.modified);
        o.addProperty("version", n.version);
        o.addProperty("public_hash", n.publicHash);
        o.addProperty("public_hash_created_time", n.publicHashCreated);
        o.addProperty("deleted", deleted);
        if (!n.folder) o.addProperty("mime_type", java.net.URLConnection.guessContentTypeFromName(name(n.path)));
        if (n.deviceId != null) {
            JsonObject cd = new JsonObject();
            cd.addProperty("device_id", n.deviceId);
            cd.addProperty("device_reference", n.deviceRef);
            o.add("client_data", cd);
        }
        if (content != null) {
            JsonArray a = new JsonArray();
            for (Node c : content) a.add(meta(c, null, false));
            o.add("content", a);
        }
        return o;
    }
}
