/*
 * Application base class that owns the injection component and injects App before
 * Application.onCreate runs. ApplicationComponentManager calls the supplier to build
 * DaggerApplicationComponent around an ApplicationContextModule for this application.
 * generatedComponent hands that component to Hilt.
 */
package com.evsatro.evsatro;

import android.app.Application;

abstract class AppBase extends Application implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    private final dagger.hilt.android.internal.managers.ApplicationComponentManager componentManager =
            new dagger.hilt.android.internal.managers.ApplicationComponentManager(new dagger.hilt.android.internal.managers.ComponentSupplier() {
                @Override
                public Object get() {
                    return DaggerApplicationComponent.builder()
                            .applicationContextModule(new dagger.hilt.android.internal.modules.ApplicationContextModule(AppBase.this))
                            .build();
                }
            });

    public final dagger.hilt.android.internal.managers.ApplicationComponentManager getComponentManager() {
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    /**
     * App.onCreate calls this first, so injection happens before Application.onCreate and before
     * App's initComponents.
     */
    @Override
    public void onCreate() {
        ((AppInjector) generatedComponent()).inject(((App) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)));
        super.onCreate();
    }
}
