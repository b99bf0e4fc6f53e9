/*
 * Shared Jetpack Compose building blocks for the app's screens: remote images with a drawn brick
 * fallback, small input controls (a bounded stepper, a three-state choice, a digits-only field), a
 * searchable color picker dialog, and styled containers such as a raised button, section card,
 * pill and color dot. SetImage and RebrickableImage both go through RemoteImage, which swaps in
 * Placeholder when Coil reports an error. ColorPickerDialog keeps its search text in remembered
 * state, refilters the catalog on every recomposition, renders each row with ColorDot and gets its
 * trailing clear button from clearIcon. Every input control is stateless: it shows the value it is
 * given and reports changes through its callback.
 */
package ch.eldalia.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.db.ColorEntity
import coil.compose.SubcomposeAsyncImage

/** Photos de couverture de l'utilisateur : numéro de set → URI du fichier. */
val LocalCovers = compositionLocalOf<Map<String, String>> { emptyMap() }

/** Une barre d'un graphique des statistiques (libellé, valeur). */
data class BarItem(val label: String, val value: Double)

/** Image d'un set (ou d'une figurine) chargée par Coil ; une image absente montre une brique grise. */
@Composable
fun SetImage(url: String?, modifier: Modifier = Modifier) = RemoteImage(url, null, modifier)

/** Image d'une pièce Rebrickable ; le numéro de pièce sert de description. */
@Composable
fun RebrickableImage(url: String?, partNum: String, modifier: Modifier = Modifier) =
    RemoteImage(url, partNum, modifier)

@Composable
private fun RemoteImage(url: String?, description: String?, modifier: Modifier) {
    /**
     * While the request is in flight, an unsized box filled with surfaceVariant stands in; on
     * error the drawn brick is shown instead.
     */
    SubcomposeAsyncImage(
        model = url,
        contentDescription = description,
        modifier = modifier,
        loading = { Box(Modifier.background(MaterialTheme.colorScheme.surfaceVariant)) },
        error = { Placeholder(Modifier) },
    )
}

/** Brique stylisée (corps + deux tenons) sur fond neutre, à la place d'une image manquante. */
@Composable
private fun Placeholder(modifier: Modifier) {
    val bg = MaterialTheme.colorScheme.surfaceVariant
    val brick = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    // Geometry traced for a 100 by 100 canvas: w = 60, h = 27, left = 20, top = 36.5 + 4.05 =
    // 40.55, so the body spans 20..80 horizontally.
    Canvas(modifier.fillMaxSize().background(bg)) {
        val w = size.minDimension * 0.6f
        val h = w * 0.45f
        val left = (size.width - w) / 2f
        // The body is pushed down by 15% of its height because the studs rise 28% above it, which
        // roughly centers body and studs together.
        val top = (size.height - h) / 2f + h * 0.15f
        drawRoundRect(brick, Offset(left, top), Size(w, h), CornerRadius(w * 0.05f))
        // Each stud is 0.22w wide and centered at 28% or 72% of the body width; in the 100-pixel
        // example the studs start at x = 30.2 and 56.6. They start 0.28h above the body and are
        // 0.3h tall, so they overlap it by 0.02h and leave no gap.
        listOf(0.28f, 0.72f).forEach { x ->
            drawRect(brick, Offset(left + w * x - w * 0.11f, top - h * 0.28f), Size(w * 0.22f, h * 0.3f))
        }
    }
}

/** Compteur − valeur + : ne descend pas sous 0 ni au-dessus de [max]. */
@Composable
fun Stepper(value: Int, onChange: (Int) -> Unit, max: Int = Int.MAX_VALUE) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The bounds are enforced only by disabling the buttons; onChange receives value - 1 or
        // value + 1, and the caller must store it, or the display never changes.
        IconButton(onClick = { onChange(value - 1) }, enabled = value > 0) {
            Icon(Icons.Filled.Remove, contentDescription = stringResource(R.string.decrease))
        }
        Text("$value", style = MaterialTheme.typography.titleMedium)
        // With the default max, plus stays enabled until Int.MAX_VALUE; a value already above max
        // still allows minus.
        IconButton(onClick = { onChange(value + 1) }, enabled = value < max) {
            Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.increase))
        }
    }
}

/** Choix oui / non / inconnu pour un critère à trois états (null = inconnu). */
@Composable
fun YesNoUnknown(value: Boolean?, onChange: (Boolean?) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip is selected only when value matches it, so null lights the unknown chip;
        // tapping an already selected chip sends the same value again.
        FilterChip(value == true, { onChange(true) }, { Text(stringResource(R.string.yes)) })
        FilterChip(value == false, { onChange(false) }, { Text(stringResource(R.string.no)) })
        FilterChip(value == null, { onChange(null) }, { Text(stringResource(R.string.unknown)) })
    }
}

/** Choix d'une couleur du catalogue, avec recherche par nom ou par id. */
@Composable
fun ColorPickerDialog(colors: List<ColorEntity>, onPick: (ColorEntity) -> Unit, onDismiss: () -> Unit) {
    // The query survives recompositions but starts empty again each time the dialog enters
    // composition.
    var query by remember { mutableStateOf("") }
    // Both tests use the trimmed query: " red " matches names containing "red" in any case, and
    // "12" matches id 12 plus any name containing "12". An empty query matches every name, so the
    // full list shows.
    val shown = colors.filter { it.name.contains(query.trim(), ignoreCase = true) || it.id.toString() == query.trim() }
    // No confirm button is needed because a row tap calls only onPick; closing the dialog after a
    // pick is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.choose_color)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    label = { Text(stringResource(R.string.search)) },
                    trailingIcon = clearIcon(query) { query = "" },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // The height cap keeps a long catalog scrolling inside the dialog instead of
                // growing it.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Rows are keyed by color id, and LazyColumn rejects a key used twice, so the
                    // list passed in must not repeat an id.
                    items(shown, key = { it.id }) { c ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onPick(c) }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ColorDot(c.rgb, 20.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(c.name, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        },
    )
}

/** Icône « effacer » d'un champ de recherche, absente tant que le champ est vide. */
fun clearIcon(text: String, onClear: () -> Unit): (@Composable () -> Unit)? =
    if (text.isEmpty()) null else {
        {
            // The lambda exists only for non-empty text; returning null for empty text lets the
            // text field drop its trailing slot entirely.
            IconButton(onClick = onClear) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.clear_search))
            }
        }
    }

/**
 * Bouton principal « brique » : aplat orange posé sur sa tranche plus sombre (4 dp dessous),
 * comme les cartes en relief. Désactivé, il reste plat et grisé.
 */
@Composable
fun ReliefButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.small
    // Enabled, the edge is the primary color blended 28% toward black; disabled, it uses
    // outlineVariant.
    val edge = if (enabled) lerp(cs.primary, Color.Black, 0.28f) else cs.outlineVariant
    // Padding comes before drawBehind, so the drawing area is the button itself, and the 4 dp
    // bottom padding reserves the room for the shifted edge.
    Button(
        onClick = onClick,
        modifier = modifier
            .padding(bottom = 4.dp)
            .drawBehind {
                // The edge is drawn from the button's own shape, shifted 4 dp down behind it, so
                // only a darker strip with matching corners shows beneath the button.
                val outline = shape.createOutline(size, layoutDirection, this)
                translate(top = 4.dp.toPx()) { drawOutline(outline, edge) }
            },
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = cs.primary, contentColor = cs.onPrimary,
            disabledContainerColor = cs.surfaceVariant, disabledContentColor = cs.onSurfaceVariant,
        ),
        content = content,
    )
}

/** Carte de section : un titre (s'il y en a un) puis son contenu en colonne. */
@Composable
fun SectionCard(title: String? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier is applied first and fillMaxWidth after it, so the card always spans
    // the available width.
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without a title no text is emitted, and the content starts at the top padding.
            if (title != null) Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** Champ numérique : ne garde que les chiffres, et la virgule ou le point si [decimal]. */
@Composable
fun NumberField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    decimal: Boolean = false,
) {
    // Every other character is dropped, including a minus sign or spaces, so pasted "12 kg"
    // becomes "12". In decimal mode both '.' and ',' are kept, with no limit on how many, and
    // parsing is left to the caller.
    OutlinedTextField(
        value = value,
        onValueChange = { t -> onValueChange(t.filter { it.isDigit() || (decimal && (it == '.' || it == ',')) }) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
        modifier = modifier,
    )
}

/** Petite étiquette : fond plein [color], texte blanc ou noir selon la clarté du fond. */
@Composable
fun Pill(text: String, color: Color) {
    // Light backgrounds with luminance above 0.5 get black text, for example yellow near 0.93,
    // while dark ones such as pure blue near 0.07 get white.
    Text(
        text,
        modifier = Modifier
            .background(color, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (color.luminance() > 0.5f) Color.Black else Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** Pastille de couleur ; [rgb] est l'hexadécimal de Rebrickable sans « # » (ex. « 05131D »). */
@Composable
fun ColorDot(rgb: String, size: Dp = 16.dp) {
    // "05131D" parses to 0x05131D, and the OR with 0xFF000000 makes it fully opaque ARGB; text
    // that is not valid hex gives a transparent fill.
    val color = rgb.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Color.Transparent
    // The outline border is drawn over the fill, so even a transparent dot still shows as a ring.
    Box(Modifier.size(size).background(color, CircleShape).border(1.dp, MaterialTheme.colorScheme.outline, CircleShape))
}
