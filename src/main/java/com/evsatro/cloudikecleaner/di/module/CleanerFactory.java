/*
 * Dagger factory for the Cleaner returned by CleanerModule.provideDownloadCleaner, built from a
 * logger, a permission checker, a prepared-to-work condition and a content repository. get() reads
 * all four providers each call and passes them to the static provideCleaner, which can also be
 * used directly with ready values. Nothing is cached here; DaggerCleanerComponent wraps this
 * factory in DoubleCheck so one cleaner is made.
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

import kotlinx.coroutines.flow.Flow;

public final class CleanerFactory implements dagger.internal.Factory {
    private final CleanerModule module;

    private final Provider<Logger> utilsProvider;

    /**
     * Typed PermissionChecker and passed to the module as the imageLoader argument.
     */
    private final Provider<PermissionChecker> imageLoaderProvider;

    private final Provider<PreparedToWorkCondition> workConditionProvider;

    /**
     * Shares its generic type with the repository input of CleanerJobFactory, so which repository
     * lands here depends only on the caller; DaggerCleanerComponent passes flowProvider, which
     * wraps DownloadsLegacyRepository.
     */
    private final Provider<ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>>> flowProvider;

    public CleanerFactory(
            CleanerModule module,
            Provider<Logger> utilsProvider,
            Provider<PermissionChecker> imageLoaderProvider,
            Provider<PreparedToWorkCondition> workConditionProvider,
            Provider<ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>>> flowProvider) {
        this.module = module;
        this.utilsProvider = utilsProvider;
        this.imageLoaderProvider = imageLoaderProvider;
        this.workConditionProvider = workConditionProvider;
        this.flowProvider = flowProvider;
    }

    /**
     * Raw Factory, so the cleaner is returned as Object and typed by the Provider field that holds
     * this factory.
     */
    @Override
    public Object get() {
        return provideCleaner();
    }

    /**
     * Reads every provider on each call, in argument order; any caching comes from the providers
     * themselves.
     */
    public Cleaner provideCleaner() {
        return provideCleaner(
                module,
                utilsProvider.get(),
                imageLoaderProvider.get(),
                workConditionProvider.get(),
                flowProvider.get());
    }

    /**
     * Stores the providers only; no value is read until get is called.
     */
    public static CleanerFactory create(
            CleanerModule module,
            Provider<Logger> utilsProvider,
            Provider<PermissionChecker> imageLoaderProvider,
            Provider<PreparedToWorkCondition> workConditionProvider,
            Provider<ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>>> flowProvider) {
        return new CleanerFactory(
                module, utilsProvider, imageLoaderProvider, workConditionProvider, flowProvider);
    }

    public static Cleaner provideCleaner(
            CleanerModule instance,
            Logger utils,
            PermissionChecker imageLoader,
            PreparedToWorkCondition preparedCondition,
            ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>> flow) {
        // A null from provideDownloadCleaner throws NullPointerException here instead of reaching
        // a caller.
        return dagger.internal.Preconditions.checkNotNullFromProvides(
                instance.provideDownloadCleaner(
                        utils,
                        imageLoader,
                        preparedCondition,
                        flow));
    }
}
