/*
 * Lists the one-shot effect kinds; each maps to a fixed FxEvent duration.
 */
package ch.eldalia.ui.season

enum class FxKind {
    TOILET_PAPER, ELF_RUN, ELF_HANG, HAT_ON_CARD, FOOTPRINTS, CORK, CONFETTI, NOTES, SPLASH, FAKE_NEWS, FISH_FALL, SWAP,
    SNOW_FALL, LEAVES_FLY, FIREWORKS_BIG, HEART_BLOOM, BUBBLES, BRICK_BURST, EGGS_FALL, FLASH, ACORN,
}
