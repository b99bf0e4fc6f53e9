package ch.eldalia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ch.eldalia.R
import ch.eldalia.ui.brix.Brix
import ch.eldalia.ui.brix.BrixPose

/**
 * Aide guidée « installer une mise à jour » : une mini-maquette visuelle
 * par étape, dessinée avec les primitives [Line]/[Bar]/[Pill].
 */
@Composable
internal fun UpdateHelpContent(padding: PaddingValues) {
    // Scaffold insets are applied outside the scroll so they stay fixed, while the inner 16dp
    // margin comes after verticalScroll and scrolls with the content.
    Column(
        Modifier.padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Brix(BrixPose.TIP, size = 72.dp)
            // Weight gives the intro text the width left after the 72dp figure, so it wraps
            // instead of pushing the figure off.
            Text(stringResource(R.string.uh_intro), modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge)
        }
        // Call order sets the on-screen step order and matches the s1..s5 resource numbering, even
        // though the mock functions are declared in a different order.
        Step(R.string.uh_s1_t, R.string.uh_s1) { UpdateBanner() }
        Step(R.string.uh_s2_t, R.string.uh_s2) { UnknownVersion() }
        Step(R.string.uh_s3_t, R.string.uh_s3) { DoEvenMore() }
        Step(R.string.uh_s4_t, R.string.uh_s4) { CancelPrivacy() }
        Step(R.string.uh_s5_t, R.string.uh_s5) { InstalledOk() }
        Text(stringResource(R.string.uh_brand),
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Pill(label: String, bg: Color, fg: Color) {
    // The clip must come before background so the fill follows the shape; 50 is a percentage,
    // giving fully rounded ends.
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(bg)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) { Text(label, color = fg, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
}

/**
 * Mock functions emit several siblings with no container of their own, so the caller's layout
 * decides how they stack.
 */
@Composable
private fun UpdateBanner() {
    // The ellipsis fills the banner string's format argument, so the mock shows no concrete
    // version.
    Line(stringResource(R.string.upd_banner, "…"), true)
    Spacer(Modifier.height(8.dp))
    Target { Pill(stringResource(R.string.uh_m_update), Color(0xFFF57C1F), Color(0xFF1A1206)) }
    Spacer(Modifier.height(6.dp))
    Bar(0.7f)
}

@Composable
private fun UnknownVersion() {
    Line(stringResource(R.string.uh_m_unknown), true)
    Spacer(Modifier.height(10.dp))
    // Kept as a literal rather than a resource, so it reads the same in every locale.
    Line("Brikothèque")
    Spacer(Modifier.height(8.dp))
    Target {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(4.dp),
        ) {
            Text(stringResource(R.string.uh_m_allow),
                color = Color(0xFF2B2118), fontSize = 10.sp, modifier = Modifier.weight(1f))
            Switch()
        }
    }
}

@Composable
private fun InstalledOk() {
    Line(stringResource(R.string.uh_m_installed), true)
    Spacer(Modifier.height(12.dp))
    Target { Pill(stringResource(R.string.uh_m_open), Color(0xFF2E6FD8), Color.White) }
}

@Composable
private fun CancelPrivacy() {
    Line(stringResource(R.string.uh_m_pp), true)
    Spacer(Modifier.height(6.dp))
    Line(stringResource(R.string.uh_m_details))
    Spacer(Modifier.height(10.dp))
    Target { Text(stringResource(R.string.uh_m_anyway), fontWeight = FontWeight.Bold,
        color = Color(0xFF2E6FD8), fontSize = 10.sp, modifier = Modifier.padding(4.dp)) }
}

@Composable
private fun DoEvenMore() {
    Line("Brikothèque", true)
    Spacer(Modifier.height(6.dp))
    Line(stringResource(R.string.uh_m_question))
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.uh_m_cancel), color = Color(0xFF2E6FD8), fontSize = 10.sp)
        Target { Text(stringResource(R.string.uh_m_update), fontWeight = FontWeight.Bold,
            color = Color(0xFF2E6FD8), fontSize = 10.sp, modifier = Modifier.padding(4.dp)) }
    }
}
