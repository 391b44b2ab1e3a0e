/*
 * Supplies the AppInterceptor list from NetworkModule.provideHeaders. get() goes through
 * createInterceptors to the static provideInterceptors, calling the module afresh on each call.
 */
package com.evsatro.cloudikecleaner.di.module;

import com.evsatro.cloudikecleaner.core.api.model.AppInterceptor;

import java.util.List;

public final class InterceptorsFactory implements dagger.internal.Factory {
    private final NetworkModule appModule;

    @Override
    public Object get() {
        return createInterceptors();
    }

    public InterceptorsFactory(NetworkModule appModule) {
        this.appModule = appModule;
    }

    public List<AppInterceptor> createInterceptors() {
        return provideInterceptors(this.appModule);
    }

    public static InterceptorsFactory create(NetworkModule appModule) {
        return new InterceptorsFactory(appModule);
    }

    /**
     * Returned directly, with no Preconditions.checkNotNullFromProvides pass.
     */
    public static List<AppInterceptor> provideInterceptors(NetworkModule appModule) {
        // Whatever provideHeaders returns, null included, reaches the caller unchanged, and no
        // copy of the list is made here.
        return appModule.provideHeaders();
    }
}
