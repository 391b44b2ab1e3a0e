/*
 * Dagger factory for the BackendPhotoInspector that maps String to Boolean, built by
 * InspectorModule.provideBackendPhotoValidator from two strings, a PhotosApi and a Logger. get()
 * reads each provider and delegates to the static provideInspector, which can also take ready
 * values. Nothing is cached here; DaggerCleanerComponent wraps it in DoubleCheck.
 */
package com.evsatro.cloudikecleaner.di.module;

import com.evsatro.cloudikecleaner.core.api.PhotosApi;
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspector;
import com.evsatro.cloudikecleaner.utils.concurrent.Logger;

import javax.inject.Provider;

public final class PhotoInspectorFactory implements dagger.internal.Factory {
    private final InspectorModule module;

    /**
     * contextProvider and dispatcherProvider are both String providers, so the argument order in
     * create alone decides which string the module receives first; DaggerCleanerComponent passes
     * baseUrlProvider first and apiKeyProvider second.
     */
    private final Provider<String> contextProvider;

    private final Provider<String> dispatcherProvider;

    /**
     * Delivers the PhotosApi that the module receives as prefs.
     */
    private final Provider<PhotosApi> prefsProvider;

    private final Provider<Logger> utilsProvider;

    public PhotoInspectorFactory(
            InspectorModule module,
            Provider<String> contextProvider,
            Provider<String> dispatcherProvider,
            Provider<PhotosApi> prefsProvider,
            Provider<Logger> utilsProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.prefsProvider = prefsProvider;
        this.utilsProvider = utilsProvider;
    }

    @Override
    public Object get() {
        return provideInspector();
    }

    /**
     * Reads all four providers on every call; in DaggerCleanerComponent this runs once, because
     * the result is cached by DoubleCheck.
     */
    public BackendPhotoInspector<String, Boolean> provideInspector() {
        return provideInspector(
                module,
                contextProvider.get(),
                dispatcherProvider.get(),
                prefsProvider.get(),
                utilsProvider.get());
    }

    public static PhotoInspectorFactory create(
            InspectorModule module,
            Provider<String> contextProvider,
            Provider<String> dispatcherProvider,
            Provider<PhotosApi> prefsProvider,
            Provider<Logger> utilsProvider) {
        return new PhotoInspectorFactory(
                module, contextProvider, dispatcherProvider, prefsProvider, utilsProvider);
    }

    public static BackendPhotoInspector<String, Boolean> provideInspector(
            InspectorModule instance,
            String context,
            String dispatcher,
            PhotosApi prefs,
            Logger utils) {
        // A null from provideBackendPhotoValidator throws NullPointerException here.
        return dagger.internal.Preconditions.checkNotNullFromProvides(
                instance.provideBackendPhotoValidator(
                        context,
                        dispatcher,
                        prefs,
                        utils));
    }
}
