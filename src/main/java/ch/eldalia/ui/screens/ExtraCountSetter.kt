/*
 * Turns a new count into an edit: each call wraps this extra and the count in an
 * ExtraCountReplacer and hands it to update.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.data.repo.OrderExtra
import ch.eldalia.ui.MainViewModel

internal class ExtraCountSetter(
	private val extra: OrderExtra,
	private val vm: MainViewModel,
	private val check: MutableState<OrderCheck?>
) : (Int) -> Unit {
	override operator fun invoke(count: Int) =
		update(vm, check, ExtraCountReplacer(extra, count))
}
