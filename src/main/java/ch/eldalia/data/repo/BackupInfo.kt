package ch.eldalia.data.repo

import java.time.LocalDate

/** Metadata of a backup. */
data class BackupInfo(
    val name: String,
    val date: LocalDate,
    val device: String,
    val beforeRestore: Boolean,
)
