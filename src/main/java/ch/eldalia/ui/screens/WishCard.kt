package ch.eldalia.ui.screens

import kotlinx.serialization.Serializable

/** Ein Wunschlisten-Eintrag. */
@Serializable data class WishCard(
    val num: String, val name: String = "", val img: String = "",
    val wished: Boolean = false, val suggestion: Boolean = false,
)
