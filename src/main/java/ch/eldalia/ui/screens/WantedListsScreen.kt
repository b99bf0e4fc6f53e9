/*
 * Builds BrickLink wanted lists, one per selected owned copy that still has missing parts, and
 * exports each list as XML to the clipboard or as a BSX file. The screen observes the library,
 * loose parts, the export selection and part orders. From these it keeps the selected copies with
 * missing parts, sorted by missing quantity, and derives lines to buy through
 * BrickLinkExport.computePerCopy. The condition, max price, loose-parts and notify settings apply
 * to every export, while list ids are kept per copy. Both export paths call vm.markWanted after
 * producing output. The BSX path relies on pendingBsx being set before the file picker launches.
 */
package ch.eldalia.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.model.PartOrderStatus
import ch.eldalia.data.model.WantedCondition
import ch.eldalia.data.repo.BrickLinkExport
import ch.eldalia.data.repo.OrderItem
import ch.eldalia.data.repo.PartOrderRepository
import ch.eldalia.data.repo.WantedLine
import ch.eldalia.data.repo.WantedOptions
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.NumberField
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.theme.StatusColors

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WantedListsScreen(vm: MainViewModel, nav: NavHostController) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val library by vm.library.collectAsStateWithLifecycle()
    // Nothing is rendered until the library has loaded, because the early return leaves the
    // composable empty.
    val lib = library ?: return
    // The flow is remembered so recomposition does not create a new observation each time, and it
    // starts as an empty list.
    val loose by remember { vm.c.collection.observeLoose() }.collectAsState(emptyList())
    val selection by vm.exportSelection.collectAsStateWithLifecycle()
    val orders by vm.partOrders.collectAsStateWithLifecycle()
    // If several orders share a copyId, associateBy keeps the last one.
    val orderOf = orders.associateBy { it.copyId }

    var condition by remember { mutableStateOf(WantedCondition.ANY) }
    // The price is held as raw text and is only parsed when options are built.
    var maxPrice by remember { mutableStateOf("") }
    var useLoose by remember { mutableStateOf(true) }
    var notify by remember { mutableStateOf(false) }
    // copyId → identifiant de la liste BL saisi (à défaut, celui de la liste déjà liée).
    val listIds = remember { mutableStateMapOf<String, String>() }

    val owned = lib.owned
    // The index is the copy's 1-based position among owned copies of the same set. For example,
    // the second of two copies of 10497-1 without a shortNum gives "10497 Name #2". The
    // 60-character cut happens before the suffix is added, so the result can be longer than 60.
    fun listName(c: CopyEntity): String {
        val set = lib.sets[c.setNum]
        val same = owned.filter { it.setNum == c.setNum }
        val idx = same.indexOfFirst { it.id == c.id } + 1
        // Only a trailing "-1" is stripped, so "75192-2" stays unchanged.
        val num = set?.shortNum ?: c.setNum.removeSuffix("-1")
        val name = set?.name
        // Nom coupé à 60 caractères, suivi du numéro d'exemplaire s'il y en a plusieurs.
        return "$num ${name ?: ""}".trim().take(60) + if (same.size > 1) " #$idx" else ""
    }

    // Une liste par set manquant, du plus gros au plus petit.
    val copies = owned.filter { it.id in selection }
        .map { c -> c to (lib.missingByCopy[c.id] ?: emptyList()) }
        .filter { it.second.isNotEmpty() }
        .sortedByDescending { (_, m) -> m.sumOf { it.quantity } }
    // Lignes à acheter par exemplaire, en tenant compte des pièces en vrac.
    val perCopy = remember(copies, loose, useLoose) {
        // Recomputed only when the copies, the loose parts or the loose toggle change. The pairs
        // of copy id and missing parts are passed in descending missing-quantity order.
        BrickLinkExport.computePerCopy(copies.map { (c, m) -> c.id to m }, loose, useLoose)
    }
    // The comma is turned into a dot, so "12,5" becomes 12.5, and blank or unparseable text gives
    // null. The list id prefers the typed value, then the linked order's id, else an empty string.
    fun options(copyId: String) = WantedOptions(
        condition,
        maxPrice.replace(',', '.').toDoubleOrNull(),
        useLoose,
        listIds[copyId] ?: orderOf[copyId]?.wantedListId.orEmpty(),
        notify,
    )
    // Only exportable lines with something left to buy become order items, so zero-quantity and
    // id-less parts are never recorded.
    fun items(lines: List<WantedLine>) =
        lines.filter { it.exportable && it.toBuy > 0 }
            .map { OrderItem(it.partNum, it.colorId, it.toBuy) }
    // For example, set "10497-1" gives "Set 10497".
    fun remarks(c: CopyEntity) = "Set ${c.setNum.removeSuffix("-1")}"

    // The result callback receives only a URI, so this field carries the chosen copy id across the
    // document picker.
    var pendingBsx by remember { mutableStateOf<String?>(null) }
    val bsxLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val id = pendingBsx
        // The id is cleared before any early exit so a later callback cannot reuse a stale copy.
        pendingBsx = null
        // If the copy has left the selection in the meantime, nothing is written or marked.
        val (c, _) = copies.firstOrNull { it.first.id == id } ?: return@rememberLauncherForActivityResult
        // The URI is null when the user cancels the picker.
        if (uri != null) {
            val lines = perCopy[c.id].orEmpty()
            // Mode "wt" truncates the target, so overwriting a longer existing file leaves no old
            // trailing bytes.
            context.contentResolver.openOutputStream(uri, "wt")?.use {
                // Kotlin's toByteArray encodes the text as UTF-8.
                it.write(BrickLinkExport.toBsx(lines, options(c.id), remarks(c)).toByteArray())
            }
            // Records the copy as wanted, using the same name, list id and items that the export
            // used.
            vm.markWanted(c.id, listName(c), options(c.id).wantedListId, items(lines))
            vm.message(context.getString(R.string.msg_exported))
        }
    }

    // The title is formatted with the number of copies that have missing parts.
    ScreenScaffold(
        title = stringResource(R.string.wanted_lists_title, copies.size),
        onBack = { nav.popBackStack() },
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 1. Aide et liens.
            SectionCard(title = stringResource(R.string.wanted_lists_how_title)) {
                Text(
                    stringResource(R.string.wanted_lists_how),
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Opens the BrickLink wanted lists page in the browser.
                    OutlinedButton(
                        onClick = {
                            uriHandler.openUri("https://www.bricklink.com/v2/wanted/list.page")
                        },
                    ) { Text(stringResource(R.string.open_bricklink)) }
                    // Opens the BrickLink wanted list upload page, where a saved BSX or copied XML
                    // can be submitted.
                    OutlinedButton(
                        onClick = {
                            uriHandler.openUri("https://www.bricklink.com/v2/wanted/upload.page")
                        },
                    ) { Text(stringResource(R.string.export_bsx)) }
                }
            }

            // 2. Options communes à tous les exports de cet écran.
            SectionCard(title = stringResource(R.string.export_options)) {
                Text(stringResource(R.string.condition), style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The three chips act as a single choice, because condition holds exactly one
                    // value.
                    FilterChip(condition == WantedCondition.NEW, { condition = WantedCondition.NEW },
                        { Text(stringResource(R.string.condition_new)) })
                    FilterChip(condition == WantedCondition.USED, { condition = WantedCondition.USED },
                        { Text(stringResource(R.string.condition_used)) })
                    FilterChip(condition == WantedCondition.ANY, { condition = WantedCondition.ANY },
                        { Text(stringResource(R.string.condition_any)) })
                }
                // Changing the price affects only the export text and options, not the computed
                // lines.
                NumberField(maxPrice, { maxPrice = it }, stringResource(R.string.max_price),
                    Modifier.fillMaxWidth(), decimal = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.use_loose), Modifier.weight(1f))
                    // Toggling changes a remember key of perCopy, so lines and counts are
                    // recomputed immediately.
                    Switch(useLoose, { useLoose = it })
                }
                Text(
                    stringResource(R.string.wanted_lists_loose_shared),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.notify_bl), Modifier.weight(1f))
                    Switch(notify, { notify = it })
                }
            }

            // Shown when no selected copy has missing parts.
            if (copies.isEmpty()) {
                Text(stringResource(R.string.missing_all_none))
            }

            // 3. Une carte par set manquant.
            copies.forEach { (c, _) ->
                val lines = perCopy[c.id].orEmpty()
                // Counts only exportable lines, and this total also enables or disables both
                // export buttons.
                val toBuy = lines.filter { it.exportable }.sumOf { it.toBuy }
                // Summed over every line, including lines that cannot be exported.
                val fromLoose = lines.sumOf { it.fromLoose }
                // Lines without a usable id are left out of every export and are reported below.
                val noId = lines.count { !it.exportable }
                // The order may be absent, in which case the lookup passes null.
                val status = PartOrderRepository.statusOf(orderOf[c.id])
                val bricklinkName = listName(c)
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SetImage(lib.sets[c.setNum]?.image, Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)).background(Color.White))
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(bricklinkName, style = MaterialTheme.typography.titleSmall,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(
                                stringResource(R.string.wanted_lists_counts, toBuy, fromLoose),
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // A label appears only for orders that are in progress, not for those
                            // with no order or a finished one.
                            if (status != PartOrderStatus.NONE && status != PartOrderStatus.DONE) {
                                Text(
                                    stringResource(orderStatusLabel(status)),
                                    color = StatusColors.sealed, style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // Copies the list name so it can be pasted as the wanted list name on
                        // BrickLink. getSystemService may return null, and then nothing is copied,
                        // but the message still shows.
                        TextButton(onClick = {
                            val cm = context.getSystemService(ClipboardManager::class.java)
                            cm?.setPrimaryClip(ClipData.newPlainText("BrickLink", bricklinkName))
                            vm.message(context.getString(R.string.wanted_lists_name_copied))
                        }) { Text(stringResource(R.string.wanted_lists_copy_name)) }
                    }
                    // Warns that some missing parts will be left out of the export.
                    if (noId > 0) {
                        Text(
                            stringResource(R.string.wanted_lists_no_id, noId),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Input keeps digits only, so "abc123" becomes "123". Once the field is
                    // edited, even an empty value stays in listIds and hides the linked order's
                    // id.
                    OutlinedTextField(
                        value = listIds[c.id] ?: orderOf[c.id]?.wantedListId.orEmpty(),
                        onValueChange = { v -> listIds[c.id] = v.filter { e -> e.isDigit() } },
                        label = { Text(stringResource(R.string.field_wanted_url)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Builds the XML with the current shared options and this copy's list id,
                        // puts it on the clipboard, then marks the copy as wanted.
                        ReliefButton(
                            onClick = {
                                val cm = context.getSystemService(ClipboardManager::class.java)
                                cm?.setPrimaryClip(
                                    ClipData.newPlainText(
                                        "BrickLink XML",
                                        BrickLinkExport.toXml(lines, options(c.id), remarks(c)),
                                    ),
                                )
                                vm.markWanted(c.id, bricklinkName, options(c.id).wantedListId, items(lines))
                                vm.message(context.getString(R.string.wanted_lists_copied, bricklinkName))
                            },
                            modifier = Modifier.weight(1f),
                            enabled = toBuy > 0,
                        ) { Text(stringResource(R.string.copy_xml)) }
                        // pendingBsx must be set before launch so the callback knows which copy to
                        // write. The suggested file name is, for example, "wanted-10497.bsx".
                        OutlinedButton(
                            onClick = {
                                pendingBsx = c.id
                                bsxLauncher.launch("wanted-${c.setNum.removeSuffix("-1")}.bsx")
                            },
                            modifier = Modifier.weight(1f),
                            enabled = toBuy > 0,
                        ) { Text(stringResource(R.string.export_bsx)) }
                    }
                }
            }
        }
    }
}
