/*
 * Names six collection states, such as OWNED and LENT, plus ALL.
 */
package ch.eldalia.ui.screens

enum class Scope { OWNED, WISHLIST, SOLD, DISMANTLED, DISPLAYED, LENT, ALL }
