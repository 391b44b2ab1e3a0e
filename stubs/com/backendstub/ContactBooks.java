// Stand-in for the app's cloud backend (see BackendServer): the contact books it keeps in memory,
// per account, and the updates that change them.
package com.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactBooks {

    public static class Card {
        final String hash;
        final JsonObject card;
        final String created;
        String updated;
        String deleted;

        Card(String hash, JsonObject card, String now) {
            this.hash = hash;
            this.card = card;
            this.created = now;
            this.updated = now;
        }
    }

    public static class Book {
        final String id;
        final String name;
        final String created;
        String updated;
        String cardsUpdated;
        final Map<String, Card> cards = new LinkedHashMap<>();
        final Map<String, String[]> updates = new LinkedHashMap<>();

        Book(String id, String name, String now) {
            this.id = id;
            this.name = name;
            this.created = now;
            this.updated = now;
        }

        int count(boolean deleted) {
            int n = 0;
            for (Card c : cards.values()) if ((c.deleted != null) == deleted) n++;
            return n;
        }
    }

    private final Map<Long, Map<String, Book>> books = new LinkedHashMap<>();
    private long lastTime;
    private int updateIds;

    /** A timestamp unique to this store, so cards touched by different updates tell apart. */
    synchronized String now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return Instant.ofEpochMilli(lastTime).toString();
    }

    public synchronized Map<String, Book> of(long account) {
        return books.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    /** The card hash: its content without the device's contact id. */
    static String hash(JsonObject card) throws Exception {
        JsonObject copy = card.deepCopy();
        copy.remove("id");
        copy.remove("card_hash");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(copy.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, digest));
    }

    /**
     * Applies an update to the book and returns its id. intersect: the sent cards become the live
     * ones, the others are deleted. union: the sent cards and the live cards of the listed books are
     * added. Cards sent by the device carry the update's time.
     */
    public synchronized String apply(Book book, String mode, JsonArray cards, List<Book> merged) throws Exception {
        String created = now();
        List<String> sent = new ArrayList<>();
        for (JsonElement e : cards) {
            JsonObject card = e.getAsJsonObject();
            String hash = hash(card);
            sent.add(hash);
            Card c = book.cards.get(hash);
            if (c == null) book.cards.put(hash, new Card(hash, card, created));
            else if (c.deleted != null || "union".equals(mode)) {
                c.deleted = null;
                c.updated = created;
            }
        }
        String done = now();
        if ("intersect".equals(mode)) {
            for (Card c : book.cards.values()) {
                if (c.deleted == null && !sent.contains(c.hash)) {
                    c.deleted = done;
                    c.updated = done;
                }
            }
        } else {
            for (Book other : merged) {
                for (Card c : other.cards.values()) {
                    if (c.deleted == null && !book.cards.containsKey(c.hash)) {
                        book.cards.put(c.hash, new Card(c.hash, c.card, done));
                    }
                }
            }
        }
        book.updated = done;
        book.cardsUpdated = done;
        String id = "u" + (++updateIds);
        book.updates.put(id, new String[]{created, done});
        return id;
    }
}
