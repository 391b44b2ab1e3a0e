/*
 * Dagger component graph that Hilt uses to create per-scope components. Builder creates the
 * application component from AppBase's context module. That component hands out
 * ActivityRetainedCBuilder, whose ActivityRetainedCImpl gives ActivityCBuilder, and each
 * ActivityCImpl in turn gives ViewModelCBuilder and FragmentCBuilder. Every child keeps references
 * to its parents, and the self fields pass the current component down. Objects come from
 * SwitchingProvider classes that choose what to build by an integer id; PhotosRootVM is the only
 * view model in the map.
 */
package com.evsatro.evsatro;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.evsatro.evsatro.ui.NavActivity;
import com.evsatro.evsatro.ui.photos.PhotosRootVM;
import com.evsatro.evsatro.ui.photos.PhotosRootVMKeys;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * Root of the graph. It holds the application context module, which ActivityCImpl reads to supply
 * the Application to the view-model factory.
 */
public final class DaggerApplicationComponent extends HiltComponents.ApplicationComponent {
  private final dagger.hilt.android.internal.modules.ApplicationContextModule applicationContextModule;

  /**
   * Passed to each child builder, so the static nested children can reach the root.
   */
  private final DaggerApplicationComponent self = this;

  private DaggerApplicationComponent(dagger.hilt.android.internal.modules.ApplicationContextModule applicationContextModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The body is empty, so AppBase.onCreate's inject call sets nothing on App.
   */
  @Override
  public void inject(App app) {
  }

  /**
   * Returns a new ActivityRetainedCBuilder on each call, and each build yields a separate retained
   * component.
   */
  public dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder retainedComponentBuilder() {
    return new com.evsatro.evsatro.DaggerApplicationComponent.ActivityRetainedCBuilder(self);
  }

  /**
   * Builds per-activity components; activity has to be set before build.
   */
  private static final class ActivityCBuilder implements HiltComponents.ActivityComponent.Builder {
    private final DaggerApplicationComponent appComponent;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(DaggerApplicationComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    public ActivityCBuilder activity(Activity activity) {
      // checkNotNull throws NullPointerException for a null activity, so null never reaches build.
      this.activity = dagger.internal.Preconditions.checkNotNull(activity);
      return this;
    }

    public HiltComponents.ActivityComponent build() {
      // Throws when activity() was never called.
      dagger.internal.Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(appComponent, activityRetainedCImpl, activity);
    }

  }

  /**
   * Component created for each SavedStateHandle; it binds PhotosRootVM to that handle.
   */
  private static final class ViewModelCImpl extends HiltComponents.FragmentComponent {
    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final SavedStateHandle savedStateHandle;

    private final ViewModelCImpl self = this;

    private final DaggerApplicationComponent appComponent;

    private Provider<PhotosRootVM> photosRootVmProvider;

    private ViewModelCImpl(DaggerApplicationComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam);

    }

    @SuppressWarnings("unchecked")
    private PhotosRootVM createPhotosRootVM() {
      return new PhotosRootVM(savedStateHandle);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam) {
      // Id 0 selects the PhotosRootVM case in SwitchingProvider.get.
      this.photosRootVmProvider = new SwitchingProvider<>(appComponent, activityRetainedCImpl, self, 0);

    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
      // Has one entry, keyed by PhotosRootVM's fully qualified class name. The raw cast lets
      // Provider<PhotosRootVM> fill a Provider<ViewModel> slot.
      return ImmutableMap.<String, Provider<ViewModel>>of("com.evsatro.evsatro.ui.photos.PhotosRootVM", (Provider) photosRootVmProvider);
    }

    /**
     * Defers creation until get and chooses what to create by id, so one class serves every
     * binding of the component.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final DaggerApplicationComponent appComponent;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(DaggerApplicationComponent appComponent,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.appComponent = appComponent;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.evsatro.evsatro.ui.photos.PhotosRootVM 
          return (T) viewModelCImpl.createPhotosRootVM();

          // Any id besides those wired in initialize throws AssertionError.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Retained component that owns the ActivityRetainedLifecycle and builds the activity components.
   */
  private static final class ActivityRetainedCImpl extends HiltComponents.ActivityRetainedComponent {
    private final DaggerApplicationComponent appComponent;

    private final ActivityRetainedCImpl self = this;

    /**
     * Raw provider type; getActivityRetainedLifecycle casts its result.
     */
    private Provider viewModelProvider;

    private ActivityRetainedCImpl(DaggerApplicationComponent appComponent) {
      this.appComponent = appComponent;
      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      // DoubleCheck memoizes the provider. The lifecycle object is created on the first get and
      // shared by every later call, across threads as well.
      this.viewModelProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider(appComponent, self, 0));

    }

    @Override
    public dagger.hilt.android.internal.builders.ActivityComponentBuilder activityComponentBuilder() {
      // Each call builds a fresh ActivityCBuilder that shares this retained component.
      return new com.evsatro.evsatro.DaggerApplicationComponent.ActivityCBuilder(appComponent, self);
    }

    public dagger.hilt.android.ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // Casts the provider's result to ActivityRetainedLifecycle with no check beyond the cast.
      return ((dagger.hilt.android.ActivityRetainedLifecycle) (viewModelProvider.get()));
    }

    private static final class SwitchingProvider<T> implements Provider<T> {
      private final DaggerApplicationComponent appComponent;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(DaggerApplicationComponent appComponent,
          ActivityRetainedCImpl activityRetainedCImpl, int id) {
        this.appComponent = appComponent;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Runs at most once per retained component, because of the DoubleCheck wrapper.
          return (T) dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Per-activity component. It receives the activity but keeps only its parent component
   * references.
   */
  private static final class ActivityCImpl extends HiltComponents.ActivityComponent {
    private final DaggerApplicationComponent appComponent;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl self = this;

    private ActivityCImpl(DaggerApplicationComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public void injectNavActivity(NavActivity navActivity) {
    }

    @Override
    public dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Gives Hilt's default view-model factory three things: the Application from the root's
      // context module, the view-model key set, and a fresh ViewModelCBuilder, through which each
      // SavedStateHandle gets its own ViewModelCImpl.
      return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.applicationContextModule), getViewModelKeys(), new com.evsatro.evsatro.DaggerApplicationComponent.ViewModelCBuilder(appComponent, activityRetainedCImpl));
    }

    public Set<String> getViewModelKeys() {
      // One-element key set built from PhotosRootVMKeys.provide().
      return ImmutableSet.of(PhotosRootVMKeys.provide());
    }

    @Override
    public dagger.hilt.android.internal.builders.ViewComponentBuilder viewComponentBuilder() {
      // The view-component builder handed out here is a FragmentCBuilder bound to this activity
      // component.
      return new com.evsatro.evsatro.DaggerApplicationComponent.FragmentCBuilder(appComponent, activityRetainedCImpl, self);
    }
  }

  /**
   * Builds ViewModelCImpl from a SavedStateHandle; savedStateHandle and lifecycle both set the
   * same field.
   */
  private static final class ViewModelCBuilder implements HiltComponents.FragmentComponent.Builder {
    private final DaggerApplicationComponent appComponent;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle viewModelLifecycle;

    private ViewModelCBuilder(DaggerApplicationComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    public ViewModelCBuilder lifecycle(SavedStateHandle lifecycle) {
      this.viewModelLifecycle = dagger.internal.Preconditions.checkNotNull(lifecycle);
      return this;
    }

    public HiltComponents.FragmentComponent build() {
      // Throws if no handle was set; lifecycle has already rejected a null handle through
      // checkNotNull.
      dagger.internal.Preconditions.checkBuilderRequirement(viewModelLifecycle, SavedStateHandle.class);
      return new ViewModelCImpl(appComponent, activityRetainedCImpl, viewModelLifecycle);
    }

    @Override
    public dagger.hilt.android.internal.builders.ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
      return lifecycle(handle);
    }
  }

  /**
   * Builds FragmentCImpl from a View, which has to be set before build and may not be null.
   */
  private static final class FragmentCBuilder implements HiltComponents.ServiceComponent.Builder {
    private final DaggerApplicationComponent appComponent;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private FragmentCBuilder(DaggerApplicationComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    public FragmentCBuilder view(View view) {
      this.view = dagger.internal.Preconditions.checkNotNull(view);
      return this;
    }

    public HiltComponents.ServiceComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(view, View.class);
      return new FragmentCImpl(appComponent, activityRetainedCImpl, activityCImpl, view);
    }

  }

  /**
   * Holds its three parent components and exposes no bindings of its own; it does not keep the
   * View passed in.
   */
  private static final class FragmentCImpl extends HiltComponents.ServiceComponent {
    private final DaggerApplicationComponent appComponent;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl self = this;

    private FragmentCImpl(DaggerApplicationComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl, View viewParam) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * AppBase's supplier uses this builder. applicationContextModule is required, and build throws
   * without it.
   */
  public static final class Builder {
    private dagger.hilt.android.internal.modules.ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(
        dagger.hilt.android.internal.modules.ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = dagger.internal.Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public HiltComponents.ApplicationComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(applicationContextModule, dagger.hilt.android.internal.modules.ApplicationContextModule.class);
      return new DaggerApplicationComponent(applicationContextModule);
    }
  }

  /**
   * Its one field holds the application component, which every ActivityRetainedCImpl it builds
   * receives.
   */
  private static final class ActivityRetainedCBuilder implements HiltComponents.ActivityRetainedComponent.Builder {
    private final DaggerApplicationComponent activityRetainedComponentImpl;

    private ActivityRetainedCBuilder(DaggerApplicationComponent activityRetainedComponentImpl) {
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }

    public HiltComponents.ActivityRetainedComponent build() {
      return new ActivityRetainedCImpl(activityRetainedComponentImpl);
    }

  }
}
