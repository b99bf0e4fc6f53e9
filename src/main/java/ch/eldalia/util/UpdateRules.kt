package ch.eldalia.util

import java.text.Normalizer

/**
 * Règles PURES de la mise à jour (décisions testables en JVM).
 */
object UpdateRules {
    const val BACKGROUND_MINUTES = 20L

    /** On ne prévient de quelque chose de NOUVEAU qu'entre 7h et 22h, et seulement une fois par lot. */
    fun shouldNotify(lot: String, alreadyFor: String, hour: Int): Boolean =
        lot.isNotBlank() && lot != alreadyFor && hour in 7..21

    /**
     * On ouvre la fenêtre seulement si elle n'a pas déjà été montrée pour ce lot ET que l'utilisateur n'a pas réduit.
     * PAS d'horaire ici (contrairement à « notifier »).
     */
    fun shouldOpenWindow(lot: String, alreadyShownFor: String, quiet: Boolean): Boolean =
        lot.isNotBlank() && lot != alreadyShownFor && !quiet

    /**
     * Choix STABLE (par lot) d'une formule dans une liste de [count] : le nombre formé par les chiffres du lot
     * (sinon son empreinte) plus le rang de la dernière lettre du lot (a=1… z=26), modulo [count].
     * Pas de `Random` : la phrase change seulement quand le lot change.
     */
    fun phraseIndex(lot: String, count: Int): Int {
        // Returns 0 rather than taking a modulo by zero.
        if (count <= 0) return 0
        // A digit run too long for a Long falls back to the hash.
        val n = lot.filter { it.isDigit() }.toLongOrNull() ?: lot.hashCode().toLong()
        val letter = lot.lastOrNull()?.takeIf { it.isLetter() }?.lowercaseChar()?.let { it - 'a' + 1 } ?: 0
        // Adding count before the second modulo keeps a negative hash in 0 until count. For lot
        // "12c" with count 4: 12 + 3 = 15, giving 3.
        return (((n + letter) % count) + count).toInt() % count
    }

    /** Lignes du texte de nouveautés : on ôte les puces, on ignore le vide et on bride (300 caractères, 20 lignes). */
    fun newsLines(text: String): List<String> = text.lineSequence()
        .map { it.trim().trimStart('-', '•', '*', '·').trim() }
        .filter { it.isNotEmpty() }
        .map { it.take(300) }
        .take(20)
        .toList()

    /** La carte version de l'accueil ne s'affiche que si le numéro de lot est connu : pas d'en-tête vide. */
    fun showHomeVersion(lot: String): Boolean = lot.isNotBlank()

    /**
     * Avertir aujourd'hui si ce n'est pas déjà fait, quelle que soit l'heure ; une seule fois par jour.
     */
    fun expiryWarnToday(shownDay: String, today: String): Boolean =
        shownDay != today

    /**
     * Le filtrage de la liste Historique : le lot doit correspondre exactement, le texte peut contenir
     * la requête. Insensible à la casse ET aux accents ; filtre vide = tout.
     */
    fun historyMatches(query: String, lot: String, text: String): Boolean {
        // NFD splits accents into combining marks, which are then removed, so "É" matches "e".
        fun String.fold() = Normalizer.normalize(lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        val q = query.trim().fold()
        if (q.isEmpty()) return true
        return lot.fold() == q || text.fold().contains(q)
    }
}
