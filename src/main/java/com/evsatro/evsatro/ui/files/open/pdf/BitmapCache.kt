/*
 * Holds rendered page bitmaps keyed by page number, dropping the earliest-inserted pages once
 * their byte total passes the limit; reads do not change eviction order.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.graphics.Bitmap
import java.util.LinkedList
import java.util.Queue

class BitmapCache {

    private var currentSize = 0
    private val maxSize = 1024 * 1024 * 100 // Max cache 100MB
    private val bitmaps = hashMapOf<Int, Bitmap>()
    private val pageOrder: Queue<Int> = LinkedList<Int>()

    fun put(page: Int, bitmap: Bitmap) {
        if (bitmaps[page] == null) {
            // Eviction runs only while the total already exceeds the limit, and before the new
            // bitmap is counted.
            while (currentSize > maxSize) evictOldest()

            pageOrder.offer(page)
            bitmaps[page] = bitmap
            currentSize += bitmap.byteCount
        }
    }

    fun get(page: Int): Bitmap? = bitmaps[page]

    fun contains(page: Int): Boolean = bitmaps[page] != null

    private fun evictOldest() {
        pageOrder.poll()?.let {
            currentSize -= bitmaps[it]!!.byteCount
            bitmaps.remove(it)
        }
    }

}
