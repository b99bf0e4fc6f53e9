/*
 * Converts a spreadsheet of the collection into import rows and back into a workbook. Import runs
 * in stages: parse reads the first sheet into an ImportPreviewDraft, preview counts how its rows
 * match active copies without writing, and apply writes sets, field overrides and copies through
 * the DAO. Both preview and apply rebuild the row-to-copy matching with matchRows from the current
 * active copies. Export flattens a Library into one header row plus one row per copy and hands it
 * to Xlsx.
 */
package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.ItemKind
import ch.eldalia.util.Xlsx
import java.io.InputStream
import java.io.OutputStream
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Import/export Excel de la collection. */
class ExcelService(private val dao: BrikoDao) {
    /**
     * ignoredLines holds 1-based sheet row numbers whose number cell contains no digit.
     */
    data class ImportPreviewDraft(val rows: List<ImportRow>, val ignoredLines: List<Int>)

    private val dateFmt = DateTimeFormatter.ISO_LOCAL_DATE
    /**
     * Maps each logical column key to its accepted header spellings, which are compared after
     * norm.
     */
    private val headerKeys = ExcelHeaders.keys

    /**
     * Decomposes accented letters, drops the combining marks, lowercases and trims, so "Numéro "
     * and "numero" compare equal.
     */
    private fun norm(s: String) =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase().trim()

    // ---------- IMPORT ----------

    fun parse(input: InputStream): ImportPreviewDraft {
        val rows = Xlsx.readFirstSheet(input)
        // The header is the first row holding any cell that matches a "number" spelling, so title
        // rows above it are skipped.
        val headerIdx = rows.indexOfFirst { row ->
            row.any { norm(it) in headerKeys.getValue("number") }
        }
        require(headerIdx >= 0) { "Colonne « Numéro » introuvable dans la première feuille" }
        val header = rows[headerIdx].map { norm(it) }
        // Leaves only the keys whose header was found, so a lookup of an absent column yields null
        // rather than -1.
        val cols = headerKeys.mapValues { (_, names) ->
            header.indexOfFirst { it in names }
        }.filterValues { it >= 0 }

        val parsed = mutableListOf<ImportRow>()
        val ignored = mutableListOf<Int>()
        // Rows with an empty or missing number cell are skipped silently and are not counted as
        // ignored.
        rows.drop(headerIdx + 1).forEachIndexed { off, r ->
            val numRaw = parseCell(cols, r, "number") ?: return@forEachIndexed
            if (numRaw.none { it.isDigit() }) {
                ignored += headerIdx + 2 + off
                return@forEachIndexed
            }
            // extra repeats every recognised non-empty cell by key, including number and id, and
            // fill reads the copy flags from it.
            parsed += ImportRow(
                line = headerIdx + 2 + off,
                id = parseCell(cols, r, "id"),
                setNum = CatalogRepository.normalizeSetNum(numRaw),
                status = parseCell(cols, r, "status")?.let(::parseStatus),
                kind = parseCell(cols, r, "kind")?.let(::parseKind),
                title = parseCell(cols, r, "title"),
                description = parseCell(cols, r, "description"),
                theme = parseCell(cols, r, "theme"),
                extra = cols.keys.mapNotNull { k -> parseCell(cols, r, k)?.let { k to it } }.toMap(),
            )
        }
        return ImportPreviewDraft(parsed, ignored)
    }

    /**
     * Whitespace-only cells count as absent.
     */
    private fun parseCell(cols: Map<String, Int>, r: List<String>, key: String): String? =
        cols[key]?.let { r.getOrNull(it)?.trim()?.takeIf { v -> v.isNotEmpty() } }

    /**
     * Branch order matters: "boxed" or "demonte" win over yes/no, and the SEALED test uses
     * substrings, so "Neuf" and any text containing "new" map to SEALED.
     */
    private fun parseStatus(s: String): BuildStatus? {
        val n = norm(s)
        return when {
            "remis" in n || "demonte" in n || "boxed" in n || "disassembled" in n -> BuildStatus.BOXED
            n == "oui" || n == "yes" || n == "true" || n == "x" ||
                n.startsWith("construit") || n == "built" -> BuildStatus.BUILT
            n == "non" || n == "no" || n == "false" || "neuf" in n ||
                "sealed" in n || "jamais" in n || "new" in n -> BuildStatus.SEALED
            else -> null
        }
    }

    /**
     * "polybag" is tested before "minifig", so a label containing both becomes POLYBAG. Otherwise
     * the label is matched case-insensitively against the enum names.
     */
    private fun parseKind(s: String): ItemKind? {
        val n = norm(s)
        return when {
            "polybag" in n -> ItemKind.POLYBAG
            "minifig" in n || "figurine" in n -> ItemKind.MINIFIG
            "promo" in n || "cadeau" in n || "gwp" in n -> ItemKind.PROMO
            "moc" in n -> ItemKind.MOC
            n == "set" -> ItemKind.SET
            else -> {
                if (n.isEmpty()) null
                else ItemKind.entries.find { it.name.equals(n, ignoreCase = true) }
            }
        }
    }

    /**
     * Unknown text yields null, which leaves the copy's existing value in place in fill.
     */
    private fun parseBool(s: String?): Boolean? = when (s?.let(::norm)) {
        "1", "x", "oui", "yes", "true" -> true
        "0", "no", "non", "false" -> false
        else -> null
    }

    /**
     * Every format resolves to midnight in the system time zone and is returned as epoch
     * milliseconds.
     */
    private fun parseDate(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        // Any numeric text is treated as an Excel day serial counted from 1899-12-30, and the
        // fraction is truncated, so 45000.75 counts 45000 days.
        val t = s.trim()
        // sériale Excel numérique
        t.toDoubleOrNull()?.let { serial ->
            return LocalDate.of(1899, 12, 30).plusDays(serial.toLong())
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        // A successful parse returns from parseDate directly, and a failure is swallowed so the
        // next format is tried. take(10) lets a timestamp with a time part parse as its date.
        runCatching {
            return LocalDate.parse(t.take(10), dateFmt)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        // d.M.yyyy
        runCatching {
            // The "d.M.yyyy" pattern accepts one- or two-digit day and month.
            return LocalDate.parse(t, DateTimeFormatter.ofPattern("d.M.yyyy"))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        return null
    }

    /**
     * Only counts are produced here. A status difference needs a matched copy and a parsed status
     * whose name differs from the stored buildStatus string.
     */
    suspend fun preview(draft: ImportPreviewDraft): ImportPreview {
        val existing = dao.activeCopies()
        val matched = matchRows(draft.rows, existing)
        return ImportPreview(
            rows = draft.rows,
            newCopies = matched.count { it.second == null },
            matchedCopies = matched.count { it.second != null },
            statusDifferences = matched.count { (row, copy) ->
                copy != null && row.status != null &&
                    copy.buildStatus != row.status.name
            },
            ignoredLines = draft.ignoredLines,
        )
    }

    /**
     * Matching takes two passes. Pass one claims copies by id. Pass two gives each remaining row
     * the first unclaimed copy with the same setNum, in list order. With two id-less rows for set
     * 10 and one existing copy of 10, the first row matches and the second becomes new. Rows
     * carrying the same id both map to that copy, because pass one does not consult used.
     */
    private fun matchRows(rows: List<ImportRow>, existing: List<CopyEntity>): List<Pair<ImportRow, CopyEntity?>> {
        val byId = existing.associateBy { it.id }
        val used = mutableSetOf<String>()
        return rows.map { row ->
            val byIdMatch = row.id?.let { byId[it] }
            if (byIdMatch != null) {
                used += byIdMatch.id
                row to byIdMatch
            } else row to null
        }.map { (row, m) ->
            if (m != null) row to m
            else {
                val match = existing.firstOrNull { it.setNum == row.setNum && it.id !in used }
                if (match != null) used += match.id
                row to match
            }
        }
    }

    /**
     * Returns the number of copies written.
     */
    suspend fun apply(rows: List<ImportRow>, applyStatusToExisting: Boolean): Int {
        val now = System.currentTimeMillis()
        val matched = matchRows(rows, dao.activeCopies())
        // Kept mutable so that a set created for one row is known to later rows with the same
        // setNum.
        val knownSets = dao.allSets().associateBy { it.setNum }.toMutableMap()
        val overrides = mutableListOf<FieldValueEntity>()
        val toUpsert = mutableListOf<CopyEntity>()

        for ((row, copy) in matched) {
            // Catalogue vierge : créer/compléter le set
            if (row.setNum !in knownSets) {
                // If the row gives no kind, it is guessed from setNum and theme.
                val kind = row.kind ?: CatalogRepository.guessKind(row.setNum, row.theme)
                val created = CatalogSetEntity(row.setNum, kind.name)
                // Sets are written one at a time during the loop. Field values and copies are
                // written in two batches after it.
                dao.upsertSet(created); knownSets[row.setNum] = created
            } else if (row.kind != null && knownSets[row.setNum]?.kind != row.kind.name) {
                dao.setKind(row.setNum, row.kind.name, now)
            }
            // Overrides métadonnées Excel
            row.title?.let { overrides += FieldValueEntity(row.setNum, "NAME", "EXCEL", it) }
            row.description?.let { overrides += FieldValueEntity(row.setNum, "DESCRIPTION", "EXCEL", it) }
            row.theme?.let { overrides += FieldValueEntity(row.setNum, "THEME", "EXCEL", it) }

            var target = copy
            if (target == null) {
                target = CopyEntity(
                    id = row.id?.takeIf { it.length >= 8 } ?: UUID.randomUUID().toString(),
                    setNum = row.setNum,
                )
            } else if (!applyStatusToExisting) continue

            toUpsert += fill(target!!, row).copy(updatedAt = now)
        }
        dao.upsertFieldValues(overrides)
        dao.upsertCopies(toUpsert)
        return toUpsert.size
    }

    /**
     * Each field is overwritten only when its cell parses. A missing or unparseable cell keeps the
     * copy's value. The price accepts a decimal comma, so "12,50" becomes 12.5, and the currency
     * is uppercased.
     */
    private fun fill(c: CopyEntity, row: ImportRow): CopyEntity {
        val e = row.extra
        return c.copy(
            buildStatus = row.status?.name ?: c.buildStatus,
            displayed = parseBool(e["displayed"]) ?: c.displayed,
            sold = parseBool(e["sold"]) ?: c.sold,
            lent = parseBool(e["lent"]) ?: c.lent,
            lentTo = e["lentTo"] ?: c.lentTo,
            wishlist = parseBool(e["wishlist"]) ?: c.wishlist,
            boxPresent = parseBool(e["box"]) ?: c.boxPresent,
            instructionsPresent = parseBool(e["instructions"]) ?: c.instructionsPresent,
            stickersPresent = parseBool(e["stickers"]) ?: c.stickersPresent,
            minifigsComplete = parseBool(e["minifigs"]) ?: c.minifigsComplete,
            purchaseDate = parseDate(e["purchaseDate"]) ?: c.purchaseDate,
            gift = parseBool(e["gift"]) ?: c.gift,
            purchasePrice = e["purchasePrice"]?.replace(',', '.')?.toDoubleOrNull() ?: c.purchasePrice,
            purchaseCurrency = e["purchaseCurrency"]?.uppercase() ?: c.purchaseCurrency,
            buildDate = parseDate(e["buildDate"]) ?: c.buildDate,
            notes = e["notes"] ?: c.notes,
        )
    }

    // ---------- EXPORT ----------

    private fun exportDate(ms: Long?): String? = ms?.let {
        // Uses the same system-zone midnight convention as parseDate, so dates survive an export
        // followed by an import.
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate().format(dateFmt)
    }
    /**
     * A null flag exports as an empty cell.
     */
    private fun exportYesNo(labels: ExportLabels, v: Boolean?): String = when (v) {
        true -> labels.yes; false -> labels.no; null -> ""
    }

    fun export(output: OutputStream, library: Library, labels: ExportLabels) {
        // Thirty columns. The order must stay aligned with the values appended per copy below.
        val header = listOf(
            "ID Eldalia", labels.number, labels.name, labels.theme, labels.year, labels.pieces,
            labels.kind, labels.status, labels.displayed, labels.sold, labels.lent, labels.lentTo,
            labels.wishlist, labels.completeness, labels.missingParts, labels.commercial,
            labels.box, labels.instructions, labels.stickers, labels.minifigs,
            labels.purchaseDate, labels.purchasePrice, labels.purchaseCurrency, labels.gift,
            labels.buildDate, labels.valueNew, labels.valueUsed, labels.retail, labels.currency, labels.notes,
        )
        val data = mutableListOf<List<Any?>>(header)
        // Rows are ordered by setNum, then by createdAt.
        library.copies.sortedWith(compareBy({ it.setNum }, { it.createdAt })).forEach { c ->
            val s = library.sets[c.setNum]
            // Rounds the display amount to two decimals, for example 12.3456 becomes 12.35.
            fun money(m: Money?) = library.display(m)?.let { Math.round(it.amount * 100.0) / 100.0 }
            data += listOf(
                c.id, s?.shortNum ?: c.setNum, s?.name, s?.theme, s?.year, s?.pieces,
                labels.kindLabel(s?.kind ?: ItemKind.SET),
                if (c.wishlist) "" else labels.statusLabel(BuildStatus.valueOf(c.buildStatus)),
                exportYesNo(labels, c.displayed), exportYesNo(labels, c.sold), exportYesNo(labels, c.lent),
                c.lentTo, exportYesNo(labels, c.wishlist),
                if (c.wishlist) "" else labels.completenessLabel(library.completeness(c)),
                library.missingByCopy[c.id].orEmpty().sumOf { it.quantity },
                s?.let { labels.commercialLabel(it.commercial) },
                exportYesNo(labels, c.boxPresent), exportYesNo(labels, c.instructionsPresent),
                exportYesNo(labels, c.stickersPresent), exportYesNo(labels, c.minifigsComplete),
                exportDate(c.purchaseDate),
                c.purchasePrice, if (c.purchasePrice != null) c.purchaseCurrency else null,
                exportYesNo(labels, c.gift), exportDate(c.buildDate),
                money(s?.valueNew), money(s?.valueUsed), money(s?.retail),
                library.settings.currency, c.notes,
            )
        }
        // Wishlist copies export blank status and completeness. BuildStatus.valueOf requires each
        // stored buildStatus to be an exact enum name. The purchase currency appears only when a
        // price is set.
        Xlsx.write(output, "Collection", data)
    }
}
