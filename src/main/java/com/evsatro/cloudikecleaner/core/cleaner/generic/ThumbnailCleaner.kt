/*
 * Configures a GenericCleaner tagged CleanerType.THUMBNAIL. It hands the injected logger,
 * permission checker, readiness condition and content repository straight to the parent
 * constructor. It adds a one-item permission list chosen by Android version, so it differs from
 * the download and APK cleaners only in its type tag.
 */
package com.evsatro.cloudikecleaner.core.cleaner.generic

import android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Build
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.data.items.CleanerItem
import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto
import com.evsatro.cloudikecleaner.core.repository.ContentRepository
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition
import com.evsatro.cloudikecleaner.utils.android.PermissionChecker
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import kotlinx.coroutines.flow.Flow
import javax.inject.Inject

/**
 * The permission list always has one element: WRITE_EXTERNAL_STORAGE below API 30 (R) and
 * MANAGE_EXTERNAL_STORAGE from API 30 on. For example, SDK_INT 28 selects WRITE_EXTERNAL_STORAGE
 * and 30 selects MANAGE_EXTERNAL_STORAGE.
 */
class ThumbnailCleaner @Inject constructor(
    logger: Logger,
    permissionInspector: PermissionChecker,
    preparedToWorkCondition: PreparedToWorkCondition,
    repository: ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>>
): GenericCleaner(
        logger = logger,
        permissions = listOf(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) MANAGE_EXTERNAL_STORAGE
            else WRITE_EXTERNAL_STORAGE
        ),
        permissionInspector = permissionInspector,
        preparedToWorkCondition = preparedToWorkCondition,
        repository = repository,
        cleanerType = CleanerType.THUMBNAIL
    ) {

}
