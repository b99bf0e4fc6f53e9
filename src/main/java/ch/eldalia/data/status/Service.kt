/*
 * Enumerates the services whose status is tracked; these values key the services map in Persisted.
 */
package ch.eldalia.data.status

enum class Service {
    REBRICKABLE,
    REBRICKABLE_ACCOUNT,
    BRICKSET,
    BRICKECONOMY,
    BRICKLINK,
    LEGOCOM,
    FX,
    SYNC_FILE,
}
