/*
 * Builds ContactAccountScanner objects for Dagger from a Context provider and a Logger provider.
 * get forwards to provide, which reads both providers on each call and passes the Context first
 * and the Logger second to newInstance, which always constructs a new scanner.
 * ContactsComponentImpl wraps this factory in DoubleCheck, so one component builds the scanner
 * once.
 */
package com.evsatro.cloudikecontacts.core.repository;

import android.content.Context;

import com.evsatro.cloudikecontacts.config.Logger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContactStoreImplFactory implements Factory<ContactAccountScanner> {
    private final Provider<Context> contextProvider;
    private final Provider<Logger> settingsProvider;

    @Override
    public ContactAccountScanner get() {
        return provide();
    }

    public ContactStoreImplFactory(Provider<Context> provider, Provider<Logger> provider2) {
        this.contextProvider = provider;
        this.settingsProvider = provider2;
    }

    public ContactAccountScanner provide() {
        return newInstance(this.contextProvider.get(), this.settingsProvider.get());
    }

    public static ContactStoreImplFactory create(Provider<Context> provider, Provider<Logger> provider2) {
        return new ContactStoreImplFactory(provider, provider2);
    }

    public static ContactAccountScanner newInstance(Context context, Logger logger) {
        return new ContactAccountScanner(context, logger);
    }
}
