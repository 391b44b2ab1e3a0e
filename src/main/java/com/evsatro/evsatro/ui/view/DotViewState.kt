/*
 * Dot states for DotView; moving into FULL or ERROR triggers its scale animation.
 */
package com.evsatro.evsatro.ui.view

enum class DotViewState {
    EMPTY, FULL, ERROR
}
