package com.evsatro.cloudikecleaner.di.module;

import com.evsatro.cloudikecleaner.core.api.model.AppInterceptor;

import java.util.List;

import javax.inject.Provider;

/**
 * Supplies an okhttp3.CertificatePinner.Builder built by NetworkModule.buildHeaders from the interceptor list that
 * interceptorsProvider gives.
 */
public final class HttpClientFactory implements dagger.internal.Factory {
    private final NetworkModule appModule;
    private final Provider<List<AppInterceptor>> interceptorsProvider;

    @Override
    public Object get() {
        return createHttpClient();
    }

    public HttpClientFactory(NetworkModule appModule, Provider<List<AppInterceptor>> interceptorsProvider) {
        this.appModule = appModule;
        this.interceptorsProvider = interceptorsProvider;
    }

    public okhttp3.CertificatePinner.Builder createHttpClient() {
        return provideHttpClient(this.appModule, this.interceptorsProvider.get());
    }

    public static HttpClientFactory create(NetworkModule appModule, Provider<List<AppInterceptor>> interceptorsProvider) {
        return new HttpClientFactory(appModule, interceptorsProvider);
    }

    /**
     * The module result is returned directly, without the Preconditions.checkNotNullFromProvides pass most of the other
     * factories use.
     */
    public static okhttp3.CertificatePinner.Builder provideHttpClient(NetworkModule appModule, List<AppInterceptor> interceptors) {
        return appModule.buildHeaders(interceptors);
    }
}
