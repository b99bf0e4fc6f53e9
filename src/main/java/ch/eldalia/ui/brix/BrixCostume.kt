/*
 * Ten costume choices for Brix, NONE among them, as an enum.
 */
package ch.eldalia.ui.brix

enum class BrixCostume {
    NONE,
    PUMPKIN,
    SANTA,
    BUNNY,
    BAND,
    SHADES,
    BEANIE,
    HELMET,
    GIFT,
    PILLOW,
}
