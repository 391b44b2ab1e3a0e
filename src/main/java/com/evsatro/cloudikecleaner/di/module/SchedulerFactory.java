/*
 * Dagger factory for the CleanerController: get() reads the logger and condition providers and
 * hands them through the static provideScheduler to CleanerModule.provideDefaultCleaner, rejecting
 * a null result.
 */
package com.evsatro.cloudikecleaner.di.module;

import com.evsatro.cloudikecleaner.core.cleaner.CleanerController;
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition;
import com.evsatro.cloudikecleaner.utils.concurrent.Logger;

import javax.inject.Provider;

/**
 * Builds the CleanerController through provideDefaultCleaner. It needs only the Logger and the
 * PreparedToWorkCondition, with no repository or permission checker.
 */
public final class SchedulerFactory implements dagger.internal.Factory {
    private final CleanerModule module;

    private final Provider<Logger> utilsProvider;

    /**
     * In DaggerCleanerComponent this is the same cached condition given to the four cleaners, so
     * the controller and the cleaners observe one object.
     */
    private final Provider<PreparedToWorkCondition> workConditionProvider;

    public SchedulerFactory(
            CleanerModule module,
            Provider<Logger> utilsProvider,
            Provider<PreparedToWorkCondition> workConditionProvider) {
        this.module = module;
        this.utilsProvider = utilsProvider;
        this.workConditionProvider = workConditionProvider;
    }

    @Override
    public Object get() {
        return provideScheduler();
    }

    /**
     * Reads both providers on every call; no controller is cached here, and DaggerCleanerComponent
     * supplies the caching through DoubleCheck.
     */
    public CleanerController provideScheduler() {
        return provideScheduler(
                module,
                utilsProvider.get(),
                workConditionProvider.get());
    }

    public static SchedulerFactory create(
            CleanerModule module,
            Provider<Logger> utilsProvider,
            Provider<PreparedToWorkCondition> workConditionProvider) {
        return new SchedulerFactory(module, utilsProvider, workConditionProvider);
    }

    public static CleanerController provideScheduler(
            CleanerModule instance,
            Logger utils,
            PreparedToWorkCondition preparedCondition) {
        // checkNotNullFromProvides throws NullPointerException if provideDefaultCleaner returns
        // null.
        return dagger.internal.Preconditions.checkNotNullFromProvides(
                instance.provideDefaultCleaner(
                        utils,
                        preparedCondition));
    }
}
