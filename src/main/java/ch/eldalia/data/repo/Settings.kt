package ch.eldalia.data.repo

import android.os.Build
import ch.eldalia.data.model.ContentLang
import java.util.Locale

/**
 * All parameters have defaults, so Settings() is a usable starting value in which every has* flag
 * is false.
 */
data class Settings(
    val rebrickableKey: String = "",
    val rebrickableUserToken: String = "",
    val rebrickableSetListId: Int = 0,      // liste « Sets » cible
    val rebrickableLooseListId: Int = 0,    // liste « Loose » cible
    val bricksetKey: String = "",
    val brickEconomyKey: String = "",
    val blConsumerKey: String = "",     val blConsumerSecret: String = "",
    val blToken: String = "",           val blTokenSecret: String = "",
    val currency: String = "CHF",
    val valueAlertPercent: Int = 15,    // seuil d’alerte de valeur (%)
    val autoRefresh: Boolean = true,
    val syncUri: String = "",           // dossier de synchro partagé
    val webdavUrl: String = "",         // synchro WebDAV
    val webdavUser: String = "",
    val webdavPassword: String = "",
    val webdavCertPin: String = "",     // empreinte du certificat accepté
    val contentLang: String = "SYSTEM", // FR / EN / SYSTEM — langue du contenu
    val useLegoCom: Boolean = true,     // utiliser le site lego.com
    val useTranslation: Boolean = true, // traduire le contenu
    val deviceName: String = "",        // nom de l’appareil (auto = modèle)
    val firstName: String = "",         // ton prénom
    val storageService: String = "",    // nom du service de stockage choisi
    val priceDropPercent: Int = 15,     // seuil de détection d’une baisse de prix (%)
    val legoWishlistUrl: String = "",   // source des wishlists
    val wishlistAutoRead: Boolean = true,
    val lastWishlistRead: Long = 0,
    val lastDeviceSync: Long = 0,
    val lastRebrickableSync: Long = 0,  // dernière synchro Rebrickable
    val gridView: Boolean = true,       // collection : vue quadrillée vs liste
    val seasonalThemes: Boolean = true, // thèmes saisonniers
    val rouletteScope: Int = 0,
    val fxRates: String = "",           // cache des taux de change
    val fxUpdatedAt: Long = 0L,         // date de la dernière actualisation des taux
    val blStores: String = "",
    val priceMaxAgeDays: Int = 7,      // fraîcheur max d’un prix affiché (jours)
    val beMainDevice: String = "",     // appareil principal BrickEconomy (nom appareil)
    val masterId: String = "",          // appareil « maître »
    val masterName: String = "",
    val updateSite: String = "",        // adresse du site des mises à jour
    val atelierUrl: String = "",        // adresse de l'Atelier (bêtas, retours)
) {
    /** Boutiques BrickLink de blStores (séparées par des virgules), sans vides ni doublons. */
    val blStoreList: List<String> get() = blStores.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    val hasWebdav get() = webdavUrl.isNotBlank()
    val effectiveDeviceName: String get() {
        // A name the user typed always wins; the device model is only a fallback.
        if (deviceName.isNotBlank()) return deviceName
        val m = Build.MODEL ?: ""
        return when {
            // Prefix match, so any suffix on the model code still maps, e.g. "SM-F956B" gives
            // "Fold 6".
            m.startsWith("SM-F956") -> "Fold 6"
            m.startsWith("SM-X82") -> "Tab S10+"
            m.startsWith("SM-X92") -> "Tab S10 Ultra"
            m.startsWith("SM-X52") -> "Tab S10 FE"
            else -> m.ifBlank { "Android" }
        }
    }
    /** Langue effective du contenu (FR/EN choisi, sinon FR si le système est en français, sinon EN). */
    val effectiveLang: ContentLang get() = when {
        // The match is case-sensitive: "SYSTEM" or any other value falls through to the system
        // locale.
        contentLang == "FR" -> ContentLang.FR
        contentLang == "EN" -> ContentLang.EN
        // Any French locale qualifies, e.g. fr_CH and fr_FR both give "fr".
        Locale.getDefault().language == "fr" -> ContentLang.FR
        else -> ContentLang.EN
    }
    // Either a WebDAV URL or a shared folder enables device sync; WebDAV credentials are not
    // checked here.
    val hasDeviceSync get() = hasWebdav || syncUri.isNotBlank()

    val hasRebrickable get() = rebrickableKey.isNotBlank()
    // A user token without an API key does not count.
    val hasRebrickableUser get() = hasRebrickable && rebrickableUserToken.isNotBlank()
    val hasBrickset get() = bricksetKey.isNotBlank()
    val hasBrickEconomy get() = brickEconomyKey.isNotBlank()
    // All four BrickLink OAuth values are required; one blank value disables BrickLink.
    val hasBrickLink get() = blConsumerKey.isNotBlank() && blConsumerSecret.isNotBlank()
            && blToken.isNotBlank() && blTokenSecret.isNotBlank()
}
