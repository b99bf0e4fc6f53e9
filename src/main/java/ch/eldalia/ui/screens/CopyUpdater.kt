package ch.eldalia.ui.screens

import ch.eldalia.data.db.CopyEntity
import ch.eldalia.ui.MainViewModel

private class CopyUpdater(private val receiver: MainViewModel) : (CopyEntity) -> Unit {
    override fun invoke(copy: CopyEntity) {
        // The returned job is dropped, so callers cannot wait for the update.
        receiver.updateCopy(copy)
    }
}
