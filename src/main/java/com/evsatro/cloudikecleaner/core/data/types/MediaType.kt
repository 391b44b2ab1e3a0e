/*
 * Two media kinds, with a lenient parse from their exact constant names.
 */
package com.evsatro.cloudikecleaner.core.data.types

import com.evsatro.logging.Logger

enum class MediaType {
    PHOTO,
    VIDEO;
    
    companion object Converter {
        /**
         * Null input gives null without logging; any unmatched text, including a case mismatch, is
         * logged and gives null.
         */
        fun fromString(value: String?): MediaType? = try {
            value?.let { valueOf(it) }
        } catch (e: IllegalArgumentException) {
            Logger.getDefaultLogger().error("PhLocalMTC", "Can't convert string '$value' to MediaType")
            null
        }
    }
}
