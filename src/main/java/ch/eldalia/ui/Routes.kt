package ch.eldalia.ui

import android.net.Uri

object Routes {
    /**
     * Each value must be unique and different from the set/, copy/… prefixes, because navigation
     * matches on these strings.
     */
    const val COLLECTION = "collection"
    const val ADD = "add"
    const val HISTORY = "history"
    const val ALERTS = "alerts"
    const val SETTINGS = "settings"
    const val FAQ = "faq"
    const val STATS = "stats"
    const val LOOSE = "loose"
    const val MINIFIGS = "minifigs"
    const val IMPORT_LIST = "import_list"
    const val BACKUPS = "backups"
    const val FIND = "find"
    const val ORDERS = "orders"
    const val TECHLOG = "techlog"
    const val MISSING_ALL = "missing_all"
    const val PART_SCAN = "partscan"
    const val WANTED_LISTS = "wanted_lists"
    const val LEGO_WISHLIST = "lego_wishlist"
    const val WISHLIST_SHARE = "wishlist_share"
    const val SHARE = "sharelink"
    const val UPDATE_HELP = "update_help"      // aide : mettre à jour l'appli
    const val UPDATE_STATUS = "update_status"  // état de la mise à jour
    const val STATUS = "status"                // écran technique
    /**
     * Scan d'une minifig : un paramètre OPTIONNEL [series] (défaut vide), passé en query-param.
     */
    fun figScan(series: String? = null) = "figscan?series=" + Uri.encode(series ?: "")

    /** Recherche d'un set sur les sites marchands, avec une URL optionnelle. */
    fun shopSearch(setNum: String, url: String? = null) =
        "shopsearch/" + Uri.encode(setNum) + "?url=" + Uri.encode(url ?: "")

    /**
     * Uri.encode keeps "/" or "?" in a set number from splitting the route, e.g. "a/b" becomes
     * "set/a%2Fb".
     */
    fun set(setNum: String) = "set/" + Uri.encode(setNum)

    // Par copyId : plusieurs copies du même set peuvent coexister.
    fun copy(id: String) = "copy/$id"
    /**
     * Ids are inserted as is, so they must not contain "/" or "?".
     */
    fun missing(copyId: String) = "missing/$copyId"
    fun dismantle(copyId: String) = "dismantle/$copyId"
    fun order(orderId: Long) = "order/$orderId"
    fun reliability(setNum: String) = "reliability/" + Uri.encode(setNum)
    fun export(copyId: String) = "export/$copyId"
    fun receive(copyId: String) = "receive/$copyId"
    /**
     * Historique, filtré sur un set si [setNum] est donné.
     */
    fun journal(setNum: String? = null) = "journal?set=" + Uri.encode(setNum ?: "")
}
