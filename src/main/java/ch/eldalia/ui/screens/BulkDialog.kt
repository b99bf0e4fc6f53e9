package ch.eldalia.ui.screens

/**
 * Each value selects one bulk-action dialog.
 */
private enum class BulkDialog { STATUS, SITUATION, PURCHASE, COMPLETENESS, TAGS, NOTE, DELETE }
