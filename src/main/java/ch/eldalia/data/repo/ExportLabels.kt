package ch.eldalia.data.repo

import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.CommercialStatus
import ch.eldalia.data.model.ItemKind

/** Localised header names + enum translations for exports. */
data class ExportLabels(
    val number: String,
    val name: String,
    val theme: String,
    val year: String,
    val pieces: String,
    val kind: String,
    val status: String,
    val displayed: String,
    val sold: String,
    val lent: String,
    val lentTo: String,
    val wishlist: String,
    val completeness: String,
    val commercial: String,
    val missingParts: String,
    val box: String,
    val instructions: String,
    val stickers: String,
    val minifigs: String,
    val purchaseDate: String,
    val purchasePrice: String,
    val purchaseCurrency: String,
    val gift: String,
    val buildDate: String,
    val valueNew: String,
    val valueUsed: String,
    val retail: String,
    val currency: String,
    val notes: String,
    val yes: String,
    val no: String,
    val kindLabel: (ItemKind) -> String,
    val statusLabel: (BuildStatus) -> String,
    val completenessLabel: (Completeness) -> String,
    val commercialLabel: (CommercialStatus) -> String,
)
