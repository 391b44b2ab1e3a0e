/*
 * Builds BlackListImpl objects for Dagger from three providers: a Logger, a ContactAccountSingle
 * and a ContactAccountStore. get forwards to provide, which reads each provider on every call and
 * passes the values to newInstance in that order. newInstance always constructs a new
 * BlackListImpl. The providers passed in decide whether the dependencies are shared;
 * ContactsComponentImpl passes DoubleCheck-wrapped providers for all three.
 */
package com.evsatro.cloudikecontacts.core.blacklist;

import com.evsatro.cloudikecontacts.config.Logger;
import com.evsatro.cloudikecontacts.core.repository.ContactAccountSingle;
import com.evsatro.cloudikecontacts.core.repository.ContactAccountStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BlacklistStoreFactory implements Factory<BlackListImpl> {
    private final Provider<ContactAccountSingle> contactStoreProvider;
    private final Provider<ContactAccountStore> contactSourceProvider;
    private final Provider<Logger> settingsProvider;

    @Override
    public BlackListImpl get() {
        return provide();
    }

    /**
     * The parameter order is Logger, ContactAccountSingle, ContactAccountStore, the same order
     * create and newInstance use.
     */
    public BlacklistStoreFactory(Provider<Logger> provider, Provider<ContactAccountSingle> provider2, Provider<ContactAccountStore> provider3) {
        this.settingsProvider = provider;
        this.contactStoreProvider = provider2;
        this.contactSourceProvider = provider3;
    }

    public BlackListImpl provide() {
        return newInstance(this.settingsProvider.get(), this.contactStoreProvider.get(), this.contactSourceProvider.get());
    }

    public static BlacklistStoreFactory create(Provider<Logger> provider, Provider<ContactAccountSingle> provider2, Provider<ContactAccountStore> provider3) {
        return new BlacklistStoreFactory(provider, provider2, provider3);
    }

    public static BlackListImpl newInstance(Logger logger, ContactAccountSingle contactAccountSingle, ContactAccountStore contactAccountStore) {
        return new BlackListImpl(logger, contactAccountSingle, contactAccountStore);
    }
}
