/*
 * Registers every navigation route of the app and the screen each one opens, starting at the
 * destination the caller passes in. The same view model and nav controller are handed to the
 * screens, so they share that view model's state and can navigate from one to another. Most routes
 * are plain; the shop search and journal routes also read string arguments, turning an empty value
 * into "absent" before the screen sees it.
 */
package ch.eldalia.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import ch.eldalia.ui.screens.AlertsScreen
import ch.eldalia.ui.screens.BackupsScreen
import ch.eldalia.ui.screens.FaqScreen
import ch.eldalia.ui.screens.FindScreen
import ch.eldalia.ui.screens.HistoryScreen
import ch.eldalia.ui.screens.JournalScreen
import ch.eldalia.ui.screens.LegoWishlistScreen
import ch.eldalia.ui.screens.ListImportScreen
import ch.eldalia.ui.screens.LooseScreen
import ch.eldalia.ui.screens.PartScanScreen
import ch.eldalia.ui.screens.SettingsScreen
import ch.eldalia.ui.screens.ShareLinkScreen
import ch.eldalia.ui.screens.ShopSearchScreen
import ch.eldalia.ui.screens.StatsScreen
import ch.eldalia.ui.screens.StatusScreen
import ch.eldalia.ui.screens.TechLogScreen
import ch.eldalia.ui.screens.UpdateHelpScreen
import ch.eldalia.ui.screens.UpdateStatusScreen

@Composable
fun BrikoNavHost(vm: MainViewModel, nav: NavHostController, startDestination: String) {
    // startDestination must match one of the route strings registered below, or NavHost has no
    // screen to show first.
    NavHost(navController = nav, startDestination = startDestination) {

        // Stats
        composable(Routes.STATS) { StatsScreen(vm) }

        // Loose / Settings
        composable(Routes.LOOSE) { LooseScreen(vm, nav) }
        composable(Routes.SETTINGS) { SettingsScreen(vm, nav) }

        // Recherche / scan / ajout
        composable(Routes.SEARCH) { FindScreen(vm, nav) }
        composable(Routes.ALERTS) { AlertsScreen(vm, nav) }
        composable(Routes.STATUS) { StatusScreen(vm, nav) }
        composable(Routes.UPDATE_STATUS) { UpdateStatusScreen(vm, nav) }
        composable(Routes.LIST_IMPORT) { ListImportScreen(vm, nav) }
        composable(Routes.BACKUPS) { BackupsScreen(vm, nav) }
        composable(Routes.SHARE_LINK) { ShareLinkScreen(vm, nav) }
        // Routes.SEARCH and Routes.FIND both open FindScreen, so either route string reaches the
        // same screen with the same view model.
        composable(Routes.FIND) { FindScreen(vm, nav) }

        // FaqScreen, HistoryScreen and UpdateHelpScreen receive only the nav controller, not the
        // view model.
        composable(Routes.FAQ) { FaqScreen(nav) }

        composable(Routes.HISTORY) { HistoryScreen(nav) }

        composable(Routes.UPDATE_HELP) { UpdateHelpScreen(nav) }

        composable(Routes.TECH_LOG) { TechLogScreen(vm, nav) }

        composable(Routes.PART_SCAN) { PartScanScreen(vm, nav) }

        composable(Routes.LEGO_WISHLIST) { LegoWishlistScreen(vm, nav) }

        composable(
            Routes.SHOP_SEARCH,
            arguments = listOf(
                navArgument("setNum") {
                    type = NavType.StringType
                    // The empty default lets the route resolve when setNum is left out;
                    // ShopSearchScreen then gets "" as the set number.
                    defaultValue = ""
                },
                // Optionnel : "" = absent.
                navArgument("url") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { backStack ->
            val setNum = Uri.decode(backStack.arguments?.getString("setNum") ?: "")
            // A missing or blank url becomes null, following the "" = absent rule noted above.
            val url = backStack.arguments?.getString("url").orEmpty()
                .ifBlank { null }
            ShopSearchScreen(vm, nav, setNum, url)
        }
        composable(
            Routes.JOURNAL,
            arguments = listOf(
                navArgument("set") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { backStack ->
            val set = Uri.decode(backStack.arguments?.getString("set") ?: "")
            // Same decode-then-null rule as for shop search: with no set argument, or a blank one,
            // JournalScreen opens with null.
            JournalScreen(vm, nav, set.ifBlank { null })
        }
    }
}
