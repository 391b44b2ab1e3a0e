/*
 * Suspending contract that checks one non-null content value and returns a result of the
 * implementer's chosen type.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors

interface BackendPhotoInspector<Content : Any, Result> {
    suspend fun validate(element: Content): Result
}
