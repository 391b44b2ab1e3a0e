/*
 * Builds the photo Cleaner by resolving five dependencies from their providers and handing them,
 * with the CleanerModule, to providePhotoCleaner. get() calls createCleaner, which resolves every
 * provider afresh and delegates to the static provideCleaner. Every get() therefore asks the
 * module for a new result, and nothing is cached here. The static create method and the
 * constructor take the same arguments in the same order.
 */
package com.evsatro.cloudikecleaner.di.module;

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspector;
import com.evsatro.cloudikecleaner.core.data.dto.LocalMediaFileDto;
import com.evsatro.cloudikecleaner.core.data.dto.MediaNodeDto;
import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus;
import com.evsatro.cloudikecleaner.core.repository.ContentRepository;
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition;
import com.evsatro.cloudikecleaner.utils.android.PermissionChecker;
import com.evsatro.cloudikecleaner.utils.concurrent.Logger;

import java.util.List;

import javax.inject.Provider;

public final class PhotoCleanerFactory implements dagger.internal.Factory {
    /**
     * This is the module whose providePhotoCleaner does the actual construction, and the factory
     * keeps it for its whole lifetime.
     */
    private final CleanerModule module;
    private final Provider<Logger> preferencesProvider;
    private final Provider<PermissionChecker> networkMonitorProvider;
    private final Provider<PreparedToWorkCondition> preparedToWorkConditionProvider;
    /**
     * The inspector and the repository below share the element types MediaNodeDto and
     * LocalMediaFileDto, but nest the lists on opposite sides.
     */
    private final Provider<BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>>> photoInspectorProvider;
    private final Provider<ContentRepository<List<MediaNodeDto>, LocalMediaFileDto, DeleteStatus>> photoRepositoryProvider;

    /**
     * Factory is used raw, so get() returns Object, and callers that need the Cleaner type can
     * call createCleaner directly.
     */
    @Override
    public Object get() {
        return createCleaner();
    }

    public PhotoCleanerFactory(CleanerModule module, Provider<Logger> preferencesProvider, Provider<PermissionChecker> networkMonitorProvider, Provider<PreparedToWorkCondition> preparedToWorkConditionProvider, Provider<BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>>> photoInspectorProvider, Provider<ContentRepository<List<MediaNodeDto>, LocalMediaFileDto, DeleteStatus>> photoRepositoryProvider) {
        this.module = module;
        this.preferencesProvider = preferencesProvider;
        this.networkMonitorProvider = networkMonitorProvider;
        this.preparedToWorkConditionProvider = preparedToWorkConditionProvider;
        this.photoInspectorProvider = photoInspectorProvider;
        this.photoRepositoryProvider = photoRepositoryProvider;
    }

    /**
     * Java evaluates the arguments left to right, so the logger provider is resolved first and the
     * repository provider last. If any resolution throws, the later providers are not resolved and
     * no Cleaner is built.
     */
    public Cleaner createCleaner() {
        return provideCleaner(this.module, this.preferencesProvider.get(), this.networkMonitorProvider.get(), this.preparedToWorkConditionProvider.get(), this.photoInspectorProvider.get(), this.photoRepositoryProvider.get());
    }

    public static PhotoCleanerFactory create(CleanerModule module, Provider<Logger> preferencesProvider, Provider<PermissionChecker> networkMonitorProvider, Provider<PreparedToWorkCondition> preparedToWorkConditionProvider, Provider<BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>>> photoInspectorProvider, Provider<ContentRepository<List<MediaNodeDto>, LocalMediaFileDto, DeleteStatus>> photoRepositoryProvider) {
        return new PhotoCleanerFactory(module, preferencesProvider, networkMonitorProvider, preparedToWorkConditionProvider, photoInspectorProvider, photoRepositoryProvider);
    }

    /**
     * Static so callers that already hold resolved dependencies can skip the factory instance. The
     * module result passes through Preconditions.checkNotNullFromProvides before it is returned.
     */
    public static Cleaner provideCleaner(CleanerModule module, Logger preferences, PermissionChecker networkMonitor, PreparedToWorkCondition preparedToWorkCondition, BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>> photoInspector, ContentRepository<List<MediaNodeDto>, LocalMediaFileDto, DeleteStatus> photoRepository) {
        // This method takes resolved values where the constructor takes providers, in the same
        // order. A null from providePhotoCleaner throws NullPointerException.
        return dagger.internal.Preconditions.checkNotNullFromProvides(module.providePhotoCleaner(preferences, networkMonitor, preparedToWorkCondition, photoInspector, photoRepository));
    }
}
