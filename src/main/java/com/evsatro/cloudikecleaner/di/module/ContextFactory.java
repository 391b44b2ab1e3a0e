/*
 * Supplies an Android Context from NetworkModule.provideContext. get() delegates to createContext,
 * which calls the static provideContext, so the module is asked again on every call.
 */
package com.evsatro.cloudikecleaner.di.module;

import android.content.Context;

public final class ContextFactory implements dagger.internal.Factory {
    private final NetworkModule appModule;

    @Override
    public Object get() {
        return createContext();
    }

    public ContextFactory(NetworkModule appModule) {
        this.appModule = appModule;
    }

    public Context createContext() {
        return provideContext(this.appModule);
    }

    public static ContextFactory create(NetworkModule appModule) {
        return new ContextFactory(appModule);
    }

    /**
     * A null from the module throws NullPointerException here instead of reaching the injection
     * site.
     */
    public static Context provideContext(NetworkModule appModule) {
        // Like the other wrapped bindings, the value passes through Preconditions.checkNotNullFromProvides.
        return dagger.internal.Preconditions.checkNotNullFromProvides(appModule.provideContext());
    }
}
