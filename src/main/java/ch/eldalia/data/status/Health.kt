package ch.eldalia.data.status

/** Gravité de l'état d'un service. */
enum class Health { NOT_CONFIGURED, UNKNOWN, OK, WARNING, ERROR }
