package ch.eldalia.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import ch.eldalia.ui.screens.CollectionScreen

// Accueil : vide toute la pile ; autres onglets : remonte à l'accueil en conservant l'état.
private fun navigateTop(nav: NavHostController, route: String) {
    // The home tab clears the whole back stack, so Back from home leaves the graph. Any other tab
    // stacks on top of home.
    if (route == "collection") {
        nav.navigate(route) {
            // Popping the graph id inclusively removes every entry, including the old home
            // instance, so a fresh one is the only entry left.
            popUpTo(nav.graph.id) { inclusive = true }
            launchSingleTop = true
        }
    } else {
        nav.navigate(route) {
            // Home stays below every other tab, and the popped entries keep their saved state so
            // that tab can come back as it was.
            popUpTo("collection") { saveState = true }
            launchSingleTop = true
            // This brings back the state saved for this route on an earlier pop, instead of
            // building a new screen.
            restoreState = true
        }
    }
}

// --- Navigation -------------------------------------------------------------
@Composable
private fun BrikoNavHost(nav: NavHostController, vm: MainViewModel) {
    // The home route must be exactly the string used in navigateTop, or popUpTo("collection")
    // finds nothing to pop.
    NavHost(navController = nav, startDestination = "collection") {
        composable("collection") {
            // The clicked set number fills the {setNum} path segment of the "set/{setNum}"
            // destination.
            CollectionScreen(vm, nav, { nav.navigate("set/$it") }, null)
        }
        composable("stats") { StatsScreen(vm) }
        composable("loose") { LooseScreen(vm, nav) }
        composable("settings") { SettingsScreen(vm, nav) }
        composable("add") { AddSetScreen(vm, nav) }
        composable("alerts") { AlertsScreen(vm, nav) }
        composable("status") { StatusScreen(vm, nav) }
        composable("update_status") { UpdateStatusScreen(vm, nav) }
        composable("import_list") { ImportListScreen(vm, nav) }
        composable("backups") { BackupsScreen(vm, nav) }
        composable("sharelink") { ShareLinkScreen(vm, nav) }
        composable("find") { FindScreen(vm, nav) }
        composable("faq") { FaqScreen(nav) }
        composable("history") { HistoryScreen(nav) }
        composable("update_help") { UpdateHelpScreen(nav) }
        composable("techlog") { TechLogScreen(vm, nav) }
        composable("partscan") { PartScanScreen(vm, nav) }
        composable("lego_wishlist") { LegoWishlistScreen(vm, nav) }
        // "url" optionnel
        composable(
            "shopsearch/{setNum}?url={url}",
            arguments = listOf(navArgument("url") { type = NavType.StringType; defaultValue = "" }),
        ) { ShopSearchScreen(vm, nav, it.arguments?.getString("setNum").orEmpty(), it.arguments?.getString("url").orEmpty()) }
        // "set" optionnel
        composable("journal?set={set}", arguments = listOf(navArgument("set") { type = NavType.StringType; defaultValue = "" })) { JournalScreen(vm, nav, it.arguments?.getString("set").orEmpty()) }
        // "series" optionnel
        composable("figscan?series={series}", arguments = listOf(navArgument("series") { type = NavType.StringType; defaultValue = "" })) { FigScanScreen(vm, nav, it.arguments?.getString("series").orEmpty()) }
        // Path arguments are required to match. orEmpty() only covers a missing arguments bundle.
        composable("set/{setNum}") { SetDetailScreen(vm, nav, it.arguments?.getString("setNum").orEmpty()) }
        composable("copy/{id}") { CopyScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
        composable("orders") { OrdersScreen(vm, nav) }
        composable("order/{id}") { OrderScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
        composable("dismantle/{id}") { DismantleScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
        composable("missing/{id}") { MissingScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
        composable("reliability/{setNum}") { ReliabilityScreen(vm, nav, it.arguments?.getString("setNum").orEmpty()) }
        composable("missing_all") { MissingAllScreen(vm, nav) }
        composable("wanted_lists") { WantedListsScreen(vm, nav) }
        composable("minifigs") { MinifigsScreen(vm, nav) }
        composable("receive/{id}") { ReceiveScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
        composable("wishlist_share") { WishlistShareScreen(vm, nav) }
        composable("export/{id}") { ExportScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
    }
}
