// Stand-in for the app's cloud backend (see BackendServer): the photos each account holds, their
// albums and trash operations, kept in memory. PhotoRoutes answers from it.
package com.backendstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PhotoState {

    public static class Photo {
        public final String id;
        public final long ownerId;
        public final long created;
        public long updated;
        public long deleted;
        public final long createdOriginal;
        public final boolean video;
        public final int width;
        public final int height;
        public final long size;
        public String checksum;
        public final String address;
        /** The photo's bytes: made up for photos that other clients add, or as uploaded. */
        public byte[] data;

        Photo(String id, long ownerId, long now, long createdOriginal, boolean video, long size, String address) {
            this.id = id;
            this.ownerId = ownerId;
            this.created = now;
            this.updated = now;
            this.createdOriginal = createdOriginal;
            this.video = video;
            this.width = 1600;
            this.height = 1200;
            this.size = size;
            this.checksum = "sha1:" + id;
            this.address = address;
        }
    }

    public static class Album {
        public final String id;
        public final long ownerId;
        public String name;
        public String type = "simple";
        public boolean sharedEdit;
        public final long created;
        public long updated;
        public final List<String> photoIds = new ArrayList<>();
        /** The album's operations, each done as soon as it is posted. */
        final List<com.google.gson.JsonObject> operations = new ArrayList<>();

        Album(String id, long ownerId, String name, long created) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.created = created;
            this.updated = created;
        }
    }

    /** A family: its photos and albums belong to its shared user, an account of its own. */
    public static class Family {
        public final String id;
        public String name;
        public final long ownerId;
        public final BackendState.Account shared;
        public boolean opened;
        public final long created;
        /** Member ids to the members' account ids. */
        public final Map<String, Long> members = new java.util.LinkedHashMap<>();

        Family(String id, long ownerId, BackendState.Account shared, long created) {
            this.id = id;
            this.ownerId = ownerId;
            this.shared = shared;
            this.created = created;
        }
    }

    private static final Map<BackendServer, PhotoState> STATES = new WeakHashMap<>();

    final BackendState accounts;
    public final Map<String, Photo> photos = new ConcurrentHashMap<>();
    public final Map<String, Album> albums = new ConcurrentHashMap<>();
    final Map<String, Family> families = new ConcurrentHashMap<>();
    /** Photo and trash operations by owner, each done as soon as it is posted. */
    final Map<String, List<com.google.gson.JsonObject>> operations = new ConcurrentHashMap<>();
    private long clock = 1_000_000L;

    PhotoState(BackendState accounts) {
        this.accounts = accounts;
    }

    static synchronized PhotoState attach(BackendServer server) {
        PhotoState state = new PhotoState(server.state);
        STATES.put(server, state);
        return state;
    }

    /** The photo state of a running stand-in, to put photos in as other clients would. */
    public static synchronized PhotoState of(BackendServer server) {
        return STATES.get(server);
    }

    /** A server-side time that only moves forward, so each change is seen by updated__gt. */
    synchronized long tick() {
        return ++clock;
    }

    public Photo addPhoto(BackendState.Account owner, long createdOriginal, boolean video, long size, String address) {
        Photo p = new Photo("p" + accounts.nextId(), owner.id, tick(), createdOriginal, video, size, address);
        p.data = new byte[(int) size];
        new java.util.Random(size).nextBytes(p.data);
        photos.put(p.id, p);
        return p;
    }

    /** Moves a photo to the trash, as another client's delete does. */
    public void trash(String photoId) {
        Photo p = photos.get(photoId);
        p.deleted = tick();
        p.updated = p.deleted;
    }

    public Album addAlbum(BackendState.Account owner, String name, String... photoIds) {
        Album a = new Album("a" + accounts.nextId(), owner.id, name, tick());
        for (String id : photoIds) a.photoIds.add(id);
        albums.put(a.id, a);
        return a;
    }

    public synchronized Family addFamily(BackendState.Account owner, String name, boolean opened) {
        String id = "f" + accounts.nextId();
        Family f = new Family(id, owner.id, accounts.account(id + "@family"), tick());
        f.name = name;
        f.opened = opened;
        f.members.put("m" + accounts.nextId(), owner.id);
        families.put(f.id, f);
        return f;
    }

    /** Another account joins the family, as its invite link does. */
    public void join(Family family, BackendState.Account member) {
        family.members.put("m" + accounts.nextId(), member.id);
    }

    /** The family the account belongs to, or null. */
    public Family familyOf(long accountId) {
        for (Family f : families.values()) if (f.members.containsValue(accountId)) return f;
        return null;
    }

    /** A copy of the photo in another account's space (the family's), as add_items makes it. */
    Photo copy(Photo p, long ownerId) {
        Photo c = new Photo("p" + accounts.nextId(), ownerId, tick(), p.createdOriginal, p.video, p.size, p.address);
        c.data = p.data;
        photos.put(c.id, c);
        return c;
    }

    List<Photo> photosOf(long ownerId, boolean trashed) {
        List<Photo> result = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.ownerId == ownerId && (p.deleted != 0) == trashed) result.add(p);
        }
        result.sort((a, b) -> Long.compare(a.updated, b.updated));
        return result;
    }

    List<Album> albumsOf(long ownerId) {
        List<Album> result = new ArrayList<>();
        for (Album a : albums.values()) {
            if (a.ownerId == ownerId) result.add(a);
        }
        result.sort((a, b) -> Long.compare(a.created, b.created));
        return result;
    }
}
