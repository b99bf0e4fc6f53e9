/*
 * Runs an update check and writes its outcome as one UpdateUi value to model.updateUi; the first
 * matching case wins, so an offered update shows even in silent mode.
 */
package ch.eldalia.ui

import ch.eldalia.R
import ch.eldalia.data.repo.AppUpdate
import ch.eldalia.data.repo.SiteUpdate
import java.util.concurrent.CancellationException

/** Vérifie les mises à jour disponibles. En mode silencieux, rien n'est
 *  affiché sauf si une mise à jour est proposée. */
suspend fun checkUpdate(silent: Boolean, model: MainViewModel) {
    // Only a visible check shows a progress state first; a silent one leaves the current UI until
    // the result.
    if (!silent) model.updateUi.value =
        MainViewModel.UpdateUi(true, model.str(R.string.upd_checking))
    model.updateUi.value = try {
        val found = model.c.appUpdater.checkAll()
        model.refreshExpiry()
        when {
            found != null && SiteUpdate.shouldPropose(found, model.c.appUpdater.installedCode(), model.c.appUpdater.refused()) ->
                MainViewModel.UpdateUi(found = found, message = model.str(R.string.upd_available, found.lot),
                    news = found.news)
            silent -> MainViewModel.UpdateUi()
            found == null -> MainViewModel.UpdateUi(message = model.str(R.string.upd_err_none))
            else -> MainViewModel.UpdateUi(message = model.str(R.string.upd_uptodate))
        }
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        // Cancellation is rethrown above so the coroutine stops; other errors stay hidden in
        // silent mode.
        if (silent) MainViewModel.UpdateUi() else MainViewModel.UpdateUi(message = model.updateError(e))
    }
}
