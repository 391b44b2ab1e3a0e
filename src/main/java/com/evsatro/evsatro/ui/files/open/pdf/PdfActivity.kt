/*
 * Shows a PDF that arrives with an ACTION_VIEW intent. parseIntent copies the intent's URI into a
 * cache file, and setupViewer then builds a PdfEngine over that file and gives it to a vertical
 * RecyclerView through PdfPageAdapter. A scroll listener keeps the first visible page in
 * currentPage and shows a page counter only while the user drags. Engine errors and a failed copy
 * both hide the list and show the error view. onCreate must run parseIntent before setupViewer,
 * because setupViewer reads the file that parseIntent sets.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.BaseActivity
import com.evsatro.evsatro.ui.files.utils.DocumentCopier
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import android.view.View
import android.widget.TextView
import com.evsatro.evsatro.R.id as ViewIds
import java.io.File

class PdfActivity : BaseActivity() {

    private var file: File? = null
    /**
     * -1 means no page is known yet; the field holds a zero-based position only after the first
     * onScrolled.
     */
    private var currentPage: Int = -1
    private var isPdfReady = false
    private lateinit var adapter: PdfPageAdapter

    private val vPdfView get() = findViewById<RecyclerView>(ViewIds.vPdfView)
    private val vPdfPageCounter get() = findViewById<TextView>(ViewIds.vPdfPageCounter)
    private val vError get() = findViewById<View>(ViewIds.vError)

    override fun isPinLockEnabled(): Boolean = isPdfReady

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_pdf_viewer)
        parseIntent()
        setupViewer()
    }

    private fun setupViewer() {
        // With no file, or a file that no longer exists, the method returns before building
        // anything, so adapter stays uninitialised and no scroll listener is added.
        val file = file?.takeIf { it.exists() } ?: return
        val engine = PdfEngine(file, lifecycleScope)

        engine.errors.observe(this) { showError(it) }

        adapter = PdfPageAdapter(engine)

        vPdfView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        vPdfPageCounter.setVisible(false)
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        // Positions are zero-based, so position 3 of a 10-page document is passed
                        // to the string as 4 and 10.
                        vPdfPageCounter.text = getString(R.string.pdf_page_counter, currentPage + 1, adapter.itemCount)
                        vPdfPageCounter.setVisible(currentPage >= 0)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = vPdfView.layoutManager as LinearLayoutManager
                val newPage = layoutManager.findFirstVisibleItemPosition()
                // NO_POSITION is skipped so that an empty or not yet laid-out list does not
                // overwrite the last known page.
                if (newPage != currentPage && newPage != RecyclerView.NO_POSITION) {
                    currentPage = newPage
                    vPdfPageCounter.text = getString(R.string.pdf_page_counter, currentPage + 1, adapter.itemCount)
                }
            }
        })

        vPdfView.layoutManager = LinearLayoutManager(this)
        vPdfView.adapter = adapter

        if (currentPage > 0)
            vPdfView.scrollToPosition(currentPage)
    }

    private fun showError(throwable: Throwable?) {
        vError.setVisible(true)
        vPdfView.setVisible(false)
    }

    private fun parseIntent() {
        val intent = intent
        if (intent != null && intent.action == Intent.ACTION_VIEW) {
            try {
                intent.data?.let {
                    file = DocumentCopier.copyToCache(it)
                }
            } catch (e: Exception) {
                // A failed copy is logged, and the screen then shows the error view.
                Logger.getDefaultLogger().debug(TAG, "Parse uri error", e)
                showError(e)
            }
        }
    }

    override fun onBackPressed() {
        // Back closes this activity together with the activities below it in its task.
        finishAffinity()
    }

    companion object {
        private const val TAG = "PdfActivity"
    }
}
