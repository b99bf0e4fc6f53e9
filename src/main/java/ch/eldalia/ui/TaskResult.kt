/*
 * Defers a suspending block, and each result() call runs it again.
 */
package ch.eldalia.ui

class TaskResult<T>(private val block: suspend () -> T) {
    suspend fun result(): T {
        return block()
    }
}
