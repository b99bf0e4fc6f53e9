package ch.eldalia.data.repo

import java.io.File
import java.security.MessageDigest

/**
 * Le site de fichiers des mises à jour : adresse de base (réglage [Settings.updateSite]), lecture
 * de `derniere.txt`, candidat bêta de l'Atelier, choix du meilleur paquet et contrôle SHA-256.
 *
 * `derniere.txt` : une ligne `clé=valeur` par champ, `file` (nom du paquet, ex.
 * `Eldalia-derniere-Lot-80.apk`), `sha256` (64 hex) et `size` (octets).
 */
object SiteUpdate {

    /** Adresse du dossier du site, terminée par « / » ; vide tant que le réglage ne la donne pas. */
    @Volatile var base: String = ""

    /** Le paquet annoncé, ou null si le texte est incomplet ou incohérent. */
    fun parse(text: String): AppUpdate.Found? {
        val kv = text.lines().mapNotNull { l ->
            l.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim().lowercase() to it[1].trim() }
        }.toMap()
        val file = kv["file"] ?: return null
        val lot = AppUpdate.lotOf(file.substringAfterLast('/')) ?: return null
        val code = AppUpdate.codeOf(lot) ?: return null
        val sha = kv["sha256"]?.lowercase()?.takeIf { "[0-9a-f]{64}".toRegex().matches(it) } ?: return null
        val size = kv["size"]?.toLongOrNull()?.takeIf { it >= AppUpdater.MIN_APK_BYTES } ?: return null
        return AppUpdate.Found(file, lot, code, AppUpdate.Source.SITE, sha, size)
    }

    /** La bêta n'est retenue que si elle est active sur cet appareil. */
    fun acceptBeta(beta: AtelierApi.Beta?, betaOn: Boolean): AtelierApi.Beta? = beta?.takeIf { betaOn }

    /** La carte bêta comme candidat du site (son fichier est sous la même base). */
    fun fromBeta(beta: AtelierApi.Beta?): AppUpdate.Found? {
        val b = beta ?: return null
        val code = b.code ?: AppUpdate.codeOf(b.lot) ?: return null
        return AppUpdate.Found(b.file, b.lot, code, AppUpdate.Source.SITE, b.sha, b.size)
    }

    /** Le candidat au code le plus haut ; à code égal, le dossier NAS, puis le site, puis la bêta. */
    fun chooseWithBeta(nas: AppUpdate.Found?, site: AppUpdate.Found?, beta: AppUpdate.Found?): AppUpdate.Found? =
        listOfNotNull(nas, site, beta).maxByOrNull { it.code }

    /** Proposé s'il est plus récent que la version installée et pas déjà refusé. */
    fun shouldPropose(found: AppUpdate.Found, installedCode: Long, refused: Set<String>): Boolean =
        found.code > installedCode && refusedKey(found) !in refused

    /** Clé d'un fichier refusé : son nom et son empreinte. */
    fun refusedKey(f: AppUpdate.Found): String = f.name + "#" + f.sha256

    /** SHA-256 du fichier, en hexadécimal minuscule. */
    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
