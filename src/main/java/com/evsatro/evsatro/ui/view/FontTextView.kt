/*
 * A text view that can parse its XML text as HTML and apply a custom font, both read from its
 * styleable at indexes 0 and 3. loadFontFamily is public, so code can change the font later, and
 * it returns whether a typeface was set.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Html
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.getTypefaceForStyle

class FontTextView(context: Context, attributeSet: AttributeSet?) : AppCompatTextView(context, attributeSet) {

    init {
        applyAttributes(context, attributeSet)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        val arr = context.obtainStyledAttributes(attrs, ViewIds.Styleable.FontTextView)
        val htmlText = arr.getBoolean(0, false)
        if (htmlText) {
            // Html.fromHtml receives the text as a plain string, so any spans already on the text
            // are lost.
            text = Html.fromHtml(text.toString())
        }
        val fontName = arr.getString(3)
        if (!fontName.isNullOrEmpty()) {
            loadFontFamily(fontName)
        }
        arr.recycle()
    }

    fun loadFontFamily(fontFamily: String?): Boolean {
        // In the layout editor no font is loaded, yet true is still returned.
        if (isInEditMode) return true
        if (!fontFamily.isNullOrEmpty()) {
            // Elvis fallback: when the helper finds nothing, a system typeface is made from the
            // name, keeping the current style if a typeface is set.
            val typeface = getTypefaceForStyle(context, fontFamily) ?: if (getTypeface() != null) {
                Typeface.create(fontFamily, getTypeface().style)
            } else {
                Typeface.create(fontFamily, Typeface.NORMAL)
            }
            typeface?.let {
                setTypeface(it)
                paintFlags = paintFlags or Paint.SUBPIXEL_TEXT_FLAG
                return true
            }
        }
        return false
    }

}
