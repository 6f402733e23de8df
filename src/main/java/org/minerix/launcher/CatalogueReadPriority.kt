/*
 * Counts active readers per database path so write batches can yield to them. read increments the
 * count around work and decrements it in finally, waking waiters on the same lock that beforeBatch
 * waits on.
 */
package org.minerix.launcher

internal object CatalogueReadPriority {
    private val lock = Object()
    private val readers = mutableMapOf<String, Int>()

    fun hasReaders(path: String) = synchronized(lock) { (readers[path] ?: 0) > 0 }

    fun <T> read(path: String, work: () -> T): T {
        synchronized(lock) { readers[path] = (readers[path] ?: 0) + 1 }
        try { return work() } finally { synchronized(lock) { val next = (readers[path] ?: 1) - 1; if (next == 0) readers.remove(path) else readers[path] = next; lock.notifyAll() } }
    }

    // Waits up to 200 ms for readers of the path to finish before a write batch.
    fun beforeBatch(path: String, valid: () -> Boolean) {
        val deadline = System.nanoTime() + 200_000_000L
        synchronized(lock) {
            while ((readers[path] ?: 0) > 0 && valid()) {
                val left = deadline - System.nanoTime()
                if (left <= 0L) break
                // Waits at least 1 ms, so a remainder under a millisecond never becomes wait(0),
                // which waits without limit.
                lock.wait((left / 1_000_000L).coerceAtLeast(1L))
            }
        }
        if (!valid()) throw InterruptedException()
    }
}
