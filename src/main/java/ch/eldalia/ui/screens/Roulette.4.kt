/*
 * Shows a roulette that picks one of the user's sets at random, either from one size class or from
 * the whole shelf. All state lives in remembered variables inside RouletteDialog. spin() fills the
 * wheel segments and launches a coroutine that pulls the lever, turns the wheel onto a random
 * segment, lets the lever go back, and only then publishes the winner and the picked set. The two
 * canvases read the Animatables on every frame. Brix, the set card and the buttons recompose from
 * picked, spinning and sizeClass.
 */
package ch.eldalia.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.brix.Brix
import ch.eldalia.ui.brix.BrixPose
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.SetImage
import kotlinx.coroutines.launch

// Content of the roulette dialog: the title, the size chips, the wheel with its spin button,
// Brix with the lever, the card of the picked set and the action buttons.
@Composable
private fun RouletteDialog(
  palette: List<Color>,
  painters: List<Painter>,
  pool: Map<Int, List<String>>,
  library: Library,
  statuses: Set<String>,
  onOpen: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  val cs = MaterialTheme.colorScheme
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  val haptic = LocalHapticFeedback.current
  var sizeClass by remember { mutableIntStateOf(-1) }   // -1 = whole shelf
  var segments by remember { mutableStateOf(emptyList<String>()) }
  var picked by remember { mutableStateOf<String?>(null) }
  // Index into segments of the winning slice, -1 until a spin lands; it is passed to the wheel
  // drawing together with pop.
  var winner by remember { mutableIntStateOf(-1) }
  // While true, the size chips, the centre button, the lever and the next-size button are all
  // disabled, so spins cannot overlap.
  var spinning by remember { mutableStateOf(false) }
  val lever = remember { Animatable(0f) }                // 0..1 pull; thrown down at takeoff, springs back up on landing
  val pop = remember { Animatable(1f) }                  // pop of the winning segment: 0 → 1 once the wheel stops
  val rotation = remember { Animatable(0f) }

  // Throws the lever and spins the wheel over one size class (-1 = whole shelf);
  // the set the wheel stops on becomes the pick
  fun spin(size: Int) {
    // A missing key gives an empty list, and -1 joins every class in map order; when nothing is
    // left, the early return keeps the previous pick and size on screen.
    val candidates = if (size >= 0) pool[size].orEmpty() else pool.values.flatten()
    if (candidates.isEmpty()) return
    sizeClass = size
    // Shuffling gives a new slice order on each spin, and the same order is what the canvas draws
    // and what the winner index points into.
    segments = candidates.shuffled()
    winner = -1
    picked = null
    spinning = true
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    playLeverPull(ctx)
    scope.launch {
      lever.animateTo(1f, tween(150))
      // Degrees per slice, for example 8 segments give 45.
      val slice = 360f / segments.size
      val target = segments.indices.random()
      // Rounds the current angle down to a whole turn and adds five turns, for example 1000 → 720
      // → 2520, so every spin runs at least five full turns forward.
      val turns = rotation.value - rotation.value % 360f + 5 * 360f
      // Adds one more turn, then backs off to the centre of the target slice. With 8 slices and
      // target 2 that is 2520 + 360 − 112.5 = 2767.5, so modulo 360 the wheel always stops at 360
      // − (target + 0.5) × slice.
      rotation.animateTo(turns + 360f - (target + 0.5f) * slice, tween(3000, easing = FastOutSlowInEasing))
      lever.animateTo(0f, tween(300))
      // Set only after the rotation finishes, so the card and Brix cannot reveal the pick while
      // the wheel is still turning.
      winner = target
      picked = segments[target]
      // Snapping to 0 restarts the pop from nothing on every win; its initial value of 1 leaves
      // segments un-popped before the first spin.
      pop.snapTo(0f)
      pop.animateTo(1f, tween(300))
      spinning = false
    }
  }

  // Positions 0, 1 and 2 double as the pool keys and the sizeClass values; sizeRanges must stay in
  // the same order.
  val sizeNames = listOf(R.string.size_small, R.string.size_medium, R.string.size_large)
  val sizeRanges = listOf(R.string.size_small_range, R.string.size_medium_range, R.string.size_large_range)

  Column(
    Modifier
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 20.dp, vertical = 18.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        stringResource(R.string.roulette_title),
        Modifier.weight(1f),
        style = MaterialTheme.typography.headlineSmall,
      )
      IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.close)) }
    }

    // When the map is empty or every list is empty, only the message at the bottom is shown.
    if (pool.values.any { it.isNotEmpty() }) {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        sizeNames.forEachIndexed { i, label ->
          val selected = i == sizeClass
          // A missing key counts as empty, which leaves that chip dimmed and unclickable.
          val empty = pool[i].isNullOrEmpty()
          Box(
            Modifier
              .clip(RoundedCornerShape(50))
              .background(if (selected) cs.primaryContainer else cs.surfaceVariant)
              .clickable(enabled = !spinning && !empty) { spin(i) }
              .padding(horizontal = 14.dp, vertical = 6.dp),
          ) {
            Text(
              stringResource(label),
              color = when {
                selected -> cs.onPrimaryContainer
                empty -> cs.onSurfaceVariant.copy(alpha = 0.4f)
                else -> cs.onSurfaceVariant
              },
              style = MaterialTheme.typography.labelLarge,
            )
          }
        }
        // The range hint appears only once a specific size has been chosen, never for the whole
        // shelf.
        if (sizeClass >= 0) {
          Text(
            stringResource(sizeRanges[sizeClass]),
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
      }

      // The wheel, with the spin button in its centre
      Box(
        Modifier
          .align(Alignment.CenterHorizontally)
          .widthIn(max = 360.dp)
          .fillMaxWidth()
          .aspectRatio(1f),
        contentAlignment = Alignment.Center,
      ) {
        // Colours are read here because the Canvas draw lambda is not composable and cannot read
        // MaterialTheme.
        val surfaceVariant = cs.surfaceVariant
        val outline = cs.outline
        Canvas(Modifier.fillMaxSize()) {
          drawRouletteWheel(surfaceVariant, outline, rotation, palette, segments, pop, painters, library, winner)
        }
        // Respins the current choice, so after a whole-shelf spin (-1) it stays on the whole
        // shelf.
        Box(
          Modifier
            .size(74.dp)
            .clip(CircleShape)
            .background(cs.surface)
            .border(2.dp, cs.primary, CircleShape)
            .clickable(enabled = !spinning) { spin(sizeClass) },
          contentAlignment = Alignment.Center,
        ) {
          Text(stringResource(R.string.roulette_spin), color = cs.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        }
      }

      // Whether the picked set only has boxed copies (none still sealed)
      val s4 = picked
      // True only when at least one copy is BOXED and none is SEALED; copies with any other status
      // do not affect it.
      val boxedOnly = s4 != null && library.owned.any { it.setNum == s4 && it.buildStatus == "BOXED" } &&
        library.owned.none { it.setNum == s4 && it.buildStatus == "SEALED" }
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Checked in order: spinning wins over any pick, a boxed-only pick wins over a plain pick,
        // and with no pick Brix greets.
        Brix(
          if (spinning) BrixPose.DANCE
          else if (s4 != null && boxedOnly) BrixPose.TIP
          else if (s4 != null) BrixPose.PARTY
          else BrixPose.HELLO,
          size = 76.dp,
        )
        Text(
          stringResource(
            if (spinning) R.string.roul_brix_spin
            else if (s4 != null && boxedOnly) R.string.roul_brix_again
            else if (s4 != null) R.string.roul_brix_new
            else R.string.roul_brix_ready
          ),
          Modifier
            .weight(1f)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp))
            .background(cs.primaryContainer)
            .padding(horizontal = 12.dp, vertical = 8.dp),
          color = cs.onPrimaryContainer,
          style = MaterialTheme.typography.bodyMedium,
        )
        // The lever: a tap pulls it and spins the wheel, like the centre button
        val onSurfaceVariant = cs.onSurfaceVariant
        val primary = cs.primary
        val leverOutline = cs.outline
        // One string serves both as the click label and as the content description, so screen
        // readers announce the lever the same way in both roles.
        val leverLabel = stringResource(R.string.roul_lever)
        Canvas(
          Modifier
            .size(48.dp, 92.dp)
            .clickable(
              enabled = !spinning,
              onClickLabel = leverLabel,
            ) { spin(sizeClass) }
            .semantics { contentDescription = leverLabel },
        ) {
          // Shift the lever down as it is pulled
          val dy = leverLift(lever.value) * 9f * 0.2125f
          // One translation moves the body, head and knob together, so the parts stay aligned
          // while the lever is pulled.
          withTransform({ translate(0f, dy) }) {
            leverCorps(leverOutline)
            leverTete(onSurfaceVariant, leverOutline)
            leverBobAxe(primary, leverOutline)
          }
        }
      }

      // The card of the picked set
      val s8 = picked
      if (s8 != null) {
        // The set may be absent from library.sets; the texts below then fall back to the raw set
        // number.
        val v = library.sets[s8]
        // Only copies whose status is in statuses count, and they are used just to find the
        // earliest purchase date.
        val shelf = library.owned.filter { it.setNum == s8 && it.buildStatus in statuses }
        val isBoxed = library.owned.any { it.setNum == s8 && it.buildStatus == "BOXED" } &&
          library.owned.none { it.setNum == s8 && it.buildStatus == "SEALED" }
        // Earliest purchase time among those copies; it is null when none has a date, which hides
        // the duration line.
        val l = shelf.mapNotNull { it.purchaseDate }.minOrNull()
        Row(
          Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(cs.surfaceVariant)
            .padding(12.dp),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          SetImage(v?.image, Modifier.size(76.dp).clip(RoundedCornerShape(14.dp)).background(Color.White))
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
              "${v?.shortNum ?: s8} · ${v?.name ?: ""}",
              fontWeight = FontWeight.SemiBold,
              maxLines = 2,
              style = MaterialTheme.typography.titleMedium,
            )
            // A missing pieces count or theme is left out, so the line can be a single item or
            // empty.
            val details = listOfNotNull(v?.pieces?.let { stringResource(R.string.pdf_wish_pieces, it) }, v?.theme)
              .joinToString(" · ")
            Text(details, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (l != null) {
              // Whole days by integer division, for example 3 days and 5 hours give 3.
              val days = ((System.currentTimeMillis() - l) / 86_400_000L).toInt()
              Text(
                stringResource(
                  if (isBoxed) R.string.roulette_boxed_since else R.string.roulette_sealed_since,
                  durationText(days),
                ),
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
              )
            }
          }
        }
      }

      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The next size after the current one, skipping sizes with nothing in them
        val pick = (0..2).map { ((if (sizeClass >= 0) sizeClass + 1 else 0) + it) % 3 }
          .firstOrNull { !pool[it].isNullOrEmpty() } ?: 0
        // The click evaluates the same expression again, so the spin goes to the class the label
        // names.
        OutlinedButton(
          onClick = {
            spin(
              (0..2).map { ((if (sizeClass >= 0) sizeClass + 1 else 0) + it) % 3 }
                .firstOrNull { !pool[it].isNullOrEmpty() } ?: 0
            )
          },
          modifier = Modifier.weight(1f),
          enabled = !spinning,
        ) { Text(stringResource(sizeNames[pick])) }
        // Enabled only once a spin has landed, and it passes the picked set number to onOpen.
        ReliefButton(
          onClick = { picked?.let(onOpen) },
          modifier = Modifier.weight(1f),
          enabled = picked != null,
        ) { Text(stringResource(R.string.roulette_open)) }
      }
    } else {
      Text(stringResource(R.string.roulette_empty), style = MaterialTheme.typography.bodyMedium)
    }
  }
}
