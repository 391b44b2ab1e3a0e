/*
 * Configures a GenericCleaner tagged CleanerType.DOWNLOAD. It forwards the injected logger,
 * permission checker, readiness condition and repository unchanged, and adds one storage
 * permission chosen from the running Android version. Apart from its type tag, its setup matches
 * the APK and thumbnail cleaners.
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
 * The single permission is MANAGE_EXTERNAL_STORAGE when SDK_INT is at least R (API 30), otherwise
 * WRITE_EXTERNAL_STORAGE. For example, a device on API 33 gets MANAGE_EXTERNAL_STORAGE.
 */
class DownloadCleaner @Inject constructor(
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
    cleanerType = CleanerType.DOWNLOAD
) {

}
