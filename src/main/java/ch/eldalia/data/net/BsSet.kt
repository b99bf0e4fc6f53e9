/*
 * Models one set record decoded with kotlinx.serialization, keeping image, barcode and other
 * nested details in their own types.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/**
 * Only setID and number lack defaults, so input missing either fails to decode, while any other
 * absent field takes its default.
 */
@Serializable
data class BsSet(
    val setID: Int,
    val number: String,
    val numberVariant: Int = 1,
    val name: String = "",
    val year: Int? = null,
    val theme: String? = null,
    val subtheme: String? = null,
    val category: String? = null,
    val pieces: Int? = null,
    val minifigs: Int? = null,
    val image: BsImage? = null,
    val LEGOCom: BsLegoCom? = null,
    val barcode: BsBarcode? = null,
    val extendedData: BsExtended? = null,
    val exitDate: String? = null,
    val availability: String? = null,
    val packagingType: String? = null,
)
