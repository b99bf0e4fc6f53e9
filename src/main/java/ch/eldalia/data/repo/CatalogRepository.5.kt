package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.db.PriceSnapshotEntity
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.model.Source
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.LegoComApi
import ch.eldalia.data.net.RebrickableApi
import java.time.LocalDate

class CatalogRepository(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val rebrickable: RebrickableApi,
    private val brickset: BricksetApi,
    private val legoCom: LegoComApi,
) {

    /**
     * Rebrickable + Brickset + LEGO.com (FR), puis détection du kind.
     * Mémorise si la source n'a rien trouvé (notFoundBy).
     */
    suspend fun refreshCatalog(setNum: String): RefreshReport {
        val s = settings.current()
        val values = ArrayList<FieldValueEntity>()
        val errors = mutableListOf<String>()
        val notFound = mutableListOf<Source>()
        var anyHit = false
        var packagingType: String? = null
        var bricksetId: Int? = null
        var themeName: String? = null
        // Snapshot "avant" de la dispo/prix magasin -> base du comparatif (alertes).
        val commercialBefore = commercialOf(setNum)

        if (s.hasRebrickable) try {
            val r = rebrickable.set(setNum)
            themeName = r.themeId?.let { themeName(it) }
            values += listOfNotNull(
                fv(setNum, Field.NAME, Source.REBRICKABLE, r.name),
                fv(setNum, Field.YEAR, Source.REBRICKABLE, r.year),
                fv(setNum, Field.PIECES, Source.REBRICKABLE, r.numParts),
                fv(setNum, Field.IMAGE, Source.REBRICKABLE, r.imgUrl),
                fv(setNum, Field.THEME, Source.REBRICKABLE, themeName)
            )
            anyHit = true
        } catch (e: Exception) {
            // A Rebrickable 404 counts as not found rather than as an error, so it does not block
            // the fetch timestamp.
            if (e is HttpException && e.code == 404) notFound += Source.REBRICKABLE else errors += "Rebrickable $setNum : ${e.shortMessage()}"
        }

        if (s.hasBrickset) try {
            val b = brickset.set(setNum)
            if (b == null) notFound += Source.BRICKSET else {
                anyHit = true
                bricksetId = b.setID
                // The Brickset theme replaces the Rebrickable one. If Brickset has none, the
                // Rebrickable name stays.
                themeName = b.theme ?: themeName
                packagingType = b.packagingType
                // Retiré si la date de sortie est atteinte.
                val lc = b.LEGOCom?.DE
                // Only the first 10 characters, the date part of a timestamp, are parsed. A value
                // that cannot be parsed gives null.
                val exit = (b.exitDate ?: lc?.dateLastAvailable)
                    ?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                val retired = when {
                    // An exit date equal to today already counts as retired.
                    exit != null -> !exit.isAfter(LocalDate.now()) // date de sortie atteinte
                    lc?.dateFirstAvailable != null -> false       // en vente, sans date de sortie
                    else -> null                                  // inconnu -> ne pas coller "en vente"
                }
                values += listOfNotNull(
                    fv(setNum, Field.NAME, Source.BRICKSET, b.name),
                    fv(setNum, Field.THEME, Source.BRICKSET, b.theme),
                    fv(setNum, Field.YEAR, Source.BRICKSET, b.year),
                    fv(setNum, Field.PIECES, Source.BRICKSET, b.pieces),
                    fv(setNum, Field.MINIFIGS, Source.BRICKSET, b.minifigs),
                    fv(setNum, Field.IMAGE, Source.BRICKSET, b.image?.imageURL),
                    fv(setNum, Field.DESCRIPTION, Source.BRICKSET, b.extendedData?.description?.stripHtml()),
                    fv(setNum, Field.EAN, Source.BRICKSET, b.barcode?.EAN ?: b.barcode?.UPC),
                    fv(setNum, Field.RETIRED, Source.BRICKSET, retired),
                    fv(setNum, Field.EXIT_DATE, Source.BRICKSET, exit),
                    fv(setNum, Field.AVAILABILITY, Source.BRICKSET, bricksetAvailability(b.availability)),
                    fv(setNum, Field.RETAIL_PRICE, Source.BRICKSET,
                        b.LEGOCom?.DE?.retailPrice?.takeIf { it > 0 }?.let { "$it EUR" })
                )
            }
        } catch (e: Exception) {
            errors += "Brickset $setNum : ${e.shortMessage()}"
        }

        // LEGO.com : nom et description FR, prix, statut, pièces, image. Un échec est ignoré.
        if (s.useLegoCom) {
            // LEGO.com failures are dropped. They add nothing to errors or notFound.
            runCatching { legoCom.product(setNum) }.getOrNull()?.let { lc ->
                anyHit = true
                values += listOfNotNull(
                    fv(setNum, Field.NAME_FR, Source.LEGOCOM, lc.name),
                    fv(setNum, Field.DESCRIPTION_FR, Source.LEGOCOM, lc.description),
                    fv(setNum, Field.RETAIL_PRICE, Source.LEGOCOM,
                        lc.price?.takeIf { it > 0.0 }?.let { "$it ${lc.currency ?: "CHF"}" }),
                    fv(setNum, Field.RETIRED, Source.LEGOCOM, lc.retired),
                    fv(setNum, Field.PIECES, Source.LEGOCOM, lc.pieces?.takeIf { it > 0 }),
                    fv(setNum, Field.IMAGE, Source.LEGOCOM, lc.image),
                )
                lc.price?.takeIf { it > 0.0 }?.let {
                    saveSnapshots(listOf(PriceSnapshotEntity(0L, setNum, "RETAIL",
                        "LEGOCOM", it, lc.currency ?: "CHF",
                        System.currentTimeMillis())))
                }
            }
        }

        if (s.useTranslation) {
            // This is read before the upsert below, so translation sees the values stored before
            // this refresh.
            val before = dao.fieldValues(setNum)
            translateField(before, values, setNum, Field.NAME, Field.NAME_FR)
            translateField(before, values, setNum, Field.DESCRIPTION, Field.DESCRIPTION_FR)
        }

        val now = System.currentTimeMillis()
        // The values are written before the after-snapshot, so the comparison includes this
        // refresh.
        dao.upsertFieldValues(values)

        val existing = dao.getSet(setNum)
        // Le thème a priorité sur l'emballage.
        val packagingCollectible = packagingType?.lowercase()?.let { "blind" in it || "foil" in it } == true
        val kind = when {
            // A kind other than SET that is already stored is kept as is. Only SET, or a new
            // entry, is guessed again on each refresh.
            existing != null && existing.kind != "SET" -> existing.kind
            // Blind or foil packaging turns a SET guess into COLLECTIBLE. It never overrides a
            // kind guessed from the theme.
            guessKind(setNum, themeName) == ItemKind.SET && packagingCollectible -> "COLLECTIBLE"
            else -> guessKind(setNum, themeName).name
        }
        dao.upsertSet(
            (existing ?: CatalogSetEntity(setNum)).copy(
                kind = kind,
                bricksetId = bricksetId ?: existing?.bricksetId,
                lastCatalogFetch = if (errors.isEmpty()) now else existing?.lastCatalogFetch ?: 0,
                addedAt = now,
                notFoundBy = if (errors.isEmpty()) notFound.joinToString(",") { it.name } else existing?.notFoundBy ?: ""
            )
        )

        // Comparatif avant/après de la dispo/prix magasin.
        val commercialAfter = commercialOf(setNum)
        alertCommercialChange(setNum, commercialBefore, commercialAfter)

        // The not-found hint needs all three: no error, no source hit, and at least one not-found
        // answer.
        return RefreshReport(succeeded = if (errors.isEmpty()) 1 else 0, errors = errors,
            notFoundHint = errors.isEmpty() && !anyHit && notFound.isNotEmpty())
    }

}
