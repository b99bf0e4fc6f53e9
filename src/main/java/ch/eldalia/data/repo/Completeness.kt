package ch.eldalia.data.repo

/** État de complétude. */
enum class Completeness { COMPLETE, INCOMPLETE, UNKNOWN }
