package ch.eldalia.data.status

/** État d'un traitement. */
enum class JobState { IDLE, RUNNING, PAUSED, ERROR, STOPPED }
