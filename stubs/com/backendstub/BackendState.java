// Stand-in for the app's cloud backend (see BackendServer): the state it keeps in memory and
// answers from. Each area adds the data it stores.
package com.backendstub;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BackendState {

    public static class Account {
        public final long id;
        public final String email;
        public String name;
        public long quota = 10L << 30;
        public Long familyUserId;
        /** 0 without a subscription, 1 while one is active (set where purchases are confirmed). */
        public long subscriptionState;
        /** Bytes and item count stored, by file type (image, video, ...): what other areas upload. */
        public final Map<String, long[]> usage = new ConcurrentHashMap<>();

        Account(long id, String email) {
            this.id = id;
            this.email = email;
            this.name = email;
        }

        public synchronized void addUsage(String type, long bytes, long count) {
            long[] u = usage.computeIfAbsent(type, t -> new long[2]);
            u[0] += bytes;
            u[1] += count;
        }

        public long storageSize() {
            long sum = 0;
            for (long[] u : usage.values()) sum += u[0];
            return sum;
        }
    }

    /** One feedback message, with the zipped logs uploaded for it (null until they come). */
    public static class Feedback {
        public final long id;
        public final long accountId;
        public final String email;
        public final String comment;
        public volatile byte[] logs;

        Feedback(long id, long accountId, String email, String comment) {
            this.id = id;
            this.accountId = accountId;
            this.email = email;
            this.comment = comment;
        }
    }

    /** The published Android client: the newest version and the lowest one still allowed. */
    public static class ClientRelease {
        public String currentVersion;
        public String minimalVersion;
        public String downloadLink;
        public long updated = System.currentTimeMillis();
    }

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** The key-value settings served under /api/2/keyvalue/{key}/ (JSON values). */
    public final Map<String, String> keyValues = new ConcurrentHashMap<>();
    public final List<Feedback> feedback = new CopyOnWriteArrayList<>();
    public final ClientRelease androidClient = new ClientRelease();
    /** E-mail addresses the backend's white list refuses: each call of their sessions is answered 403. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();

    public long nextId() {
        return ids.incrementAndGet();
    }

    /** The account for an e-mail address, created on first use. */
    public synchronized Account account(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equals(email)) return a;
        }
        Account a = new Account(nextId(), email);
        accounts.put(a.id, a);
        return a;
    }

    /** Opens a session for the account and returns its token. */
    public String openSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.id);
        return token;
    }

    public void closeSession(String token) {
        if (token != null) sessions.remove(token);
    }

    public Feedback addFeedback(Account account, String email, String comment) {
        Feedback f = new Feedback(nextId(), account.id, email, comment);
        feedback.add(f);
        return f;
    }

    public Account accountByToken(String token) {
        Long id = token == null ? null : sessions.get(token);
        return id == null ? null : accounts.get(id);
    }
}
