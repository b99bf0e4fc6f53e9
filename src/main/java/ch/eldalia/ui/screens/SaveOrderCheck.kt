package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.ui.MainViewModel

suspend fun saveOrderCheck(
	vm: MainViewModel,
	orderId: Long,
	check: MutableState<OrderCheck?>,
	st: OrderCheck
) {
	// The save completes before the reload, so the state shows the stored row.
	vm.c.orders.save(st)
	// Reload the stored copy; may be null if nothing was saved
	check.value = vm.c.orders.saved(orderId)
}
