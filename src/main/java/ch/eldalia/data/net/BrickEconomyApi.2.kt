package ch.eldalia.data.net

/** True si **BrickEconomy** répond une erreur 400–404 signalant un objet inconnu (`UnknownObject` ou 404). */
fun Throwable.isBeUnknown(): Boolean =
    this is HttpException && code in 400..404 && (message.orEmpty().contains("UnknownObject") || code == 404)

/** True si **BrickEconomy** refuse pour quota dépassé (HTTP 429 `QuotaExceeded`). */
fun Throwable.isBeQuota(): Boolean =
    this is HttpException && code == 429 && message.orEmpty().contains("QuotaExceeded")
