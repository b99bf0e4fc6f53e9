/*
 * Gathers the journal entry types as string constants, each equal to its own name.
 */
package ch.eldalia.data.repo

/** Toutes les écritures journal. */
object JournalType {
    /**
     * Each const val is inlined into the code that uses it, so changing a value only takes effect
     * in code compiled after the change.
     */
    const val ADD = "ADD"
    const val UPDATE = "UPDATE"
    const val DELETE = "DELETE"
    const val UNDO = "UNDO"
    const val BULK = "BULK"
    const val SYNC = "SYNC"
    const val CONFLICT = "CONFLICT"
    const val OTHER = "OTHER"
    const val RESTORE = "RESTORE"
}
