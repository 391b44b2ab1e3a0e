// Stand-in for the app's cloud backend (see BackendServer): the state it keeps in memory and
// answers from. Each area adds the data it stores.
package com.backendstub;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BackendState {

    public static class Account {
        public final long id;
        public final String email;
        public String name;

        Account(long id, String email) {
            this.id = id;
            this.email = email;
            this.name = email;
        }
    }

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();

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

    public Account accountByToken(String token) {
        Long id = token == null ? null : sessions.get(token);
        return id == null ? null : accounts.get(id);
    }
}
