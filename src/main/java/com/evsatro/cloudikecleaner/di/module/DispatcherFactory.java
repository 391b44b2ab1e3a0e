package com.evsatro.cloudikecleaner.di.module;

import kotlinx.coroutines.CoroutineScope;

/**
 * Supplies the CoroutineScope from NetworkModule.provideCleanerScope, which is called again on every get().
 */
public final class DispatcherFactory implements dagger.internal.Factory {
    private final NetworkModule appModule;

    @Override
    public Object get() {
        return createDispatcher();
    }

    public DispatcherFactory(NetworkModule appModule) {
        this.appModule = appModule;
    }

    public CoroutineScope createDispatcher() {
        return provideDispatcher(this.appModule);
    }

    public static DispatcherFactory create(NetworkModule appModule) {
        return new DispatcherFactory(appModule);
    }

    public static CoroutineScope provideDispatcher(NetworkModule appModule) {
        // The value passes through Preconditions.checkNotNullFromProvides before it is returned.
        return dagger.internal.Preconditions.checkNotNullFromProvides(appModule.provideCleanerScope());
    }
}
