/*
 * Lists the season shows, each with its running time in seconds.
 */
package ch.eldalia.ui.season

enum class ShowKind(val seconds: Float) { NATIONAL(12.5f), APRIL(8f) }
