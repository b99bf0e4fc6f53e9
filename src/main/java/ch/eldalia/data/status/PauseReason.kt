/*
 * Reasons a paused job can record in its status: user, quota or conditions.
 */
package ch.eldalia.data.status

enum class PauseReason { USER, QUOTA, CONDITIONS }
