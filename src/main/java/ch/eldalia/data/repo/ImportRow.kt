/*
 * Holds one parsed import line.
 */
package ch.eldalia.data.repo

import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.ItemKind

/**
 * Only line and setNum are always present. The other fields may be null, and extra holds further
 * string values by key.
 */
data class ImportRow(
    val line: Int, val id: String?, val setNum: String, val status: BuildStatus?,
    val kind: ItemKind?, val title: String?, val description: String?,
    val theme: String?, val extra: Map<String, String>,
) {
    override fun toString(): String =
        "ImportRow(line=$line" + "" + "$id, setNum=$setNum, status=$status, kind=$kind, title=$title, " +
            "description=$description, theme=$theme, extra=$extra)"
}
