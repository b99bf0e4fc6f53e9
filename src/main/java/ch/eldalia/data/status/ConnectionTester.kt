/*
 * Checks one or all external services against the current settings and records the outcomes in
 * StatusCenter. test skips any service whose settings flag is false and otherwise makes a light
 * call; here only the Brickset branch records a result itself. Failures become errors unless an
 * ERROR or WARNING entry already exists. testAll checks every service one after another, in enum
 * order.
 */
package ch.eldalia.data.status

import ch.eldalia.R
import ch.eldalia.data.net.BrickEconomyApi
import ch.eldalia.data.net.BrickLinkApi
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.FxApi
import ch.eldalia.data.net.LegoComApi
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.repo.DeviceSync
import ch.eldalia.data.repo.SettingsStore
import kotlin.coroutines.cancellation.CancellationException

/**
 * Teste les connexions aux services et alimente [StatusCenter] avec
 * l'état et pose un diagnostic en cas d'échec.
 */
class ConnectionTester(
    private val settings: SettingsStore,
    private val status: StatusCenter,
    private val rebrickable: RebrickableApi,
    private val brickset: BricksetApi,
    private val brickEconomy: BrickEconomyApi,
    private val brickLink: BrickLinkApi,
    private val fx: FxApi,
    private val deviceSync: DeviceSync,
    private val legoCom: LegoComApi,
) {

    /**
     * Every exception except cancellation is caught and turned into a status entry, so callers
     * never see a service failure thrown from here.
     */
    suspend fun test(service: Service) {
        val s = settings.current()
        try {
            when (service) {
                Service.REBRICKABLE ->
                    if (s.hasRebrickable) rebrickable.ping()
                Service.REBRICKABLE_ACCOUNT ->
                    if (s.hasRebrickableUser) rebrickable.profile(s.rebrickableUserToken)
                Service.BRICKSET ->
                    if (s.hasBrickset) {
                        // checkKey renvoie false si la clé est refusée.
                        if (brickset.checkKey()) {
                            status.ok(Service.BRICKSET)
                        } else {
                            status.problem(Service.BRICKSET, Health.ERROR,
                                status.str(R.string.err_refused))
                        }
                    }
                Service.BRICKECONOMY ->
                    if (s.hasBrickEconomy) brickEconomy.usage()
                Service.BRICKLINK ->
                    if (s.hasBrickLink) brickLink.ping()
                // FX has no settings check, so it is always attempted, even when nothing else is
                // configured.
                Service.FX ->
                    fx.ratesFromEur()
                Service.LEGOCOM ->
                    if (s.useLegoCom) legoCom.ping()
                Service.SYNC_FILE ->
                    deviceSync.test()
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates and is not recorded as a service
            // error.
            throw e
        } catch (e: Exception) {
            // Ne pas écraser un diagnostic ERROR ou WARNING déjà posé.
            if (status.services.value[service]?.health !in
                listOf(Health.ERROR, Health.WARNING)
            ) {
                // If the entry already holds WARNING or ERROR when the call throws, it is kept. If
                // it holds OK or UNKNOWN, or there is no entry, the exception is recorded as the
                // error.
                status.error(service, e)
            }
        }
    }

    /** Teste tous les services. */
    suspend fun testAll() = Service.entries.forEach { test(it) }
}
