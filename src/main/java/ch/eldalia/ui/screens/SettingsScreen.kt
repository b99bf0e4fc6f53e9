/*
 * Builds the settings screen as six collapsible groups of anchored section cards, plus a search
 * field that, while filled, replaces the groups with the matching entries. One SettingsNav
 * instance holds the open group and the anchor to scroll to: Group shows its content only for the
 * open id, and Anchored brings its block into view when the target names it. Text fields change a
 * local draft through edit, switches and pickers also write at once through apply, and the Save
 * action writes the whole draft. Several sections keep their own state and write straight to
 * helpers such as BsSync, BrixWidgets, SeasonIcon or TechLog instead of the draft.
 */
package ch.eldalia.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.BuildInfo
import ch.eldalia.R
import ch.eldalia.data.net.StorageService
import ch.eldalia.data.net.StorageServices
import ch.eldalia.data.repo.BsSync
import ch.eldalia.data.repo.ExcelService
import ch.eldalia.data.repo.ImportPreview
import ch.eldalia.data.repo.PriceWatchRepository
import ch.eldalia.data.repo.Settings
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.data.status.Health
import ch.eldalia.data.status.Service
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import ch.eldalia.ui.brix.BrixCenter
import ch.eldalia.ui.components.NumberField
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.exportLabels
import ch.eldalia.ui.formatDateTime
import ch.eldalia.ui.season.Season
import ch.eldalia.ui.season.SeasonIcon
import ch.eldalia.ui.season.SeasonSecret
import ch.eldalia.ui.season.SeasonShows
import ch.eldalia.ui.theme.ThemePrefs
import ch.eldalia.util.TechLog
import ch.eldalia.util.WidgetRules
import ch.eldalia.util.Xlsx
import ch.eldalia.work.BrixWidgets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Groupes des réglages (0 = aucun, voir [SettingsNav]). */
private const val G_SYNC = 1
/**
 * Group ids compared with SettingsNav.open; every entry and every Group call uses one of these.
 */
private const val G_SOURCES = 2
private const val G_PRICES = 3
private const val G_DISPLAY = 4
private const val G_DATA = 5
private const val G_HELP = 6

/**
 * Réglages : six groupes repliables, une recherche sur toutes les entrées et les ancres de
 * [SettingsJump]. Les champs de texte modifient un brouillon ([loadCurrentSettings]) que
 * « Enregistrer » écrit ([updateSettings]) ; les interrupteurs s'appliquent tout de suite.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(vm: MainViewModel, nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val sn = remember { SettingsNav() }
    // Null until loadCurrentSettings returns; nothing is drawn before then.
    var draft by remember { mutableStateOf<Settings?>(null) }
    // Keyed on Unit, so the draft is loaded once each time the screen enters composition.
    LaunchedEffect(Unit) { draft = loadCurrentSettings(vm) }
    var query by rememberSaveable { mutableStateOf("") }
    // rememberSaveable keeps the query and expert mode across configuration changes, unlike the
    // plainly remembered draft.
    var expert by rememberSaveable { mutableStateOf(false) }
    val saved by vm.settings.collectAsStateWithLifecycle()
    // Ce que d'autres écrivent pendant que l'écran est ouvert (rôle, certificat, dossier des mises
    // à jour, roulette) suit dans le brouillon, pour que « Enregistrer » ne l'écrase pas.
    LaunchedEffect(saved) {
        // Only these six fields are refreshed from saved; every other field keeps its draft value,
        // so unsaved edits survive. Before the draft is loaded the copy is skipped, as draft is
        // still null.
        draft = draft?.copy(masterId = saved.masterId, masterName = saved.masterName, beMainDevice = saved.beMainDevice,
            webdavCertPin = saved.webdavCertPin, updateSite = saved.updateSite, rouletteScope = saved.rouletteScope)
    }
    // Early return: nothing, not even the scaffold, is composed until the draft exists.
    val st = draft ?: return
    // Réglage appliqué tout de suite, et gardé dans le brouillon pour le prochain « Enregistrer ».
    val apply: ((Settings) -> Settings) -> Unit = { t -> draft = t(st); vm.updateSettings(t) }
    val edit: ((Settings) -> Settings) -> Unit = { t -> draft = t(st) }
    // Writes the draft, or st if the draft has since become null, then confirms with a message;
    // this is the only path by which edit-only changes reach storage.
    val save: () -> Unit = { scope.launch { updateSettings(vm, draft ?: st); vm.message(vm.str(R.string.saved)) } }

    // Shorthand so the entries below can be built from localized strings inside composition.
    val s: @Composable (Int) -> String = { stringResource(it) }
    // Search index: each entry names its group and anchor, a title and extra texts the query may
    // match, with literal service names added so searching for a service finds its card. Each
    // anchor here must match an Anchored call below, otherwise a jump or search hit opens the
    // group but nothing scrolls.
    val entries = listOf(
        SettingsEntry(G_SYNC, "device", s(R.string.device_name), listOf(s(R.string.first_name))),
        SettingsEntry(G_SYNC, "nas", s(R.string.section_device_sync), listOf(s(R.string.nas_url), s(R.string.device_sync_explain), s(R.string.backups_title), "NAS WebDAV kDrive Koofr Nextcloud")),
        SettingsEntry(G_SYNC, "bs", s(R.string.bs_section), listOf("Brickset", s(R.string.bs_share_explain))),
        SettingsEntry(G_SYNC, "be", s(R.string.be_section), listOf("BrickEconomy", s(R.string.be_share_collection_explain))),
        SettingsEntry(G_SOURCES, "keys", s(R.string.section_sources), listOf("Rebrickable Brickset BrickEconomy BrickLink", s(R.string.sources_explain)), expert = true),
        SettingsEntry(G_SOURCES, "lang", s(R.string.section_content_lang), listOf(s(R.string.content_lang_explain), s(R.string.use_legocom), s(R.string.use_translation))),
        SettingsEntry(G_SOURCES, "auto", s(R.string.auto_refresh), listOf(s(R.string.auto_refresh_explain))),
        SettingsEntry(G_PRICES, "prices", s(R.string.section_prices_settings), listOf(s(R.string.currency), s(R.string.alert_threshold), s(R.string.price_drop_threshold), s(R.string.update_delay_title))),
        SettingsEntry(G_PRICES, "bl_stores", s(R.string.bl_stores_title), listOf(s(R.string.bl_stores_explain))),
        SettingsEntry(G_DISPLAY, "theme", s(R.string.theme_title), listOf(s(R.string.theme_explain), s(R.string.theme_dark), s(R.string.theme_light))),
        SettingsEntry(G_DISPLAY, "seasons", s(R.string.section_seasons), listOf(s(R.string.season_explain)) + Season.entries.map { s(it.label) }),
        SettingsEntry(G_DISPLAY, "widget", s(R.string.wd_colors_title), listOf(s(R.string.wd_label), s(R.string.wd_calm_switch))),
        SettingsEntry(G_DISPLAY, "brix", s(R.string.brix_title), listOf(s(R.string.brix_explain), s(R.string.wiz_restart))),
        SettingsEntry(G_DISPLAY, "roulette", "Roulette", listOf(s(R.string.roulette_hint))),
        SettingsEntry(G_DATA, "excel", s(R.string.section_excel), listOf(s(R.string.excel_explain), s(R.string.export_excel), s(R.string.import_excel), s(R.string.tpl_button))),
        SettingsEntry(G_DATA, "exports", s(R.string.journal_title), listOf(s(R.string.share_wish_title), s(R.string.import_list))),
        SettingsEntry(G_HELP, "update", s(R.string.upd_title), listOf(s(R.string.upd_check), s(R.string.upd_folder))),
        SettingsEntry(G_HELP, "atelier", s(R.string.fb_card_btn), listOf(s(R.string.fb_card_text), s(R.string.fb_beta_hint))),
        SettingsEntry(G_HELP, "status", s(R.string.section_status), listOf(s(R.string.tl_title), s(R.string.tl_level))),
        SettingsEntry(G_HELP, "about", s(R.string.section_about), listOf(s(R.string.faq_title), s(R.string.hist_title))),
    )
    // Thèmes secrets tout juste trouvés : le groupe Affichage s'ouvre, la carte des saisons s'y montre.
    val secretFound by SeasonSecret.scrollToCard
    // Reacts only to true; opening the Display group composes the season card, which handles its
    // own scrolling.
    LaunchedEffect(secretFound) { if (secretFound) sn.open = G_DISPLAY }
    // Ancre demandée de l'extérieur (« update », « nas ») : ouvre son groupe.
    val jump by SettingsJump.anchor
    LaunchedEffect(jump) {
        // A null anchor means no pending request.
        val a = jump ?: return@LaunchedEffect
        // Unknown anchors are ignored; for a known one, setting target lets its Anchored block
        // scroll once the group is composed.
        entries.firstOrNull { it.anchor == a }?.let { sn.open = it.group; sn.target = a }
        // Cleared after handling, so the same anchor can be requested again later.
        SettingsJump.anchor.value = null
    }

    ScreenScaffold(
        title = stringResource(R.string.nav_settings),
        actions = { TextButton(onClick = save) { Text(stringResource(R.string.save)) } },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = query, onValueChange = { query = it }, singleLine = true,
                placeholder = { Text(stringResource(R.string.set_search_hint)) },
                modifier = Modifier.fillMaxWidth(),
            )
            if (query.isNotBlank()) {
                // Each entry is tested against its title followed by its extra texts.
                val hits = entries.filter { SettingsSearch.matches(query, listOf(it.title) + it.texts) }
                if (hits.isEmpty()) Text(stringResource(R.string.set_search_none), style = MaterialTheme.typography.bodySmall)
                hits.forEach { e ->
                    Column(Modifier.fillMaxWidth().clickable {
                        // A hit that lives in expert mode switches expert on, so the hidden
                        // section is actually rendered when the group opens.
                        if (e.expert) expert = true
                        // Clearing the query brings the groups back, so the opened group and its
                        // Anchored target are composed and can scroll into view.
                        sn.open = e.group; sn.target = e.anchor; query = ""
                    }.padding(vertical = 6.dp)) {
                        Text(e.title, style = MaterialTheme.typography.bodyLarge)
                        if (e.expert && !expert) Text(stringResource(R.string.set_search_in_expert), style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The groups are not shown while a query is typed.
                return@Column
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.expert_title), style = MaterialTheme.typography.bodyLarge)
                    Text(stringResource(R.string.expert_explain), style = MaterialTheme.typography.labelSmall)
                }
                Switch(checked = expert, onCheckedChange = { expert = it })
            }

            // Only one group can be open at a time, since SettingsNav.open holds a single id.
            Group(sn, G_SYNC, R.string.set_g_sync, R.string.set_g_sync_sub) {
                Anchored(sn, "device") { DeviceSection(st, edit) }
                Anchored(sn, "nas") { SyncSection(vm, nav, st, edit, apply) }
                Anchored(sn, "bs") { BricksetSection(vm) }
                Anchored(sn, "be") { BeSection(vm) }
            }
            Group(sn, G_SOURCES, R.string.set_g_sources, R.string.set_g_sources_sub) {
                Anchored(sn, "keys") {
                    // API keys can only be edited in expert mode; otherwise a hint points there.
                    if (expert) KeysSection(st, edit)
                    else Text(stringResource(R.string.set_keys_in_expert), style = MaterialTheme.typography.bodySmall)
                }
                Anchored(sn, "lang") { LangSection(st, apply) }
                Anchored(sn, "auto") {
                    // Immediate switch, written through apply without waiting for Save.
                    SwitchRow(R.string.auto_refresh, R.string.auto_refresh_explain, st.autoRefresh) { v -> apply { it.copy(autoRefresh = v) } }
                }
            }
            Group(sn, G_PRICES, R.string.set_g_prices, R.string.set_g_prices_sub) {
                Anchored(sn, "prices") { PriceSection(st, edit) }
                Anchored(sn, "bl_stores") { BlStoresSection(st, edit) }
            }
            Group(sn, G_DISPLAY, R.string.set_g_display, R.string.set_g_display_sub) {
                Anchored(sn, "theme") {
                    SectionCard(stringResource(R.string.theme_title)) {
                        Text(stringResource(R.string.theme_explain), style = MaterialTheme.typography.bodySmall)
                        // The theme choice goes straight to ThemePrefs, outside the Settings draft
                        // and the Save button.
                        val mode by ThemePrefs.mode
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            listOf(ThemePrefs.AUTO to R.string.theme_auto, ThemePrefs.LIGHT to R.string.theme_light,
                                ThemePrefs.DARK to R.string.theme_dark).forEach { (m, l) ->
                                FilterChip(selected = mode == m, onClick = { ThemePrefs.set(m) }, label = { Text(stringResource(l)) })
                            }
                        }
                    }
                }
                Anchored(sn, "seasons") { SeasonSection(vm, st, apply) }
                Anchored(sn, "widget") { WidgetSection() }
                Anchored(sn, "brix") {
                    SectionCard(stringResource(R.string.brix_title)) {
                        val on by BrixCenter.enabled
                        // BrixCenter.enabled is read as Compose state, so the switch follows its
                        // changes.
                        SwitchRow(R.string.brix_title, R.string.brix_explain, on) { BrixCenter.setEnabled(it) }
                        // Only resets the wizard-done flag; this is not part of Settings.
                        TextButton(onClick = { BrixCenter.setWizardDone(false) }) { Text(stringResource(R.string.wiz_restart)) }
                    }
                }
                Anchored(sn, "roulette") { RouletteSettingsCard(vm) }
            }
            Group(sn, G_DATA, R.string.set_g_data, R.string.set_g_data_sub) {
                Anchored(sn, "excel") { ExcelSection(vm) }
                Anchored(sn, "exports") {
                    SectionCard {
                        TextButton(onClick = { nav.navigate(Routes.journal()) }) { Text(stringResource(R.string.journal_title)) }
                        TextButton(onClick = { nav.navigate("wishlist_share") }) { Text(stringResource(R.string.share_wish_title)) }
                        TextButton(onClick = { nav.navigate("import_list") }) { Text(stringResource(R.string.import_list)) }
                    }
                }
            }
            Group(sn, G_HELP, R.string.set_g_help, R.string.set_g_help_sub) {
                Anchored(sn, "update") {
                    AppUpdateCard(vm, st)
                    TextButton(onClick = { nav.navigate("update_help") }) { Text(stringResource(R.string.upd_help_cd)) }
                }
                Anchored(sn, "atelier") {
                    // The atelier address is trimmed and stays in the draft until Save.
                    Field(stringResource(R.string.atelier_url), st.atelierUrl) { v -> edit { it.copy(atelierUrl = v.trim()) } }
                    FeedbackCard(vm); BetaCodeRow(vm)
                }
                Anchored(sn, "status") { TechLogSection(nav) }
                Anchored(sn, "about") {
                    SectionCard(stringResource(R.string.section_about)) {
                        Text(stringResource(R.string.about_version, BuildInfo.LOT, BuildInfo.BUILT), style = MaterialTheme.typography.bodyMedium)
                        Text(stringResource(R.string.about_text), style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { nav.navigate("faq") }) { Text(stringResource(R.string.faq_open)) }
                        TextButton(onClick = { nav.navigate("history") }) { Text(stringResource(R.string.hist_open)) }
                    }
                }
            }
        }
    }
}

/** En-tête de groupe (titre + sous-titre) ; son contenu n'apparaît que si le groupe est ouvert. */
@Composable
private fun Group(sn: SettingsNav, id: Int, title: Int, sub: Int, content: @Composable ColumnScope.() -> Unit) {
    // The whole header is clickable and toggles this group through SettingsNav.
    Card(Modifier.fillMaxWidth().clickable { sn.toggle(id) }) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(stringResource(sub), style = MaterialTheme.typography.bodySmall)
        }
    }
    // Content is composed only for the open group, so sections of closed groups keep no state and
    // run no effects.
    if (sn.open == id) Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** Section ciblable par une ancre : amenée à l'écran quand [SettingsNav.target] la désigne. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Anchored(sn: SettingsNav, anchor: String, content: @Composable ColumnScope.() -> Unit) {
    // One requester per anchored block, kept across recompositions.
    val req = remember { BringIntoViewRequester() }
    LaunchedEffect(sn.target) {
        // Waits for the next frame so a just-opened group has been laid out before scrolling, then
        // clears target so the request fires only once. Every block checks its own anchor, so only
        // the matching one scrolls.
        if (sn.target == anchor) { withFrameNanos { }; req.bringIntoView(); sn.target = null }
    }
    Column(Modifier.bringIntoViewRequester(req), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
private fun SwitchRow(label: Int, hint: Int?, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(label), style = MaterialTheme.typography.bodyLarge)
            // A null hint leaves just the label.
            if (hint != null) Text(stringResource(hint), style = MaterialTheme.typography.labelSmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true, label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun DeviceSection(st: Settings, edit: ((Settings) -> Settings) -> Unit) {
    SectionCard {
        OutlinedTextField(
            value = st.deviceName, onValueChange = { v -> edit { it.copy(deviceName = v) } }, singleLine = true,
            label = { Text(stringResource(R.string.device_name)) },
            placeholder = { Text(st.copy(deviceName = "").effectiveDeviceName) },
            modifier = Modifier.fillMaxWidth(),
        )
        Field(stringResource(R.string.first_name), st.firstName) { v -> edit { it.copy(firstName = v) } }
    }
}

/** Stockage de la synchro, NAS (enregistrer et tester, certificat), rôle, synchro et sauvegardes. */
@Composable
private fun SyncSection(
    vm: MainViewModel, nav: NavHostController, st: Settings,
    edit: ((Settings) -> Settings) -> Unit, apply: ((Settings) -> Settings) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val services by vm.services.collectAsStateWithLifecycle()
    val saved by vm.settings.collectAsStateWithLifecycle()
    // The service shown is derived from the draft's stored service, its WebDAV URL and whether a
    // sync file URI is set.
    val service = StorageServices.of(st.storageService, st.webdavUrl, st.syncUri.isNotBlank())
    var info by remember { mutableStateOf(false) }
    // kdrive and server are local inputs initialised from the current URL; they reach settings
    // only through the built url when Save and test runs.
    var kdrive by remember { mutableStateOf(StorageServices.kdriveId(st.webdavUrl).orEmpty()) }
    var server by remember { mutableStateOf(st.webdavUrl.substringBefore("/remote.php")) }
    var cert by remember { mutableStateOf<Pair<String, String>?>(null) }
    var testing by remember { mutableStateOf(false) }
    // Creating the sync file applies at once: it stores the document URI, clears the WebDAV URL
    // and switches the service to FILE.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri: Uri? ->
        if (uri != null) apply { it.copy(syncUri = uri.toString(), webdavUrl = "", storageService = StorageService.FILE.name) }
    }
    // L'adresse WebDAV que donne le service choisi (les services connus la construisent).
    val url = when (service) {
        StorageService.KDRIVE -> StorageServices.kdriveId(kdrive)?.let { StorageServices.kdriveUrl(it) }.orEmpty()
        StorageService.KOOFR -> StorageServices.koofrUrl()
        StorageService.NEXTCLOUD -> StorageServices.nextcloudUrl(server, st.webdavUser).orEmpty()
        StorageService.FILE -> ""
        else -> st.webdavUrl
    }
    SectionCard(stringResource(R.string.section_device_sync)) {
        Text(stringResource(R.string.device_sync_explain), style = MaterialTheme.typography.bodySmall)
        // Picking a service only changes the draft; nothing is saved until Save or Save and test.
        StoragePicker(service, onPick = { p -> edit { it.copy(storageService = p.name) } }, onInfo = { info = true })
        when (service) {
            StorageService.FILE -> {
                Text(stringResource(R.string.sync_where_file), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = { pickFile.launch("eldalia-sync.bin") }) { Text(stringResource(R.string.sync_create)) }
            }
            StorageService.KDRIVE -> {
                // The kDrive id edits local state only, not the draft.
                Field(stringResource(R.string.st_kdrive_id), kdrive) { kdrive = it }
                Text(stringResource(R.string.st_kdrive_id_help), style = MaterialTheme.typography.labelSmall)
                Field(stringResource(R.string.st_email), st.webdavUser) { v -> edit { it.copy(webdavUser = v) } }
                Field(stringResource(R.string.st_password_kdrive), st.webdavPassword, true) { v -> edit { it.copy(webdavPassword = v) } }
            }
            StorageService.KOOFR -> {
                Field(stringResource(R.string.st_email), st.webdavUser) { v -> edit { it.copy(webdavUser = v) } }
                Field(stringResource(R.string.st_password_app), st.webdavPassword, true) { v -> edit { it.copy(webdavPassword = v) } }
            }
            StorageService.NEXTCLOUD -> {
                Field(stringResource(R.string.st_nc_server), server) { server = it }
                Field(stringResource(R.string.st_nc_user), st.webdavUser) { v -> edit { it.copy(webdavUser = v) } }
                Field(stringResource(R.string.st_password_app), st.webdavPassword, true) { v -> edit { it.copy(webdavPassword = v) } }
            }
            else -> {
                // Generic WebDAV or NAS: the address is entered directly and trimmed.
                Field(stringResource(if (service == StorageService.WEBDAV) R.string.st_webdav_url else R.string.nas_url), st.webdavUrl) { v -> edit { it.copy(webdavUrl = v.trim()) } }
                Field(stringResource(R.string.nas_user), st.webdavUser) { v -> edit { it.copy(webdavUser = v) } }
                Field(stringResource(R.string.nas_password), st.webdavPassword, true) { v -> edit { it.copy(webdavPassword = v) } }
            }
        }
        if (service != StorageService.FILE) {
            if (url.isNotBlank()) Text(stringResource(R.string.st_folder_used, url), style = MaterialTheme.typography.labelSmall)
            // Disabled while a test runs and while no address can be built.
            ReliefButton(enabled = url.isNotBlank() && !testing, onClick = {
                testing = true
                scope.launch {
                    // The tested configuration replaces any sync-file setup: URL set, syncUri
                    // cleared, service written. It goes into the draft and is saved before test()
                    // is called.
                    val next = st.copy(webdavUrl = url, syncUri = "", storageService = service.name)
                    edit { next }
                    updateSettings(vm, next)
                    vm.c.deviceSync.test()
                    // The result is read from the sync-file service status once test() has
                    // returned.
                    val h = vm.services.value[Service.SYNC_FILE]
                    if (h?.health == Health.OK) vm.message(vm.str(R.string.msg_nas_ok))
                    // Certificat refusé : on propose de l'épingler.
                    else if (h?.message == vm.str(R.string.err_nas_ssl))
                        cert = runCatching { vm.c.deviceSync.webdav.fetchCertificate(url) }.getOrNull()
                    testing = false
                }
            }) { Text(stringResource(R.string.save_and_test)) }
            if (testing) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Live status line: an OK text, the service message for errors and warnings, otherwise
            // an unknown state.
            val h = services[Service.SYNC_FILE]
            Text(when (h?.health) {
                Health.OK -> stringResource(R.string.nas_state_ok)
                Health.ERROR, Health.WARNING -> h?.message.orEmpty()
                else -> stringResource(R.string.nas_state_unknown)
            }, style = MaterialTheme.typography.bodySmall)
            // The accepted pin shown comes from saved settings, not the draft; forgetting it is
            // applied at once.
            if (saved.webdavCertPin.isNotBlank()) {
                Text(stringResource(R.string.nas_cert_accepted, saved.webdavCertPin), style = MaterialTheme.typography.labelSmall)
                TextButton(onClick = { apply { it.copy(webdavCertPin = "") } }) { Text(stringResource(R.string.nas_cert_forget)) }
            }
        }
        // Role, sync now and the last sync time appear only once saved settings have device sync;
        // draft edits alone do not show them.
        if (saved.hasDeviceSync) {
            RoleRow(vm, saved)
            ReliefButton(onClick = { vm.syncDevices() }) { Text(stringResource(R.string.sync_now)) }
            if (saved.lastDeviceSync > 0)
                Text(stringResource(R.string.last_sync, saved.lastDeviceSync.formatDateTime()), style = MaterialTheme.typography.labelSmall)
        }
        Row {
            TextButton(onClick = { nav.navigate("backups") }) { Text(stringResource(R.string.backups_title)) }
            TextButton(onClick = { nav.navigate("status") }) { Text(stringResource(R.string.section_status)) }
        }
    }
    if (info) StorageInfoDialog(service) { info = false }
    // cert holds the fingerprint and the subject; accepting stores the fingerprint as the pin at
    // once.
    cert?.let { (fp, subject) ->
        AlertDialog(
            onDismissRequest = { cert = null },
            title = { Text(stringResource(R.string.nas_cert_title)) },
            text = { Text(stringResource(R.string.nas_cert_body, subject, fp)) },
            confirmButton = {
                TextButton(onClick = { cert = null; apply { it.copy(webdavCertPin = fp) } }) { Text(stringResource(R.string.nas_cert_accept)) }
            },
            dismissButton = { TextButton(onClick = { cert = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Rôle de l'appareil : principal, secondaire ou demande en attente. */
@Composable
private fun RoleRow(vm: MainViewModel, st: Settings) {
    val ds = vm.c.deviceSync
    // Initialised once from ds.pendingMaster; the tap below updates both, so this row redraws as
    // pending.
    var pending by remember { mutableStateOf(ds.pendingMaster) }
    when {
        // Master status wins over a pending request.
        ds.isMaster(st) -> Text(stringResource(R.string.role_is_master), style = MaterialTheme.typography.bodySmall)
        pending -> {
            Text(stringResource(R.string.role_pending), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.role_pending_help), style = MaterialTheme.typography.labelSmall)
        }
        else -> {
            Text(stringResource(R.string.role_is_secondary, st.masterName.ifBlank { "?" }), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.role_secondary_notice), style = MaterialTheme.typography.labelSmall)
            // Asking to become master only marks a pending request and shows a message; the row
            // then shows the pending text.
            TextButton(onClick = { ds.pendingMaster = true; pending = true; vm.message(vm.str(R.string.msg_master_pending)) }) {
                Text(stringResource(R.string.role_master))
            }
        }
    }
}

/** Partage de la collection sur Brickset (connexion, partage, envoi). */
@Composable
private fun BricksetSection(vm: MainViewModel) {
    val ctx = LocalContext.current
    // One BsSync per composition of this section.
    val bs = remember { BsSync(ctx, vm.c.dao, vm.c.brickset) }
    // tick is read below, so bumping it recomposes the card and re-reads the BsSync properties
    // after login, a share change, a share run or logout.
    var tick by remember { mutableStateOf(0) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    SectionCard(stringResource(R.string.bs_section)) {
        tick.let { _ ->
            if (!bs.connected) {
                Text(stringResource(R.string.bs_login_needed), style = MaterialTheme.typography.bodySmall)
                Field(stringResource(R.string.bs_user), user) { user = it }
                Field(stringResource(R.string.bs_password), pass, true) { pass = it }
                ReliefButton(enabled = user.isNotBlank() && pass.isNotBlank(), onClick = {
                    vm.task(vm.str(R.string.busy_bs_login)) {
                        runCatching { bs.login(user, pass) }
                            .onSuccess { vm.message(vm.str(R.string.msg_bs_connected)) }
                            .onFailure { vm.message(vm.str(R.string.bs_error_login, it.shortMessage())) }
                        // The password is cleared whether login worked or not; tick then forces
                        // the card to redraw in its new state.
                        pass = ""; tick++
                    }
                }) { Text(stringResource(R.string.bs_login)) }
            } else {
                Text(stringResource(R.string.bs_connected_as, bs.userName), style = MaterialTheme.typography.bodySmall)
                SwitchRow(R.string.bs_share, R.string.bs_share_explain, bs.shareCollection) { bs.shareCollection = it; tick++ }
                // Shows the last run time, or the never text when lastRun is not positive.
                Text(stringResource(R.string.bs_status, bs.sharedCount, bs.pending,
                    if (bs.lastRun > 0) bs.lastRun.formatDateTime() else vm.str(R.string.bs_never)), style = MaterialTheme.typography.labelSmall)
                if (bs.withoutId > 0) Text(stringResource(R.string.bs_without_id, bs.withoutId), style = MaterialTheme.typography.labelSmall)
                Row {
                    // Share now is enabled only while collection sharing is on; the message
                    // reports the value bs.run() returns.
                    TextButton(enabled = bs.shareCollection, onClick = {
                        vm.task(vm.str(R.string.busy_bs_share)) { vm.message(vm.str(R.string.msg_bs_shared, bs.run())); tick++ }
                    }) { Text(stringResource(R.string.bs_share_now)) }
                    TextButton(onClick = { bs.logout(); tick++; vm.message(vm.str(R.string.msg_bs_logged_out)) }) { Text(stringResource(R.string.bs_logout)) }
                }
            }
        }
    }
}

/** Partage avec BrickEconomy : collection et liste d'envies. */
@Composable
private fun BeSection(vm: MainViewModel) {
    val be = vm.c.beSync
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Local copies of the beSync flags, set together with them on each toggle so the switches
    // redraw.
    var share by remember { mutableStateOf(be.shareCollection) }
    var wanted by remember { mutableStateOf(be.syncWanted) }
    SectionCard(stringResource(R.string.be_section)) {
        SwitchRow(R.string.be_share_collection, R.string.be_share_collection_explain, share) { be.shareCollection = it; share = it }
        SwitchRow(R.string.be_sync_wanted, R.string.be_sync_wanted_explain, wanted) { be.syncWanted = it; wanted = it }
        // Shown only while saved settings name a BrickEconomy main device.
        if (settings.beMainDevice.isNotBlank())
            Text(stringResource(R.string.be_one_device, settings.beMainDevice), style = MaterialTheme.typography.labelSmall)
    }
}

/** Clés des catalogues (mode expert). */
@Composable
private fun KeysSection(st: Settings, edit: ((Settings) -> Settings) -> Unit) {
    SectionCard(stringResource(R.string.section_sources)) {
        Text(stringResource(R.string.sources_explain), style = MaterialTheme.typography.bodySmall)
        // Every key and token is trimmed and masked, and stays in the draft until Save.
        Field(stringResource(R.string.api_key_of, "Rebrickable"), st.rebrickableKey, true) { v -> edit { it.copy(rebrickableKey = v.trim()) } }
        Text(stringResource(R.string.rb_account_explain), style = MaterialTheme.typography.labelSmall)
        Field(stringResource(R.string.user_token), st.rebrickableUserToken, true) { v -> edit { it.copy(rebrickableUserToken = v.trim()) } }
        Field(stringResource(R.string.api_key_of, "Brickset"), st.bricksetKey, true) { v -> edit { it.copy(bricksetKey = v.trim()) } }
        Field(stringResource(R.string.api_key_of, "BrickEconomy"), st.brickEconomyKey, true) { v -> edit { it.copy(brickEconomyKey = v.trim()) } }
        Text(stringResource(R.string.bricklink_explain), style = MaterialTheme.typography.labelSmall)
        // Noms des quatre valeurs OAuth tels que BrickLink les affiche.
        Field("Consumer Key", st.blConsumerKey, true) { v -> edit { it.copy(blConsumerKey = v.trim()) } }
        Field("Consumer Secret", st.blConsumerSecret, true) { v -> edit { it.copy(blConsumerSecret = v.trim()) } }
        Field("Token Value", st.blToken, true) { v -> edit { it.copy(blToken = v.trim()) } }
        Field("Token Secret", st.blTokenSecret, true) { v -> edit { it.copy(blTokenSecret = v.trim()) } }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LangSection(st: Settings, apply: ((Settings) -> Settings) -> Unit) {
    SectionCard(stringResource(R.string.section_content_lang)) {
        Text(stringResource(R.string.content_lang_explain), style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The stored codes are FR, EN and SYSTEM; picking one applies at once.
            listOf("FR" to R.string.lang_fr, "EN" to R.string.lang_en, "SYSTEM" to R.string.lang_system).forEach { (l, n) ->
                FilterChip(selected = st.contentLang == l, onClick = { apply { it.copy(contentLang = l) } }, label = { Text(stringResource(n)) })
            }
        }
        SwitchRow(R.string.use_legocom, R.string.use_legocom_explain, st.useLegoCom) { v -> apply { it.copy(useLegoCom = v) } }
        SwitchRow(R.string.use_translation, R.string.use_translation_explain, st.useTranslation) { v -> apply { it.copy(useTranslation = v) } }
    }
}

/** Monnaie, seuils d'alerte et fraîcheur des prix. */
@Composable
private fun PriceSection(st: Settings, edit: ((Settings) -> Settings) -> Unit) {
    SectionCard(stringResource(R.string.section_prices_settings)) {
        Text(stringResource(R.string.price_watch_explain), style = MaterialTheme.typography.bodySmall)
        // Trimmed, upper-cased and cut to three characters: " chf " is stored as CHF and "euro" as
        // EUR.
        Field(stringResource(R.string.currency), st.currency) { v -> edit { it.copy(currency = v.trim().uppercase().take(3)) } }
        // Text that is not an integer, including an empty field, is stored as 0, and the field
        // then shows 0.
        NumberField(st.valueAlertPercent.toString(), { v -> edit { it.copy(valueAlertPercent = v.toIntOrNull() ?: 0) } },
            stringResource(R.string.alert_threshold), Modifier.fillMaxWidth())
        NumberField(st.priceDropPercent.toString(), { v -> edit { it.copy(priceDropPercent = v.toIntOrNull() ?: 0) } },
            stringResource(R.string.price_drop_threshold), Modifier.fillMaxWidth())
        NumberField(st.priceMaxAgeDays.toString(), { v -> edit { it.copy(priceMaxAgeDays = v.toIntOrNull() ?: 0) } },
            stringResource(R.string.update_delay_title), Modifier.fillMaxWidth())
    }
}

/** Boutiques BrickLink suivies : liens ou identifiants, séparés par des virgules. */
@Composable
private fun BlStoresSection(st: Settings, edit: ((Settings) -> Settings) -> Unit) {
    SectionCard(stringResource(R.string.bl_stores_title)) {
        Text(stringResource(R.string.bl_stores_explain), style = MaterialTheme.typography.bodySmall)
        Field(stringResource(R.string.bl_store_label), st.blStores) { v -> edit { it.copy(blStores = v) } }
        // Entries of the parsed store list that blStoreOf cannot read are listed in the error
        // colour; the text is still kept in the draft.
        val bad = st.blStoreList.filter { PriceWatchRepository.blStoreOf(it) == null }
        if (bad.isNotEmpty()) Text(stringResource(R.string.bl_store_invalid, bad.joinToString()), color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall)
    }
}

/** Thèmes saisonniers, aperçu des saisons (thèmes secrets), icône de saison et d'humeur. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
private fun SeasonSection(vm: MainViewModel, st: Settings, apply: ((Settings) -> Settings) -> Unit) {
    val ctx = LocalContext.current
    val preview by vm.seasonPreview.collectAsStateWithLifecycle()
    // Both icon switches write through SeasonIcon and keep a local copy so the switch redraws.
    var icon by remember { mutableStateOf(SeasonIcon.enabled(ctx)) }
    var mood by remember { mutableStateOf(SeasonIcon.moodEnabled(ctx)) }
    // Thèmes secrets : l'aperçu des saisons n'apparaît qu'une fois déverrouillé ; tout juste trouvé,
    // la carte est amenée à l'écran et rayonne après la célébration.
    SeasonSecret.load(ctx)
    val secret by SeasonSecret.unlocked
    val bring = remember { BringIntoViewRequester() }
    val glow = remember { Animatable(0f) }
    // Runs again whenever the scroll request or the celebration flag changes.
    LaunchedEffect(SeasonSecret.scrollToCard.value, SeasonSecret.celebrating.value) {
        highlightSeasonCard(bring, SeasonSecret.scrollToCard, SeasonSecret.celebrating, glow)
    }
    SectionCard(stringResource(R.string.section_seasons), Modifier.bringIntoViewRequester(bring)
        .border(3.dp, MaterialTheme.colorScheme.primary.copy(alpha = glow.value), MaterialTheme.shapes.medium)) {
        Text(stringResource(R.string.season_explain), style = MaterialTheme.typography.bodySmall)
        SwitchRow(R.string.season_switch, null, st.seasonalThemes) { v -> apply { it.copy(seasonalThemes = v) } }
        // The preview chips appear only once unlocked; a chip sets the preview only when
        // previewAllowed() returns true.
        if (secret) {
            Text(stringResource(R.string.season_preview), style = MaterialTheme.typography.bodyMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Season.entries.forEach { season ->
                    FilterChip(selected = preview == season, label = { Text(stringResource(season.label)) },
                        onClick = { if (SeasonShows.previewAllowed()) vm.seasonPreview.value = season })
                }
            }
            // Stop sets the preview back to null.
            if (preview != null) TextButton(onClick = { vm.seasonPreview.value = null }) { Text(stringResource(R.string.season_preview_stop)) }
            TextButton(onClick = { SeasonSecret.hide(ctx) }) { Text(stringResource(R.string.secret_hide)) }
        }
        SwitchRow(R.string.season_icon_switch, R.string.season_icon_explain, icon) { SeasonIcon.setEnabled(ctx, it); icon = it }
        SwitchRow(R.string.icon_mood_switch, R.string.icon_mood_hint, mood) { SeasonIcon.setMoodEnabled(ctx, it); mood = it }
    }
}

/** Widget Brix : mode calme et couleurs. */
@Composable
private fun WidgetSection() {
    val ctx = LocalContext.current
    // Widget settings are read once and written straight to BrixWidgets, not through the draft.
    var calm by remember { mutableStateOf(BrixWidgets.calm(ctx)) }
    var colors by remember { mutableStateOf(BrixWidgets.colors(ctx)) }
    SectionCard(stringResource(R.string.wd_colors_title)) {
        SwitchRow(R.string.wd_calm_switch, R.string.wd_calm_hint, calm) { BrixWidgets.setCalm(ctx, it); calm = it }
        listOf(
            Triple(WidgetRules.Colors.SOBRE, R.string.wd_colors_sobre, R.string.wd_colors_sobre_hint),
            Triple(WidgetRules.Colors.ACCENT, R.string.wd_colors_accent, R.string.wd_colors_accent_hint),
            Triple(WidgetRules.Colors.COLORE, R.string.wd_colors_colore, R.string.wd_colors_colore_hint),
        ).forEach { (c, l, h) ->
            Row(Modifier.fillMaxWidth().clickable { BrixWidgets.setColors(ctx, c); colors = c }, verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.RadioButton(selected = colors == c, onClick = { BrixWidgets.setColors(ctx, c); colors = c })
                Column {
                    Text(stringResource(l), style = MaterialTheme.typography.bodyLarge)
                    Text(stringResource(h), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Excel : export, import avec aperçu, modèle vide. */
@Composable
private fun ExcelSection(vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // One ExcelService per composition, used for parsing, preview and applying the rows.
    val excel = remember { ExcelService(vm.c.dao) }
    var preview by remember { mutableStateOf<ImportPreview?>(null) }
    // Remembered while the section stays composed, so the checkbox keeps its last choice between
    // imports.
    var applyExisting by remember { mutableStateOf(false) }
    val xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(xlsx)) { uri ->
        if (uri != null) vm.exportExcel(uri, exportLabels(ctx))
    }
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.task(vm.str(R.string.busy_reading)) {
            // Reading and parsing run on the IO dispatcher; when no stream can be opened the task
            // ends with the unreadable-file message.
            val draft = withContext(Dispatchers.IO) {
                ctx.contentResolver.openInputStream(uri)?.use { excel.parse(it) }
            } ?: return@task vm.message(vm.str(R.string.msg_file_unreadable))
            // Setting preview opens the import dialog below.
            preview = excel.preview(draft)
        }
    }
    val template = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(xlsx)) { uri ->
        if (uri != null) scope.launch {
            // Une seule ligne : les en-têtes que l'import reconnaît (ceux de l'export).
            val l = exportLabels(ctx)
            // Any exception while writing is reported through msg_error; otherwise tpl_done is
            // shown.
            runCatching {
                withContext(Dispatchers.IO) {
                    ctx.contentResolver.openOutputStream(uri)?.use {
                        Xlsx.write(it, "Eldalia", listOf(listOf(l.number, l.name, l.theme, l.status, l.kind,
                            l.purchaseDate, l.purchasePrice, l.purchaseCurrency, l.gift, l.buildDate, l.notes)))
                    }
                }
            }.onSuccess { vm.message(vm.str(R.string.tpl_done)) }
                .onFailure { vm.message(vm.str(R.string.msg_error, it.shortMessage())) }
        }
    }
    SectionCard(stringResource(R.string.section_excel)) {
        Text(stringResource(R.string.excel_explain), style = MaterialTheme.typography.bodySmall)
        ReliefButton(onClick = { export.launch("eldalia.xlsx") }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.export_excel)) }
        // Besides xlsx, the picker also accepts text and generic binary types.
        OutlinedButton(onClick = { import.launch(arrayOf(xlsx, "text/*", "application/octet-stream")) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.import_excel))
        }
        OutlinedButton(onClick = { template.launch("eldalia-modele.xlsx") }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.tpl_button)) }
        listOf(R.string.tpl_help_1, R.string.tpl_help_2, R.string.tpl_help_3, R.string.tpl_help_4).forEach {
            Text(stringResource(it), style = MaterialTheme.typography.labelSmall)
        }
    }
    preview?.let { p ->
        AlertDialog(
            onDismissRequest = { preview = null },
            title = { Text(stringResource(R.string.import_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Summary: row count, new copies, and copies matched to existing ones.
                    Text(stringResource(R.string.import_summary, p.rows.size, p.newCopies, p.matchedCopies))
                    if (p.statusDifferences > 0) Text(stringResource(R.string.import_differences, p.statusDifferences))
                    if (p.ignoredLines.isNotEmpty()) Text(stringResource(R.string.import_ignored, p.ignoredLines.joinToString()))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = applyExisting, onCheckedChange = { applyExisting = it })
                        Text(stringResource(R.string.import_apply_existing), style = MaterialTheme.typography.bodySmall)
                    }
                    Text(stringResource(R.string.import_note), style = MaterialTheme.typography.labelSmall)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val rows = p.rows; val existing = applyExisting; preview = null
                    vm.task(vm.str(R.string.busy_importing)) {
                        // The rows and checkbox value were copied before the dialog was cleared;
                        // apply returns the count shown in the message.
                        val n = excel.apply(rows, existing)
                        vm.message(vm.str(R.string.msg_imported, n))
                    }
                }) { Text(stringResource(R.string.import_confirm)) }
            },
            dismissButton = { TextButton(onClick = { preview = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Niveau du journal technique, derniers problèmes, accès au journal et au statut. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TechLogSection(nav: NavHostController) {
    val ctx = LocalContext.current
    // The level is read once; tapping a chip writes it to TechLog and to this local copy.
    var level by remember { mutableStateOf(TechLog.level(ctx)) }
    // Read once per composition of the section and not refreshed while it stays open.
    val recent = remember { TechLog.recentImportant(ctx) }
    SectionCard(stringResource(R.string.tl_title)) {
        Text(stringResource(R.string.tl_explain), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.tl_level), style = MaterialTheme.typography.bodyMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips map to levels 1 to 4 by index plus one.
            listOf(R.string.tl_level_1, R.string.tl_level_2, R.string.tl_level_3, R.string.tl_level_4).forEachIndexed { i, l ->
                FilterChip(selected = level == i + 1, onClick = { TechLog.setLevel(ctx, i + 1); level = i + 1 }, label = { Text(stringResource(l)) })
            }
        }
        // Levels 3 and 4 also show the hint about going back.
        if (level > 2) Text(stringResource(R.string.tl_level_revert), style = MaterialTheme.typography.labelSmall)
        Text(stringResource(R.string.tl_recent), style = MaterialTheme.typography.bodyMedium)
        if (recent.isEmpty()) Text(stringResource(R.string.tl_no_problem), style = MaterialTheme.typography.labelSmall)
        recent.forEach { Text(it, style = MaterialTheme.typography.labelSmall) }
        Row {
            TextButton(onClick = { nav.navigate("techlog") }) { Text(stringResource(R.string.tl_open)) }
            TextButton(onClick = { nav.navigate("status") }) { Text(stringResource(R.string.section_status)) }
        }
    }
}

/**
 * Carte « Mise à jour de l'appli » : version installée, recherche, installation de la version
 * trouvée et dossier des mises à jour ([Settings.updateSite]).
 */
@Composable
fun AppUpdateCard(vm: MainViewModel, settings: Settings) {
    val ctx = LocalContext.current
    val ui by vm.updateUi.collectAsStateWithLifecycle()
    var editing by remember { mutableStateOf(false) }
    // Keyed on updateSite, so the field resets whenever the saved folder changes.
    var folder by remember(settings.updateSite) { mutableStateOf(settings.updateSite) }
    SectionCard(stringResource(R.string.upd_title)) {
        Text(stringResource(R.string.upd_installed, BuildInfo.LOT), style = MaterialTheme.typography.bodyMedium)
        if (ui.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        ui.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        val found = ui.found
        // With an update found the button installs it, otherwise it searches; both are disabled
        // while busy.
        if (found != null) {
            if (ui.news.isNotBlank()) Text(ui.news, style = MaterialTheme.typography.bodySmall)
            // installUpdate gets a callback that starts the activity from this context.
            ReliefButton(onClick = { vm.installUpdate { ctx.startActivity(it) } }, enabled = !ui.busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.upd_install))
            }
        } else ReliefButton(onClick = { vm.checkUpdate() }, enabled = !ui.busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.upd_check))
        }
        // The hint shows only when no folder is set and the editor is closed.
        if (settings.updateSite.isBlank() && !editing) Text(stringResource(R.string.upd_need_nas), style = MaterialTheme.typography.labelSmall)
        if (editing) {
            Field(stringResource(R.string.upd_folder), folder) { folder = it.trim() }
            // Saving the folder writes settings at once, outside the draft; SettingsScreen then
            // copies the saved updateSite into its draft.
            TextButton(onClick = { vm.updateSettings { it.copy(updateSite = folder) }; editing = false }) { Text(stringResource(R.string.upd_folder_save)) }
        } else {
            if (settings.updateSite.isNotBlank()) Text(stringResource(R.string.upd_folder) + " : " + settings.updateSite, style = MaterialTheme.typography.labelSmall)
            TextButton(onClick = { editing = true }) { Text(stringResource(R.string.upd_folder_edit)) }
        }
    }
}
