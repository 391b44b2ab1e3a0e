/*
 * Configures a GenericCleaner for APK items. It passes on the injected logger, permission checker,
 * readiness condition and content repository, plus one storage permission chosen by Android
 * version. The repository's type arguments are a Flow of CleanerItem, a List of CleanerItem and a
 * Flow of DeleteResultDto.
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
 * The permission list always holds one entry, picked each time an instance is built. On API 30 (R)
 * or later it is MANAGE_EXTERNAL_STORAGE, otherwise WRITE_EXTERNAL_STORAGE; for example, SDK_INT
 * 29 gives WRITE_EXTERNAL_STORAGE.
 */
class ApkCleaner @Inject constructor(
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
    cleanerType = CleanerType.APK
) {

}
