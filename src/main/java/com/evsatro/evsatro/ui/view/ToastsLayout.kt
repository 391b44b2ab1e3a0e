/*
 * A plain LinearLayoutCompat subclass that adds no behaviour or fields.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat

class ToastsLayout constructor(
    context: Context, attrs: AttributeSet?
) : LinearLayoutCompat(context, attrs)
