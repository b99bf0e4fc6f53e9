/*
 * Optional EAN and UPC barcode codes; absent fields decode as null.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BsBarcode(val EAN: String? = null, val UPC: String? = null)
