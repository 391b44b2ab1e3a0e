/*
 * Binds the cleaner controller and the individual cleaners, each built from the logger, permission
 * checker and readiness condition plus its own content repository. The download, APK and thumbnail
 * cleaners take repositories of the same generic type and are told apart only by the @Named key,
 * while the photo cleaner takes a differently typed repository and a media-node inspector. None of
 * the providers is scoped, so every injection builds a new instance.
 */
package com.evsatro.cloudikecleaner.di.module

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerController
import com.evsatro.cloudikecleaner.core.cleaner.CleanerManager
import com.evsatro.cloudikecleaner.core.cleaner.generic.ApkCleaner
import com.evsatro.cloudikecleaner.core.cleaner.generic.DownloadCleaner
import com.evsatro.cloudikecleaner.core.cleaner.generic.ThumbnailCleaner
import com.evsatro.cloudikecleaner.core.cleaner.photos.PhotoCleaner
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspector
import com.evsatro.cloudikecleaner.core.data.items.CleanerItem
import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto
import com.evsatro.cloudikecleaner.core.data.dto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.core.data.dto.MediaNodeDto
import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.core.repository.ContentRepository
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition
import com.evsatro.cloudikecleaner.utils.android.PermissionChecker
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import dagger.Module
import dagger.Provides
import javax.inject.Named
import kotlinx.coroutines.flow.Flow

@Module
class CleanerModule {

    /**
     * CleanerManager gets only the logger and the readiness condition; no cleaners are passed to
     * it here.
     */
    @Provides
    fun provideDefaultCleaner(
        logger: Logger,
        preparedToWorkCondition: PreparedToWorkCondition
    ): CleanerController =
        CleanerManager(logger, preparedToWorkCondition)

    @Provides
    fun provideDownloadCleaner(
        logger: Logger,
        permissionInspector: PermissionChecker,
        preparedToWorkCondition: PreparedToWorkCondition,
        @Named("DOWNLOAD_REPOSITORY_KEY")
        repository: ContentRepository<
                Flow<CleanerItem>,
                List<CleanerItem>,
                Flow<DeleteResultDto>>
    ): Cleaner =
        DownloadCleaner(logger, permissionInspector, preparedToWorkCondition, repository)

    @Provides
    fun provideApkCleaner(
        logger: Logger,
        permissionInspector: PermissionChecker,
        preparedToWorkCondition: PreparedToWorkCondition,
        @Named("APK_REPOSITORY_KEY")
        repository: ContentRepository<
                Flow<CleanerItem>,
                List<CleanerItem>,
                Flow<DeleteResultDto>>
    ): Cleaner =
        ApkCleaner(logger, permissionInspector, preparedToWorkCondition, repository)

    @Provides
    fun provideThumbnailCleaner(
        logger: Logger,
        permissionInspector: PermissionChecker,
        preparedToWorkCondition: PreparedToWorkCondition,
        @Named("THUMBNAIL_REPOSITORY_KEY")
        repository: ContentRepository<
                Flow<CleanerItem>,
                List<CleanerItem>,
                Flow<DeleteResultDto>>
    ): Cleaner =
        ThumbnailCleaner(logger, permissionInspector, preparedToWorkCondition, repository)

    /**
     * The inspector maps one MediaNodeDto to a nullable list of LocalMediaFileDto, and the
     * repository is typed by node lists, single local files and DeleteStatus; it carries no
     * qualifier, so only one binding of this exact type may exist.
     */
    @Provides
    fun providePhotoCleaner(
        logger: Logger,
        permissionInspector: PermissionChecker,
        preparedToWorkCondition: PreparedToWorkCondition,
        nodeValidator: BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>?>,
        repository: ContentRepository<List<MediaNodeDto>, LocalMediaFileDto, DeleteStatus>
    ): Cleaner =
        PhotoCleaner(
            logger, permissionInspector, preparedToWorkCondition,
            nodeValidator, repository
        )
}
