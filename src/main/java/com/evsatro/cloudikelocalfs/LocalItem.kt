/*
 * Describes one local file by name, path, type, modification time in milliseconds, size and
 * rights, and maps MIME type prefixes to a file type.
 */
package com.evsatro.cloudikelocalfs

class LocalItem(
    private var name: String,
    val path: String,
    val type: FileType,
    private val modifiedTime: Long,
    private val size: Long,
    private val rights: String,
) {
    enum class FileType {
        IMAGE,
        VIDEO,
        AUDIO,
        TEXT,
        APPLICATION,
        DIR,
        PREVIOUS,
        OTHER,
        FILE;

        companion object FileTypeCompanion {
            fun fromMimeType(mimeType: String): FileType {
                // Prefixes are checked in this order, so "image/jpeg" gives IMAGE, "font/ttf"
                // falls through to OTHER, and an empty string gives DIR.
                return if (mimeType == "") return DIR
                else if (mimeType.startsWith("image")) return IMAGE
                else if (mimeType.startsWith("video")) return VIDEO
                else if (mimeType.startsWith("application")) return APPLICATION
                else if (mimeType.startsWith("audio")) return AUDIO
                else if (mimeType.startsWith("text")) return TEXT
                else return OTHER
            }
        }
    }
}
