/*
 * Abstract component types that DaggerApplicationComponent extends. Each joins Hilt's component
 * interfaces and entry points to a builder interface of its own.
 */
package com.evsatro.evsatro;

import javax.inject.Singleton;

public final class HiltComponents {

    /**
     * ViewModelCImpl extends this; the factories entry point requires getHiltViewModelMap.
     */
    public abstract static class FragmentComponent implements dagger.hilt.internal.GeneratedComponent,
            dagger.hilt.android.components.ViewModelComponent,
            dagger.hilt.android.internal.lifecycle.HiltViewModelFactory.ViewModelFactoriesEntryPoint {

        interface Builder extends dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
        }

    }

    /**
     * ActivityCImpl extends this. NavActivityInjector requires injectNavActivity, and the entry
     * points require the view-model factory and viewComponentBuilder.
     */
    public abstract static class ActivityComponent implements com.evsatro.evsatro.ui.NavActivityInjector,
            dagger.hilt.internal.GeneratedComponent,
            dagger.hilt.android.components.ActivityComponent,
            dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint,
            dagger.hilt.android.internal.managers.ViewComponentManager.ViewComponentBuilderEntryPoint {

        interface Builder extends dagger.hilt.android.internal.builders.ActivityComponentBuilder {
        }

    }

    /**
     * FragmentCImpl extends this; FragmentCBuilder implements its Builder and builds from a View.
     */
    public abstract static class ServiceComponent implements dagger.hilt.internal.GeneratedComponent, dagger.hilt.android.components.ViewComponent {

        interface Builder extends dagger.hilt.android.internal.builders.ViewComponentBuilder {
        }

    }

    /**
     * ActivityRetainedCImpl extends this; the entry point requires activityComponentBuilder.
     */
    public abstract static class ActivityRetainedComponent implements dagger.hilt.internal.GeneratedComponent,
            dagger.hilt.android.components.ActivityRetainedComponent,
            dagger.hilt.android.internal.managers.ActivityComponentManager.ActivityComponentBuilderEntryPoint {

        interface Builder extends dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
        }

    }

    /**
     * AppBase creates this component from an application context module. Hilt's retained-component
     * entry points (ActivityRetainedComponentManager's nested interfaces) are not visible outside
     * Hilt's package, so their methods stand here and in ActivityRetainedComponent without them.
     */
    @Singleton
    public abstract static class ApplicationComponent implements AppInjector, dagger.hilt.internal.GeneratedComponent {
    }

}
