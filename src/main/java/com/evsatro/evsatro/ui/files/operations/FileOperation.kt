/*
 * Models file actions as a closed set of variants, each carrying its target items plus, where
 * needed, a path, new name or upload source.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.evsatro.ui.files.utils.UploadSource

/**
 * Being sealed, a when over FileOperation can be exhaustive without else, so adding a variant
 * makes every such when handle it.
 */
sealed class FileOperation {
    class CreateFolder(val path: String) : FileOperation()
    class Rename(val name: String, val item: FileItem) : FileOperation()
    class DeleteItems(val items: List<FileItem>) : FileOperation()
    class MoveItems(val path: String, val items: List<FileItem>) : FileOperation()
    class CopyItems(val path: String, val items: List<FileItem>) : FileOperation()
    class ItemDetails(val item: FileItem) : FileOperation()
    class ShareItems(val items: List<FileItem>) : FileOperation()
    class ItemPreview(val item: FileItem) : FileOperation()
    class ApplyIntention(val intention: UploadSource, val items: List<FileItem>) : FileOperation()
}
