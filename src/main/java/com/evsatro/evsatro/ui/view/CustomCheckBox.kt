/*
 * An image view that acts as a checkbox by swapping its drawable to match a CheckBoxState. Setting
 * state changes only the image, and the code here sets no click handling, so callers assign state
 * themselves.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import com.vestel.cloud.R

class CustomCheckBox constructor(
    context: Context, attrs: AttributeSet?
) : AppCompatImageView(context, attrs, 0) {

    var state: CheckBoxState = CheckBoxState.UNCHECKED
        set(value) {
            when (value) {
                CheckBoxState.UNCHECKED -> setImageResource(R.drawable.ic_checkbox_off)
                CheckBoxState.CHECKED -> setImageResource(R.drawable.ic_checkbox_on)
                CheckBoxState.SEMICHECKED -> setImageResource(R.drawable.ic_checkbox_middle)
            }
            field = value
        }

    init {
        // The initial UNCHECKED value is assigned without running the setter, so the matching
        // image is set here by hand.
        setImageResource(R.drawable.ic_checkbox_off)
        val outValue = TypedValue()
        // Resolves the theme's borderless selectable background and applies its resource as the
        // view background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

}
