package ch.eldalia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ch.eldalia.R
import ch.eldalia.ui.season.seasonIcon

/**
 * Whether the wide layout is in effect; defaults to false.
 */
val LocalWideLayout: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * The "settings" route string must stay identical to the literal NavIcon checks, or the update
 * badge never shows.
 */
private val topDestinations = listOf(
    TopDest("collection", R.string.nav_collection, Icons.Filled.GridView),
    TopDest("stats", R.string.nav_stats, Icons.Filled.BarChart),
    TopDest("loose", R.string.nav_loose, Icons.Filled.Category),
    TopDest("orders", R.string.nav_orders, Icons.Filled.LocalShipping),
    TopDest("settings", R.string.nav_settings, Icons.Filled.Settings),
)

/** Destination icon, badged with an update dot on the Settings destination. */
@Composable
private fun NavIcon(d: TopDest, updateDot: Boolean) {
    // updateDot is ignored on every other destination, so passing true elsewhere has no effect.
    if (d.route == "settings" && updateDot) {
        BadgedBox(badge = { Badge() }) {
            // Only the badged icon carries a content description, so accessibility services can
            // announce the pending update.
            Icon(
                d.icon,
                contentDescription = stringResource(R.string.upd_dot_cd),
                modifier = Modifier.seasonIcon(),
            )
        }
    } else {
        // Unbadged icons carry no content description.
        Icon(d.icon, contentDescription = null, modifier = Modifier.seasonIcon())
    }
}
