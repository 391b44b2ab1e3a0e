package com.evsatro.evsatro;

import javax.inject.Singleton;

/**
 * Abstract component types. Each nested Builder is implemented by a builder class in
 * DaggerApplicationComponent.
 */
public final class HiltComponents {

    /**
     * Implemented by ViewModelCImpl and built from a SavedStateHandle by ViewModelCBuilder.
     */
    public abstract static class FragmentComponent implements dagger.hilt.a.a,
            dagger.hilt.android.a.d,
            dagger.hilt.android.internal.b.c.a {

        interface Builder extends dagger.hilt.android.internal.a.d {
        }

    }

    public abstract static class ActivityComponent implements com.evsatro.evsatro.ui.NavActivityInjector,
            dagger.hilt.a.a,
            dagger.hilt.android.a.a,
            dagger.hilt.android.internal.b.a.a_2,
            dagger.hilt.android.internal.managers.g.b {

        interface Builder extends dagger.hilt.android.internal.a.a {
        }

    }

    /**
     * Implemented by FragmentCImpl and built from a View by FragmentCBuilder.
     */
    public abstract static class ServiceComponent implements dagger.hilt.a.a, dagger.hilt.android.a.c {

        interface Builder extends dagger.hilt.android.internal.a.c {
        }

    }

    public abstract static class ActivityRetainedComponent implements dagger.hilt.a.a,
            dagger.hilt.android.a.b,
            dagger.hilt.android.internal.managers.a.a_2,
            dagger.hilt.android.internal.managers.f {

        interface Builder extends dagger.hilt.android.internal.a.b {
        }

    }

    /**
     * AppBase creates this component from an application context module.
     */
    @Singleton
    public abstract static class ApplicationComponent implements AppInjector, dagger.hilt.a.a, dagger.hilt.android.internal.managers.e {
    }

}
