/*
 * Builds a two-layer photo inspection chain: a backend validator mapping a String to a Boolean
 * using the token, profile id and PhotosApi, and a media-node inspector that wraps that validator
 * together with a checksum calculator and a parallel count.
 */
package com.evsatro.cloudikecleaner.di.module

import com.evsatro.cloudikecleaner.core.api.PhotosApi
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspector
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspectorImpl
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.MediaNodeInspector
import com.evsatro.cloudikecleaner.core.data.dto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.core.data.dto.MediaNodeDto
import com.evsatro.cloudikecleaner.utils.checksum.ChecksumCalculator
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class InspectorModule {

    @Provides
    fun provideBackendPhotoValidator(
        @Named(NetworkModule.TOKEN_KEY) token: String,
        @Named(NetworkModule.USER_PROFILE_ID_KEY) userProfileId: String,
        service: PhotosApi,
        logger: Logger
    ): BackendPhotoInspector<String, Boolean> =
        BackendPhotoInspectorImpl(token, userProfileId, service, logger)

    /**
     * Dagger picks the validator by its generic type BackendPhotoInspector<String, Boolean>;
     * parallelCount is the available processor count supplied by NetworkModule.
     */
    @Provides
    fun provideChecksumPhotoInspector(
        logger: Logger,
        backendPhotoValidator: BackendPhotoInspector<String, Boolean>,
        checksumCalculator: ChecksumCalculator,
        @Named(NetworkModule.CPU_COUNT_KEY) parallelCount: Int
    ): BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>?> =
        MediaNodeInspector(logger, backendPhotoValidator, checksumCalculator, parallelCount)

}
