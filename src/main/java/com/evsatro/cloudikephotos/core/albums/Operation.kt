/*
 * Sealed base of album operations; every subclass supplies a Disposable.
 */
package com.evsatro.cloudikephotos.core.albums

import io.reactivex.disposables.Disposable

sealed class Operation {
    abstract val disposable: Disposable
}
