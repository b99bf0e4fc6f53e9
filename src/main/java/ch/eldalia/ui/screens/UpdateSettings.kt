package ch.eldalia.ui.screens

import ch.eldalia.data.repo.Settings
import ch.eldalia.ui.MainViewModel

/** Écrit les réglages saisis en conservant les horodatages de synchro et les taux de change du store. */
suspend fun updateSettings(vm: MainViewModel, st: Settings) {
    // The kept fields are read from the store inside update, so values synced since loading are
    // never overwritten.
    vm.c.settingsStore.update { st.copy(lastWishlistRead = it.lastWishlistRead, lastDeviceSync = it.lastDeviceSync, lastRebrickableSync = it.lastRebrickableSync, fxRates = it.fxRates, fxUpdatedAt = it.fxUpdatedAt) }
}
