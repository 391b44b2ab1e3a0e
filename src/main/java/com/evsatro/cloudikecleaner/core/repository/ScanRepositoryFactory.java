/*
 * Supplies ThumbnailRepository instances to Dagger from one Logger provider, kept in the field
 * schedulerProvider. get goes through provide, which reads that provider and calls newInstance.
 * newInstance always constructs a fresh repository, so nothing is cached here.
 */
package com.evsatro.cloudikecleaner.core.repository;

import com.evsatro.cloudikecleaner.utils.concurrent.Logger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScanRepositoryFactory implements Factory<ThumbnailRepository> {
    private final Provider<Logger> schedulerProvider;

    @Override
    public ThumbnailRepository get() {
        return provide();
    }

    public ScanRepositoryFactory(Provider<Logger> provider) {
        this.schedulerProvider = provider;
    }

    public ThumbnailRepository provide() {
        return newInstance(this.schedulerProvider.get());
    }

    public static ScanRepositoryFactory create(Provider<Logger> provider) {
        return new ScanRepositoryFactory(provider);
    }

    public static ThumbnailRepository newInstance(Logger logger) {
        return new ThumbnailRepository(logger);
    }
}
