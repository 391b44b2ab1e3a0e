package com.evsatro.cloudikecleaner.di.module;

import kotlinx.coroutines.ap;

/**
 * Supplies the ap from NetworkModule.provideCleanerScope, which is called again on every get().
 */
public final class DispatcherFactory implements dagger.a.b {
    private final NetworkModule appModule;

    @Override
    public Object get() {
        return createDispatcher();
    }

    public DispatcherFactory(NetworkModule appModule) {
        this.appModule = appModule;
    }

    public ap createDispatcher() {
        return provideDispatcher(this.appModule);
    }

    public static DispatcherFactory create(NetworkModule appModule) {
        return new DispatcherFactory(appModule);
    }

    public static ap provideDispatcher(NetworkModule appModule) {
        // The value passes through dagger.a.e.b before it is returned.
        return dagger.a.e.b(appModule.provideCleanerScope());
    }
}
