/*
 * Supplies MediaUriProviderImpl objects to Dagger without any dependencies. One factory object
 * lives in the nested holder class, which the JVM initializes on the first getInstance call.
 * provide and get build a new MediaUriProviderImpl on every call.
 */
package com.evsatro.cloudikecleaner.utils.preferences;

import dagger.internal.Factory;

public final class PreferenceStoreFactory implements Factory<MediaUriProviderImpl> {

    @Override
    public MediaUriProviderImpl get() {
        return provide();
    }

    public MediaUriProviderImpl provide() {
        return newInstance();
    }

    private static final class InstanceHolder {
        private static final PreferenceStoreFactory INSTANCE = new PreferenceStoreFactory();
    }

    public static PreferenceStoreFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static MediaUriProviderImpl newInstance() {
        return new MediaUriProviderImpl();
    }
}
