/*
 * Shows a shop link that was shared into the app and lets the user pick the set number to follow
 * for it. The link comes from the view model's shared flow. The screen shows the link's shop, URL,
 * offer name, price and any read error. Below that is a radio list of the candidate set numbers,
 * plus a text field that holds the current choice and can be edited freely. Confirming passes that
 * number and the link URL to followShared and then leaves the screen.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.repo.Money
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard

/**
 * Lien de boutique partagé vers l'appli : l'offre lue, les numéros de set trouvés (ou saisis) ;
 * le set choisi est suivi ([MainViewModel.followShared]) et ajouté à la liste d'envies s'il manque.
 */
@Composable
fun ShareLinkScreen(vm: MainViewModel, nav: NavHostController) {
    val shared by vm.shared.collectAsStateWithLifecycle()
    // The delegated property can't be smart-cast, so it is copied into a local val; after the null
    // check below, link is non-null for the rest of the column.
    val link = shared
    // Keyed on link, so each newly shared link resets the choice to its first candidate. With no
    // link or no candidates it starts as an empty string, which keeps the confirm button disabled.
    var pick by remember(link) { mutableStateOf(link?.candidates?.firstOrNull().orEmpty()) }

    ScreenScaffold(title = stringResource(R.string.share_title), onBack = { nav.popBackStack() }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // return@Column ends the column content early, so only the "nothing shared" text is
            // drawn when there is no link.
            if (link == null) {
                Text(stringResource(R.string.share_nothing))
                return@Column
            }
            SectionCard(link.shop) {
                Text(link.url, style = MaterialTheme.typography.labelSmall)
                link.offer?.name?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                // A price with no currency is shown as CHF.
                link.offer?.price?.let { p ->
                    Text(stringResource(R.string.share_price, Money(p, link.offer?.currency ?: "CHF").toString()))
                }
                // The error is shown below whatever offer fields could still be read; it does not
                // hide them.
                if (link.error != null) Text(stringResource(R.string.share_unreadable, link.error), color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
            SectionCard(stringResource(R.string.share_pick_set)) {
                if (link.candidates.isEmpty()) Text(stringResource(R.string.share_no_number), style = MaterialTheme.typography.bodySmall)
                // Tapping either the row or its radio button sets pick. The text field below shows
                // the same value, so a chosen candidate can then be edited by hand.
                link.candidates.forEach { n ->
                    Row(Modifier.fillMaxWidth().clickable { pick = n }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = pick == n, onClick = { pick = n })
                        Text(vm.setLabel(n))
                    }
                }
                // Trimming on every change means spaces at either end never stay, e.g. typing
                // "10497 " leaves "10497"; a field of only spaces becomes empty.
                OutlinedTextField(value = pick, onValueChange = { pick = it.trim() }, singleLine = true,
                    label = { Text(stringResource(R.string.field_set_num)) }, modifier = Modifier.fillMaxWidth())
                Text(stringResource(R.string.share_will_wish), style = MaterialTheme.typography.bodySmall)
                // followShared is called without waiting for its result, and the screen pops
                // straight back.
                ReliefButton(enabled = pick.isNotBlank(), modifier = Modifier.fillMaxWidth(), onClick = {
                    vm.followShared(pick, link.url)
                    nav.popBackStack()
                }) { Text(stringResource(R.string.offers_add_link)) }
            }
        }
    }
}
