/*
 * Serializable price entry with optional currency, used flag, and text.
 */
package ch.eldalia.ui.screens

import kotlinx.serialization.Serializable

@Serializable
private data class BlItem(val price: String, val currency: String? = null, val used: Boolean? = null, val text: String = "")
