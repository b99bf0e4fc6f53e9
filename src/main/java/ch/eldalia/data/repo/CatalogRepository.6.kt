package ch.eldalia.data.repo

import ch.eldalia.R
import ch.eldalia.data.db.AlertEntity
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.model.CommercialStatus
import ch.eldalia.data.model.Field
import ch.eldalia.util.EnFrTranslator

class CatalogRepository(
    private val dao: BrikoDao,
    private val notifier: Notifier,
    private val translator: EnFrTranslator,
) {

    /**
     * Traduit en français la valeur anglaise d'un champ (source la plus prioritaire), sauf si une
     * saisie légo.com ou manuelle existe déjà pour la version FR.
     */
    private suspend fun translateField(
        stored: List<FieldValueEntity>,
        values: ArrayList<FieldValueEntity>,
        setNum: String,
        en: Field,
        fr: Field,
    ) {
        // Une saisie légo.com ou manuelle valide la version FR : on s'arrête, jamais écrasée.
        val all = stored + values
        // Both saved and pending entries count, so a manual or lego.com French value in the same
        // batch also blocks translation.
        if (all.any { it.field == fr.name && (it.source == "LEGOCOM" || it.source == "MANUAL") }) return
        // Texte source : Brickset > Rebrickable.
        val src = values.filter { it.field == en.name }
            .maxByOrNull { if (it.source == "BRICKSET") 2 else if (it.source == "REBRICKABLE") 1 else 0 }
            ?: return
        // Idempotence : si une traduction existe et que le texte source n'a pas changé, on saute.
        val existingTrad = stored.find { it.field == fr.name && it.source == "TRANSLATION" }
        // Skips only when a translation is already stored and the stored English text from the
        // same source equals the chosen one, so edited source text is translated again.
        if (existingTrad != null && stored.any { it.field == en.name && it.source == src.source && it.value == src.value }) return
        // A null translation adds nothing, leaving the French field as it was.
        val t = translator.translate(src.value) ?: return
        values += FieldValueEntity(setNum, fr.name, "TRANSLATION", t)
    }

    /**
     * Order matters: "retail limited" must match "limited" before "retail". Blank, null or "not
     * specified" give null, and unknown text comes back lowercased and trimmed.
     */
    private fun bricksetAvailability(a: String?): String? {
        val n = a?.lowercase()?.trim().orEmpty()
        if (n.isEmpty() || n.contains("not specified")) return null
        if (n.contains("promotional")) return "promotional"
        if (n.contains("limited")) return "retaillimited"
        if (n.contains("exclusive")) return "exclusive"
        if (n.contains("retail")) return "retail"
        return n
    }

    /** État commercial actuel d'un set (status + date de sortie + nom), via le résolveur. */
    private suspend fun commercialOf(setNum: String): CommercialSnapshot {
        // The converter has no rates, and only status, exit date and name are read from the
        // result.
        val v = Resolver(FxConverter(emptyMap())).resolve(
            dao.getSet(setNum), setNum, dao.fieldValues(setNum), dao.choices(setNum),
        )
        return CommercialSnapshot(v.commercial, v.exitDate, v.name)
    }

    /**
     * Crée (et notifie) une alerte si le statut commercial a basculé en « en cours d'arrêt » ou
     * « retiré ». Aucune alerte si le statut n'a pas changé.
     */
    private suspend fun alertCommercialChange(setNum: String, before: CommercialSnapshot, after: CommercialSnapshot) {
        if (before.status == after.status) return
        // On n'alerte que sur une transition depuis « en vente » ou « en cours d'arrêt ».
        if (before.status != CommercialStatus.ON_SALE && before.status != CommercialStatus.RETIRING) return
        // For example, "10497-1" becomes "10497", while "10497-2" keeps its suffix.
        val number = setNum.removeSuffix("-1")
        val alert = when (after.status) {
            CommercialStatus.RETIRED -> AlertEntity(setNum = setNum, type = "RETIRED",
                message = notifier.str(R.string.alert_retired, after.name, number))
            CommercialStatus.RETIRING -> {
                // « Bientôt indispo » seulement depuis « en vente » et si aucune copie active
                // du set n'est en wishlist.
                if (before.status == CommercialStatus.ON_SALE &&
                    dao.copiesOfSet(setNum).none { it.wishlist && !it.deleted }
                ) AlertEntity(
                    setNum = setNum, type = "RETIRING",
                    message = notifier.str(R.string.alert_retiring, after.name, number, after.exit?.toString() ?: "?"),
                ) else null
            }
            else -> null // on n'alerte que sur l'arrêt/retrait, pas sur le retour en vente
        } ?: return
        // The alert is stored before the notification is sent.
        dao.insertAlert(alert)
        notifier.notifyAlert(alert)
    }
}
