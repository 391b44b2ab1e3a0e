/*
 * Tells whether the app runs in its package-named main process.
 */
@file:JvmName("ProcessUtilsKt")

package com.galmenix.util

import android.app.Application

fun Application.isPrimaryProcess() = ProcessInfo.getProcessName() == packageName
