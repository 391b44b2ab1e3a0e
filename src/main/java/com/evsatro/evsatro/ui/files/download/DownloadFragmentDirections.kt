/*
 * Builds the two navigation actions out of the download screen, one to the open-with screen and
 * one to the PDF viewer, each carrying the file item. The outer class cannot be instantiated and
 * both action classes are private, so the companion factories are the only way to get them. Each
 * action pairs its action id with a Bundle holding the item under the key fileItem, the same key
 * DownloadFragmentArgs uses.
 */
package com.evsatro.evsatro.ui.files.download

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.vestel.cloud.R
import java.io.Serializable

class DownloadFragmentDirections private constructor() {
  /**
   * As a data class, two actions built for equal items compare equal.
   */
  private data class ActionFragmentDownloadToOpenWith(
    val fileItem: FileItem
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_fragment_download_to_open_with

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Follows the same Parcelable-first rule as DownloadFragmentArgs.toBundle. A FileItem that
      // is neither Parcelable nor Serializable throws only when the arguments are requested.
      if (Parcelable::class.java.isAssignableFrom(FileItem::class.java)) {
        result.putParcelable("fileItem", this.fileItem as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(FileItem::class.java)) {
        result.putSerializable("fileItem", this.fileItem as Serializable)
      } else {
        throw UnsupportedOperationException(FileItem::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  private data class ActionFragmentDownloadToPdfViewer(
    val fileItem: FileItem
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_fragment_download_to_pdf_viewer

    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(FileItem::class.java)) {
        result.putParcelable("fileItem", this.fileItem as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(FileItem::class.java)) {
        result.putSerializable("fileItem", this.fileItem as Serializable)
      } else {
        throw UnsupportedOperationException(FileItem::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    fun toOpenWithAction(fileItem: FileItem): NavDirections =
        ActionFragmentDownloadToOpenWith(fileItem)

    fun toPdfViewerAction(fileItem: FileItem): NavDirections =
        ActionFragmentDownloadToPdfViewer(fileItem)
  }
}
