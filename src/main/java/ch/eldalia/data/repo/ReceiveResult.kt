/*
 * Holds a receive outcome: units deducted, units still missing, completion, and a ReceiveUndo.
 */
package ch.eldalia.data.repo

data class ReceiveResult(val deducted: Int, val stillMissing: Int, val complete: Boolean, val undo: ReceiveUndo)
