/*
 * Four-valued status: cancelled, still processing, failed or succeeded.
 */
package com.evsatro.evsatro.ui.contacts.utils

enum class State {
    CANCELLED,
    PROCESSING,
    FAILED,
    SUCCEED,
}
