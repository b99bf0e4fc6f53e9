package ch.eldalia.ui.screens

// Une pièce ajoutée par l'opérateur : référence, couleur, quantité et libellé affiché.
internal data class Added(
    val partNum: String,
    val colorId: Int,
    val qty: Int,
    val label: String,
)
