// Stand-in for the app's cloud backend (see BackendServer): the contact-book endpoints of the
// contacts library. Books, their cards and updates are kept in ContactBooks and answered from there.
package com.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public class ContactRoutes {
    private static final String BOOKS = "/api/3/users/(\\d+)/contacts/books";

    static void register(BackendServer s) {
        ContactBooks store = new ContactBooks();
        s.route("GET", BOOKS + "/?", call -> {
            List<JsonObject> page = new ArrayList<>();
            synchronized (store) {
                for (ContactBooks.Book b : books(store, call).values()) page.add(bookJson(call, b));
            }
            int offset = Integer.parseInt(call.query("offset"));
            int end = Math.min(page.size(), offset + Integer.parseInt(call.query("limit")));
            JsonObject data = new JsonObject();
            data.add("books", BackendServer.GSON.toJsonTree(page.subList(Math.min(offset, end), end)));
            JsonObject body = new JsonObject();
            body.add("data", data);
            return BackendServer.json(200, body);
        });
        s.route("POST", BOOKS + "/", call -> {
            JsonObject req = call.json();
            String id = req.get("book_id").getAsString();
            synchronized (store) {
                Map<String, ContactBooks.Book> books = books(store, call);
                if (books.containsKey(id)) return BackendServer.error(409, "BookExists");
                ContactBooks.Book book = new ContactBooks.Book(id, req.get("name").getAsString(), store.now());
                books.put(id, book);
                return BackendServer.json(201, bookJson(call, book));
            }
        });
        s.route("GET", BOOKS + "/([^/]+)", call -> {
            synchronized (store) {
                return BackendServer.json(200, bookJson(call, book(store, call)));
            }
        });
        s.route("POST", BOOKS + "/([^/]+)/updates/", call -> {
            JsonObject req = call.json();
            synchronized (store) {
                ContactBooks.Book book = book(store, call);
                List<ContactBooks.Book> merged = new ArrayList<>();
                for (JsonElement href : req.getAsJsonArray("books")) {
                    String path = href.getAsString().replaceFirst("^\\w+://[^/]+", "");
                    ContactBooks.Book other = books(store, call).get(path.substring(path.lastIndexOf('/') + 1));
                    if (!path.startsWith(BOOKS.replace("(\\d+)", call.group(1))) || other == null) {
                        return BackendServer.error(404, "BookNotFound");
                    }
                    merged.add(other);
                }
                String id = store.apply(book, req.get("mode").getAsString(), req.getAsJsonArray("cards"), merged);
                return BackendServer.json(201, updateJson(call, book, id, "queued"));
            }
        });
        s.route("GET", BOOKS + "/([^/]+)/updates/([^/]+)/", call -> {
            synchronized (store) {
                ContactBooks.Book book = book(store, call);
                if (!book.updates.containsKey(call.group(3))) return BackendServer.error(404, "UpdateNotFound");
                return BackendServer.json(200, updateJson(call, book, call.group(3), "done"));
            }
        });
        // The cards of a book; the app fetches this link without its session token.
        s.route("GET", "/contacts-data/(\\d+)/([^/]+)", call -> {
            JsonArray cards = new JsonArray();
            synchronized (store) {
                ContactBooks.Book book = store.of(Long.parseLong(call.group(1))).get(call.group(2));
                if (book == null) return BackendServer.error(404, "BookNotFound");
                for (ContactBooks.Card c : book.cards.values()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("version", 1);
                    entry.addProperty("created", c.created);
                    entry.addProperty("updated", c.updated);
                    entry.addProperty("deleted", c.deleted);
                    entry.add("card", c.card);
                    JsonArray pair = new JsonArray();
                    pair.add(c.hash);
                    pair.add(entry);
                    cards.add(pair);
                }
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(cards.toString());
        });
    }

    /** The books of the caller's account; the path's user must be that account. */
    private static Map<String, ContactBooks.Book> books(ContactBooks store, BackendServer.Call call) {
        long account = call.account().id;
        if (account != Long.parseLong(call.group(1))) throw new BackendServer.Failure(403, "Forbidden");
        return store.of(account);
    }

    private static ContactBooks.Book book(ContactBooks store, BackendServer.Call call) {
        ContactBooks.Book book = books(store, call).get(call.group(2));
        if (book == null) throw new BackendServer.Failure(404, "BookNotFound");
        return book;
    }

    private static JsonObject link(String href) {
        JsonObject link = new JsonObject();
        link.addProperty("href", href);
        link.addProperty("templated", false);
        return link;
    }

    private static JsonObject bookJson(BackendServer.Call call, ContactBooks.Book book) {
        String self = call.server.url() + BOOKS.replace("(\\d+)", call.group(1)) + "/" + book.id;
        JsonObject links = new JsonObject();
        links.add("self", link(self));
        links.add("data", link(call.server.url() + "/contacts-data/" + call.group(1) + "/" + book.id));
        links.add("updates", link(self + "/updates/"));
        links.add("uncompleted_updates", link(self + "/updates/?state=queued"));
        JsonObject json = new JsonObject();
        json.addProperty("book_id", book.id);
        json.addProperty("name", book.name);
        json.addProperty("created", book.created);
        json.addProperty("updated", book.updated);
        json.addProperty("cards_updated", book.cardsUpdated);
        json.addProperty("cards_count", book.count(false));
        json.addProperty("cards_deleted_count", book.count(true));
        json.add("_links", links);
        return json;
    }

    private static JsonObject updateJson(BackendServer.Call call, ContactBooks.Book book, String id, String state) {
        String[] times = book.updates.get(id);
        JsonObject result = new JsonObject();
        result.addProperty("status", 200);
        result.addProperty("code", "ok");
        JsonObject links = new JsonObject();
        links.add("self", link(call.server.url() + BOOKS.replace("(\\d+)", call.group(1)) + "/" + book.id + "/updates/" + id + "/"));
        JsonObject json = new JsonObject();
        json.addProperty("state", state);
        json.addProperty("created", times[0]);
        json.addProperty("updated", times[1]);
        json.add("result", result);
        json.add("_links", links);
        return json;
    }
}
