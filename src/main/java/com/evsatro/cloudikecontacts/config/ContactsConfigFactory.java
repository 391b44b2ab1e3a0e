/*
 * Dependency-free Dagger factory for DefaultLogger. getInstance returns one shared factory from a
 * lazily initialized holder class, and every get builds a new DefaultLogger.
 */
package com.evsatro.cloudikecontacts.config;

import dagger.internal.Factory;

public final class ContactsConfigFactory implements Factory<DefaultLogger> {

    @Override
    public DefaultLogger get() {
        return provide();
    }

    public DefaultLogger provide() {
        return newInstance();
    }

    private static final class InstanceHolder {
        private static final ContactsConfigFactory INSTANCE = new ContactsConfigFactory();
    }

    public static ContactsConfigFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static DefaultLogger newInstance() {
        return new DefaultLogger();
    }
}
