/*
 * Runs a three-step onboarding flow driven by one remembered step index (0, 1, 2). Each step picks
 * its own gradient, text color, mascot pose and controls. The typed name stays local and is passed
 * through BrixLogic.cleanName on every recomposition, and every save goes through saveName, which
 * hands onName only a non-blank cleaned value. onDone is called from system back on step 0, from
 * either "later" button, and from the finish button. Step 2's switch writes straight to BrixCenter
 * rather than through a callback.
 */
package ch.eldalia.ui.brix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ch.eldalia.R
import ch.eldalia.ui.components.ReliefButton

/**
 * Assistant d'onboarding à 3 étapes : bienvenue + prénom, synchronisation,
 * préférences (activation du Brix). Le prénom reste facultatif et n'est
 * enregistré que s'il n'est pas vide.
 */
@Composable
fun BrixWizard(
    initialName: String,
    onName: (String) -> Unit,
    onOpenSync: () -> Unit,
    onDone: () -> Unit
) {
    // Plain remember without rememberSaveable, so the step and the typed name reset when the
    // activity is recreated.
    var step by remember { mutableStateOf(0) }
    // Seeded from initialName only on first composition; remember has no key, so a later change to
    // initialName is ignored.
    var name by remember { mutableStateOf(initialName) }
    // Recomputed on every recomposition, so the lambdas below capture the cleaned form of the name
    // as it stood at the latest composition.
    val clean = BrixLogic.cleanName(name)

    // Always enabled, so it takes every back press: steps 1 and 2 go back one step, while step 0
    // saves the name and calls onDone, the same as its "later" button.
    BackHandler {
        if (step > 0) step-- else { saveName(clean, onName); onDone() }
    }

    // Gives each step a two-color top-to-bottom gradient; any step other than 0 or 1 falls to the
    // last pair.
    val bg = when (step) {
        0 -> listOf(Color(0xFF2F8CE6), Color(0xFF6CC3F5))
        1 -> listOf(Color(0xFF7B3FE4), Color(0xFFB57BF7))
        else -> listOf(Color(0xFFE59A00), Color(0xFFFFD467))
    }

    // safeDrawingPadding comes after background, so the gradient fills behind the system bars
    // while the content stays inside the safe area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(bg))
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center
    ) {
        // Caps the width at 520dp on wide screens and scrolls vertically, so content can still be
        // reached on short screens or with the keyboard open.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Step 2 uses dark brown text against its light yellow-orange gradient; steps 0 and 1
            // use white.
            val ink = if (step == 2) Color(0xFF4A2600) else Color.White
            // Shows a one-based counter, e.g. step 0 formats the string with 1 and 3.
            Text(
                text = stringResource(R.string.wiz_step, step + 1, 3),
                color = ink.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelLarge
            )
            when (step) {
                0 -> {
                    Brix(BrixPose.HELLO, size = 180.dp)
                    Text(
                        text = stringResource(R.string.wiz_hello_title),
                        color = ink,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = stringResource(R.string.wiz_hello_text),
                        color = ink,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The keyboard's Next action does the same as the Next button, saving then
                    // moving to step 1. The field keeps fixed dark text on a white container
                    // whatever ink is.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.wiz_name_label)) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(onNext = {
                            saveName(clean, onName); step = 1
                        }),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color(0xFF2B2118),
                            unfocusedTextColor = Color(0xFF2B2118),
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White
                        )
                    )
                    // "Later" saves the name before onDone, so a name typed before skipping is
                    // still passed to onName.
                    WizButtons(stringResource(R.string.wiz_next),
                        onNext = { saveName(clean, onName); step = 1 },
                        onLater = { saveName(clean, onName); onDone() })
                }
                1 -> {
                    Brix(BrixPose.PARTY, size = 170.dp)
                    Text(
                        text = if (clean.isBlank()) {
                            stringResource(R.string.wiz_nice_noname)
                        } else {
                            stringResource(R.string.wiz_nice, clean)
                        },
                        color = ink, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = stringResource(R.string.wiz_sync_text),
                        color = ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge
                    )
                    // Saves again before opening sync. saveName does not skip repeats, so onName
                    // can get the same value twice, and the step stays at 1 after onOpenSync.
                    OutlinedButton(
                        onClick = { saveName(clean, onName); onOpenSync() },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = ink)
                    ) { Text(stringResource(R.string.wiz_sync_open)) }
                    // Step 1 can only be reached through a save on step 0, so its "later" calls
                    // onDone without saving again and skips step 2.
                    WizButtons(stringResource(R.string.wiz_next),
                        onNext = { step = 2 },
                        onLater = { onDone() }, ink = ink)
                }
                else -> {
                    Brix(BrixPose.TIP, size = 170.dp)
                    Text(
                        text = stringResource(R.string.wiz_when_title),
                        color = ink, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = stringResource(R.string.wiz_when_text),
                        color = ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge
                    )
                    // Read through property delegation from BrixCenter, so the switch follows that
                    // shared value instead of local state.
                    val enabled by BrixCenter.enabled
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(stringResource(R.string.brix_enabled), color = ink,
                            style = MaterialTheme.typography.bodyLarge)
                        // A toggle takes effect at once through setEnabled; the switch only moves
                        // once BrixCenter.enabled reflects the new value.
                        Switch(checked = enabled, onCheckedChange = { BrixCenter.setEnabled(it) })
                    }
                    // Finishing calls onDone without saving; any name was already saved when
                    // leaving step 0.
                    ReliefButton(onDone, Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.wiz_finish))
                    }
                }
            }
        }
    }
}

/**
 * Filters blank input, so onName never receives a blank value; an empty or whitespace-only cleaned
 * name calls nothing.
 */
private fun saveName(clean: String, onName: (String) -> Unit) {
    if (clean.isNotBlank()) onName(clean)
}

/**
 * Stacks a full-width primary button with the given label above a full-width "later" text button.
 * The default white ink suits step 0, and step 1 passes its ink explicitly.
 */
@Composable
private fun WizButtons(
    next: String,
    onNext: () -> Unit,
    onLater: () -> Unit,
    ink: Color = Color.White
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
        ReliefButton(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text(next) }
        TextButton(
            onClick = onLater,
            colors = ButtonDefaults.textButtonColors(contentColor = ink),
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.action_later)) }
    }
}
