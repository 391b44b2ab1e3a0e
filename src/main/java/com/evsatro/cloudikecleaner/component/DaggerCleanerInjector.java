package com.evsatro.cloudikecleaner.component;

import com.evsatro.cloudikecleaner.core.CleanerManagerImpl;
import com.evsatro.cloudikecleaner.core.CleanerMembersInjector;

import dagger.a.e;

public final class DaggerCleanerInjector implements CleanerInjector {
  private final CleanerComponent component;

  private DaggerCleanerInjector(CleanerComponent componentParam) {
    this.component = componentParam;

  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(CleanerManagerImpl app) {
    injectCleanerManagerImpl(app);
  }

  /**
   * Fills five CleanerManagerImpl members from the component at inject time. Note that the Logger
   * goes into injectPreferences and the CleanerScheduler into injectCallback.
   */
  private CleanerManagerImpl injectCleanerManagerImpl(CleanerManagerImpl instance) {
    CleanerMembersInjector.injectPreparedToWorkCondition(instance, e.c(component.getPreparedCondition()));
    CleanerMembersInjector.injectPreferences(instance, e.c(component.getLogger()));
    CleanerMembersInjector.injectCleaners(instance, e.c(component.getCleaners()));
    CleanerMembersInjector.injectDispatcher(instance, e.c(component.getScope()));
    CleanerMembersInjector.injectCallback(instance, e.c(component.getCleaner()));
    return instance;
  }

  public static final class Builder {
    private CleanerComponent component;

    private Builder() {
    }

    public Builder component(CleanerComponent component) {
      this.component = e.a(component);
      return this;
    }

    /**
     * The component has no default, so component() must be called before build().
     */
    public CleanerInjector build() {
      e.a(component, CleanerComponent.class);
      return new DaggerCleanerInjector(component);
    }
  }
}
