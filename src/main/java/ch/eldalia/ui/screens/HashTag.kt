/*
 * Prefixes a tag with a hash sign, so "red" becomes "#red".
 */
package ch.eldalia.ui.screens

fun hashTag(tag: String): String = "#$tag"
