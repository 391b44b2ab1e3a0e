/*
 * Generic contract for a suspending fetch and a delete of content.
 */
package com.evsatro.cloudikecleaner.core.repository

interface ContentRepository<FetchContent, RemovableContent, RemovalResult> {
    suspend fun fetch(): FetchContent

    suspend fun delete(item: RemovableContent): RemovalResult
}
