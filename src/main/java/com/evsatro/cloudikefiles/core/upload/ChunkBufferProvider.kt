package com.evsatro.cloudikefiles.core.upload

object ChunkBufferProvider : () -> ByteArray {
    override fun invoke() = allocateChunk()

    /**
     * Each call allocates a new array of 5 * 1024 * 1024 = 5,242,880 bytes; nothing here reuses
     * buffers.
     */
    private fun allocateChunk(): ByteArray {
        return ByteArray(5 * 1024 * 1024) // Fixed chunk size of 5 MB
    }
}
