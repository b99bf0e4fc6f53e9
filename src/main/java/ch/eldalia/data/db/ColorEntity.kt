/*
 * Holds one colour record with name, RGB string, transparency flag and optional blId.
 */
package ch.eldalia.data.db

data class ColorEntity(
    val id: Int,
    val name: String,
    val rgb: String,
    val isTrans: Boolean,
    val blId: Int?,
)
