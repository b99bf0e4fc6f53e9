package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.SearchHit
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.util.BoxReader

/** Reads the set numbers from the photo and verifies them against the catalog; a failure is shown in info and gives no hits. */
internal suspend fun readPhotoHits(
    context: Context,
    uri: Uri?,
    model: MainViewModel,
    info: MutableState<String?>,
): List<SearchHit> =
    runCatching {
        // A null uri throws here and is caught like any read failure, so it ends as a message in
        // info and no hits.
        val numbers = BoxReader.readNumbers(context, uri!!)
        // Numbers are normalized before verifying, so the catalog sees one form.
        val query = numbers.map { CatalogRepository.normalizeSetNum(it) }
        model.c.catalog.verifySetNumbers(query)
    }.onFailure { info.value = it.shortMessage() }.getOrDefault(emptyList())
