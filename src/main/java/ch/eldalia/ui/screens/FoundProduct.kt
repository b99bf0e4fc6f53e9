package ch.eldalia.ui.screens

import kotlinx.serialization.Serializable

/** One product result: its link and text. */
@Serializable
data class FoundProduct(val href: String, val text: String = "")
