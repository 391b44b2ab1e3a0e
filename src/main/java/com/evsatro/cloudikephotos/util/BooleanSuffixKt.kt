/*
 * Maps a Boolean to a fixed marker string: true gives -F-, false gives -P-.
 */
package com.evsatro.cloudikephotos.util

fun Boolean.toFlagSuffix() = if (this) "-F-" else "-P-"
