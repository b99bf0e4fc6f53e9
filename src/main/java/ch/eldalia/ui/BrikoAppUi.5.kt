package ch.eldalia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.ui.components.SetImage
import java.text.DateFormat
import java.time.LocalDate
import java.util.Date

// Shows one owned set picked from the date, with the date of its earliest purchase.
@Composable
private fun AdventDialog(vm: MainViewModel, nav: NavHostController, onClose: () -> Unit) {
    val library by vm.library.collectAsStateWithLifecycle()
    val today = LocalDate.now()
    val pick = remember(library, today) {
        val lib = library ?: return@remember null
        // Distinct and sorted so the pick does not depend on list order or on how many copies a
        // set has.
        val nums = lib.owned.map { it.setNum }.distinct().sorted()
        if (nums.isEmpty()) null
        else {
            // The index depends only on the date, so the same set shows all day and changes the
            // next. For 2024-12-05 with 10 owned sets: (2024*31 + 5) * 7919 = 496909331, and mod
            // 10 gives 1. mod keeps the index non-negative.
            val idx = ((today.year * 31 + today.dayOfMonth) * 7919).mod(nums.size)
            val num = nums[idx]
            // A number with no set entry makes the dialog show the empty message.
            val v = lib.sets[num] ?: return@remember null
            // Earliest purchase date among copies that are not wishlisted or gone; null when none
            // has a date, which hides the "since" line.
            val added = lib.copiesBySet[num].orEmpty()
                .filter { !it.wishlist && !it.gone }
                .mapNotNull { it.purchaseDate }
                .minOrNull()
            Pair(v, added)
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.advent_title, today.dayOfMonth)) },
        text = {
            if (pick == null) {
                Text(stringResource(R.string.advent_empty))
            } else {
                val (v, added) = pick
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    SetImage(v.image, Modifier.fillMaxWidth().height(160.dp))
                    Text(
                        "${v.shortNum} · ${v.name}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        listOfNotNull(v.theme, v.year?.toString(), v.pieces?.let { stringResource(R.string.pdf_wish_pieces, it) })
                            .joinToString(" · "),
                    )
                    if (added != null) Text(
                        stringResource(R.string.advent_since, DateFormat.getDateInstance().format(Date(added))),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            if (pick != null) TextButton(onClick = {
                onClose()
                nav.navigate(Routes.set(pick.first.setNum))
            }) { Text(stringResource(R.string.advent_open)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.close)) } },
    )
}

fun navigateTop(nav: NavHostController, route: String, vm: MainViewModel? = null) {
    if (route == "collection") {
        // Re-selecting Collection resets it and returns to the existing entry when there is one.
        vm?.resetCollection()
        if (nav.currentDestination?.route != "collection") {
            // Keeps the existing collection entry; returns false when it is not on the back stack.
            val restored = nav.popBackStack("collection", false)
            if (!restored) nav.navigate("collection") { launchSingleTop = true }
        }
        return
    }
    nav.navigate(route) { launchSingleTop = true }
}
