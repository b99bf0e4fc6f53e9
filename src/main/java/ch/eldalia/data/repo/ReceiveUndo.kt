package ch.eldalia.data.repo

import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.db.PartOrderEntity

/** Données pour annuler une réception (ordre, manquants, ajout). */
data class ReceiveUndo(
    val order: PartOrderEntity,
    val missing: List<MissingPartEntity>,
    val copy: CopyEntity?
)
