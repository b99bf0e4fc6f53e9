package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.FieldChoiceEntity
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.data.db.MissingPartEntity

/**
 * Instantanés du jeu UTILISATEUR dans les tables éditables (manquants, pièces
 * vrac, infos des sets) et leur restauration.
 *
 * Un « jeu » est une liste des lignes NON supprimées : un restore remet exactement
 * cette liste (réactiver les lignes de l'instantané, soft-deleter celles qui n'y
 * sont pas).
 */
object EditStates {

    /** Ligne d'une copie, horodatage remis à 0 — null si inconnue. */
    suspend fun copy(dao: BrikoDao, id: String): CopyEntity? =
        dao.getCopy(id)?.copy(updatedAt = 0L)

    /** Lignes manquantes NON supprimées d'une copie (le jeu à restaurer), horodatage remis à 0. */
    suspend fun missing(dao: BrikoDao, copyId: String): List<MissingPartEntity> =
        dao.missingForCopiesIncludingDeleted(listOf(copyId))
            .filter { !it.deleted }
            .map { it.copy(updatedAt = 0L) }
            .sortedBy { it.id }

    /** Remet exactement les manquants de [copyId] à [state] (liste non supprimée). */
    suspend fun restoreMissing(dao: BrikoDao, copyId: String, state: List<MissingPartEntity>) {
        // All rows written by one restore share this timestamp.
        val now = System.currentTimeMillis()
        val want = state.map { it.id }.toSet()
        // Les lignes actives absentes de l'instantané → supprimées.
        val remove = dao.missingForCopiesIncludingDeleted(listOf(copyId))
            .filter { !it.deleted && it.id !in want }
            .map { it.copy(deleted = true, updatedAt = now) }
        // Réactiver les lignes de l'instantané (deleted=false).
        val keep = state.map { it.copy(deleted = false, updatedAt = now) }
        // Snapshot ids are excluded from remove, so no id appears twice in the single upsert.
        dao.upsertMissingList(remove + keep)
    }

    /** Pièces vrac NON supprimées (le jeu à restaurer), horodatage remis à 0. */
    suspend fun loose(dao: BrikoDao): List<LoosePartEntity> =
        dao.activeLoose().map { it.copy(updatedAt = 0L) }.sortedBy { it.id }

    /** Remet exactement les vrac à [state] (liste non supprimée). */
    suspend fun restoreLoose(dao: BrikoDao, state: List<LoosePartEntity>) {
        val now = System.currentTimeMillis()
        val want = state.map { it.id }.toSet()
        // activeLoose already skips deleted rows, so only ids outside the snapshot need filtering.
        val remove = dao.activeLoose()
            .filter { it.id !in want }
            .map { it.copy(deleted = true, updatedAt = now) }
        val keep = state.map { it.copy(deleted = false, updatedAt = now) }
        dao.upsertLooseList(remove + keep)
    }

    /** Informations persistées d'un set (kind, valeurs MANUELLES, choix de source). */
    data class SetInfo(
        val kind: String?,
        val manual: Map<String, String>,   // champ -> valeur
        val choices: Map<String, String>,  // champ -> source
    )

    /**
     * Choices with a null source are dropped, so a null choice and a missing row read back the
     * same.
     */
    suspend fun setInfo(dao: BrikoDao, setNum: String): SetInfo = SetInfo(
        kind = dao.getSet(setNum)?.kind,
        manual = dao.fieldValues(setNum)
            .filter { it.source == "MANUAL" }
            .associate { it.field to it.value },
        choices = dao.choices(setNum).filter { it.source != null }
            .associate { it.field to it.source!! },
    )

    /** Remet les informations du [setNum] à [state] (kind, manuels, choix de source). */
    suspend fun restoreSetInfo(dao: BrikoDao, setNum: String, state: SetInfo) {
        val now = System.currentTimeMillis()
        // A null kind in the snapshot leaves the current kind untouched instead of clearing it.
        state.kind?.let { dao.setKind(setNum, it, now) }
        // Champs MANUELS : on aligne sur l'instantané.
        val current = setInfo(dao, setNum)
        (current.manual.keys - state.manual.keys).forEach {
            dao.deleteFieldValue(setNum, it, "MANUAL")
        }
        if (state.manual.isNotEmpty()) {
            dao.upsertFieldValues(state.manual.map {
                FieldValueEntity(setNum, it.key, "MANUAL", it.value)
            })
        }
        // Choix de source (null = absent) — toute clé connue, à l'instantané ou en cours.
        val fields = (current.choices.keys + state.choices.keys)
        // Every field known now or in the snapshot gets a row, so a choice absent from the
        // snapshot is written back with a null source rather than being left in place.
        dao.upsertChoices(fields.map {
            FieldChoiceEntity(setNum, it, state.choices[it], now)
        })
    }
}
