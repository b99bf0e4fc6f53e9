/*
 * Shows every non-technical field of one set with its resolved value, a confidence bar and the
 * competing source candidates, and lets the user pick a source or type a manual correction.
 * ReliabilityScreen reads the library state from the view model and draws one FieldCard per field.
 * Radio choices go to saveChoice, and dialog results go to saveEdit or resetEdit, each launched in
 * the composition's coroutine scope. The `editing` state holds the field whose dialog is open, and
 * null means no dialog. fieldText formats both card values and candidate values, adding a
 * converted display amount to prices.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.Source
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.Money
import ch.eldalia.data.repo.ResolvedField
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.UndoEditsButton
import ch.eldalia.ui.formatDate
import ch.eldalia.ui.label
import ch.eldalia.ui.theme.StatusColors
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun ReliabilityScreen(vm: MainViewModel, nav: NavHostController, setNum: String) {
    val ctx = LocalContext.current
    val library by vm.library.collectAsStateWithLifecycle()
    // Returns with nothing drawn while the library is not loaded or does not contain this set; a
    // new value from the collected flow recomposes and tries again.
    val lib = library ?: return
    val view = lib.sets[setNum] ?: return
    val scope = rememberCoroutineScope()
    // Field whose correction dialog is open; `remember` keeps it across recompositions only, so a
    // configuration change closes the dialog.
    var editing by remember { mutableStateOf<Field?>(null) }
    // Keyed on nav so the same lambda instance is reused across recompositions instead of a new
    // one each time.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }

    ScreenScaffold(
        title = stringResource(R.string.reliability_title, view.shortNum),
        onBack = onBack,
        actions = {
            UndoEditsButton(vm, "set:$setNum", view, { loadSetInfo(vm, setNum) }, { restoreSetInfo(vm, setNum, it) })
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.reliability_explain), style = MaterialTheme.typography.bodySmall)
            // Cards follow the order of Field.entries; technical fields and fields missing from
            // view.fields get no card.
            for (field in Field.entries) {
                if (field.technical) continue
                val resolved = view.fields[field] ?: continue
                // The source passed to onChoose, including null from the automatic row, is handed
                // to saveChoice unchanged.
                FieldCard(
                    field = field, resolved = resolved, lib = lib,
                    onChoose = { source -> scope.launch { vm.saveChoice(setNum, field, source) } },
                    onEdit = { editing = field },
                )
            }
        }
    }

    // Dialogue d'édition manuelle d'un champ.
    editing?.let { field ->
        val current = view.fields[field]?.candidates?.firstOrNull { it.source == Source.MANUAL }?.value
            ?: view.fields[field]?.value.orEmpty()
        // Starts from the value of a MANUAL candidate if one exists, else the resolved value, else
        // empty text. Keying on field resets the text when another field's dialog opens but keeps
        // typed text across recompositions.
        var text by remember(field) { mutableStateOf(current) }
        // Saving a price field normalises any text Money.parse accepts to two decimals and the
        // currency, using Locale.ROOT so the decimal separator stays a dot on every device locale;
        // a parsed amount of 12.5 is saved as "12.50" followed by the currency. Text that does not
        // parse is saved exactly as typed. The dialog closes right away, without waiting for the
        // launched save.
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(stringResource(R.string.correct_field, field.label(ctx))) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth())
                    // Price fields show a format hint, because the typed text is parsed as money
                    // on save.
                    if (field.isPrice) Text(stringResource(R.string.price_format_hint), style = MaterialTheme.typography.bodySmall)
                    if (field == Field.RETIRED) Text(stringResource(R.string.bool_format_hint), style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val value = if (field.isPrice) Money.parse(text)?.let { "%.2f %s".format(Locale.ROOT, it.amount, it.currency) } ?: text else text
                    scope.launch { vm.saveEdit(setNum, field, value) }
                    editing = null
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                Row {
                    // Like save, reset closes the dialog at once while resetEdit runs in the
                    // background.
                    TextButton(onClick = { scope.launch { vm.resetEdit(setNum, field) }; editing = null }) {
                        Text(stringResource(R.string.reset_correction))
                    }
                    TextButton(onClick = { editing = null }) { Text(stringResource(R.string.cancel)) }
                }
            },
        )
    }
}

/**
 * Draws one field: the resolved value with an edit button, a confidence row only when a value
 * exists, and, when candidates exist, an automatic row plus one row per candidate. Both a row
 * click and its radio button call onChoose with the same argument.
 */
@Composable
private fun FieldCard(
    field: Field,
    resolved: ResolvedField,
    lib: Library,
    onChoose: (Source?) -> Unit,
    onEdit: () -> Unit,
) {
    val ctx = LocalContext.current
    SectionCard(field.label(ctx)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                fieldText(field, lib, resolved.value),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = onEdit) { Text(stringResource(R.string.edit)) }
        }
        if (resolved.value != null) {
            // Truncates rather than rounds, so a confidence of 0.876 shows as 87.
            val pct = (resolved.confidence * 100).toInt()
            // Thresholds are inclusive: 0.8 gets the built colour, 0.6 the warning colour and 0.3
            // the error colour.
            val color = when {
                resolved.confidence >= 0.8 -> StatusColors.built
                resolved.confidence >= 0.5 -> StatusColors.warning
                else -> MaterialTheme.colorScheme.error
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                LinearProgressIndicator(
                    progress = { resolved.confidence.toFloat() },
                    modifier = Modifier.weight(1f),
                    color = color,
                )
                Spacer(Modifier.width(8.dp))
                // With no resolved source, the label ends with a bare separator after the
                // percentage.
                Text(
                    stringResource(R.string.confidence_pct, pct) + " · " +
                        (resolved.source?.let { it.label(ctx) } ?: ""),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Choix entre candidats.
        if (resolved.candidates.isNotEmpty()) {
            Text(stringResource(R.string.alternatives), style = MaterialTheme.typography.labelMedium)
            Row(
                Modifier.fillMaxWidth().clickable { onChoose(null) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Automatic is selected whenever the user has not decided, whichever candidate the
                // resolver picked.
                RadioButton(selected = !resolved.userDecided, onClick = { onChoose(null) })
                Text(stringResource(R.string.automatic_choice), style = MaterialTheme.typography.bodyMedium)
            }
            for (cand in resolved.candidates) {
                Row(
                    Modifier.fillMaxWidth().clickable { onChoose(cand.source) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A candidate is marked only when the user decided and its source matches the
                    // resolved source.
                    RadioButton(
                        selected = resolved.userDecided && resolved.source == cand.source,
                        onClick = { onChoose(cand.source) },
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            fieldText(field, lib, cand.value),
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                        // Joins the source label, the weight as a truncated percentage and the
                        // fetch date, and adds a disagreement note when the candidate's value
                        // differs from the chosen one; the trailing if-expression is the last
                        // operand of the concatenation.
                        val meta = cand.source.label(ctx) + " · " +
                            stringResource(R.string.weight_pct, (cand.weight * 100).toInt()) + " · " +
                            cand.fetchedAt.formatDate() +
                            if (!cand.agreesWithChosen) " · " + stringResource(R.string.disagrees) else ""
                        // Disagreeing candidates use the warning colour so they stand out from
                        // agreeing ones.
                        Text(
                            meta, style = MaterialTheme.typography.labelSmall,
                            color = if (cand.agreesWithChosen) MaterialTheme.colorScheme.onSurfaceVariant
                            else StatusColors.warning,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Null becomes an em dash. Price text that Money.parse accepts is shown through Money.toString,
 * with the library's display amount appended in parentheses only when display returns a value in
 * another currency. Price text that does not parse, and all other fields, are shown as stored.
 */
private fun fieldText(field: Field, lib: Library, v: String?): String = when {
    v == null -> "—"
    field.isPrice -> Money.parse(v)?.let { m ->
        val disp = lib.display(m)
        if (disp != null && disp.currency != m.currency) "$m ($disp)" else m.toString()
    } ?: v
    else -> v
}
