package ch.eldalia.data.repo

/** Quota BrickEconomy atteint. */
class QuotaExceeded : Exception("Quota BrickEconomy atteint")
