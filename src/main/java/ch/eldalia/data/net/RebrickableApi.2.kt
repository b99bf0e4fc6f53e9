package ch.eldalia.data.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The BrickLink entry for a part is an array of IDs; only the first is used, and null is returned
 * if it is missing or not an array.
 */
fun RbPart.brickLinkId(): String? =
    (externalIds?.get("BrickLink") as? JsonArray)?.firstOrNull()?.jsonPrimitive?.contentOrNull

fun RbColor.brickLinkId(): Int? {
    // For colours, the BrickLink entry is an object whose "ext_ids" array holds integer IDs.
    val bl = externalIds?.get("BrickLink") as? JsonObject ?: return null
    return (bl["ext_ids"] as? JsonArray)?.firstOrNull()?.jsonPrimitive?.intOrNull
}
