/*
 * Shows a PDF file item inside the files screens. The item comes from saved state or from
 * navigation arguments, and its local file feeds a PdfEngine and a PdfPageAdapter in a
 * RecyclerView, with the first visible page kept in currentPage. PreferencesStore keeps the page
 * for one path at a time: it is saved when scrolling stops and restored when the same path is
 * opened again. The toolbar's more button opens the base fragment's action sheet with this item as
 * the only selection. handleLoading then leaves the screen after a delete, or refreshes the item
 * and title after other operations. While the view exists, an offline-files subscription also
 * keeps fileItem current.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.evsatro.ui.files.operations.FileOperation
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.vestel.cloud.R
import io.reactivex.disposables.Disposable
import com.evsatro.evsatro.R.id as ViewIds

class PdfFragment : FilesOpBaseFragment() {

    override val isDividerVisible = true
    override val toolbarLayoutRes = R.layout.toolbar_title_back_more
    override val stubLayoutRes = R.layout.fragment_pdf_viewer

    private val vPdfView get() = requireView().findViewById<RecyclerView>(ViewIds.vPdfView)
    private val vPdfPageCounter get() = requireView().findViewById<TextView>(ViewIds.vPdfPageCounter)
    private val vError get() = requireView().findViewById<View>(ViewIds.vError)

    private val args by navArgs<PdfFragmentArgs>()

    private lateinit var fileItem: FileItem
    private lateinit var adapter: PdfPageAdapter
    private var disposable: Disposable? = null
    /**
     * -1 means no page is known; values of 0 and up are zero-based adapter positions.
     */
    private var currentPage: Int = -1

    /**
     * Set in onToolbarAttached; it stays null if the toolbar has no title view, and title updates
     * are then skipped.
     */
    private var titleView: TextView? = null

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener { onBackClicked(it) }
        toolbar.findViewById<View>(R.id.toolbar_more)?.setOnClickListener { onMoreClicked(it) }
        titleView = toolbar.findViewById(R.id.toolbar_title)
    }

    private fun onBackClicked(view: View) {
        findNavController().navigateUp()
    }

    private fun onMoreClicked(view: View) {
        // The shared selection is cleared first so that the action sheet acts on this file alone.
        selectedFileItems.clear()
        selectedFileItems[fileItem.path] = fileItem
        showActionSheet()
    }

    override fun onResume() {
        super.onResume()
        // Rotation is allowed only while this screen is resumed; onPause locks the activity back
        // to portrait.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onPause() {
        super.onPause()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is read before the navigation argument, so an item replaced after a rename
        // or an offline update survives recreation.
        fileItem = (savedInstanceState?.getSerializable("file_item")
            ?: args.fileItem) as FileItem

        val path = fileItem.path
        // Only one PDF's position is remembered. A different path replaces the stored path and
        // resets the stored page, which otherwise changes only when a scroll stops.
        if (PreferencesStore.lastOpenedPdf == path) {
            currentPage = PreferencesStore.lastOpenedPdfPage
        } else {
            PreferencesStore.lastOpenedPdf = path
            PreferencesStore.lastOpenedPdfPage = currentPage
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("file_item", fileItem)
        super.onSaveInstanceState(outState)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        disposable = FileManager.offlineManager.getOfflineFiles(FilesHelper.getSortOrder())
            .observeOn(FilesHelper.scheduler())
            .subscribe { updateFileItem(it) }

        titleView?.text = fileItem.name

        // Without a local file no engine, adapter or scroll listener is created, but the title has
        // already been set.
        val file = fileItem.getFile() ?: return
        val engine = PdfEngine(file, viewLifecycleOwner.lifecycleScope)

        engine.errors.observe(viewLifecycleOwner) { showPdfError(it) }

        adapter = PdfPageAdapter(engine)

        vPdfView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        PreferencesStore.lastOpenedPdfPage = currentPage
                        vPdfPageCounter.setVisible(false)
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        vPdfPageCounter.text = getString(R.string.pdf_page_counter, currentPage + 1, adapter.itemCount)
                        vPdfPageCounter.setVisible(currentPage >= 0)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = vPdfView.layoutManager as LinearLayoutManager
                val newPage = layoutManager.findFirstVisibleItemPosition()
                if (newPage != currentPage && newPage != RecyclerView.NO_POSITION) {
                    currentPage = newPage
                    vPdfPageCounter.text = getString(R.string.pdf_page_counter, currentPage + 1, adapter.itemCount)
                }
            }
        })

        vPdfView.layoutManager = LinearLayoutManager(requireContext())
        vPdfView.adapter = adapter
        // Position 0 is already the top and -1 means nothing was stored, so only later pages need
        // a jump.
        if (currentPage > 0) vPdfView.scrollToPosition(currentPage)
    }

    private fun updateFileItem(offlineList: List<FileItem>) {
        // Only an entry with the same path replaces the item; other offline entries are ignored.
        val item = offlineList.firstOrNull { it.path == fileItem.path }
        if (null != item) fileItem = item
    }

    private fun showPdfError(throwable: Throwable?) {
        vError.setVisible(true)
        vPdfView.setVisible(false)
    }

    override fun onDestroyView() {
        // The subscription is created per view in onViewReady, so it ends here together with the
        // view.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun handleLoading(status: Resource.Loading<FileOperation>) {
        super.handleLoading(status)
        // A deleted file cannot stay open, so the screen navigates back.
        if (status.value is FileOperation.DeleteItems) {
            findNavController().navigateUp()
        } else if (status.value !is FileOperation.MoveItems) {
            (status.tag as? FileItem)?.let {
                // The operation's item replaces the current one but keeps the current cachePath,
                // so the cache copy already in use is still referenced.
                fileItem = it.copy(cachePath = fileItem.cachePath)
                titleView?.text = it.name
            }
        }
    }

    companion object
}
