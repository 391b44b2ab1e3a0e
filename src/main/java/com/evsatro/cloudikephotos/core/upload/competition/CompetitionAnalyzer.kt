/*
 * Contract shared by both competition roles: a replayable stream of the reasons that currently
 * block uploading.
 */
package com.evsatro.cloudikephotos.core.upload.competition

import com.evsatro.cloudikephotos.core.upload.UploadStatus
import io.reactivex.subjects.BehaviorSubject

interface CompetitionAnalyzer {
    val reasons: BehaviorSubject<List<UploadStatus.Reason>>
}
