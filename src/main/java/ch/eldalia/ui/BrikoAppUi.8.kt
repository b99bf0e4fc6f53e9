package ch.eldalia.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ch.eldalia.ui.screens.CopyScreen
import ch.eldalia.ui.screens.DismantleScreen
import ch.eldalia.ui.screens.ExportScreen
import ch.eldalia.ui.screens.FigScanScreen
import ch.eldalia.ui.screens.MinifigGalleryScreen
import ch.eldalia.ui.screens.MissingAllScreen
import ch.eldalia.ui.screens.MissingPartsScreen
import ch.eldalia.ui.screens.OrderCheckScreen
import ch.eldalia.ui.screens.OrdersScreen
import ch.eldalia.ui.screens.ReceivePartsScreen
import ch.eldalia.ui.screens.ReliabilityScreen
import ch.eldalia.ui.screens.SetDetailScreen
import ch.eldalia.ui.screens.WantedListsScreen
import ch.eldalia.ui.screens.WishlistShareScreen

// Navigation route entries that build each destination's screen from its
// back stack arguments.
@Composable
private fun routeFigScan(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // A missing or blank series is passed on as null, never as an empty string.
    val series = Uri.decode(e.arguments?.getString("series") ?: "").ifBlank { null }
    FigScanScreen(vm, nav, series)
}

@Composable
private fun routeSetDetail(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // The argument is percent-decoded with Uri.decode, so "%2F" arrives as "/". A missing argument
    // becomes an empty string.
    val setNum = Uri.decode(e.arguments?.getString("setNum") ?: "")
    // The back action pops this entry off the navigation stack.
    SetDetailScreen(vm, nav, setNum, true, { nav.popBackStack() })
}

@Composable
private fun routeCopy(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // A missing id is passed on as an empty string, without decoding.
    CopyScreen(vm, nav, e.arguments?.getString("id") ?: "")
}

@Composable
private fun routeOrders(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    OrdersScreen(vm, nav)
}

@Composable
private fun routeOrderCheck(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // A missing or non-numeric id falls back to 0L instead of failing. toLongOrNull also returns
    // null for values outside the Long range, such as "99999999999999999999".
    OrderCheckScreen(vm, nav, e.arguments?.getString("id")?.toLongOrNull() ?: 0L)
}

@Composable
private fun routeDismantle(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    DismantleScreen(vm, nav, e.arguments?.getString("id") ?: "")
}

@Composable
private fun routeMissingParts(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    MissingPartsScreen(vm, nav, e.arguments?.getString("id") ?: "")
}

@Composable
private fun routeReliability(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // This is decoded the same way as setNum on the detail route, so both screens get the same
    // text.
    val s = Uri.decode(e.arguments?.getString("setNum") ?: "")
    ReliabilityScreen(vm, nav, s)
}

@Composable
private fun routeMissingAll(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    MissingAllScreen(vm, nav)
}

@Composable
private fun routeWantedLists(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    WantedListsScreen(vm, nav)
}

@Composable
private fun routeMinifigGallery(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    MinifigGalleryScreen(vm, nav)
}

@Composable
private fun routeReceiveParts(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    ReceivePartsScreen(vm, nav, e.arguments?.getString("id") ?: "")
}

@Composable
private fun routeWishlistShare(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    WishlistShareScreen(vm, nav)
}

@Composable
private fun routeExport(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    ExportScreen(vm, nav, e.arguments?.getString("id") ?: "")
}
