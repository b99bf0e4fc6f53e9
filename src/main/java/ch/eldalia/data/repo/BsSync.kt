package ch.eldalia.data.repo

import android.content.Context
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.BsCollectionError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Synchronise la collection personnelle eldalia → "my collection" de Brickset.
 * Poussée des objets actifs (pièces possédées + "want"), un objet à la fois. L'état
 * déjà poussé est mémorisé pour ne renvoyer que les changements.
 */
class BsSync(
    context: Context,
    private val dao: BrikoDao,
    private val api: BricksetApi,
) {
    private val prefs = context.getSharedPreferences("bs_sync", Context.MODE_PRIVATE)
    /**
     * Runs are serialised so that two runs cannot overwrite each other's "sent" map.
     */
    private val mutex = Mutex()

    var shareCollection: Boolean
        get() = prefs.getBoolean("share", false)
        set(v) { prefs.edit().putBoolean("share", v).apply() }
    val userHash: String get() = prefs.getString("hash", "") ?: ""
    val userName: String get() = prefs.getString("user", "") ?: ""
    val connected: Boolean get() = userHash.isNotBlank()
    val lastRun: Long get() = prefs.getLong("last_run", 0)
    val lastError: String get() = prefs.getString("last_error", "") ?: ""

    /** Nombre d'objets partagés (= déjà poussés et actifs). */
    val sharedCount: Int get() = sent().count { it.value != "0|0" }
    /** Objets reliés à un id Brickset encore en attente de poussée. */
    val pending: Int get() = prefs.getInt("pending", 0)
    /** Objets à pousser exclus parce qu'aucun id Brickset ne les relie. */
    val withoutId: Int get() = prefs.getInt("without_id", 0)

    suspend fun login(username: String, password: String) {
        val hash = api.login(username.trim(), password)
        prefs.edit().putString("hash", hash).putString("user", username.trim())
            .putString("last_error", "").apply()
    }

    fun logout() { prefs.edit().remove("hash").remove("user").apply() }

    // État déjà poussé, stocké sous la forme "num=qté|want;num=qté|want"
    private fun sent(): Map<String, String> =
        (prefs.getString("sent", "") ?: "").split(';').mapNotNull {
            val k = it.substringBefore('=', ""); val v = it.substringAfter('=', "")
            if (k.isNotEmpty() && v.isNotEmpty()) k to v else null
        }.toMap()

    private fun saveSent(m: Map<String, String>) {
        prefs.edit().putString("sent", m.entries.joinToString(";") { "${it.key}=${it.value}" }).apply()
    }

    /** Pousse les ajouts/retraits ; renvoie le nombre d'appels réussis. */
    suspend fun run(stop: () -> Boolean = { false }): Int = mutex.withLock {
        // An early return leaves last_run and last_error unchanged.
        if (!shareCollection || !connected) return 0
        withContext(Dispatchers.IO) {
            // Les MOC-* ne sont jamais partageables : on les exclut d'emblée.
            val copies = dao.activeCopies().filterNot { it.setNum.startsWith("MOC-", true) }
            val intended = copies.filter { !it.wishlist && !it.gone }
                .groupingBy { it.setNum }.eachCount()
            val intendedWant = copies.filter { it.wishlist }.map { it.setNum }.toSet()
            val bsOf = dao.allSets().associate { it.setNum to it.bricksetId }
            val sent = sent().toMutableMap()

            // Keys already in "sent" are included so that a set removed locally is pushed again as
            // "0|0".
            val nums = (intended.keys + intendedWant + sent.keys)
            val todo = nums.mapNotNull { num ->
                val qty = intended[num] ?: 0
                // For example, two owned copies that are also in the wishlist give "2|1".
                val target = "$qty|${if (num in intendedWant) 1 else 0}"
                if (sent[num] == target) null
                // Un set « ni possédé ni en wish » n'est envoyé que s'il a déjà été
                // poussé une fois (pour refléter le retrait).
                else if (sent[num] == null && target == "0|0") null
                else num to target
            }
            // Objets à pousser qu'aucun id Brickset ne relie.
            val noId = todo.count { bsOf[it.first] == null }
            var done = 0
            var error = ""
            for ((num, target) in todo) {
                if (stop()) break
                // An item with no Brickset id is skipped here and is left out of "pending".
                val bsId = bsOf[num] ?: continue // déjà compté dans `noId`
                try {
                    val qty = target.substringBefore('|').toInt()
                    val want = target.endsWith("|1")
                    api.setCollection(userHash, bsId, qty, want)
                    // The pushed state is saved after every successful call, so a run that stops
                    // midway resumes with only the items still left.
                    sent[num] = target
                    done += 1
                    saveSent(sent)
                } catch (e: CancellationException) {
                    throw e
                } catch (bc: BsCollectionError) {
                    if (bc.invalidHash) {
                        // Without a hash, `connected` is false and later runs return 0 until the
                        // next login.
                        prefs.edit().remove("hash").apply()
                        error = "login"; break
                    }
                    // Erreur propre à l'objet : on la note et on poursuit.
                    error = bc.message ?: ""
                } catch (e: Exception) {
                    // Any other failure ends the run. The message is cut to 200 characters.
                    error = (e.message ?: e.javaClass.simpleName).take(200)
                    break
                }
                delay(250)
            }
            prefs.edit().putLong("last_run", System.currentTimeMillis())
                .putString("last_error", error)
                .putInt("pending", (todo.size - noId - done).coerceAtLeast(0))
                .putInt("without_id", noId).apply()
            done
        }
    }
}
