/*
 * Eight fixed choice constants, grouped as opposing pairs such as LEND and RETURN.
 */
package ch.eldalia.ui.screens

enum class SituationChoice { DISPLAY_ON, DISPLAY_OFF, LEND, RETURN, SELL, UNSELL, WISH, ACQUIRED }
