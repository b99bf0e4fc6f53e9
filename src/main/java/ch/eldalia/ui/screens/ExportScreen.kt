/*
 * Builds a screen that turns a library's missing parts into a BrickLink wanted list and lets the
 * user copy, save, share or export it. It reads the library and loose-part flows from
 * MainViewModel and picks missing entries by copyId. BrickLinkExport.compute turns those entries
 * into lines, and the option state held in remember becomes WantedOptions. XML and BSX text are
 * then rebuilt from the lines and options on every recomposition. Two document launchers write
 * that text to files the user picks, while share writes the XML to the cache directory and offers
 * it through a chooser.
 */
package ch.eldalia.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.model.WantedCondition
import ch.eldalia.data.repo.BrickLinkExport
import ch.eldalia.data.repo.WantedOptions
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.NumberField
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import java.io.File

@Composable
fun ExportScreen(vm: MainViewModel, nav: NavHostController, copyId: String) {
    val ctx = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val lib by vm.library.collectAsStateWithLifecycle()
    // Until the library flow emits a non-null value, the composable returns early and draws
    // nothing; the screen appears on the next recomposition after a library arrives.
    val library = lib ?: return
    // remember keeps one flow instance across recompositions; without it observeLoose would be
    // called again each time and collectAsState would restart its collection.
    val looseFlow = remember { vm.c.collection.observeLoose() }
    val loose by looseFlow.collectAsState(emptyList())

    var condition by remember { mutableStateOf(WantedCondition.ANY) }
    var maxPrice by remember { mutableStateOf("") }
    var useLoose by remember { mutableStateOf(true) }
    var wantedListId by remember { mutableStateOf("") }
    var notify by remember { mutableStateOf(false) }

    // copyId is either the marker "all", the marker "sel" or the id of a single copy, and the two
    // flags below choose which of those three branches applies.
    val isAll = copyId == "all"
    val isSelection = copyId == "sel"
    val selection by vm.exportSelection.collectAsStateWithLifecycle()
    // The set holds the ids of owned copies, so in "all" mode only missing entries whose copyId
    // belongs to an owned copy are exported.
    val setNumsOfCopies = library.owned.map { it.id }.toSet()
    val missing = when {
        isAll -> library.missing.filter { it.copyId in setNumsOfCopies }
        isSelection -> library.missing.filter { it.copyId in selection }
        else -> library.missingByCopy[copyId].orEmpty()
    }
    // compute reruns only when missing, loose or useLoose change; condition, price, list id and
    // notify do not affect it because they are applied later by toXml and toBsx.
    val lines = remember(missing, loose, useLoose) {
        BrickLinkExport.compute(missing, loose, useLoose)
    }
    // Commas are turned into dots so "12,50" parses as 12.5; an empty or unparsable price becomes
    // null.
    val opts = WantedOptions(
        condition, maxPrice.replace(',', '.').toDoubleOrNull(), useLoose, wantedListId, notify,
    )
    // Both texts are rebuilt on each recomposition, so the clipboard, share and file callbacks
    // always use the current lines and options.
    val xml = BrickLinkExport.toXml(lines, opts)
    val bsx = BrickLinkExport.toBsx(lines, opts)

    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/xml")) { uri: Uri? ->
        if (uri != null) {
            // Mode "wt" truncates the target, so choosing an existing document replaces its
            // content instead of appending to it.
            ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(xml.toByteArray()) }
            vm.message(ctx.getString(R.string.msg_exported))
        }
    }
    // Works like saveLauncher but writes the BSX text under a generic binary MIME type.
    val bsxLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri: Uri? ->
        if (uri != null) {
            ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bsx.toByteArray()) }
            vm.message(ctx.getString(R.string.msg_exported))
        }
    }

    // For a single copy the title shows its setNum without a trailing "-1", so "10270-1" becomes
    // "10270"; an unknown copy id gives an empty string.
    ScreenScaffold(
        title = when {
            isAll -> stringResource(R.string.export_all_missing)
            isSelection -> stringResource(R.string.export_selection, selection.size)
            else -> stringResource(
                R.string.export_for,
                library.copies.firstOrNull { it.id == copyId }?.setNum?.removeSuffix("-1").orEmpty(),
            )
        },
        onBack = { nav.popBackStack() },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            SectionCard(stringResource(R.string.export_options)) {
                Text(stringResource(R.string.condition), style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(condition == WantedCondition.NEW, { condition = WantedCondition.NEW },
                        { Text(stringResource(R.string.cond_new)) })
                    FilterChip(condition == WantedCondition.USED, { condition = WantedCondition.USED },
                        { Text(stringResource(R.string.cond_used)) })
                    FilterChip(condition == WantedCondition.ANY, { condition = WantedCondition.ANY },
                        { Text(stringResource(R.string.cond_any)) })
                }
                NumberField(maxPrice, { maxPrice = it },
                    stringResource(R.string.max_price),
                    Modifier.fillMaxWidth(), decimal = true)
                // Only digits are kept, so typing or pasting "12a3" stores "123".
                OutlinedTextField(wantedListId, { wantedListId = it.filter(Char::isDigit) },
                    label = { Text(stringResource(R.string.wanted_list_id) + " (" + stringResource(R.string.optional) + ")") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.use_loose), modifier = Modifier.weight(1f))
                    Switch(useLoose, { useLoose = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.notify_bl), modifier = Modifier.weight(1f))
                    Switch(notify, { notify = it })
                }
            }

            // toBuy enables the copy, BSX, share and save buttons, so with nothing left to buy
            // they are disabled; the importer link stays enabled.
            val toBuy = lines.sumOf { it.toBuy }
            val fromLooseTotal = lines.sumOf { it.fromLoose }
            // Lines that are not exportable are named in the error text below in the form "partNum
            // (colorName)".
            val noId = lines.filter { !it.exportable }

            SectionCard(stringResource(R.string.export_summary)) {
                Text(stringResource(R.string.export_counts, lines.sumOf { it.needed }, fromLooseTotal, toBuy))
                if (noId.isNotEmpty()) {
                    Text(
                        stringResource(
                            R.string.export_no_id,
                            noId.joinToString { "${it.partNum} (${it.colorName})" },
                        ),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // At most 30 loose-covered lines are listed, which keeps the summary short for
                // large exports.
                lines.filter { it.fromLoose > 0 }.take(30).forEach { l ->
                    Text(
                        stringResource(R.string.export_line_loose, l.partName, l.colorName, l.fromLoose, l.needed),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Puts the current XML on the clipboard as plain text under the label "BrickLink XML";
            // if the service is null, nothing is copied but the message is still shown.
            ReliefButton(
                onClick = {
                    val cm = ctx.getSystemService(ClipboardManager::class.java)
                    cm?.setPrimaryClip(ClipData.newPlainText("BrickLink XML", xml))
                    vm.message(ctx.getString(R.string.copied))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = toBuy > 0,
            ) { Text(stringResource(R.string.copy_clipboard)) }
            Text(stringResource(R.string.bl_upload_help), style = MaterialTheme.typography.bodySmall)
            // The name passed to launch is only a suggestion that the user can change in the
            // system picker.
            OutlinedButton(
                onClick = { bsxLauncher.launch("eldalia-wanted.bsx") },
                modifier = Modifier.fillMaxWidth(),
                enabled = toBuy > 0,
            ) { Text(stringResource(R.string.create_bsx)) }
            Text(stringResource(R.string.bl_upload_bsx_help), style = MaterialTheme.typography.bodySmall)
            // Opens BrickLink's wanted-list upload page in whatever handler the platform picks for
            // the URI.
            TextButton(onClick = {
                uriHandler.openUri("https://www.bricklink.com/v2/wanted/upload.page")
            }) { Text(stringResource(R.string.open_bl_importer)) }
            OutlinedButton(onClick = { share(ctx, xml) }, modifier = Modifier.fillMaxWidth(), enabled = toBuy > 0) {
                Text(stringResource(R.string.share_wanted_list))
            }
            OutlinedButton(
                onClick = { saveLauncher.launch("eldalia-wanted.xml") },
                modifier = Modifier.fillMaxWidth(), enabled = toBuy > 0,
            ) { Text(stringResource(R.string.save_xml_file)) }
        }
    }
}

/**
 * Writes the XML to a fixed cache file and sends it with ACTION_SEND as a content URI and as
 * inline text. The file is overwritten on every share, and the authority "<packageName>.files"
 * must match a FileProvider declared for this cache path.
 */
private fun share(ctx: Context, xml: String) {
    // mkdirs creates the exports folder on first use and has no effect if it already exists.
    val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
    val f = File(dir, "eldalia-wanted.xml")
    f.writeText(xml)
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
    val intent = Intent(Intent.ACTION_SEND).setType("text/xml")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, xml)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser has no title, so the platform shows its default heading and the user picks the
    // receiving app each time.
    ctx.startActivity(Intent.createChooser(intent, null))
}
