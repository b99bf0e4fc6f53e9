/*
 * Round-trips spreadsheets through Xlsx and ExcelService against a fresh in-memory Room database,
 * which each test instance builds and the @After method closes. One test writes the import
 * template plus one data row and reads them back. The other parses semicolon-separated CSV and
 * checks the import preview against one copy already stored.
 */
package ch.eldalia.util

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import ch.eldalia.data.db.AppDatabase
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.repo.ExcelHeaders
import ch.eldalia.data.repo.ExcelService
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XlsxTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val excel = ExcelService(db.dao())

    @After fun close() = db.close()

    @Test fun templateIsReadBackWithItsHeadersAndARow() {
        val out = ByteArrayOutputStream()
        Xlsx.write(out, "Modèle", ExcelHeaders.templateRows(french = true, help = listOf("Une ligne par boîte")) +
            listOf(listOf("10305", "Château du Lion", "Set", "Neuf", "oui", null, null, null, null, "2024-03-01", 19.5)))

        // Row index 2 of the sheet holds the column headers, which must equal the second part of
        // each template pair.
        assertEquals(ExcelHeaders.template.map { it.second }, Xlsx.readFirstSheet(out.toByteArray().inputStream())[2])
        val row = excel.parse(out.toByteArray().inputStream()).rows.single()
        assertEquals(listOf(4, "10305-1", BuildStatus.SEALED, ItemKind.SET, "Château du Lion"),
            listOf(row.line, row.setNum, row.status, row.kind, row.title))
        // Columns with no dedicated field stay in extra as text, 19.5 becoming "19.5", and the
        // null cells give no entry.
        assertEquals(mapOf("displayed" to "oui", "purchaseDate" to "2024-03-01", "purchasePrice" to "19.5"),
            row.extra - listOf("number", "title", "kind", "status"))
    }

    @Test fun csvPreviewCountsNewAndExistingCopies() = runBlocking {
        db.dao().upsertCopy(CopyEntity(id = "c1", setNum = "10305-1"))
        val draft = excel.parse("Numéro;Statut;Date d'achat\n10305;construit;2024-01-02\n75192;neuf;\nabc;;\n".byteInputStream())

        val p = excel.preview(draft)

        // 10305 existe (scellé → construit : une différence), 75192 est nouveau, « abc » (ligne 4) est ignoré
        assertEquals(listOf(1, 1, 1, listOf(4)), listOf(p.newCopies, p.matchedCopies, p.statusDifferences, p.ignoredLines))
    }
}
