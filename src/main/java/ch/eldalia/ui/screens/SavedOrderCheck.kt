package ch.eldalia.ui.screens

import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.ui.MainViewModel

/**
 * Returns null when nothing is stored for orderId.
 */
suspend fun savedOrderCheck(vm: MainViewModel, orderId: Long): OrderCheck? =
    vm.c.orders.saved(orderId)
