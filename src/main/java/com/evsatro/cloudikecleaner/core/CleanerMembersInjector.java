/*
 * Assigns dependencies straight into fields of an existing CleanerManagerImpl, with one static
 * method per field, so the manager must already be built before it is passed to each injector.
 * Nothing here checks for null or enforces a call order, and each call simply overwrites its
 * field.
 */
package com.evsatro.cloudikecleaner.core;

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.core.cleaner.CleanerController;
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition;
import com.evsatro.cloudikecleaner.utils.concurrent.Logger;

import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

public final class CleanerMembersInjector {
    public CleanerMembersInjector() {
    }

    public static void injectPreparedToWorkCondition(CleanerManagerImpl instance, PreparedToWorkCondition preparedToWorkCondition) {
        instance.preparedToWorkCondition = preparedToWorkCondition;
    }

    public static void injectPreferences(CleanerManagerImpl instance, Logger preferences) {
        // The Logger argument lands in the logger field, whatever the parameter is called.
        instance.logger = preferences;
    }

    public static void injectCleaners(CleanerManagerImpl instance, Set<Cleaner> cleaners) {
        instance.cleaners = cleaners;
    }

    public static void injectDispatcher(CleanerManagerImpl instance, CoroutineScope dispatcher) {
        instance.scope = dispatcher;
    }

    public static void injectCallback(CleanerManagerImpl instance, CleanerController callback) {
        instance.cleanerFactory = callback;
    }
}
