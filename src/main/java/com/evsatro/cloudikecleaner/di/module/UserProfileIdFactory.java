/*
 * Supplies a String from NetworkModule.getUserProfileId. It follows the same get(), createString,
 * provideString path as the token factory and reads the module again on each call.
 */
package com.evsatro.cloudikecleaner.di.module;

public final class UserProfileIdFactory implements dagger.internal.Factory {
    private final NetworkModule appModule;

    @Override
    public Object get() {
        return createString();
    }

    public UserProfileIdFactory(NetworkModule appModule) {
        this.appModule = appModule;
    }

    public String createString() {
        return provideString(this.appModule);
    }

    public static UserProfileIdFactory create(NetworkModule appModule) {
        return new UserProfileIdFactory(appModule);
    }

    public static String provideString(NetworkModule appModule) {
        // A null profile id from the module throws NullPointerException here.
        return dagger.internal.Preconditions.checkNotNullFromProvides(appModule.getUserProfileId());
    }
}
