package ch.eldalia.work

import ch.eldalia.AppContainer
import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.repo.RefreshReport
import kotlin.coroutines.cancellation.CancellationException

/** Re-pull one set's catalog. Null if the refresh failed. */
internal suspend fun refreshCatalogSet(container: AppContainer, entity: CatalogSetEntity): RefreshReport? =
    runCatching { container.catalog.refreshCatalog(entity.setNum) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
