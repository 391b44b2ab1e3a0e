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
        public final String checksum;
        public final String address;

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
        public final String name;
        public final long created;
        public final List<String> photoIds = new ArrayList<>();

        Album(String id, long ownerId, String name, long created) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.created = created;
        }
    }

    private static final Map<BackendServer, PhotoState> STATES = new WeakHashMap<>();

    final BackendState accounts;
    final Map<String, Photo> photos = new ConcurrentHashMap<>();
    final Map<String, Album> albums = new ConcurrentHashMap<>();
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
