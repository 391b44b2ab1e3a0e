/*
 * Creates LibraryPhotoRepository objects for Dagger from three injected providers: a Logger, a
 * Context and a MediaUriProvider. get forwards to provide, which reads all three on each call and
 * passes them in that order to newInstance, which always constructs a new repository. The
 * constructor and create take the providers in the same order, with the Logger provider first.
 */
package com.evsatro.cloudikecleaner.core.repository;

import android.content.Context;

import com.evsatro.cloudikecleaner.utils.concurrent.Logger;
import com.evsatro.cloudikecleaner.utils.preferences.MediaUriProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaRepositoryFactory implements Factory<LibraryPhotoRepository> {
    private final Provider<Context> contextProvider;
    private final Provider<Logger> schedulerProvider;
    private final Provider<MediaUriProvider> settingsProvider;

    @Override
    public LibraryPhotoRepository get() {
        return provide();
    }

    public MediaRepositoryFactory(Provider<Logger> provider, Provider<Context> provider2, Provider<MediaUriProvider> provider3) {
        this.schedulerProvider = provider;
        this.contextProvider = provider2;
        this.settingsProvider = provider3;
    }

    public LibraryPhotoRepository provide() {
        // Each provider is read on every call, so the providers passed in decide whether a
        // dependency is shared; this factory does not decide that.
        return newInstance(this.schedulerProvider.get(), this.contextProvider.get(), this.settingsProvider.get());
    }

    public static MediaRepositoryFactory create(Provider<Logger> provider, Provider<Context> provider2, Provider<MediaUriProvider> provider3) {
        return new MediaRepositoryFactory(provider, provider2, provider3);
    }

    public static LibraryPhotoRepository newInstance(Logger logger, Context context, MediaUriProvider settingsProvider) {
        return new LibraryPhotoRepository(logger, context, settingsProvider);
    }
}
