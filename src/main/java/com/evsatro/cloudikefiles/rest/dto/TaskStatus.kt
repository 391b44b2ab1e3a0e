/*
 * Holds a task's state string and optional result URL; the nested State enum maps each known state
 * to its wire string.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class TaskStatus (
    @SerializedName("state") val state: String = "",
    @SerializedName("result_url") val resultUrl: String? = ""
) {
    enum class State {
        /**
         * NOT_STARTED maps to the empty string, the same as the state property's default.
         */
        NOT_STARTED {
            override fun getValue() = ""
        },
        STARTED {
            override fun getValue() = "started"
        },
        DONE {
            override fun getValue() = "done"
        },
        ERROR {
            override fun getValue() = "error"
        };

        abstract fun getValue(): String
    }
}
