/*
 * Exception with a fixed French message, thrown to signal that writing is disabled.
 */
package ch.eldalia.data.net

class BeWriteDisabled : Exception("Écriture BrickEconomy désactivée")
