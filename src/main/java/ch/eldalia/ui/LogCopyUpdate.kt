package ch.eldalia.ui

import ch.eldalia.data.db.CopyEntity

/**
 * The set name comes from the new copy's setNum, not the old one.
 */
private suspend fun MainViewModel.logCopyUpdate(old: CopyEntity, copy: CopyEntity) {
    c.journal.logCopyChange(old, copy, setName(copy.setNum))
}
