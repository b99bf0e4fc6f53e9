package ch.eldalia.ui.screens

import ch.eldalia.data.db.CopyEntity
import ch.eldalia.ui.MainViewModel

/** Lance la mise à jour de la copie puis attend la fin du job. */
private suspend fun updateCopyAndWait(vm: MainViewModel, copy: CopyEntity) {
    // join() waits for the job but does not rethrow its failure.
    vm.updateCopy(copy).join()
}
