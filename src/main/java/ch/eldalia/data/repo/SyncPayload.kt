package ch.eldalia.data.repo

import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.CopyPhotoEntity
import ch.eldalia.data.db.FieldChoiceEntity
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.db.FigCodeEntity
import ch.eldalia.data.db.JournalEntity
import ch.eldalia.data.db.LooseFigEntity
import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.db.PartOrderEntity
import ch.eldalia.data.db.PriceSnapshotEntity
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.db.TrackedLinkEntity

import kotlinx.serialization.Serializable

/**
 * Snapshot de la collection, pour le fichier de synchro.
 *
 * Chaque liste reprend une table du modèle. `version` identifie le format du fichier.
 *
 * [device] et [writtenAt] : machine qui a écrit le fichier et son horodatage. Tous les champs
 * ont une valeur par défaut, pour que les fichiers où un champ manque restent lisibles.
 *
 * [shared] : réglages partagés entre les appareils (voir [SharedSettings]) ; nullable, absent
 * des fichiers qui ne le portent pas.
 */
@Serializable
data class SyncPayload(
    val version: Int = 1,
    // Valeurs par défaut partout : un champ sans défaut absent du fichier ferait échouer
    // le décodage.
    /** Horodatage de l'écriture du fichier ; 0 = fichier sans horodatage. */
    val writtenAt: Long = 0L,
    val sets: List<CatalogSetEntity> = emptyList(),
    val values: List<FieldValueEntity> = emptyList(),
    val choices: List<FieldChoiceEntity> = emptyList(),
    val copies: List<CopyEntity> = emptyList(),
    val missing: List<MissingPartEntity> = emptyList(),
    val loose: List<LoosePartEntity> = emptyList(),
    val prices: List<PriceSnapshotEntity> = emptyList(),
    val variants: List<SeriesVariantEntity> = emptyList(),
    val figCodes: List<FigCodeEntity> = emptyList(),
    val journal: List<JournalEntity> = emptyList(),
    val links: List<TrackedLinkEntity> = emptyList(),
    val partOrders: List<PartOrderEntity> = emptyList(),
    val photos: List<CopyPhotoEntity> = emptyList(),
    val looseFigs: List<LooseFigEntity> = emptyList(),
    /** Appareil qui a écrit ce fichier. */
    val device: String = "",
    /** Réglages partagés entre appareils (voir [SharedSettings]) ; null = absent du fichier. */
    val shared: SharedSettings? = null,
)
