/*
 * Three milestone tiers, each paired with a duration in seconds.
 */
package ch.eldalia.ui.season

enum class MilestoneLevel(val seconds: Float) {
    SMALL(3.5f), BIG(6f), HUGE(11f),
}
