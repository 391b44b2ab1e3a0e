/*
 * Supplies the PreparedToWorkCondition from NetworkModule.providePreparedToWorkCondition, the same
 * type CleanerMembersInjector places into CleanerManagerImpl. Each get() runs createCondition and
 * then the static provideCondition, asking the module again every time.
 */
package com.evsatro.cloudikecleaner.di.module;

import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition;

public final class PreparedToWorkConditionFactory implements dagger.internal.Factory {
    private final NetworkModule appModule;

    @Override
    public Object get() {
        return createCondition();
    }

    public PreparedToWorkConditionFactory(NetworkModule appModule) {
        this.appModule = appModule;
    }

    public PreparedToWorkCondition createCondition() {
        return provideCondition(this.appModule);
    }

    public static PreparedToWorkConditionFactory create(NetworkModule appModule) {
        return new PreparedToWorkConditionFactory(appModule);
    }

    /**
     * The method takes no provider arguments, so the result depends only on the module instance
     * passed in.
     */
    public static PreparedToWorkCondition provideCondition(NetworkModule appModule) {
        // The value passes through Preconditions.checkNotNullFromProvides before it is returned.
        return dagger.internal.Preconditions.checkNotNullFromProvides(appModule.providePreparedToWorkCondition());
    }
}
