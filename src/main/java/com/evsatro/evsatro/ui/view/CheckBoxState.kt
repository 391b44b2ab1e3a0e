/*
 * Lists the three states CustomCheckBox draws, each mapped there to its own image.
 */
package com.evsatro.evsatro.ui.view

enum class CheckBoxState {
    CHECKED,
    UNCHECKED,
    SEMICHECKED
}
