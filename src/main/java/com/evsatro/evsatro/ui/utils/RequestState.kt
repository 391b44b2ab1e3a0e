/*
 * A two-valued flag that marks a request as active or inactive.
 */
package com.evsatro.evsatro.ui.utils

enum class RequestState {
    ACTIVE,
    INACTIVE,
}
