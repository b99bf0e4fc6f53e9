package ch.eldalia

import android.app.Application
import androidx.room.Room
import ch.eldalia.data.db.AppDatabase
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.net.BlCredentials
import ch.eldalia.data.net.BrickEconomyApi
import ch.eldalia.data.net.BrickLinkApi
import ch.eldalia.data.net.BrickognizeApi
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.FxApi
import ch.eldalia.data.net.Http
import ch.eldalia.data.net.LegoComApi
import ch.eldalia.data.net.OfferReader
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.net.UpcItemDbApi
import ch.eldalia.data.net.WebDav
import ch.eldalia.data.net.WebOfferReader
import ch.eldalia.data.repo.AppUpdater
import ch.eldalia.data.repo.Atelier
import ch.eldalia.data.repo.BarcodeIndex
import ch.eldalia.data.repo.BeQuota
import ch.eldalia.data.repo.BeSync
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.CollectionRepository
import ch.eldalia.data.repo.DeviceSync
import ch.eldalia.data.repo.JournalRepository
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.Notifier
import ch.eldalia.data.repo.OrderCheckRepository
import ch.eldalia.data.repo.PartOrderRepository
import ch.eldalia.data.repo.PhotoRepository
import ch.eldalia.data.repo.PriceWatchRepository
import ch.eldalia.data.repo.RebrickableSync
import ch.eldalia.data.repo.SeriesRepository
import ch.eldalia.data.repo.SetMinifigRepository
import ch.eldalia.data.repo.SettingsStore
import ch.eldalia.data.status.ConnectionTester
import ch.eldalia.data.status.StatusCenter
import ch.eldalia.util.EnFrTranslator

/**
 * Assemble la base, le client HTTP, les API (clés lues dans les réglages à chaque appel) et les
 * dépôts de l'application. Rien ne touche au disque ni au réseau ici : la base s'ouvre au
 * premier accès.
 */
class AppContainer(app: Application) {
    val settingsStore = SettingsStore(app)
    val status = StatusCenter(app)

    private val db = Room.databaseBuilder(app, AppDatabase::class.java, "briko.db").build()
    val dao: BrikoDao = db.dao()

    /** Un seul OkHttpClient pour toutes les API ; chaque réponse met à jour l'état des services. */
    private val http = Http(status::onHttpResult)
    val rebrickable = RebrickableApi(http) { settingsStore.current().rebrickableKey }
    val brickset = BricksetApi(http, status) { settingsStore.current().bricksetKey }
    val brickEconomy = BrickEconomyApi(http) { settingsStore.current().brickEconomyKey }
    val brickLink = BrickLinkApi(http, status) {
        settingsStore.current().let { BlCredentials(it.blConsumerKey, it.blConsumerSecret, it.blToken, it.blTokenSecret) }
    }
    val brickognize = BrickognizeApi(http)
    val legoCom = LegoComApi(http)
    val offers = OfferReader(http)
    private val fx = FxApi(http)

    val notifier = Notifier(app)
    val beQuota = BeQuota(app)
    val journal = JournalRepository(app, dao, settingsStore)
    val photos = PhotoRepository(app, dao)
    val collection = CollectionRepository(dao, settingsStore)
    val catalog = CatalogRepository(dao, settingsStore, rebrickable, brickset, brickEconomy, brickLink, fx,
        notifier, UpcItemDbApi(http), legoCom, EnFrTranslator(), beQuota)
        .apply { setBarcodeIndex(BarcodeIndex(app, brickset, settingsStore)) }
    val deviceSync = DeviceSync(app, dao, settingsStore, status, WebDav(http.client), journal, photos)
    val priceWatch = PriceWatchRepository(app, dao, settingsStore, offers, notifier, WebOfferReader(app, offers))
    val orders = OrderCheckRepository(app, dao, brickLink, rebrickable, catalog, collection)
    val partOrders = PartOrderRepository(dao)
    val series = SeriesRepository(dao, settingsStore, rebrickable, brickset)
    val setMinifigs = SetMinifigRepository(app, http, dao, rebrickable, settingsStore)
    val lscan = LScanCatalog(app, http)
    val beSync = BeSync(app, dao, settingsStore, brickEconomy, beQuota, catalog, collection)
    val rebrickableSync = RebrickableSync(dao, settingsStore, rebrickable, collection, status)
    val atelier = Atelier(app, http, settingsStore, dao)
    val appUpdater = AppUpdater(app, settingsStore, atelier)
    val tester = ConnectionTester(settingsStore, status, rebrickable, brickset, brickEconomy, brickLink, fx,
        deviceSync, legoCom)
}
