package ch.eldalia.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FigScanScreen(library: Library, vm: MainViewModel) {
    val boxes = remember { mutableStateListOf<BoxItem>() }
    var lsMatch by remember { mutableStateOf<Pair<LsSeries, List<LScanCatalog.Match>>?>(null) }
    var lsAwaiting by remember { mutableStateOf<LsSeries?>(null) }

    /** Resolves one scanned figure against set [s] and puts it on top of the box. */
    suspend fun process(s: String, scan: FigScan) {
        val vars = (library.variantsBySeries[s] ?: emptyList()).filter { !it.deleted }
        // Counts distinct variant names, so two owned copies of the same variant count once.
        // Wishlisted, gone and unlabelled copies are not counted.
        val owned = (library.copiesBySet[s] ?: emptyList())
            .filter { !it.wishlist && !it.gone && !it.variant.isBlank() }
            .map { it.variant }
            .toSet().size
        // Falls back to the number of non-deleted variants when the set gives no variantCount.
        val tot = library.sets[s]?.variantCount ?: vars.size
        // A total of zero never counts as complete, even with nothing owned.
        val complete = tot > 0 && owned >= tot

        val known = vm.lookupFigCode(scan.code)
        var variant: SeriesVariantEntity? =
            known?.takeIf { it.seriesNum == s }?.let { library.variantByNum[it.variantNum] }
        // Code already learned for another set: label the row with that set.
        var other: String? = known?.takeIf { it.seriesNum != s }?.let {
            "${it.variantName.ifBlank { it.seriesNum }} (${it.seriesNum.removeSuffix("-1")})"
        }
        var lsName: String? = null
        var lsImg: String? = null
        var lsKey: String? = null

        if (known == null) {
            // Unknown code: try the LEGO-Scanner catalog, refreshing it first (failures ignored).
            val hit = withContext(Dispatchers.IO) {
                runCatching { vm.c.lscan.refresh() }
                vm.c.lscan.find(scan.code)
            }
            if (hit != null) {
                val (ls, fig) = hit
                val linked = vm.c.lscan.linkedSlug(s)
                // The catalog figure belongs to a different series than the one linked to this
                // set, so it is only used as a label.
                if (linked != null && linked != ls.slug) {
                    other = "${fig.name} (${ls.displayName})"
                } else {
                    lsName = fig.name
                    lsImg = fig.imagePath?.let {
                        if (it.startsWith("http")) it else "https://lego-scanner.leopard.in.ua$it"
                    }
                    lsKey = fig.slug
                    // An explicit mapping wins. Otherwise only a suggestion for this exact figure
                    // scoring at least 0.75 is accepted.
                    val v = vm.c.lscan.mappedVariant(ls.slug, fig.slug)?.let { library.variantByNum[it] }
                        ?: vm.c.lscan.suggest(ls, vars)
                            .firstOrNull { it.figure.slug == fig.slug && it.score >= 0.75 }
                            ?.variant
                    variant = v
                    if (v != null) {
                        // Storing the code lets later scans resolve through lookupFigCode without
                        // the catalog.
                        withContext(Dispatchers.IO) { vm.c.series.learnCode(scan.code, v) }
                    }
                    if (!vm.c.lscan.isConfirmed(ls.slug)) {
                        // An open match prompt is never replaced. Sets without variants wait in
                        // lsAwaiting instead.
                        if (vars.isNotEmpty() && lsMatch == null) {
                            lsMatch = ls to vm.c.lscan.suggest(ls, vars)
                        } else if (vars.isEmpty()) {
                            lsAwaiting = ls
                        }
                    }
                }
            }
        }

        val ownership = vm.boxOwnership(s, scan.code, variant)
        val base = BoxItem(
            System.nanoTime(), scan, variant, ownership, false, other,
            lsFigure = lsName, lsImage = lsImg, figKey = lsKey,
        )
        // A repeat is detected by scan code or by catalog figure key, and a duplicate is never
        // marked to take.
        val dup = boxes.any {
            it.scan.code == scan.code || (base.figKey != null && it.figKey == base.figKey)
        }
        val item = base.copy(duplicate = dup, take = base.take && !dup)
        // A complete set takes no unknown figures by default.
        boxes.add(0, if (item.unknown && complete) item.copy(take = false) else item)
    }
}
