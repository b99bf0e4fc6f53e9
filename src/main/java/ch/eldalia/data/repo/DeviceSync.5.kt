package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao

class DeviceSync(private val dao: BrikoDao, private val settings: SettingsStore) {

    /** Reads every table and the device settings, then bundles them into one sync payload. */
    private suspend fun snapshot(): SyncPayload {
        // exportedAt is taken before any table is read, so rows written during the reads can be
        // newer than it. If "shared_at" was never stored, the shared settings carry a time of 0.
        return SyncPayload(
            exportedAt = System.currentTimeMillis(),
            sets = dao.allSets(),
            fieldValues = dao.allFieldValues(),
            fieldChoices = dao.allChoices(),
            copies = dao.allCopiesIncludingDeleted(),
            missing = dao.allMissingIncludingDeleted(),
            loose = dao.allLooseIncludingDeleted(),
            priceSnapshots = dao.allPriceSnapshots(),
            variants = dao.allVariantsIncludingDeleted(),
            figCodes = dao.allFigCodesIncludingDeleted(),
            journal = dao.allJournal(),
            wishlistLinks = dao.allLinksIncludingDeleted(),
            partOrders = dao.allPartOrdersIncludingDeleted(),
            photos = dao.allPhotosIncludingDeleted(),
            looseFigs = dao.allLooseFigsIncludingDeleted(),
            deviceName = settings.current().effectiveDeviceName,
            sharedSettings = SharedSettings.of(settings.current(), sharedPrefs().getLong("shared_at", 0L)),
        )
    }

}
