package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

/**
 * Snapshot des RÉGLAGES PARTAGÉS — réplique en un objet copiable des réglages
 * qui doivent valoir pareil sur tous les appareils du foyer.
 */
@Serializable
data class SharedSettings(
    val updatedAt: Long = 0,
    val currency: String = "CHF",
    val valueAlertPercent: Int = 15,
    val autoRefresh: Boolean = true,
    val contentLang: String = "SYSTEM",
    val useLegoCom: Boolean = true,
    val useTranslation: Boolean = true,
    val priceDropPercent: Int = 15,
    val wishlistAutoRead: Boolean = true,
    val gridView: Boolean = true,
    val rebrickableSetListId: Int = 0,
    val rebrickableLooseListId: Int = 0,
    // Clés
    val rebrickableKey: String = "",
    val rebrickableUserToken: String = "",
    val bricksetKey: String = "",
    val brickEconomyKey: String = "",
    val blConsumerKey: String = "",
    val blConsumerSecret: String = "",
    val blToken: String = "",
    val blTokenSecret: String = "",
    val blStores: String = "",
    // délai max avant ré-interrogation d'un prix (jours)
    val priceMaxAgeDays: Int = 7,
    val beMainDevice: String = "",
    // Bloc Compte : id foyer + nom foyer + prénom du terminal
    val masterId: String = "",
    val masterName: String = "",
    val firstName: String = ""
) {
    /** Empreinte du contenu hors horodatage et hors identité du foyer
     *  (masterId, masterName) : sert à détecter tout changement de contenu. */
    fun signature(): String = copy(updatedAt = 0L, masterId = "", masterName = "").hashCode().toString()

    /**
     * Applique la config partagée sur les réglages locaux. Les CLÉS vides
     * (terminal qui n'en a pas encore fourni) et le prénom vide sont
     * conservés depuis les réglages locaux. Les listes id==0 idem.
     */
    fun applyTo(s: Settings): Settings = s.copy(
        rebrickableKey = rebrickableKey.ifBlank { s.rebrickableKey },
        rebrickableUserToken = rebrickableUserToken.ifBlank { s.rebrickableUserToken },
        rebrickableSetListId = if (rebrickableSetListId != 0) rebrickableSetListId else s.rebrickableSetListId,
        rebrickableLooseListId = if (rebrickableLooseListId != 0) rebrickableLooseListId else s.rebrickableLooseListId,
        bricksetKey = bricksetKey.ifBlank { s.bricksetKey },
        brickEconomyKey = brickEconomyKey.ifBlank { s.brickEconomyKey },
        blConsumerKey = blConsumerKey.ifBlank { s.blConsumerKey },
        blConsumerSecret = blConsumerSecret.ifBlank { s.blConsumerSecret },
        blToken = blToken.ifBlank { s.blToken },
        blTokenSecret = blTokenSecret.ifBlank { s.blTokenSecret },
        currency = currency,
        valueAlertPercent = valueAlertPercent,
        autoRefresh = autoRefresh,
        contentLang = contentLang,
        useLegoCom = useLegoCom,
        useTranslation = useTranslation,
        firstName = firstName.ifBlank { s.firstName },
        priceDropPercent = priceDropPercent,
        wishlistAutoRead = wishlistAutoRead,
        gridView = gridView,
        blStores = blStores,
        priceMaxAgeDays = priceMaxAgeDays,
        beMainDevice = beMainDevice
    )

    /**
     * Builds a snapshot by copying every shared field from the local Settings, and stamps it with
     * the caller's time `at` as updatedAt. Blank keys and list ids of 0 are copied as they are.
     * When another device runs applyTo, it ignores those blanks and zeros and keeps its own
     * values, so a device without keys never wipes them elsewhere. blStores and beMainDevice are
     * different: applyTo copies them even when blank, so clearing one of them does propagate.
     * masterId and masterName are captured here, but applyTo never writes them back, and
     * signature() leaves them out. Because signature() also skips updatedAt, two snapshots of the
     * same settings taken at different times have the same signature. A change to firstName alone
     * does change the signature.
     */
    companion object {
        /** Capture les réglages partagés courants depuis les Settings locaux. */
        fun of(s: Settings, at: Long) = SharedSettings(
            updatedAt = at,
            currency = s.currency,
            valueAlertPercent = s.valueAlertPercent,
            autoRefresh = s.autoRefresh,
            contentLang = s.contentLang,
            useLegoCom = s.useLegoCom,
            useTranslation = s.useTranslation,
            priceDropPercent = s.priceDropPercent,
            wishlistAutoRead = s.wishlistAutoRead,
            gridView = s.gridView,
            rebrickableSetListId = s.rebrickableSetListId,
            rebrickableLooseListId = s.rebrickableLooseListId,
            rebrickableKey = s.rebrickableKey,
            rebrickableUserToken = s.rebrickableUserToken,
            bricksetKey = s.bricksetKey,
            brickEconomyKey = s.brickEconomyKey,
            blConsumerKey = s.blConsumerKey,
            blConsumerSecret = s.blConsumerSecret,
            blToken = s.blToken,
            blTokenSecret = s.blTokenSecret,
            blStores = s.blStores,
            priceMaxAgeDays = s.priceMaxAgeDays,
            beMainDevice = s.beMainDevice,
            masterId = s.masterId,
            masterName = s.masterName,
            firstName = s.firstName
        )
    }
}
