package com.evsatro.evsatro.ui;

/**
 * Implemented by the activity component (HiltComponents.ActivityComponent), which injects
 * NavActivity's members.
 */
public interface NavActivityInjector {
    void injectNavActivity(NavActivity navActivity);
}
