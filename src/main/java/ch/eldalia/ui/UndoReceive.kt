/*
 * Reverts a receive by handing the result's undo value to partOrders.
 */
package ch.eldalia.ui

import ch.eldalia.data.repo.ReceiveResult

internal suspend fun undoReceive(model: MainViewModel, result: ReceiveResult) {
    model.c.partOrders.undoReceive(result.undo)
}
