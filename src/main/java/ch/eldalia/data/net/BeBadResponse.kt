package ch.eldalia.data.net

/** Erreur levée quand la réponse BrickEconomy n'a pas la forme attendue. */
class BeBadResponse(detail: String = "") :
    Exception("Réponse BrickEconomy inattendue" + if (detail.isNotBlank()) " : $detail" else "")
