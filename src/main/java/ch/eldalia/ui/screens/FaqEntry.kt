/*
 * Shows a searchable help list built from string resources, where tapping a question expands its
 * answer. The FAQ table of resource ids is turned into FaqEntry objects once, each with a
 * precomputed search text. The query and the open question survive recreation through
 * rememberSaveable. Each recomposition filters the entries against the query. While the query is
 * not blank every shown answer is expanded, so the open state only matters when the search is
 * empty.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard

/**
 * One FAQ item with its strings already loaded. Questions must be distinct, because the question
 * text is both the lazy-list key and the value stored as the open marker.
 */
private data class FaqEntry(
    val section: String,
    val question: String,
    val answer: List<String>,
) {
    // Texte replié (section, question et réponse), calculé une seule fois, servant à la recherche.
    val haystack: String = SettingsSearch.normalize("$section $question ${answer.joinToString(" ")}")
}

/** Questions fréquentes : (groupe, question, paragraphes de réponse), tirés des textes d'aide de l'appli. */
private val FAQ = listOf(
    Triple(R.string.set_g_sync, R.string.section_device_sync, listOf(R.string.device_sync_explain, R.string.device_sync_explain_nas)),
    Triple(R.string.set_g_sync, R.string.backups_title, listOf(R.string.backups_explain)),
    Triple(R.string.set_g_sources, R.string.section_sources, listOf(R.string.sources_explain, R.string.rb_account_explain)),
    Triple(R.string.set_g_sources, R.string.section_content_lang, listOf(R.string.content_lang_explain, R.string.use_translation_explain)),
    Triple(R.string.set_g_prices, R.string.section_prices_settings, listOf(R.string.price_watch_explain, R.string.auto_refresh_explain)),
    Triple(R.string.set_g_prices, R.string.bl_stores_title, listOf(R.string.bl_stores_explain)),
    Triple(R.string.set_g_display, R.string.section_seasons, listOf(R.string.season_explain, R.string.season_icon_explain)),
    Triple(R.string.set_g_display, R.string.brix_title, listOf(R.string.brix_explain)),
    Triple(R.string.set_g_data, R.string.section_excel, listOf(R.string.excel_explain, R.string.tpl_help_1, R.string.tpl_help_2, R.string.tpl_help_3, R.string.tpl_help_4)),
    Triple(R.string.set_g_help, R.string.upd_title, listOf(R.string.uh_s1, R.string.uh_s2, R.string.uh_s3, R.string.uh_s4, R.string.uh_s5)),
    Triple(R.string.set_g_help, R.string.tl_title, listOf(R.string.tl_explain)),
    Triple(R.string.set_g_help, R.string.expert_title, listOf(R.string.expert_explain)),
)

/** FAQ : recherche (casse et accents ignorés) ; une question touchée déplie sa réponse. */
@Composable
fun FaqScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    // remember has no key, so the strings keep the values loaded at first composition. Each answer
    // keeps the order of its resource ids.
    val entries = remember { FAQ.map { (s, q, a) -> FaqEntry(ctx.getString(s), ctx.getString(q), a.map { ctx.getString(it) }) } }
    var query by rememberSaveable { mutableStateOf("") }
    // Holds the question text of the single expanded entry, or null when none is open. Storing the
    // text rather than a position keeps the right entry open when filtering shifts positions.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition. A blank query such as "  " shows all entries. Otherwise
    // each entry is matched against a one-element list holding its combined haystack, so section,
    // question and answer are searched together.
    val shown = if (query.isBlank()) entries else entries.filter { SettingsSearch.matches(query, listOf(it.haystack)) }

    ScreenScaffold(title = stringResource(R.string.faq_title), onBack = { nav.popBackStack() }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true,
                    placeholder = { Text(stringResource(R.string.faq_search)) }, modifier = Modifier.fillMaxWidth())
            }
            // This comes after the search field, so the field stays on screen to edit the query
            // when nothing matches.
            if (shown.isEmpty()) item { Text(stringResource(R.string.faq_none)) }
            // A tap on the open question closes it and a tap on another question replaces it, so
            // at most one answer is expanded outside a search.
            items(shown, key = { it.question }) { e ->
                SectionCard(modifier = Modifier.clickable { open = if (open == e.question) null else e.question }) {
                    Text(e.section, style = MaterialTheme.typography.labelSmall)
                    Text(e.question, style = MaterialTheme.typography.titleSmall)
                    // Une recherche déplie les réponses trouvées.
                    if (open == e.question || query.isNotBlank()) e.answer.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        }
    }
}
