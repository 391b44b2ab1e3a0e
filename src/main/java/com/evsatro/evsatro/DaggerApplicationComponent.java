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
 * Component tree: application, then activity-retained, then activity, then the view-model and
 * view-level components. Each child keeps references to the parents passed at construction.
 */
public final class DaggerApplicationComponent extends HiltComponents.ApplicationComponent {
  private final dagger.hilt.android.internal.c.a applicationContextModule;

  /**
   * Lets nested builders receive this component from inside instance methods.
   */
  private final DaggerApplicationComponent self = this;

  private DaggerApplicationComponent(dagger.hilt.android.internal.c.a applicationContextModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Empty because App has no injected members.
   */
  @Override
  public void inject(App app) {
  }

  @Override
  public dagger.hilt.android.internal.a.b b() {
    return new com.evsatro.evsatro.DaggerApplicationComponent.ActivityRetainedCBuilder(self);
  }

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
      this.activity = dagger.a.e.a(activity);
      return this;
    }

    public HiltComponents.ActivityComponent build() {
      dagger.a.e.a(activity, Activity.class);
      return new ActivityCImpl(appComponent, activityRetainedCImpl, activity);
    }

    /**
     * The two b overloads adapt this builder to its interfaces: b() builds, and b(Activity) stores
     * the activity.
     */
    @Override
    public dagger.hilt.android.a.a b() {
      return build();
    }

    @Override
    public dagger.hilt.android.internal.a.a b(Activity activity) {
      return activity(activity);
    }
  }

  /**
   * One instance per SavedStateHandle. It exposes exactly one view-model binding, PhotosRootVM.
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
      // No caching here: every call creates a new PhotosRootVM bound to this component's
      // SavedStateHandle.
      return new PhotosRootVM(savedStateHandle);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam) {
      // Id 0 selects PhotosRootVM in SwitchingProvider.get. A new binding needs its own id here
      // and a matching case there.
      this.photosRootVmProvider = new SwitchingProvider<>(appComponent, activityRetainedCImpl, self, 0);

    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Provider<ViewModel>> a() {
      // The map key is the fully qualified class name of PhotosRootVM. The raw Provider cast is
      // needed because Provider<PhotosRootVM> is not a Provider<ViewModel> in Java generics.
      return ImmutableMap.<String, Provider<ViewModel>>of("com.evsatro.evsatro.ui.photos.PhotosRootVM", (Provider) photosRootVmProvider);
    }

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
        // Unknown ids throw AssertionError instead of returning null.
        switch (id) {
          case 0: // com.evsatro.evsatro.ui.photos.PhotosRootVM 
          return (T) viewModelCImpl.createPhotosRootVM();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * One instance per ActivityRetainedCBuilder.build(). It holds the provider whose result b()
   * returns.
   */
  private static final class ActivityRetainedCImpl extends HiltComponents.ActivityRetainedComponent {
    private final DaggerApplicationComponent appComponent;

    private final ActivityRetainedCImpl self = this;

    private Provider viewModelProvider;

    private ActivityRetainedCImpl(DaggerApplicationComponent appComponent) {
      this.appComponent = appComponent;
      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      this.viewModelProvider = dagger.a.a.a(new SwitchingProvider(appComponent, self, 0));

    }

    @Override
    public dagger.hilt.android.internal.a.a a() {
      return new com.evsatro.evsatro.DaggerApplicationComponent.ActivityCBuilder(appComponent, self);
    }

    @Override
    public dagger.hilt.android.a_2 b() {
      // Casts the provider's result to dagger.hilt.android.a_2 with no check beyond the cast.
      return ((dagger.hilt.android.a_2) (viewModelProvider.get()));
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
          case 0: // dagger.hilt.android.a_2 
          return (T) dagger.hilt.android.internal.managers.b.b();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  private static final class ActivityCImpl extends HiltComponents.ActivityComponent {
    private final DaggerApplicationComponent appComponent;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl self = this;

    private ActivityCImpl(DaggerApplicationComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * Empty because NavActivity has no injected members from this component.
     */
    @Override
    public void injectNavActivity(NavActivity navActivity) {
    }

    @Override
    public dagger.hilt.android.internal.b.a.b a() {
      // Combines the application context module, the view-model key set and a new
      // ViewModelCBuilder sharing this activity's retained component.
      return dagger.hilt.android.internal.b.b.a(dagger.hilt.android.internal.c.b.a(appComponent.applicationContextModule), getViewModelKeys(), new com.evsatro.evsatro.DaggerApplicationComponent.ViewModelCBuilder(appComponent, activityRetainedCImpl));
    }

    public Set<String> getViewModelKeys() {
      // Holds one key, so PhotosRootVM is the only view model listed for activities.
      return ImmutableSet.of(PhotosRootVMKeys.provide());
    }

    @Override
    public dagger.hilt.android.internal.a.c c() {
      // Despite the builder's name, this builds the ServiceComponent from a View.
      return new com.evsatro.evsatro.DaggerApplicationComponent.FragmentCBuilder(appComponent, activityRetainedCImpl, self);
    }
  }

  /**
   * Returned by ActivityCImpl.a(). It builds ViewModelCImpl from a SavedStateHandle.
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
      this.viewModelLifecycle = dagger.a.e.a(lifecycle);
      return this;
    }

    public HiltComponents.FragmentComponent build() {
      dagger.a.e.a(viewModelLifecycle, SavedStateHandle.class);
      return new ViewModelCImpl(appComponent, activityRetainedCImpl, viewModelLifecycle);
    }

    /**
     * b() builds the component, and b(SavedStateHandle) stores the handle.
     */
    @Override
    public dagger.hilt.android.a.d b() {
      return build();
    }

    @Override
    public dagger.hilt.android.internal.a.d b(SavedStateHandle lifecycle) {
      return lifecycle(lifecycle);
    }
  }

  /**
   * Builds FragmentCImpl, which extends ServiceComponent, from a View.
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
      this.view = dagger.a.e.a(view);
      return this;
    }

    public HiltComponents.ServiceComponent build() {
      dagger.a.e.a(view, View.class);
      return new FragmentCImpl(appComponent, activityRetainedCImpl, activityCImpl, view);
    }

    @Override
    public dagger.hilt.android.a.c b() {
      return build();
    }

    /**
     * b() builds the component, and b(View) stores the view.
     */
    @Override
    public dagger.hilt.android.internal.a.c b(View view) {
      return view(view);
    }
  }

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
   * The private constructor makes builder() the only way to create this component.
   */
  public static final class Builder {
    private dagger.hilt.android.internal.c.a applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(
        dagger.hilt.android.internal.c.a applicationContextModule) {
      this.applicationContextModule = dagger.a.e.a(applicationContextModule);
      return this;
    }

    public HiltComponents.ApplicationComponent build() {
      dagger.a.e.a(applicationContextModule, dagger.hilt.android.internal.c.a.class);
      return new DaggerApplicationComponent(applicationContextModule);
    }
  }

  private static final class ActivityRetainedCBuilder implements HiltComponents.ActivityRetainedComponent.Builder {
    /**
     * Despite the field name, this holds the application component. It is passed to every
     * ActivityRetainedCImpl built here.
     */
    private final DaggerApplicationComponent activityRetainedComponentImpl;

    private ActivityRetainedCBuilder(DaggerApplicationComponent activityRetainedComponentImpl) {
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }

    public HiltComponents.ActivityRetainedComponent build() {
      return new ActivityRetainedCImpl(activityRetainedComponentImpl);
    }

    @Override
    public dagger.hilt.android.a.b b() {
      return build();
    }
  }
}
