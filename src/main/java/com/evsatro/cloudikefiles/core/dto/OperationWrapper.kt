package com.evsatro.cloudikefiles.core.dto

import io.reactivex.Single

/** A running file operation and the result its callers share. */
class OperationWrapper(val operation: OperationBase, val result: Single<FileItem>)
