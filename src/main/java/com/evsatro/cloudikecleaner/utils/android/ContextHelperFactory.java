/*
 * Builds PermissionCheckerImpl objects for Dagger from an injected Context provider. get delegates
 * to provide, which fetches the Context and passes it to newInstance. Each call constructs a new
 * PermissionCheckerImpl, so any reuse has to come from a wrapper such as DoubleCheck around this
 * factory.
 */
package com.evsatro.cloudikecleaner.utils.android;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextHelperFactory implements Factory<PermissionCheckerImpl> {
    private final Provider<Context> contextProvider;

    @Override
    public PermissionCheckerImpl get() {
        return provide();
    }

    public ContextHelperFactory(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    public PermissionCheckerImpl provide() {
        return newInstance(this.contextProvider.get());
    }

    public static ContextHelperFactory create(Provider<Context> provider) {
        return new ContextHelperFactory(provider);
    }

    public static PermissionCheckerImpl newInstance(Context context) {
        return new PermissionCheckerImpl(context);
    }
}
