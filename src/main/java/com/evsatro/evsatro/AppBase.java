package com.evsatro.evsatro;

import android.app.Application;

abstract class AppBase extends Application implements dagger.hilt.a.c {
    /**
     * The factory builds the application component from an application context module wrapping
     * AppBase.this.
     */
    private final dagger.hilt.android.internal.managers.c componentManager =
            new dagger.hilt.android.internal.managers.c(new dagger.hilt.android.internal.managers.d() {
                @Override
                public Object a() {
                    return DaggerApplicationComponent.builder()
                            .applicationContextModule(new dagger.hilt.android.internal.c.a(AppBase.this))
                            .build();
                }
            });

    public final dagger.hilt.android.internal.managers.c getComponentManager() {
        return componentManager;
    }

    @Override
    public final Object h() {
        return getComponentManager().h();
    }

    @Override
    public void onCreate() {
        ((AppInjector) h()).inject(((App) dagger.hilt.a.f.a(this)));
        super.onCreate();
    }
}
