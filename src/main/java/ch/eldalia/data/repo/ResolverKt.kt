@file:JvmName("ResolverKt")

package ch.eldalia.data.repo

import ch.eldalia.data.model.CommercialStatus
import ch.eldalia.data.model.ItemKind
import java.time.LocalDate

/**
 * Statut commercial unique d'un objet. Priorité : MOC (UNKNOWN) > disponibilité promotionnelle
 * (NOT_RETAIL) > RETIRED/RETIRING > ON_SALE > PROMO (NOT_RETAIL) > UNKNOWN.
 */
fun commercialStatus(
    kind: ItemKind,
    availability: String?,
    retired: Boolean?,
    exitDate: LocalDate?,
    today: LocalDate,
): CommercialStatus {
    // MOC : jamais commercialisé, pas de cycle.
    if (kind == ItemKind.MOC) return CommercialStatus.UNKNOWN
    val avail = availability?.lowercase().orEmpty()
    // This is a plain substring test, so "notforretail" matches only when written without
    // separators.
    if ("promotional" in avail || "notforretail" in avail) return CommercialStatus.NOT_RETAIL

    // Cycle commercial : date de sortie passée, puis propriété « retired », puis date à venir.
    return when {
        // An exit date of today or earlier wins over retired == false.
        exitDate != null && !exitDate.isAfter(today) -> CommercialStatus.RETIRED
        retired == true -> CommercialStatus.RETIRED
        // A future exit date gives RETIRING, whether retired is false or null.
        exitDate != null -> CommercialStatus.RETIRING
        retired == false -> CommercialStatus.ON_SALE
        // PROMO reaches NOT_RETAIL only when retired is null and there is no exit date.
        kind == ItemKind.PROMO -> CommercialStatus.NOT_RETAIL
        else -> CommercialStatus.UNKNOWN
    }
}
