/*
 * View model holding file items in a map keyed by any object.
 */
package com.evsatro.evsatro.ui.files

import androidx.lifecycle.ViewModel
import com.evsatro.cloudikefiles.core.dto.FileItem

class FilesRootVM : ViewModel() {

    val itemsMap = hashMapOf<Any, FileItem>()
}
