package ch.eldalia.ui.screens

import ch.eldalia.data.repo.Settings
import ch.eldalia.ui.MainViewModel

/** Charge les réglages courants en remettant à zéro les horodatages de synchro et les taux de change. */
suspend fun loadCurrentSettings(vm: MainViewModel): Settings {
    val s = vm.c.settingsStore.current()
    // The returned copy always has zeroed sync timestamps and empty rates. updateSettings restores
    // them when writing.
    return s.copy(lastWishlistRead = 0L, lastDeviceSync = 0L, lastRebrickableSync = 0L, fxRates = "", fxUpdatedAt = 0L)
}
