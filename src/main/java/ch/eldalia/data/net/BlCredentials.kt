/*
 * Holds two required key/secret string pairs as plain, non-serializable data.
 */
package ch.eldalia.data.net

data class BlCredentials(
    val consumerKey: String,
    val consumerSecret: String,
    val token: String,
    val tokenSecret: String,
)
