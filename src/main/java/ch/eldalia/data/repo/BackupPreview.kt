package ch.eldalia.data.repo

/** Résumé d'une sauvegarde. */
data class BackupPreview(val name: String, val sets: Int, val copies: Int,
                         val writtenAt: Long, val device: String)
