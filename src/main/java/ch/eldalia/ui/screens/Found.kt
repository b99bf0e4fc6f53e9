package ch.eldalia.ui.screens

/** A resolved candidate with its confidence when known. */
internal data class Found(val setNum: String, val name: String, val img: String?, val confidence: Double? = null)
