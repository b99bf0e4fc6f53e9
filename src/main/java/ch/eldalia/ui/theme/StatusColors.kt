package ch.eldalia.ui.theme

import androidx.compose.ui.graphics.Color

/** Couleurs sémantiques. */
object StatusColors {
    // Etat physique
    val built = Color(0xFF2E7D32)
    val sealed = Color(0xFF1565C0)
    val boxed = Color(0xFF8E24AA)
    val warning = Color(0xFFEF6C00)
    val error = Color(0xFFC62828)
    val neutral = Color(0xFF757575)
    // Cycle de vie du set
    val onSale = Color(0xFF00897B)
    /**
     * Same value as `warning`; editing one does not update the other.
     */
    val retiring = Color(0xFFEF6C00)
    val retired = Color(0xFF6D4C41)
}
