/*
 * Callback that forwards each new count for one lot, with the view model and check state, to
 * setCount.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.data.repo.OrderLot
import ch.eldalia.ui.MainViewModel

internal class LotCountChanged(
	private val lot: OrderLot,
	private val vm: MainViewModel,
	private val check: MutableState<OrderCheck?>
) : (Int) -> Unit {
	override operator fun invoke(count: Int) = setCount(vm, check, lot, count)
}
