/*
 * Finds the current process name. API 28 and later ask Application, and older releases read
 * /proc/<pid>/cmdline, where any read failure yields null.
 */
package com.galmenix.util

import android.app.Application
import android.os.Build
import android.os.Process
import android.os.StrictMode
import java.io.BufferedReader
import java.io.FileReader

object ProcessInfo {
  @JvmStatic
  fun getProcessName(): String? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Application.getProcessName()
    } else {
      readCmdline(Process.myPid())
    }
  }

  private fun readCmdline(pid: Int): String? {
    if (pid <= 0) return null

    return runCatching {
      // Temporarily allow disk reads while opening the cmdline file.
      val oldPolicy = StrictMode.allowThreadDiskReads()
      val reader = try {
        BufferedReader(FileReader("/proc/$pid/cmdline"))
      } finally {
        StrictMode.setThreadPolicy(oldPolicy)
      }

      // cmdline ends in NUL bytes, and trimming characters up to space strips them.
      reader.readLine().trim { it <= ' ' }.also {
        runCatching { reader.close() }
      }
    }.getOrNull()
  }
}
