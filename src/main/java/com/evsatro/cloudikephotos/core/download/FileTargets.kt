package com.evsatro.cloudikephotos.core.download

/** The paths of the files a download to a folder path has written so far. */
class FileTargets(val targets: List<String>) : DownloadedTargets()
