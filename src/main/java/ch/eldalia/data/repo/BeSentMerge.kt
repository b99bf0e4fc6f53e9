package ch.eldalia.data.repo

import ch.eldalia.data.net.BeCollectionItem

/** Erkennt von der App angelegte BE-Einträge per Notiz-Marker. */
object BeSentMerge {
  /**
   * Case-insensitive substring match, so the marker may sit anywhere in the notes. Null notes
   * never match.
   */
  fun isOurs(notes: String?) = (notes ?: "").contains("Brikoth", ignoreCase = true)

  /** Mergt eigene Einträge (per Marker in den Notizen) nach Set-Nummer in [sent].
   *  Dedup über die globale itemID-Menge ([known]) — dieselbe ID wird nie unter einer
   *  zweiten Set-Nummer aufgenommen. Liefert die Zahl neu ergänzter Einträge. */
  fun merge(sent: MutableMap<String, MutableList<Long>>, items: List<BeCollectionItem>): Int {
    // Covers IDs under every set number, not only the item's own.
    val known = sent.values.flatten().toHashSet()
    var n = 0
    for (it in items) {
      // Items without an ID are skipped.
      val id = it.item_id ?: continue
      if (isOurs(it.notes) && id !in known && it.set_number.isNotBlank()) {
        sent.getOrPut(it.set_number) { mutableListOf() }.add(id)
        known.add(id); n++
      }
    }
    return n
  }
}
