package ch.eldalia.ui

import ch.eldalia.data.db.CopyEntity

/**
 * Only copy.id is used; the stored row is read back fresh.
 */
private suspend fun MainViewModel.fetchCopy(copy: CopyEntity) = c.dao.getCopy(copy.id)
