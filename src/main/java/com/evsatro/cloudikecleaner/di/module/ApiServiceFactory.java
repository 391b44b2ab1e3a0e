package com.evsatro.cloudikecleaner.di.module;

import com.evsatro.cloudikecleaner.core.api.PhotosApi;
import com.evsatro.cloudikecleaner.utils.concurrent.LoggerImpl;

import javax.inject.Provider;

/**
 * Supplies PhotosApi from NetworkModule.createService, which is given the LoggerImpl and the
 * okhttp3.CertificatePinner.Builder from their providers.
 */
public final class ApiServiceFactory implements dagger.internal.Factory {
    private final NetworkModule appModule;
    private final Provider<LoggerImpl> requestHandlerProvider;
    private final Provider<okhttp3.CertificatePinner.Builder> httpClientProvider;

    @Override
    public Object get() {
        return createApiService();
    }

    public ApiServiceFactory(NetworkModule appModule, Provider<LoggerImpl> requestHandlerProvider, Provider<okhttp3.CertificatePinner.Builder> httpClientProvider) {
        this.appModule = appModule;
        this.requestHandlerProvider = requestHandlerProvider;
        this.httpClientProvider = httpClientProvider;
    }

    public PhotosApi createApiService() {
        // The LoggerImpl is resolved before the okhttp3.CertificatePinner.Builder, and both are resolved on every call.
        // Nothing is reused between calls here.
        return provideApiService(this.appModule, this.requestHandlerProvider.get(), this.httpClientProvider.get());
    }

    public static ApiServiceFactory create(NetworkModule appModule, Provider<LoggerImpl> requestHandlerProvider, Provider<okhttp3.CertificatePinner.Builder> httpClientProvider) {
        return new ApiServiceFactory(appModule, requestHandlerProvider, httpClientProvider);
    }

    public static PhotosApi provideApiService(NetworkModule appModule, LoggerImpl requestHandler, okhttp3.CertificatePinner.Builder httpClient) {
        return dagger.internal.Preconditions.checkNotNullFromProvides(appModule.createService(requestHandler, httpClient));
    }
}
