package com.evsatro.cloudikecleaner.di.module;

/**
 * Supplies NetworkModule.getCpuCount as an Integer binding.
 */
public final class IntegerFactory implements dagger.internal.Factory {
    private final NetworkModule appModule;

    @Override
    public Object get() {
        return createInteger();
    }

    public IntegerFactory(NetworkModule appModule) {
        this.appModule = appModule;
    }

    public Integer createInteger() {
        return provideInteger(this.appModule);
    }

    public static IntegerFactory create(NetworkModule appModule) {
        return new IntegerFactory(appModule);
    }

    /**
     * A primitive int can't be null and is returned without the Preconditions.checkNotNullFromProvides pass. createInteger
     * boxes it.
     */
    public static int provideInteger(NetworkModule appModule) {
        return appModule.getCpuCount();
    }
}
