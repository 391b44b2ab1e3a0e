/*
 * Supplies ContactAccountStoreImpl objects to Dagger from a Context provider. get forwards to
 * provide, which fetches the Context and passes it to newInstance, and newInstance always
 * constructs a new store. ContactsComponentImpl wraps this factory in DoubleCheck, so the
 * component keeps one store.
 */
package com.evsatro.cloudikecontacts.core.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContactHelperFactory implements Factory<ContactAccountStoreImpl> {
    private final Provider<Context> contextProvider;

    @Override
    public ContactAccountStoreImpl get() {
        return provide();
    }

    public ContactHelperFactory(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    public ContactAccountStoreImpl provide() {
        return newInstance(this.contextProvider.get());
    }

    public static ContactHelperFactory create(Provider<Context> provider) {
        return new ContactHelperFactory(provider);
    }

    public static ContactAccountStoreImpl newInstance(Context context) {
        return new ContactAccountStoreImpl(context);
    }
}
