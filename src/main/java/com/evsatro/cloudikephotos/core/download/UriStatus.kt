package com.evsatro.cloudikephotos.core.download

import android.net.Uri

/** The document Uris a download to a folder Uri has written so far. */
class UriStatus(val targets: List<Uri>) : DownloadedTargets()
