/*
 * Turns a photo into candidate sets by one of two routes: BUILT mode asks the brickognize service
 * to identify sets, and other modes read numbers off a box photo and match them against the
 * library or the catalog. Every set number is normalized first so it can key library lookups.
 * Failures are caught, their short message is written to info, and null is returned, which the
 * caller treats differently from an empty list.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.util.BoxReader

internal class FindScreenPhotoFound(
    private val mode: FindMode,
    private val vm: MainViewModel,
    private val ctx: Context,
    private val photoUri: Uri?,
    private val lib: State<Library?>,
    private val info: MutableState<String?>,
) {
    operator suspend fun invoke(): List<Found>? {
        val result =
            runCatching {
                if (mode == FindMode.BUILT) {
                    vm.c.brickognize
                        .identifySet(ctx, photoUri!!)
                        .map { s ->
                            val num = CatalogRepository.normalizeSetNum(s.id)
                            // The library's name and image win over the recognizer's when the set
                            // is in the library.
                            Found(
                                num,
                                lib.value?.sets?.get(num)?.name ?: s.name,
                                lib.value?.sets?.get(num)?.image ?: s.imgUrl,
                                s.score,
                            )
                        }
                } else {
                    val numbers = BoxReader.readNumbers(ctx, photoUri!!).map { CatalogRepository.normalizeSetNum(it) }.distinct()
                    // Sets already in the library are shown directly; otherwise the numbers are checked against the catalog.
                    val owned = numbers.filter { lib.value?.copiesBySet?.containsKey(it) == true }
                    if (owned.isNotEmpty()) {
                        // Owned numbers are enough here, so unowned ones are dropped without a
                        // catalog check.
                        owned.map { num -> knownFound(lib, num) }
                    } else {
                        vm.c.catalog
                            .verifySetNumbers(numbers)
                            .map { found -> Found(found.setNum, found.name, found.imgUrl) }
                    }
                }
            }
        result.exceptionOrNull()?.let { info.value = it.shortMessage() }
        return result.getOrNull()
    }
}
