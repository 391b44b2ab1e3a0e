/*
 * Holds an adapter position and a mutable float offset, starting at 0.
 */
package com.evsatro.evsatro.ui.photos.timeline

class PositionOffset(val position: Int) {
    var offset: Float = 0f
}
