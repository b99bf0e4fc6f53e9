/*
 * Holds two lists of Long-to-Double pairs: value and paid.
 */
package ch.eldalia.ui.screens

data class ValueHistory(val value: List<Pair<Long, Double>>, val paid: List<Pair<Long, Double>>)
