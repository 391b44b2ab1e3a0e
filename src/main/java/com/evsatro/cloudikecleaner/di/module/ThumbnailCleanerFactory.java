/*
 * Resolves four dependencies from providers and passes them, with the CleanerModule, to the
 * module's thumbnail builder, returning a Cleaner. The call path is get() to createCleaner to the
 * static provideCleaner. Providers are read again on every call, so whether a dependency is reused
 * depends on how its provider was bound, not on this factory. The first three providers have the
 * same types as in the photo factory.
 */
package com.evsatro.cloudikecleaner.di.module;

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.core.data.items.CleanerItem;
import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto;
import com.evsatro.cloudikecleaner.core.repository.ContentRepository;
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition;
import com.evsatro.cloudikecleaner.utils.android.PermissionChecker;
import com.evsatro.cloudikecleaner.utils.concurrent.Logger;

import java.util.List;

import javax.inject.Provider;

/**
 * Builds the thumbnail Cleaner through CleanerModule.provideThumbnailCleaner. Unlike the photo
 * factory it takes no inspector, only one repository working on flows of CleanerItem and
 * DeleteResultDto.
 */
public final class ThumbnailCleanerFactory implements dagger.internal.Factory {
    /**
     * Passed unchanged to provideCleaner on every call.
     */
    private final CleanerModule module;
    private final Provider<Logger> preferencesProvider;
    private final Provider<PermissionChecker> networkMonitorProvider;
    private final Provider<PreparedToWorkCondition> preparedToWorkConditionProvider;
    /**
     * The repository's type arguments are a Flow of CleanerItem, then a List of CleanerItem, then
     * a Flow of DeleteResultDto, and the provider passed in must yield exactly this
     * parameterization.
     */
    private final Provider<ContentRepository<kotlinx.coroutines.flow.Flow<CleanerItem>, List<CleanerItem>, kotlinx.coroutines.flow.Flow<DeleteResultDto>>> fileRepositoryProvider;

    /**
     * Factory is used raw, so this returns Object, while createCleaner gives the typed Cleaner.
     */
    @Override
    public Object get() {
        return createCleaner();
    }

    public ThumbnailCleanerFactory(CleanerModule module, Provider<Logger> preferencesProvider, Provider<PermissionChecker> networkMonitorProvider, Provider<PreparedToWorkCondition> preparedToWorkConditionProvider, Provider<ContentRepository<kotlinx.coroutines.flow.Flow<CleanerItem>, List<CleanerItem>, kotlinx.coroutines.flow.Flow<DeleteResultDto>>> fileRepositoryProvider) {
        this.module = module;
        this.preferencesProvider = preferencesProvider;
        this.networkMonitorProvider = networkMonitorProvider;
        this.preparedToWorkConditionProvider = preparedToWorkConditionProvider;
        this.fileRepositoryProvider = fileRepositoryProvider;
    }

    public Cleaner createCleaner() {
        // The arguments are evaluated left to right, so the logger provider is resolved first and
        // the repository provider last, and an exception from one stops the rest.
        return provideCleaner(this.module, this.preferencesProvider.get(), this.networkMonitorProvider.get(), this.preparedToWorkConditionProvider.get(), this.fileRepositoryProvider.get());
    }

    public static ThumbnailCleanerFactory create(CleanerModule module, Provider<Logger> preferencesProvider, Provider<PermissionChecker> networkMonitorProvider, Provider<PreparedToWorkCondition> preparedToWorkConditionProvider, Provider<ContentRepository<kotlinx.coroutines.flow.Flow<CleanerItem>, List<CleanerItem>, kotlinx.coroutines.flow.Flow<DeleteResultDto>>> fileRepositoryProvider) {
        return new ThumbnailCleanerFactory(module, preferencesProvider, networkMonitorProvider, preparedToWorkConditionProvider, fileRepositoryProvider);
    }

    /**
     * Callers with dependencies already at hand can use this without a factory instance. The
     * result goes through Preconditions.checkNotNullFromProvides.
     */
    public static Cleaner provideCleaner(CleanerModule module, Logger preferences, PermissionChecker networkMonitor, PreparedToWorkCondition preparedToWorkCondition, ContentRepository<kotlinx.coroutines.flow.Flow<CleanerItem>, List<CleanerItem>, kotlinx.coroutines.flow.Flow<DeleteResultDto>> fileRepository) {
        // A null from provideThumbnailCleaner throws NullPointerException here rather than
        // reaching the caller.
        return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideThumbnailCleaner(preferences, networkMonitor, preparedToWorkCondition, fileRepository));
    }
}
