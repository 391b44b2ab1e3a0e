package com.evsatro.cloudikefiles.core.upload.event

/**
 * Upload event
 *
 * @property destPath Destination path of the file being uploaded
 * @property progress Upload progress
 * @property isDone Set to `true` when the task is done
 * @property isCancelled Set to `true` when the task has been cancelled
 * @property error A [Throwable] containing error details if an error occurred
 * @property filesLeft Number of files remaining
 */
data class UploaderEvent(
    val destPath: String,
    val progress: Float,
    val isDone: Boolean,
    val isCancelled: Boolean,
    val error: Throwable?,
    val filesLeft: Int
)
