/*
 * Minimum width and height (320 by 240) a media row needs.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.graphics.Point

internal val previewSize = Point(320, 240)
