/*
 * Supplies a String from NetworkModule.getToken through get(), createString and the static
 * provideString, reading the module again on each call.
 */
package com.evsatro.cloudikecleaner.di.module;

public final class TokenFactory implements dagger.internal.Factory {
    private final NetworkModule appModule;

    @Override
    public Object get() {
        return createString();
    }

    public TokenFactory(NetworkModule appModule) {
        this.appModule = appModule;
    }

    public String createString() {
        return provideString(this.appModule);
    }

    public static TokenFactory create(NetworkModule appModule) {
        return new TokenFactory(appModule);
    }

    public static String provideString(NetworkModule appModule) {
        // A null from getToken throws NullPointerException instead of being returned.
        return dagger.internal.Preconditions.checkNotNullFromProvides(appModule.getToken());
    }
}
