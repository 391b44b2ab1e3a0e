package com.evsatro.cloudikecleaner.core.api.model

/**
 * A certificate pin entry the app may hand to prepareToWork: the host pattern and its pins
 * ("sha256/...").
 */
data class AppInterceptor(
    val name: String,
    val value: List<String>,
)
