/*
 * Holds the external storage root directory and an availability flag.
 */
package com.evsatro.cloudikelocalfs

import android.os.Environment
import java.io.File

class ExternalStorage {
    private var root: File = Environment.getExternalStorageDirectory()
    private var available = true
}
