/*
 * Shows a list of FolderData as one TextView each, with the text set to a shortened folder name.
 * Assigning folders rebinds every cell. Padding depends on where a cell sits and on
 * firstItemPadded. Each cell is handed to the optional ItemInteractionController together with its
 * folder and path.
 */
package com.evsatro.evsatro.ui.files.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.FolderData
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.dpToPx
import com.vestel.cloud.R

class FolderPathAdapter : RecyclerView.Adapter<FolderPathAdapter.FolderPathViewHolder>() {

	var firstItemPadded = false

	var itemInteractionController: ItemInteractionController? = null

	var folders: List<FolderData> = emptyList()
		set(value) {
			field = value
			notifyDataSetChanged()
		}

	class FolderPathViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {

		fun bind(
			data: List<FolderData>,
			position: Int,
			firstItemPadded: Boolean,
			itemInteractionController: ItemInteractionController?
		) {
			val folderData: FolderData = data[position]
			val item = folderData.name
			// name is force-unwrapped, so a FolderData with a null name throws here.
			val name = FilesHelper.abbreviateName(item!!)
			textView.text = name

			// Example with three folders and firstItemPadded false: the start/end padding is
			// 0/small, then small/small, then small/0. A single folder gets 0 end padding, and 0
			// or large start padding.
			val paddingStart = when {
				position == 0 && firstItemPadded -> largePadding
				position == 0 -> 0
				else -> smallPadding
			}
			val paddingEnd = if (position == data.size - 1) 0 else smallPadding

			textView.setPadding(
				paddingStart,
				0,
				paddingEnd,
				0
			)

			itemInteractionController?.let {
				// Binds the cell with the FolderData itself and its path.
				itemInteractionController.bindView(textView, position, folderData, folderData.path)
			}
		}
	}

	override fun onBindViewHolder(holder: FolderPathViewHolder, position: Int) {
		holder.bind(folders, position, firstItemPadded, itemInteractionController)
	}

	override fun getItemCount() = folders.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderPathViewHolder {
		val view =
			LayoutInflater.from(parent.context).inflate(R.layout.current_folder_widget_item, parent, false) as TextView
		return FolderPathViewHolder(view)
	}

	companion object {
		/**
		 * Converted once, when the companion object is initialized.
		 */
		private val smallPadding = 10.dpToPx()
		private val largePadding = 16.dpToPx()
	}
}
