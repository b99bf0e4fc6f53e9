package ch.eldalia.ui.screens

import ch.eldalia.data.net.Offer
import ch.eldalia.data.net.json
import ch.eldalia.ui.MainViewModel

/**
 * Parses an offer from a page read result. The raw value is a JSON-encoded
 * string; it is decoded first and then handed to the offer reader.
 * Returns null on any failure.
 */
private fun MainViewModel.parseShopOffer(raw: String, short: String): Offer? = runCatching {
    // Fails to null when raw is not a JSON string literal or when the offer reader throws.
    c.offers.parse(json.decodeFromString<String>(raw), short)
}.getOrNull()
