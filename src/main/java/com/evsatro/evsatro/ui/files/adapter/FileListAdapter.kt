/*
 * Shows FileItem rows in a RecyclerView, picking each row's icon, badges and controls from the
 * item's state and from two modes shared by the whole adapter. AdapterSettings holds selectionMode
 * and transferMode. startSelection and startTransferMode each set one mode, clear the other and
 * rebind every row. onBindViewHolder hands the item, position, callbacks, controller and settings
 * to FileViewHolder.bind. bind resets every view each time, because holders are reused. Selection
 * state is kept by ItemInteractionController and keyed by item path, so setAllSelected only
 * forwards paths.
 */
package com.evsatro.evsatro.ui.files.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.glide.GlideHelper
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.ui.files.utils.FileItemDiffCallback
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.files.utils.hasPublicHash
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.vestel.cloud.R

class FileListAdapter : RecyclerView.Adapter<FileListAdapter.FileViewHolder>() {
	/**
	 * Every holder gets this same instance by reference. The mode setters change it in place and
	 * then call notifyDataSetChanged so rows already on screen pick up the new mode.
	 */
	private val adapterSettings = AdapterSettings()
	var onItemClick: ((FileItem) -> Unit)? = null
	var onMenuClick: ((FileItem) -> Unit)? = null

	/**
	 * Only updateItems can replace this list, so hasFileWithName and setAllSelected always read
	 * the list that was last supplied.
	 */
	var items = listOf<FileItem>()
		private set
	var itemInteractionController: ItemInteractionController? = null

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
		val view =
			LayoutInflater.from(parent.context).inflate(R.layout.files_list_item, parent, false)
		return FileViewHolder(view)
	}

	override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
		val item = this.items[position]
		holder.bind(
			item,
			position,
			itemInteractionController,
			onItemClick,
			onMenuClick,
			adapterSettings
		)
	}

	override fun getItemCount() = this.items.size

	@Synchronized
	fun updateItems(newList: List<FileItem>) {
		val fileItemDiffCallback = FileItemDiffCallback(this.items, newList)
		val diffResult = DiffUtil.calculateDiff(fileItemDiffCallback)
		diffResult.dispatchUpdatesTo(this)
		this.items = newList
		notifyDataSetChanged()
	}

	class AdapterSettings(
		var transferMode: Boolean = false,
		var selectionMode: Boolean = false
	)

	fun startSelection() {
		adapterSettings.selectionMode = true
		adapterSettings.transferMode = false
		notifyDataSetChanged()
	}

	fun startTransferMode() {
		adapterSettings.selectionMode = false
		adapterSettings.transferMode = true
		notifyDataSetChanged()
	}

	/**
	 * Uses String equality, so the match is exact and case-sensitive. An empty list returns false.
	 */
	fun hasFileWithName(fileName: String) = this.items.any { it.name == fileName }

	fun setAllSelected(selected: Boolean) {
		// Passes the path of every current item, so an empty adapter sends an empty path list.
		itemInteractionController?.setItemsSelected(selected, items.map { it.path })
	}

	class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		fun bind(
			item: FileItem,
			position: Int,
			itemInteractionController: ItemInteractionController?,
			onItemClick: ((FileItem) -> Unit)?,
			onMenuClick: ((FileItem) -> Unit)?,
			adapterSettings: AdapterSettings
		) {
			// In selection mode this container is hidden for every row, files and folders alike.
			val mainContainer: FrameLayout = itemView.findViewById(ViewIds.id.main_container)
			mainContainer.setVisible(adapterSettings.selectionMode.not())

			with(itemView) {
				// Folders get a fixed folder icon, and their offline, shared and description views
				// are hidden.
				if (item.isDirectory) {
					findViewById<AppCompatImageView>(ViewIds.id.icon_offline).setVisible(false)
					findViewById<AppCompatImageView>(ViewIds.id.icon_shared).setVisible(false)
					findViewById<AppCompatTextView>(ViewIds.id.text_description).setVisible(false)
					findViewById<AppCompatTextView>(ViewIds.id.text_name).text = item.name
					Glide.with(itemView)
						.load(R.drawable.icon_list_folder)
						.into(findViewById<AppCompatImageView>(ViewIds.id.image_icon))
				} else {
					findViewById<AppCompatTextView>(ViewIds.id.text_name).text = item.name
					findViewById<AppCompatImageView>(ViewIds.id.icon_offline).setVisible(
						item.offlineStatus == FileItem.OfflineStatus.AVAILABLE
					)
					findViewById<AppCompatImageView>(ViewIds.id.icon_shared).setVisible(item.hasPublicHash())
					findViewById<AppCompatTextView>(ViewIds.id.text_description).text =
						FilesHelper.getItemDescription(item)
					findViewById<AppCompatTextView>(ViewIds.id.text_description).setVisible(true)

					// Icon choice in order: a PROCESSING or ERROR offline status wins. Next, any
					// type other than IMAGE or VIDEO gets its type icon. Next, media with neither
					// a local file nor a thumbnail URL also gets the type icon. Otherwise the
					// image is loaded, as traced below.
					if (item.offlineStatus == FileItem.OfflineStatus.PROCESSING
						|| item.offlineStatus == FileItem.OfflineStatus.ERROR
					) {
						Glide.with(itemView)
							.load(R.drawable.ic_fileitem_processing)
							.into(findViewById<AppCompatImageView>(ViewIds.id.image_icon))
						// return@with leaves only the with block, so the controller binding and
						// control visibility below still run for this row.
						return@with
					}
					val errorImage = FilesHelper.getFileIconRes(item)
					if (item.iconType != FileItem.IconType.IMAGE
						&& item.iconType != FileItem.IconType.VIDEO
					) {
						Glide.with(itemView)
							.load(errorImage)
							.into(findViewById<AppCompatImageView>(ViewIds.id.image_icon))
						return@with
					}

					// A local file is loaded before the remote thumbSmallUrl. In both cases
					// errorImage serves as the placeholder and the error fallback.
					val file = item.getFile()
					if (file == null && item.thumbSmallUrl.isNullOrEmpty()) {
						Glide.with(itemView)
							.load(errorImage)
							.into(findViewById<AppCompatImageView>(ViewIds.id.image_icon))
						return@with
					}

					(file?.let { Glide.with(itemView).load(file) }
						?: GlideHelper.getRequestManager(itemView)
							.load(item.thumbSmallUrl))
						.override(iconSize)
						.placeholder(errorImage)
						.error(errorImage)
						.apply(glideOptions)
						.into(findViewById<AppCompatImageView>(ViewIds.id.image_icon))
				}
			}
			itemInteractionController?.let {
				// Outside selection mode every row is passed to bindView. In selection mode only
				// directories are.
				if (item.isDirectory || adapterSettings.selectionMode.not()) {
					val main: ConstraintLayout = itemView.findViewById(ViewIds.id.layout_clickable)
					itemInteractionController.bindView(main, position, item, item.path)
				}
			}
			val hasOperation = item.operation is OperationUpload || item.operation is OperationDownload

			val iconFileAction: AppCompatImageView = itemView.findViewById(ViewIds.id.icon_file_action)
			// The action icon shows only for rows with an upload or download operation, and never
			// in transfer mode.
			iconFileAction.setVisible(hasOperation && adapterSettings.transferMode.not())

			val moreButton: AppCompatImageView = itemView.findViewById(ViewIds.id.button_more)
			// The more button is hidden if multiple choice is on, if the action icon is showing,
			// or if transfer mode is on.
			moreButton.setVisible(
				itemInteractionController!!.isMultipleChoice().not()
						&& iconFileAction.isVisible.not()
						&& adapterSettings.transferMode.not()
			)

			val checkBox: AppCompatCheckBox = itemView.findViewById(ViewIds.id.check_box)
			// This reads the visibility already set on moreButton and iconFileAction, so those
			// must be decided first. Example: in transfer mode, a file has the more button and
			// action icon hidden, so its checkbox shows. A directory shows one only when multiple
			// choice is on.
			checkBox.setVisible(
				(adapterSettings.transferMode && item.isDirectory.not()
						|| itemInteractionController.isMultipleChoice())
						&& moreButton.isVisible.not() && iconFileAction.isVisible.not()
			)

			// A hidden checkbox is always unchecked, so a recycled row cannot keep a check from an
			// earlier item.
			checkBox.isChecked = checkBox.isVisible
					&& itemInteractionController.isSelected(item.path)

			val iconNothingToUpload: View = itemView.findViewById(ViewIds.id.icon_nothing_to_upload)
			iconNothingToUpload.setVisible(
				item.isDirectory.not() && (adapterSettings.selectionMode || hasOperation)
			)

			// The more button calls onItemClick, and the action icon calls onMenuClick.
			moreButton.setOnClickListener { dispatchMenuClick(onItemClick, item, it) }
			iconFileAction.setOnClickListener { dispatchActionClick(onMenuClick, item, it) }
		}

		private fun dispatchMenuClick(
			onItemClick: ((FileItem) -> Unit)?,
			item: FileItem,
			view: View
		) {
			onItemClick?.invoke(item)
		}

		private fun dispatchActionClick(
			onMenuClick: ((FileItem) -> Unit)?,
			item: FileItem,
			view: View
		) {
			onMenuClick?.invoke(item)
		}
	}

	companion object {
		/**
		 * LazyThreadSafetyMode.NONE computes the value once with no locking. It relies on the
		 * first access coming from a single thread.
		 */
		val iconSize by lazy(LazyThreadSafetyMode.NONE) {
			appContext.resources.getDimensionPixelSize(R.dimen.files_item_icon_size)
		}

		private val roundedCorners by lazy(LazyThreadSafetyMode.NONE) {
			appContext.resources.getDimensionPixelSize(R.dimen.files_item_icon_rounded_corners)
		}

		/**
		 * Center-crops first, then rounds the corners using roundedCorners pixels. bind applies it
		 * after override(iconSize).
		 */
		val glideOptions by lazy(LazyThreadSafetyMode.NONE) {
			RequestOptions()
				.transform(CenterCrop(), RoundedCorners(roundedCorners))
		}
	}
}
