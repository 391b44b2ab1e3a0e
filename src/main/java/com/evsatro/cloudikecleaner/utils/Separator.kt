/*
 * Holds a shared divider string made of one hundred dashes.
 */
package com.evsatro.cloudikecleaner.utils

internal val separator = "-".repeat(100)
