package ch.eldalia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.formatDateTime
import kotlinx.coroutines.launch

/** Titre d'une alerte selon son type (les mêmes que ses notifications). */
private fun alertTitle(type: String): Int = when (type) {
    "DEAL" -> R.string.notif_deal
    "RETIRING" -> R.string.notif_retiring
    "RETIRE_SOON" -> R.string.notif_retire_soon
    "RESTOCK" -> R.string.notif_restock
    "RETIRED" -> R.string.notif_retired
    else -> R.string.notif_value
}

/** Alertes, les plus récentes d'abord, filtrables par type ; en quittant l'écran elles sont lues. */
@Composable
fun AlertsScreen(vm: MainViewModel, nav: NavHostController) {
    val flow = remember { vm.c.dao.observeAlerts() }
    val alerts by flow.collectAsStateWithLifecycle(emptyList())
    var type by rememberSaveable { mutableStateOf<String?>(null) }
    // Les non-lues restent en gras pendant la visite ; elles passent lues au départ.
    DisposableEffect(Unit) { onDispose { vm.viewModelScope.launch { vm.c.dao.markAlertsRead() } } }

    ScreenScaffold(
        title = stringResource(R.string.alerts), onBack = { nav.popBackStack() },
        actions = {
            if (alerts.isNotEmpty()) TextButton(onClick = { vm.viewModelScope.launch { vm.c.dao.clearAlerts() } }) {
                Text(stringResource(R.string.clear))
            }
        },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(selected = type == null, onClick = { type = null }, label = { Text(stringResource(R.string.all)) })
                    alerts.map { it.type }.distinct().forEach { t ->
                        FilterChip(selected = type == t, onClick = { type = t }, label = { Text(stringResource(alertTitle(t))) })
                    }
                }
            }
            val shown = alerts.filter { type == null || it.type == type }
            if (shown.isEmpty()) item { Text(stringResource(R.string.no_alerts), style = MaterialTheme.typography.bodyMedium) }
            items(shown, key = { it.id }) { a ->
                SectionCard(modifier = Modifier.clickable(enabled = a.setNum.isNotBlank()) { nav.navigate(Routes.set(a.setNum)) }) {
                    Text(stringResource(alertTitle(a.type)), style = MaterialTheme.typography.titleSmall,
                        fontWeight = if (a.read) FontWeight.Normal else FontWeight.Bold)
                    Text(a.message, style = MaterialTheme.typography.bodyMedium)
                    Text(a.createdAt.formatDateTime(), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
