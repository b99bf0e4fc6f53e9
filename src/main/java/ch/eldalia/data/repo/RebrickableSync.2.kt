package ch.eldalia.data.repo

import ch.eldalia.R
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.status.StatusCenter

class RebrickableSync(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val api: RebrickableApi,
    private val catalog: CatalogRepository,
    private val piecesSync: PiecesSyncService,
    private val status: StatusCenter,
) {

    private var running = false

    /** Résumé lisible d'un rapport. */
    fun summary(r: SyncReport): String {
        val sb = StringBuilder(status.str(R.string.msg_rb_sync, r.pushed, r.pulled, r.conflicts))
        if (r.ignored.isNotEmpty()) {
            sb.append("\n").append(
                status.str(
                    R.string.msg_rb_ignored,
                    r.ignored.size,
                    r.ignored.take(5).joinToString { it.removeSuffix("-1") },
                ),
            )
        }
        if (r.ignoredParts.isNotEmpty()) {
            sb.append("\n").append(
                status.str(
                    R.string.msg_rb_parts_ignored,
                    r.ignoredParts.size,
                    r.ignoredParts.take(5).joinToString(),
                ),
            )
        }
        if (r.errors.isNotEmpty()) {
            // At most three errors are appended, each on its own line.
            sb.append("\n").append(r.errors.take(3).joinToString("\n"))
        }
        return sb.toString()
    }

    /** Identifiant de la liste « Eldalia » : celle déjà connue si elle existe toujours. */
    private suspend fun setListId(token: String): Int {
        val storedId = settings.current().rebrickableSetListId
        val lists = api.setLists(token)
        // Si la liste connue existe encore, on la réutilise telle quelle (nom librement modifiable).
        lists.firstOrNull { it.id == storedId }?.let { return it.id }
        // Sinon, liste « Eldalia » existante (ou nouvelle), que l'on mémorise.
        val list = lists.firstOrNull { it.name == "Eldalia" }
            ?: api.createSetList(token, "Eldalia")
        settings.update { it.copy(rebrickableSetListId = list.id) }
        // Reached only when the stored id matched no current list, so the snapshot no longer
        // describes the list now in use and is cleared.
        dao.clearRbSetSnapshot() // liste (re)trouvée : snapshot à resynchroniser
        return list.id
    }

    /** Identifiant de la liste « Eldalia - vrac » (même logique que [setListId]). */
    private suspend fun partListId(token: String): Int {
        val s = settings.current()
        val stored = s.rebrickableLooseListId
        val lists = api.partLists(token)
        lists.firstOrNull { it.id == stored }?.let { return it.id }
        val list = lists.firstOrNull { it.name == "Eldalia - vrac" }
            ?: api.createPartList(token, "Eldalia - vrac")
        settings.update { it.copy(rebrickableLooseListId = list.id) }
        dao.clearRbPartSnapshot() // liste (re)trouvée : snapshot à resynchroniser
        return list.id
    }

}
