/*
 * Six animation values for Brix, each a float defaulting to zero.
 */
package ch.eldalia.ui.brix

data class BrixAnim(
    val bob: Float = 0f,
    val shake: Float = 0f,
    val blink: Float = 0f,
    val pulse: Float = 0f,
    val look: Float = 0f,
    val hop: Float = 0f,
)
