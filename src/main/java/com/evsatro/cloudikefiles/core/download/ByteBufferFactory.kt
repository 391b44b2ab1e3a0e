/*
 * Supplies a new 51,200-byte array on each call, through either invoke or newBuffer.
 */
package com.evsatro.cloudikefiles.core.download

internal object ByteBufferFactory : Function0<ByteArray> {
    override fun invoke() = newBuffer()

    // 50 KiB buffer
    fun newBuffer(): ByteArray {
        return ByteArray(51200)
    }
}
