/*
 * Builds DownloadsLegacyRepository objects for Dagger from a Logger provider and a Context
 * provider. get forwards to provide, which reads both providers on every call and passes them to
 * newInstance. newInstance always calls the constructor, so each get returns a new repository.
 * create only wraps the constructor.
 */
package com.evsatro.cloudikecleaner.core.repository;

import android.content.Context;

import com.evsatro.cloudikecleaner.utils.concurrent.Logger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileRepositoryFactory implements Factory<DownloadsLegacyRepository> {
    private final Provider<Context> contextProvider;
    private final Provider<Logger> schedulerProvider;

    @Override
    public DownloadsLegacyRepository get() {
        return provide();
    }

    public FileRepositoryFactory(Provider<Logger> provider, Provider<Context> provider2) {
        this.schedulerProvider = provider;
        this.contextProvider = provider2;
    }

    public DownloadsLegacyRepository provide() {
        // The Logger from schedulerProvider goes first and the Context second, which is the
        // parameter order of newInstance.
        return newInstance(this.schedulerProvider.get(), this.contextProvider.get());
    }

    public static FileRepositoryFactory create(Provider<Logger> provider, Provider<Context> provider2) {
        return new FileRepositoryFactory(provider, provider2);
    }

    public static DownloadsLegacyRepository newInstance(Logger logger, Context context) {
        return new DownloadsLegacyRepository(logger, context);
    }
}
