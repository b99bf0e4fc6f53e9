package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.SearchHit
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel

/** Recherche catalogue, erreur normalisée via l'état d'info. */
internal suspend fun searchCatalog(
    model: MainViewModel,
    q: String,
    info: MutableState<String?>,
): List<SearchHit> = runCatching { model.c.catalog.search(q) }
    .onFailure { info.value = it.shortMessage() }
    .getOrDefault(emptyList())
