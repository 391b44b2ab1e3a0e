/*
 * Kinds of cleaner; UNKNOWN is the default that BaseCleaner reports.
 */
package com.evsatro.cloudikecleaner.core.cleaner

enum class CleanerType {
    UNKNOWN,
    DOWNLOAD,
    THUMBNAIL,
    APK,
    PHOTO
}
