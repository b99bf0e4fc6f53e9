package ch.eldalia.data.repo

/** Message court (160 caractères au plus), ou nom de la classe si le message est absent. */
fun Throwable.shortMessage(): String = (message ?: javaClass.simpleName).take(160)
