/*
 * Holds one onboarding page's text and image, with a default for each field.
 */
package com.evsatro.evsatro.ui.onboarding

data class PageInfo(val title: String? = null, val subtitle: String? = null, val imgResId: Int = 0)
