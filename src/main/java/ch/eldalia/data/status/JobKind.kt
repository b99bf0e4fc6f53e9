package ch.eldalia.data.status

/** Type de traitement de fond. */
enum class JobKind { UPDATE, REBRICKABLE, DEVICES }
