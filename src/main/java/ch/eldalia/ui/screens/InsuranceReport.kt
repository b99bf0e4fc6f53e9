/*
 * Builds an insurance PDF of every owned copy and opens the system share sheet with it. The
 * composable collects the library and photo flows from the view model and keeps a saveable photos
 * switch and a busy flag. On click it builds rows with insuranceItems and generates the PDF on the
 * IO dispatcher. A failure becomes a view-model message. On success the file is exposed through a
 * FileProvider URI, and the receiving app is granted read permission.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.R
import ch.eldalia.data.db.CopyPhotoEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.Completeness
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.Money
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.formatDate
import ch.eldalia.ui.label
import ch.eldalia.util.InsuranceItem
import ch.eldalia.util.InsurancePdf
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun InsuranceReportCard(vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lib by vm.library.collectAsStateWithLifecycle()
    val photos by vm.photos.collectAsStateWithLifecycle()
    // Photos embarquées = réglage PRÉSERVÉ ; l'action « créer » part immédiatement.
    var withPhotos by rememberSaveable { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    // Until the library flow has emitted a value, nothing in the card is composed, because this
    // early return skips the whole section.
    val library = lib ?: return

    SectionCard(stringResource(R.string.ins_title)) {
        Text(
            stringResource(R.string.ins_explain),
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.ins_with_photos),
                modifier = Modifier.weight(1f)
            )
            Switch(checked = withPhotos, onCheckedChange = { withPhotos = it })
        }
        ReliefButton(
            onClick = {
                scope.launch {
                    // While busy is true the button is disabled and shows the busy label, so a
                    // second tap cannot start a parallel generation.
                    busy = true
                    // The date is formatted once per generation in the default locale's long style
                    // and passed to the PDF as ready-made text.
                    val generatedOn = DateFormat
                        .getDateInstance(DateFormat.LONG).format(Date())
                    // Résultat protégé : un échec PDF est signalé par un message.
                    val file = runCatching {
                        withContext(Dispatchers.IO) {
                            InsurancePdf.create(
                                ctx, insuranceItems(ctx, library, photos, vm),
                                library.settings.currency, withPhotos, generatedOn
                            )
                        }
                    }.getOrElse {
                        // The message falls back to the exception's simple class name when the
                        // exception carries no message, and file becomes null so nothing is
                        // shared.
                        vm.message(ctx.getString(
                            R.string.msg_error, it.message ?: it.javaClass.simpleName))
                        null
                    }
                    // The flag is cleared on both the success and the failure path, before the
                    // share intent is started.
                    busy = false
                    if (file != null) {
                        // The authority is the package name plus ".files" and must match a
                        // provider declared by the app, or getUriForFile throws.
                        val uri = FileProvider.getUriForFile(
                            ctx, ctx.packageName + ".files", file)
                        ctx.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("application/pdf")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .putExtra(Intent.EXTRA_SUBJECT,
                                    ctx.getString(R.string.pdf_ins_title))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            null))
                    }
                }
            },
            enabled = !busy && library.owned.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(
                if (busy) R.string.ins_busy else R.string.ins_create))
        }
    }
}

/** Lignes assurance en MONNAIE D'AFFICHAGE : valeur de remplacement
 *  (neuf si scellé, occasion sinon), à défaut le prix de vente. */
private fun insuranceItems(
    ctx: android.content.Context,
    lib: Library,
    photos: List<CopyPhotoEntity>,
    vm: MainViewModel
): List<InsuranceItem> {
    // Photos are grouped once by copy id so that each row does a map lookup instead of scanning
    // the whole list.
    val photosByCopy = photos.groupBy { it.copyId }
    // Rows are sorted by theme and then by number. A missing theme becomes "~", which places it
    // after themes that begin with letters or digits.
    return lib.owned.map { copy ->
        val view = lib.sets[copy.setNum]
        val replacement = view?.let {
            // For example, a sealed copy with no valueNew and a valueUsed of 80 is valued at 80.
            // Copies that are not sealed prefer the used value in the same way.
            if (copy.buildStatus == "SEALED") it.valueNew ?: it.valueUsed
            else it.valueUsed ?: it.valueNew
        }
        // If the replacement value is missing or cannot be converted, the retail price is used
        // instead. valueEstimated is then false, because it only flags a value taken from the
        // replacement estimate.
        val value = lib.display(replacement)?.amount
            ?: lib.display(view?.retail)?.amount
        // If the set is not in lib.sets, the row falls back to the raw set number with a trailing
        // "-1" removed, so "10295-1" becomes "10295". An unparseable build status is shown as its
        // raw text, and an unknown completeness is left out of the " · " joined status.
        InsuranceItem(
            number = view?.shortNum ?: copy.setNum.removeSuffix("-1"),
            name = view?.name ?: copy.setNum,
            theme = view?.theme,
            year = view?.year,
            pieces = view?.pieces,
            status = listOfNotNull(
                runCatching { BuildStatus.valueOf(copy.buildStatus).label(ctx) }
                    .getOrElse { copy.buildStatus },
                lib.completeness(copy).takeIf { it != Completeness.UNKNOWN }
                    ?.label(ctx)
            ).joinToString(" · "),
            purchaseDate = copy.purchaseDate?.formatDate(),
            purchasePrice = copy.purchasePrice?.let {
                // The purchase price is converted from the purchase currency into the display
                // currency. It may be null if no display amount results.
                lib.display(Money(it, copy.purchaseCurrency))?.amount
            },
            gift = copy.gift,
            giftFrom = copy.giftFrom,
            value = value,
            valueEstimated = value != null &&
                    lib.display(replacement)?.amount == null,
            imageUrl = view?.image,
            photos = photosByCopy[copy.id].orEmpty().map { vm.c.photos.file(it) }
        )
    }.sortedWith(compareBy({ it.theme ?: "~" }, { it.number }))
}
