/*
 * Outcome of one item's deletion attempt, chosen per file by ApkRepository.
 */
package com.evsatro.cloudikecleaner.core.data.types

enum class DeleteStatus {
    SUCCESS, NOT_EXIST, ERROR, UNKNOWN;
}
