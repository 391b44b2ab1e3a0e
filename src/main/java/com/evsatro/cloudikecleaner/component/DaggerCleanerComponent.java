/*
 * Assembles the cleaner object graph by hand from three modules and exposes its roots through the
 * CleanerComponent getters. The Builder requires a NetworkModule and defaults the other two
 * modules, and the private constructor runs initialize once to fill every provider field in
 * dependency order. Most fields wrap their factory in DoubleCheck, so each object is made on its
 * first get() and reused for the life of this component. The four cleaners and the controller
 * share one Logger and one PreparedToWorkCondition, and the four cleaners also share one
 * PermissionChecker.
 */
package com.evsatro.cloudikecleaner.component;

import android.content.Context;

import com.evsatro.cloudikecleaner.core.api.PhotosApi;
import com.evsatro.cloudikecleaner.core.api.model.AppInterceptor;
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.core.cleaner.CleanerController;
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspector;
import com.evsatro.cloudikecleaner.core.data.items.CleanerItem;
import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto;
import com.evsatro.cloudikecleaner.core.data.dto.LocalMediaFileDto;
import com.evsatro.cloudikecleaner.core.data.dto.MediaNodeDto;
import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus;
import com.evsatro.cloudikecleaner.core.repository.ApkRepository;
import com.evsatro.cloudikecleaner.core.repository.ContentRepository;
import com.evsatro.cloudikecleaner.core.repository.DownloadsLegacyRepository;
import com.evsatro.cloudikecleaner.core.repository.FileRepositoryFactory;
import com.evsatro.cloudikecleaner.core.repository.LibraryPhotoRepository;
import com.evsatro.cloudikecleaner.core.repository.LocalRepositoryFactory;
import com.evsatro.cloudikecleaner.core.repository.MediaRepositoryFactory;
import com.evsatro.cloudikecleaner.core.repository.ScanRepositoryFactory;
import com.evsatro.cloudikecleaner.core.repository.ThumbnailRepository;
import com.evsatro.cloudikecleaner.di.module.ApiServiceFactory;
import com.evsatro.cloudikecleaner.di.module.ChecksumInspectorFactory;
import com.evsatro.cloudikecleaner.di.module.CleanerFactory;
import com.evsatro.cloudikecleaner.di.module.CleanerJobFactory;
import com.evsatro.cloudikecleaner.di.module.CleanerModule;
import com.evsatro.cloudikecleaner.di.module.ContextFactory;
import com.evsatro.cloudikecleaner.di.module.DispatcherFactory;
import com.evsatro.cloudikecleaner.di.module.TokenFactory;
import com.evsatro.cloudikecleaner.di.module.HttpClientFactory;
import com.evsatro.cloudikecleaner.di.module.InspectorModule;
import com.evsatro.cloudikecleaner.di.module.IntegerFactory;
import com.evsatro.cloudikecleaner.di.module.InterceptorsFactory;
import com.evsatro.cloudikecleaner.di.module.NetworkModule;
import com.evsatro.cloudikecleaner.di.module.PhotoCleanerFactory;
import com.evsatro.cloudikecleaner.di.module.PhotoInspectorFactory;
import com.evsatro.cloudikecleaner.di.module.PreparedToWorkConditionFactory;
import com.evsatro.cloudikecleaner.di.module.SchedulerFactory;
import com.evsatro.cloudikecleaner.di.module.UserProfileIdFactory;
import com.evsatro.cloudikecleaner.di.module.ThumbnailCleanerFactory;
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition;
import com.evsatro.cloudikecleaner.utils.android.ContextHelperFactory;
import com.evsatro.cloudikecleaner.utils.android.PermissionChecker;
import com.evsatro.cloudikecleaner.utils.android.PermissionCheckerImpl;
import com.evsatro.cloudikecleaner.utils.checksum.ChecksumCalculator;
import com.evsatro.cloudikecleaner.utils.checksum.ChecksumCalculatorImpl;
import com.evsatro.cloudikecleaner.utils.checksum.ChecksumFactory;
import com.evsatro.cloudikecleaner.utils.concurrent.Logger;
import com.evsatro.cloudikecleaner.utils.concurrent.TaskExecutorFactory;
import com.evsatro.cloudikecleaner.utils.preferences.MediaUriProvider;
import com.evsatro.cloudikecleaner.utils.preferences.PreferenceStoreFactory;

import java.util.List;
import java.util.Set;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SetBuilder;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.Flow;

public final class DaggerCleanerComponent implements CleanerComponent {
  /**
   * Single PermissionChecker handed to all four cleaner factories; it wraps imageLoaderFactory, so
   * the ContextHelperFactory output is built once.
   */
  private Provider<PermissionChecker> imageLoaderProvider;

  private Provider<Context> contextProvider;

  /**
   * Not wrapped in DoubleCheck, so no instance is cached here; it is read only through
   * imageLoaderProvider.
   */
  private Provider<PermissionCheckerImpl> imageLoaderFactory;

  /**
   * Has the same generic type as galleryFlowProvider and trashFlowProvider, so the compiler cannot
   * tell the three apart; which cleaner gets which repository depends only on which field is
   * passed to which factory in initialize.
   */
  private Provider<ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>>> flowProvider;

  private Provider<DownloadsLegacyRepository> repositoryProvider;

  private Provider<Cleaner> cleanerProvider;

  private Provider<ApkRepository> galleryRepositoryProvider;

  private Provider<ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>>> galleryFlowProvider;

  private Provider<Cleaner> galleryCleanerProvider;

  private Provider<ThumbnailRepository> trashRepositoryProvider;

  private Provider<ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>>> trashFlowProvider;

  private Provider<Cleaner> trashCleanerProvider;

  private Provider<MediaUriProvider> clockProvider;

  private Provider<LibraryPhotoRepository> syncRepositoryFactory;

  /**
   * Unlike the other three repositories, this one works with MediaNodeDto lists, single
   * LocalMediaFileDto values and DeleteStatus results; it feeds PhotoCleanerFactory alongside
   * photoInspectorProvider.
   */
  private Provider<ContentRepository<List<MediaNodeDto>, LocalMediaFileDto, DeleteStatus>> syncFlowProvider;

  private Provider<Cleaner> syncCleanerProvider;

  /**
   * baseUrlProvider and apiKeyProvider are both String-typed, so only their order in the
   * PhotoInspectorFactory.create call keeps them apart; swapping them would still compile.
   */
  private Provider<String> baseUrlProvider;

  private Provider<String> apiKeyProvider;

  private Provider<List<AppInterceptor>> interceptorsProvider;

  /**
   * Not wrapped in DoubleCheck, so no builder is cached here; it is read through apiProvider.
   */
  private Provider<okhttp3.CertificatePinner.Builder> okHttpBuilderProvider;

  private Provider<PhotosApi> apiProvider;

  private Provider<CoroutineScope> scopeProvider;

  private Provider<Logger> utilsProvider;

  private Provider<BackendPhotoInspector<String, Boolean>> duplicateInspectorProvider;

  private Provider<ChecksumCalculatorImpl> checksumFactory;

  private Provider<ChecksumCalculator> checksumProvider;

  /**
   * Boxed here but unboxed to int inside ChecksumInspectorFactory.provideInspector, so a null
   * value would throw NullPointerException there.
   */
  private Provider<Integer> threadCountProvider;

  private Provider<BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>>> photoInspectorProvider;

  private Provider<PreparedToWorkCondition> workConditionProvider;

  /**
   * Holds the CleanerController built by SchedulerFactory and returned by getCleaner; it is
   * separate from the four Cleaner providers collected in getCleaners.
   */
  private Provider<CleanerController> photoCleanerProvider;

  /**
   * Private, so instances come only from Builder.build, which makes sure all three modules are
   * non-null before initialize runs.
   */
  private DaggerCleanerComponent(CleanerModule cleanerModuleParam, NetworkModule appModuleParam,
      InspectorModule inspectorModuleParam) {
    initialize(cleanerModuleParam, appModuleParam, inspectorModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each create or DoubleCheck.provider call captures the current field values, so a field must be
   * assigned before any later line that passes it on; moving a line above its dependency would
   * hand null to a factory. The raw (Provider) casts let a factory typed to an implementation fill
   * a field typed to its interface, and the unchecked warning is suppressed for that.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final CleanerModule cleanerModuleParam,
      final NetworkModule appModuleParam, final InspectorModule inspectorModuleParam) {
    this.scopeProvider =
        DoubleCheck.provider(DispatcherFactory.create(appModuleParam));
    // The Logger comes from TaskExecutorFactory.getInstance(); the raw cast lets it fill
    // Provider<Logger>, and DoubleCheck caches one Logger for every consumer below.
    this.utilsProvider =
        DoubleCheck.provider((Provider) TaskExecutorFactory.getInstance()
        );
    // This one condition object goes to the controller, to all four cleaners and to
    // getPreparedCondition, so they all observe the same instance.
    this.workConditionProvider =
        DoubleCheck.provider(PreparedToWorkConditionFactory.create(appModuleParam));
    // Depends only on utilsProvider and workConditionProvider, so it can be wired right after
    // them, ahead of the context and repositories.
    this.photoCleanerProvider =
        DoubleCheck.provider(SchedulerFactory.create(cleanerModuleParam,
            utilsProvider,
            workConditionProvider
            ));
    this.contextProvider =
        DoubleCheck.provider(ContextFactory.create(appModuleParam));
    this.imageLoaderFactory =
        ContextHelperFactory.create(
            contextProvider
            );
    this.imageLoaderProvider =
        DoubleCheck.provider( (Provider) imageLoaderFactory
        );
    // flowProvider, assigned next, caches one DownloadsLegacyRepository exposed as a
    // ContentRepository; the cast is needed because this factory is typed to the concrete
    // repository.
    this.repositoryProvider =
        FileRepositoryFactory.create(
            utilsProvider,
            contextProvider
            );
    this.flowProvider =
        DoubleCheck.provider(
            (Provider)
            repositoryProvider
            );
    // All four cleaner factories take logger, permission checker and condition in this same order,
    // followed by their repository or, for the last one, an inspector and then the repository.
    this.cleanerProvider =
        DoubleCheck.provider(CleanerFactory.create(cleanerModuleParam,
            utilsProvider,
            imageLoaderProvider,
            workConditionProvider,
            flowProvider));
    this.galleryRepositoryProvider =
        LocalRepositoryFactory.create(
            utilsProvider
            );
    this.galleryFlowProvider =
        DoubleCheck.provider(
            (Provider)
            galleryRepositoryProvider
            );
    // CleanerJobFactory builds its cleaner through provideApkCleaner and receives
    // galleryFlowProvider, which wraps the ApkRepository from LocalRepositoryFactory.
    this.galleryCleanerProvider =
        DoubleCheck.provider(CleanerJobFactory.create(cleanerModuleParam,
            utilsProvider,
            imageLoaderProvider,
            workConditionProvider,
            galleryFlowProvider));
    this.trashRepositoryProvider =
        ScanRepositoryFactory.create(
            utilsProvider
            );
    this.trashFlowProvider =
        DoubleCheck.provider(
            (Provider)
            trashRepositoryProvider
            );
    this.trashCleanerProvider =
        DoubleCheck.provider(ThumbnailCleanerFactory.create(cleanerModuleParam,
            utilsProvider,
            imageLoaderProvider,
            workConditionProvider,
            trashFlowProvider));
    this.baseUrlProvider =
        DoubleCheck.provider(TokenFactory.create(appModuleParam));
    this.apiKeyProvider =
        DoubleCheck.provider(UserProfileIdFactory.create(appModuleParam));
    this.interceptorsProvider =
        DoubleCheck.provider(InterceptorsFactory.create(appModuleParam));
    this.okHttpBuilderProvider =
        HttpClientFactory.create(appModuleParam, interceptorsProvider);
    // PhotosApi is not cached here; it is read when duplicateInspectorProvider first builds the
    // backend inspector.
    this.apiProvider =
        ApiServiceFactory.create(appModuleParam, TaskExecutorFactory.getInstance(), okHttpBuilderProvider);
    // The arguments arrive in PhotoInspectorFactory as contextProvider, dispatcherProvider,
    // prefsProvider and utilsProvider, in that order.
    this.duplicateInspectorProvider =
        DoubleCheck.provider(PhotoInspectorFactory.create(inspectorModuleParam,baseUrlProvider,apiKeyProvider,apiProvider,utilsProvider));
    this.checksumFactory =
        ChecksumFactory.create(
            contextProvider,
            PreferenceStoreFactory.getInstance()
            );
    this.checksumProvider =
        DoubleCheck.provider(
            (Provider)
            checksumFactory
            );
    this.threadCountProvider =
        DoubleCheck.provider(IntegerFactory.create(
            appModuleParam
            ));
    // The first get() on syncCleanerProvider pulls this whole chain: checksum calculator, thread
    // count, backend inspector, PhotosApi and the OkHttp pinner builder.
    this.photoInspectorProvider =
        DoubleCheck.provider(ChecksumInspectorFactory.create(inspectorModuleParam,utilsProvider,duplicateInspectorProvider,checksumProvider,threadCountProvider));
    // The MediaUriProvider comes from PreferenceStoreFactory.getInstance(), cast and cached, and
    // becomes the third input of MediaRepositoryFactory.
    this.clockProvider =
        DoubleCheck.provider((Provider) PreferenceStoreFactory.getInstance()
        );
    this.syncRepositoryFactory =
        MediaRepositoryFactory.create(
            utilsProvider,
            contextProvider,
            clockProvider
            );
    this.syncFlowProvider =
        DoubleCheck.provider(
            (Provider)
            syncRepositoryFactory
            );
    // The only cleaner that also takes an inspector, passed between the condition and the
    // repository.
    this.syncCleanerProvider =
        DoubleCheck.provider(PhotoCleanerFactory.create(cleanerModuleParam,
            utilsProvider,
            imageLoaderProvider,
            workConditionProvider,
            photoInspectorProvider,
            syncFlowProvider));
  }

  @Override
  public CoroutineScope getScope() {
    return scopeProvider.get();
  }

  @Override
  public Logger getLogger() {
    return utilsProvider.get();
  }

  @Override
  public CleanerController getCleaner() {
    return photoCleanerProvider.get();
  }

  @Override
  public Set<Cleaner> getCleaners() {
    // Builds a new Set on each call, but its four members come from DoubleCheck providers, so
    // repeated calls return sets of the same cleaner objects; the first call builds all four
    // cleaners and their dependencies.
    return SetBuilder.<Cleaner>newSetBuilder(4).add(cleanerProvider.get()).add(galleryCleanerProvider.get()).add(trashCleanerProvider.get()).add(syncCleanerProvider.get()).build();
  }

  @Override
  public PreparedToWorkCondition getPreparedCondition() {
    return workConditionProvider.get();
  }

  /**
   * Only appModule has a setter; cleanerModule and inspectorModule are always created with their
   * no-argument constructors in build.
   */
  public static final class Builder {
    private CleanerModule cleanerModule;

    private NetworkModule appModule;

    private InspectorModule inspectorModule;

    private Builder() {
    }

    public Builder appModule(NetworkModule appModule) {
      // A null argument throws NullPointerException here, at the call, rather than later in build.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public CleanerComponent build() {
      if (cleanerModule == null) {
        this.cleanerModule = new CleanerModule();
      }
      // If appModule was never set, build throws IllegalStateException naming NetworkModule.
      Preconditions.checkBuilderRequirement(appModule, NetworkModule.class);
      if (inspectorModule == null) {
        this.inspectorModule = new InspectorModule();
      }
      // Each build call makes a separate component with its own cached objects; two components
      // share nothing that DoubleCheck holds.
      return new DaggerCleanerComponent(cleanerModule, appModule, inspectorModule);
    }
  }
}
