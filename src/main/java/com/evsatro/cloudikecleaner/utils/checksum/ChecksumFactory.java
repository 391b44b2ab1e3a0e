/*
 * Supplies ChecksumCalculatorImpl objects to Dagger from a Context provider and a
 * MediaUriProviderImpl provider. get forwards to provide, which reads both providers on each call
 * and passes the Context first and the MediaUriProviderImpl second to newInstance. newInstance
 * always constructs a new calculator. The second dependency is typed as MediaUriProviderImpl,
 * whereas MediaRepositoryFactory takes a MediaUriProvider.
 */
package com.evsatro.cloudikecleaner.utils.checksum;

import android.content.Context;

import com.evsatro.cloudikecleaner.utils.preferences.MediaUriProviderImpl;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChecksumFactory implements Factory<ChecksumCalculatorImpl> {
    private final Provider<Context> contextProvider;
    private final Provider<MediaUriProviderImpl> preferenceStoreProvider;

    @Override
    public ChecksumCalculatorImpl get() {
        return provide();
    }

    public ChecksumFactory(Provider<Context> provider, Provider<MediaUriProviderImpl> provider2) {
        this.contextProvider = provider;
        this.preferenceStoreProvider = provider2;
    }

    public ChecksumCalculatorImpl provide() {
        return newInstance(this.contextProvider.get(), this.preferenceStoreProvider.get());
    }

    public static ChecksumFactory create(Provider<Context> provider, Provider<MediaUriProviderImpl> provider2) {
        return new ChecksumFactory(provider, provider2);
    }

    public static ChecksumCalculatorImpl newInstance(Context context, MediaUriProviderImpl mediaUriProviderImpl) {
        return new ChecksumCalculatorImpl(context, mediaUriProviderImpl);
    }
}
