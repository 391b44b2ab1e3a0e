/*
 * Injects a CleanerManagerImpl from an existing CleanerComponent: the builder takes the component,
 * and inject copies five objects from its getters into the instance through
 * CleanerMembersInjector.
 */
package com.evsatro.cloudikecleaner.component;

import com.evsatro.cloudikecleaner.core.CleanerManagerImpl;
import com.evsatro.cloudikecleaner.core.CleanerMembersInjector;

import dagger.internal.Preconditions;

public final class DaggerCleanerInjector implements CleanerInjector {
  /**
   * With DaggerCleanerComponent, repeated inject calls receive the same cached objects, except the
   * Set from getCleaners, which is rebuilt on each call around the same cleaners.
   */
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
   * goes into injectPreferences and the CleanerController into injectCallback.
   */
  private CleanerManagerImpl injectCleanerManagerImpl(CleanerManagerImpl instance) {
    // Each getter result passes checkNotNullFromComponent, so a null throws NullPointerException
    // before the remaining members are injected, and the members already set stay set.
    CleanerMembersInjector.injectPreparedToWorkCondition(instance, Preconditions.checkNotNullFromComponent(component.getPreparedCondition()));
    CleanerMembersInjector.injectPreferences(instance, Preconditions.checkNotNullFromComponent(component.getLogger()));
    CleanerMembersInjector.injectCleaners(instance, Preconditions.checkNotNullFromComponent(component.getCleaners()));
    CleanerMembersInjector.injectDispatcher(instance, Preconditions.checkNotNullFromComponent(component.getScope()));
    CleanerMembersInjector.injectCallback(instance, Preconditions.checkNotNullFromComponent(component.getCleaner()));
    return instance;
  }

  public static final class Builder {
    private CleanerComponent component;

    private Builder() {
    }

    public Builder component(CleanerComponent component) {
      this.component = Preconditions.checkNotNull(component);
      return this;
    }

    public CleanerInjector build() {
      // Throws IllegalStateException if component was never called.
      Preconditions.checkBuilderRequirement(component, CleanerComponent.class);
      return new DaggerCleanerInjector(component);
    }
  }
}
