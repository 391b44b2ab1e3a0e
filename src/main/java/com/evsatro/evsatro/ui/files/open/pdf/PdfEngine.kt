/*
 * Opens a PDF file and renders its pages into screen-width bitmaps on one background thread,
 * serving cached bitmaps first. A caller requests a page with a listener; the engine waits
 * briefly, checks that the listener still shows that page, renders it and hands the bitmap back on
 * the main thread. Opening failures are published through errors instead of thrown.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.evsatro.evsatro.tool.screenWidth
import com.evsatro.logging.Logger
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfEngine(file: File, private val scope: CoroutineScope) {

    companion object {
        private const val TAG = "PdfEngine"
    }

    private val bitmapCache = BitmapCache()
    /**
     * A single thread keeps renderer use serial, since PdfRenderer allows only one open page at a
     * time.
     */
    private val dispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // Renderer initialization
    private val mutableErrors = MutableLiveData<Throwable>()
    /**
     * Opened on first use; a failure is posted to errors and leaves the renderer null, so the page
     * count becomes zero.
     */
    private val renderer: PdfRenderer? by lazy {
        try {
            PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        } catch (t: Throwable) {
            mutableErrors.postValue(t)
            null
        }
    }
    val errors: LiveData<Throwable> = mutableErrors

    init {
        // When the owning scope completes, the renderer is closed on the render thread and that
        // thread is then shut down.
        scope.coroutineContext[Job]?.invokeOnCompletion {
            dispatcher.executor.execute { renderer?.close() }
            dispatcher.close()
        }
    }

    // Page dimensional size
    val pageSize by lazy {
        var height = 0
        renderer?.let {
            it.openPage(0)?.apply {
                // Height is scaled to the screen width with the same aspect ratio: a 600x800 page
                // with screenWidth 1080 gives 800*1080/600 = 1440. Height stays 0 if there is no
                // renderer.
                height = this.height * screenWidth / width
                close()
            }
        }
        Size(screenWidth, height)
    }

    fun getPageCount(): Int = renderer?.pageCount ?: 0

    fun cachePage(page: Int, bitmap: Bitmap) {
        bitmapCache.put(page, bitmap)
    }

    fun requestPage(listener: PageRenderListener, pageIndex: Int) {
        scope.launch {
            val bitmap = withContext(dispatcher) {
                return@withContext if (bitmapCache.contains(pageIndex)) bitmapCache.get(pageIndex)
                else {
                    delay(32) // Lets a quickly scrolled holder rebind before rendering
                    if (listener.isCurrentPage(pageIndex)) {
                        try {
                            // A null renderer fails here too and lands in the catch, so the page
                            // is logged and skipped.
                            renderPage(renderer = renderer!!, pageIndex = pageIndex)
                        } catch (t: Throwable) {
                            cancel()
                            Logger.getDefaultLogger().debug(TAG, "renderPDFPage error", t)
                            null
                        }
                    } else {
                        cancel()
                        null
                    }
                }
            }

            // Skipped or failed pages deliver nothing, so the listener is only called with a real
            // bitmap.
            if (isActive && null != bitmap) {
                withContext(Dispatchers.Main) {
                    listener.onPageRendered(bitmap, pageIndex)
                }
            }
        }
    }

    private fun renderPage(renderer: PdfRenderer, pageIndex: Int): Bitmap {
        val page = renderer.openPage(pageIndex)
        try {
            val bitmap =
                Bitmap.createBitmap(pageSize.width, pageSize.height, Bitmap.Config.ARGB_8888)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            return bitmap
        } finally {
            page.close()
        }
    }

}
