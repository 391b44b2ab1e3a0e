/*
 * Pairs a scroll position with an offset, both defaulting to zero.
 */
package com.evsatro.evsatro.ui.utils

data class ScrollInfo(val position: Int = 0, val offset: Int = 0)
