/*
 * Supplies ApkRepository instances to Dagger from a single Logger provider. get forwards to
 * provide, which fetches the Logger held in schedulerProvider and hands it to newInstance.
 * newInstance always calls the constructor, so every get returns a new repository.
 */
package com.evsatro.cloudikecleaner.core.repository;

import com.evsatro.cloudikecleaner.utils.concurrent.Logger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalRepositoryFactory implements Factory<ApkRepository> {
    private final Provider<Logger> schedulerProvider;

    @Override
    public ApkRepository get() {
        return provide();
    }

    public LocalRepositoryFactory(Provider<Logger> provider) {
        this.schedulerProvider = provider;
    }

    public ApkRepository provide() {
        return newInstance(this.schedulerProvider.get());
    }

    public static LocalRepositoryFactory create(Provider<Logger> provider) {
        return new LocalRepositoryFactory(provider);
    }

    public static ApkRepository newInstance(Logger logger) {
        return new ApkRepository(logger);
    }
}
