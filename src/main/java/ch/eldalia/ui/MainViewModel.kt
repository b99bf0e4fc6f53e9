package ch.eldalia.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import ch.eldalia.AppContainer
import ch.eldalia.BuildInfo
import ch.eldalia.R
import ch.eldalia.container
import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.CopyPhotoEntity
import ch.eldalia.data.db.FigCodeEntity
import ch.eldalia.data.db.InventoryPartEntity
import ch.eldalia.data.db.LooseFigEntity
import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.model.PartOrderStatus
import ch.eldalia.data.model.Source
import ch.eldalia.data.net.BlOrder
import ch.eldalia.data.repo.AppUpdate
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.EditStates
import ch.eldalia.data.repo.ExcelService
import ch.eldalia.data.repo.ExportLabels
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.data.repo.MissingPartInput
import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.data.repo.OrderItem
import ch.eldalia.data.repo.SearchHit
import ch.eldalia.data.repo.Settings
import ch.eldalia.data.repo.SharedLink
import ch.eldalia.data.repo.UpdateBadFile
import ch.eldalia.data.repo.UpdateTooSmall
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.Service
import ch.eldalia.ui.screens.BoxItem
import ch.eldalia.ui.screens.FreePart
import ch.eldalia.ui.screens.buildWishlistPdf
import ch.eldalia.ui.screens.recompute
import ch.eldalia.ui.season.Season
import ch.eldalia.util.Expiry
import ch.eldalia.util.ExpiryGuard
import ch.eldalia.util.UpdateRules
import ch.eldalia.util.WishShareItem
import ch.eldalia.work.RefreshWorker
import ch.eldalia.work.waitingForConditions
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View-model unique de l'application : expose l'état (bibliothèque, réglages, statuts, messages,
 * annulations…) et lance les actions des écrans à travers les dépôts du [AppContainer].
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val c: AppContainer = app.container

    /** Texte d'une ressource, formaté avec [args]. */
    fun str(@StringRes id: Int, vararg args: Any?): String = getApplication<Application>().getString(id, *args)

    // ------------------------------------------------------------------ état

    val settings: StateFlow<Settings> =
        c.settingsStore.flow.stateIn(viewModelScope, SharingStarted.Eagerly, Settings())
    /** Devient vrai dès la première lecture des réglages. */
    val settingsLoaded: StateFlow<Boolean> =
        MappedSettingsFlow(c.settingsStore.flow).stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val library: StateFlow<Library?> =
        c.collection.observeLibrary().stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val links = c.priceWatch.observeLinks().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val partOrders = c.partOrders.observe().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val photos: StateFlow<List<CopyPhotoEntity>> =
        c.dao.observePhotos().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** Numéro de set → photo de couverture (URI file://). */
    val covers: StateFlow<Map<String, String>> =
        CoverPhotoMapFlow(c.dao.observePhotos(), this).stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    val colors = c.dao.observeColors().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val services = c.status.services

    /** Obligations, avec l'état affiché de la mise à jour (pause, attente, arrêt). */
    val jobs = combine(
        c.status.jobs,
        WorkManager.getInstance(app).getWorkInfosByTagFlow(RefreshWorker::class.java.name)
            .map { w -> waitingForConditions(w.filter { it.periodicityInfo == null }, emptyList()) },
        settings,
        c.status.updatePaused,
    ) { j, waiting, s, paused -> jobs(j, waiting, s, paused) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, c.status.jobs.value)

    private val _expiry = MutableStateFlow(ExpiryGuard.state(app))
    val expiry: StateFlow<Expiry.State> = _expiry
    private val warnPrefs = app.getSharedPreferences("expiry_warn", Context.MODE_PRIVATE)
    private val _expiryWarnToday = MutableStateFlow(warnToday())
    val expiryWarnToday: StateFlow<Boolean> = _expiryWarnToday

    internal val _busy = MutableStateFlow<String?>(null)
    val busy: StateFlow<String?> = _busy

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val messages: SharedFlow<String> = _messages

    internal val _undo = MutableSharedFlow<UndoEvent>(extraBufferCapacity = 16)
    val undoEvents: SharedFlow<UndoEvent> = _undo
    private var lastUndo: UndoEvent? = null

    val updateUi = MutableStateFlow(UpdateUi())
    val confirmTakeOver = MutableStateFlow(false)
    val stopTrackingAsk = MutableStateFlow<List<String>>(emptyList())
    val seasonPreview = MutableStateFlow<Season?>(null)

    internal val _listAnalysis = MutableStateFlow(ListAnalysis())
    val listAnalysis: StateFlow<ListAnalysis> = _listAnalysis

    /** Lien partagé en cours d'examen (feuille de partage). */
    internal val _shared = MutableStateFlow<SharedLink?>(null)
    val shared: StateFlow<SharedLink?> = _shared

    /** Copies choisies pour l'export BrickLink (« sel »). */
    val exportSelection = MutableStateFlow<Set<String>>(emptySet())
    /** Copie dont on cherche la commande BrickLink. */
    val orderFor = MutableStateFlow<String?>(null)

    /** Session de scan de boîtes : survit aux allers-retours de l'écran. */
    val boxSession: SnapshotStateList<BoxItem> = mutableStateListOf()
    var boxSessionSeries: String? = null

    private val editInitials = HashMap<String, Any>()

    init {
        viewModelScope.launch { _undo.collect { lastUndo = it } }
        viewModelScope.launch { c.dao.observeCopies().distinctUntilChanged().collect(DeviceSyncCollector(this, this@MainViewModel)) }
        viewModelScope.launch {
            combine(c.series.observeFigCodes(), c.series.observeVariants()) { f, v -> combinedCount(f, v) }
                .distinctUntilChanged().collect(SyncCountCollector(this, this@MainViewModel))
        }
        viewModelScope.launch { library.collect(WishlistDiffCollector(Ref.ObjectRef(), this@MainViewModel)) }
        viewModelScope.launch { library.collect(LibraryCountsCollector(this@MainViewModel)) }
        viewModelScope.launch { c.settingsStore.flow.collect(SettingsHeaderCollector(this@MainViewModel)) }
    }

    // ------------------------------------------------------------------ types

    /** État de la recherche et de l'installation d'une mise à jour. */
    data class UpdateUi(
        val busy: Boolean = false,
        val message: String? = null,
        val found: AppUpdate.Found? = null,
        val news: String = "",
    )

    /** Une action annulable : [undo] la défait ; [actionLabel] remplace « Annuler » (ex. « Refaire »). */
    class UndoEvent(
        val message: String,
        val actionLabel: String? = null,
        val undo: suspend () -> Unit,
    )

    /** Analyse d'une liste de numéros collée : nouveaux (vérifiés), déjà possédés, inconnus. */
    data class ListAnalysis(
        val running: Boolean = false,
        val checked: Int = 0,
        val total: Int = 0,
        val newSets: List<SearchHit> = emptyList(),
        val alreadyOwned: List<String> = emptyList(),
        val unknown: List<String> = emptyList(),
    )

    companion object {
        /** Version de base envoyée avec un retour (le numéro de lot). */
        fun appBase(): String = BuildInfo.LOT
    }

    // ------------------------------------------------------------------ outils

    fun message(text: String) {
        _messages.tryEmit(text)
    }

    /** Lance [block] en montrant [label] comme occupation ; une erreur devient un message. */
    fun task(label: String, block: suspend () -> Unit): Job = viewModelScope.launch {
        _busy.value = label
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message(str(R.string.msg_error, e.shortMessage()))
        } finally {
            _busy.value = null
        }
    }

    /** Numéro court + nom du set, pour le journal. */
    fun setLabel(setNum: String): String {
        val name = library.value?.sets?.get(setNum)?.name
        return setNum.removeSuffix("-1") + (name?.takeIf { it != setNum }?.let { " $it" } ?: "")
    }

    fun setName(setNum: String): String = library.value?.sets?.get(setNum)?.name ?: setNum

    fun updateSettings(transform: (Settings) -> Settings) {
        viewModelScope.launch { c.settingsStore.update(transform) }
    }

    /** Compteur de remises à zéro de la collection (filtres, recherche) : l'écran s'y réinitialise. */
    val collectionResets = MutableStateFlow(0)

    fun resetCollection() {
        collectionResets.value++
    }

    // ------------------------------------------------------------------ exemplaires

    fun addCopies(
        setNum: String,
        quantity: Int,
        buildStatus: BuildStatus,
        wishlist: Boolean,
        kind: ItemKind,
    ): Job = task(str(R.string.busy_adding)) {
        message(addCopies(count = quantity, wishlist = wishlist, setNum = setNum, status = buildStatus, kind = kind))
    }

    fun updateCopy(copy: CopyEntity): Job = viewModelScope.launch {
        val old = fetchCopy(copy)
        c.collection.updateCopy(copy)
        if (old != null) logCopyUpdate(old, copy)
    }

    /** Only copy.id is used; the stored row is read back fresh. */
    private suspend fun fetchCopy(copy: CopyEntity) = c.dao.getCopy(copy.id)

    /** The set name comes from the new copy's setNum, not the old one. */
    private suspend fun logCopyUpdate(old: CopyEntity, copy: CopyEntity) {
        c.journal.logCopyChange(old, copy, setName(copy.setNum))
    }

    fun deleteCopy(copy: CopyEntity): Job = viewModelScope.launch {
        val missing = c.dao.missingForCopy(copy.id)
        c.collection.deleteCopy(copy)
        deleteCopyLog(this@MainViewModel, copy)
        _undo.tryEmit(UndoEvent(str(R.string.j_deleted_copy, setLabel(copy.setNum))) {
            c.collection.restore(listOf(copy), missing)
        })
    }

    fun bulkUpdate(copyIds: Collection<String>, transform: (CopyEntity) -> CopyEntity): Job = viewModelScope.launch {
        val before = c.collection.bulkUpdate(copyIds, transform)
        if (before.isEmpty()) { message(str(R.string.msg_bulk_nothing)); return@launch }
        c.journal.log("UPDATE", str(R.string.j_bulk, before.size), before = before)
        _undo.tryEmit(UndoEvent(str(R.string.msg_bulk_done, before.size)) { BulkUpdateRestore(this@MainViewModel, before)() })
    }

    fun bulkDelete(copyIds: Collection<String>): Job = viewModelScope.launch {
        val (copies, missing) = c.collection.bulkDelete(copyIds)
        if (copies.isEmpty()) { message(str(R.string.msg_bulk_nothing)); return@launch }
        c.journal.log("DELETE", str(R.string.j_bulk_deleted, copies.size), before = copies)
        _undo.tryEmit(UndoEvent(str(R.string.msg_bulk_deleted, copies.size)) { BulkDeleteRestore(this@MainViewModel, copies, missing)() })
    }

    fun addPhotos(copy: CopyEntity, uris: List<Uri>): Job = task(str(R.string.busy_photos)) {
        AddPhotos(uris, this, copy)()?.let { message(it) }
    }

    fun changeSetNumber(setNum: String, newNum: String, onDone: (String) -> Unit = {}): Job =
        task(str(R.string.busy_refreshing)) {
            val n = c.collection.changeSetNumber(setNum, newNum)
            c.journal.log("UPDATE", str(R.string.j_number_changed, setNum.removeSuffix("-1"), n.removeSuffix("-1")), n)
            val report = c.catalog.refreshCatalog(n)
            message(str(if (report.unknownNumber) R.string.msg_number_still_unknown else R.string.msg_number_changed,
                n.removeSuffix("-1")))
            ChangeSetNumberDone(onDone, n)()
        }

    /** Retire de la liste d'envies les exemplaires souhaités de ce set. */
    suspend fun removeWish(setNum: String) {
        val wished = c.dao.copiesOfSet(setNum).filter { it.wishlist && !it.deleted }
        wished.forEach { c.collection.deleteCopy(it); deleteCopyLog(this, it) }
    }

    // ------------------------------------------------------------------ catalogue, recherche

    fun refreshSet(setNum: String): Job = task(str(R.string.busy_refreshing)) {
        val r = c.catalog.refreshCatalog(setNum) + c.catalog.refreshPrices(setNum, settings.value.hasBrickEconomy)
        message(if (r.errors.isEmpty()) str(R.string.msg_set_refreshed, setNum.removeSuffix("-1")) else r.errors.joinToString("\n"))
    }

    /** Crée la fiche du set si elle manque ; vrai quand elle est nouvelle (à rafraîchir). */
    suspend fun ensureSet(setNum: String): Boolean {
        if (c.dao.getSet(setNum) != null) return false
        c.dao.upsertSet(CatalogSetEntity(setNum = setNum, kind = CatalogRepository.guessKind(setNum).name))
        return true
    }

    /** Comme [ensureSet], et lance le rafraîchissement d'une fiche nouvelle. */
    suspend fun ensurePreview(setNum: String): Boolean = ensureSet(setNum).also { if (it) refreshSet(setNum) }

    suspend fun openSet(setNum: String) {
        ensurePreview(setNum)
    }

    suspend fun searchCatalog(query: String): List<SearchHit> = c.catalog.search(query)

    fun rememberBarcode(setNum: String, ean: String) {
        viewModelScope.launch { c.catalog.rememberBarcode(setNum, ean) }
    }

    /** Fichier du cache (cacheDir/photos) où l'appareil photo écrit, partagé par le FileProvider. */
    fun newPhotoUri(ctx: Context = getApplication()): Uri? = runCatching {
        val f = File(File(ctx.cacheDir, "photos").apply { mkdirs() }, "shot_${System.currentTimeMillis()}.jpg")
        FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
    }.getOrNull()

    /** Analyse une liste collée : numéros connus (fiche locale ou vérifiée en ligne) vs inconnus. */
    fun analyzeList(text: String): Job = viewModelScope.launch {
        val nums = c.catalog.extractSetNumbers(text)
        val owned = library.value?.owned.orEmpty().map { it.setNum }.toSet()
        val toCheck = nums.filter { it !in owned }
        var a = ListAnalysis(running = true, total = toCheck.size, alreadyOwned = nums.filter { it in owned })
        _listAnalysis.value = a
        for (n in toCheck) {
            // A set whose name is already stored counts as known without asking the sources.
            val name = c.dao.fieldValues(n).firstOrNull { it.field == Field.NAME.name }?.value
            val view = library.value?.sets?.get(n)
            val hit = name?.let { SearchHit(n, view?.name ?: it, view?.year, view?.image, Source.MANUAL) }
                ?: runCatching { c.catalog.verifySetNumbers(listOf(n), 1) }.getOrDefault(emptyList()).firstOrNull()
            a = if (hit != null) a.copy(checked = a.checked + 1, newSets = a.newSets + hit)
            else a.copy(checked = a.checked + 1, unknown = a.unknown + n)
            _listAnalysis.value = a
        }
        _listAnalysis.value = a.copy(running = false)
    }

    fun clearListAnalysis() {
        _listAnalysis.value = ListAnalysis()
    }

    fun addFromList(setNums: List<String>, status: BuildStatus, wishlist: Boolean): Job =
        task(str(R.string.busy_adding)) { message(AddFromList(setNums, this, status, wishlist)()) }

    // ------------------------------------------------------------------ liens partagés, prix

    suspend fun inspectShared(url: String) {
        _shared.value = null
        _shared.value = c.priceWatch.inspect(url) { c.catalog.extractSetNumbers(it) }
    }

    fun followShared(setNum: String, url: String): Job =
        task(str(R.string.busy_adding)) { message(followShared(setNum, this, url)) }

    fun checkAllPrices(): Job = task(str(R.string.busy_price_check)) {
        val progress = CheckAllPricesProgress(this)
        val alerts = c.priceWatch.checkAll { i, total -> progress(i, total) }
        message(if (alerts > 0) str(R.string.msg_price_alerts, alerts) else str(R.string.msg_prices_checked))
    }

    fun stopTracking(sets: List<String>) {
        stopTrackingAsk.value = stopTrackingAsk.value - sets.toSet()
        viewModelScope.launch {
            val removed = links.value.filter { it.setNum in sets }
            TrackedLinkStopper(this@MainViewModel, removed).run()
            sets.forEach { c.journal.log("UPDATE", str(R.string.j_tracking_stopped, setLabel(it)), it) }
            message(str(R.string.msg_tracking_stopped))
        }
    }

    fun keepTracking() {
        stopTrackingAsk.value = emptyList()
    }

    // ------------------------------------------------------------------ pièces

    suspend fun loadInventory(setNum: String) = c.catalog.refreshInventory(setNum)

    /** Ajoute (ou retire, quantité négative) des pièces manquantes d'une copie. */
    suspend fun editMissing(input: MissingPartInput) {
        val existing = c.dao.missingForCopy(input.copyId).firstOrNull { it.partNum == input.partNum && it.colorId == input.colorId }
        c.collection.setMissing(input.copyId, input.partNum, input.colorId, (existing?.quantity ?: 0) + input.quantity,
            existing?.blPartId ?: input.blPartId, existing?.blColorId ?: input.blColorId, input.partName, input.colorName, input.imageUrl)
    }

    suspend fun snapshotMissing(copyId: String): List<MissingPartEntity> = EditStates.missing(c.dao, copyId)

    suspend fun restoreMissing(copyId: String, saved: List<MissingPartEntity>) = EditStates.restoreMissing(c.dao, copyId, saved)

    suspend fun addLoose(part: FreePart, loose: List<LoosePartEntity>) {
        val existing = loose.firstOrNull { it.partNum == part.partNum && it.colorId == part.colorId }
        c.collection.setLoose(part.partNum, part.colorId, (existing?.quantity ?: 0) + part.quantity,
            part.blPartId, part.blColorId, part.partName, part.colorName, part.imgUrl)
        message(str(R.string.part_added))
    }

    suspend fun saveLooseTags(part: LoosePartEntity, tags: List<String>) = c.collection.setLooseTags(part, tags)

    fun setLooseFigQuantity(fig: LooseFigEntity, quantity: Int): Job =
        viewModelScope.launch { LooseFigQuantityUpdate(quantity, this@MainViewModel, fig).run() }

    fun dismantle(copy: CopyEntity, parts: List<Pair<InventoryPartEntity, Int>>, tag: String): Job =
        task(str(R.string.busy_dismantle)) { message(dismantle(parts, copy, this, tag)) }

    fun markOrdered(copyIds: Set<String>, ref: String, status: PartOrderStatus = PartOrderStatus.ORDERED) {
        viewModelScope.launch {
            if (status != PartOrderStatus.ORDERED) {
                copyIds.forEach { c.partOrders.setStatus(it, status) }
                return@launch
            }
            c.partOrders.markOrdered(copyIds, ref)
            c.journal.log("UPDATE", str(R.string.j_parts_ordered, copyIds.size, ref))
            message(str(R.string.msg_parts_ordered, copyIds.size))
        }
    }

    fun setOrderStatus(copyId: String, status: PartOrderStatus) {
        viewModelScope.launch { c.partOrders.setStatus(copyId, status) }
    }

    fun openOrderFor(copyId: String) {
        orderFor.value = copyId
    }

    fun markWanted(copyId: String, listName: String, wantedListId: String, items: List<OrderItem>) {
        viewModelScope.launch { c.partOrders.markWanted(copyId, listName, wantedListId, items) }
    }

    fun markPartsReceived(copyId: String) {
        viewModelScope.launch { c.partOrders.markReceived(copyId) }
    }

    fun saveReceiveProgress(copyId: String, received: List<OrderItem>) {
        viewModelScope.launch { c.partOrders.saveProgress(copyId, received) }
    }

    fun receiveParts(copyId: String, received: List<OrderItem>): Job = viewModelScope.launch {
        val r = c.partOrders.receive(copyId, received)
        val copy = c.dao.getCopy(copyId)
        c.journal.log("UPDATE", str(R.string.j_parts_received, r.deducted, setLabel(copy?.setNum ?: "")),
            copy?.setNum ?: "", copyId)
        val text = if (r.complete) str(R.string.msg_parts_received_complete, r.deducted)
        else str(R.string.msg_parts_received_partial, r.deducted, r.stillMissing)
        _undo.tryEmit(UndoEvent(text) { undoReceive(this@MainViewModel, r) })
    }

    suspend fun checkOrder(order: BlOrder): OrderCheck = c.orders.open(order)

    // ------------------------------------------------------------------ fiabilité des champs

    suspend fun saveChoice(setNum: String, field: Field, source: Source?) {
        c.catalog.chooseSource(setNum, field, source)
    }

    suspend fun saveEdit(setNum: String, field: Field, value: String) {
        c.catalog.setManualValue(setNum, field, value)
        c.journal.log("UPDATE", str(R.string.j_text_corrected, setLabel(setNum)), setNum)
    }

    suspend fun resetEdit(setNum: String, field: Field) {
        c.catalog.setManualValue(setNum, field, null)
    }

    /** Premier état non nul vu pour [key] : la référence du bouton « annuler les modifications ». */
    @Suppress("UNCHECKED_CAST")
    fun <T> editInitial(key: String, current: T?): T? {
        if (current != null && key !in editInitials) editInitials[key] = current
        return editInitials[key] as T?
    }

    fun undoEdits(restoreInitial: suspend () -> Unit, restoreBefore: suspend () -> Unit): Job = viewModelScope.launch {
        restoreInitial()
        c.journal.log("UNDO", str(R.string.j_edits_undone))
        // Its action runs restoreBefore, reversing the restoreInitial applied just above.
        _undo.tryEmit(
            UndoEvent(
                message = str(R.string.msg_edits_undone),
                actionLabel = str(R.string.redo),
            ) { undoRestoreBefore(restoreBefore) }
        )
    }

    // ------------------------------------------------------------------ annulation

    fun undo(event: UndoEvent): Job = viewModelScope.launch {
        if (lastUndo === event) lastUndo = null
        UndoAction(event, this@MainViewModel).run()
    }

    fun undoLast(): Job? = lastUndo?.let { undo(it) }

    // ------------------------------------------------------------------ minifigs en boîte

    // Same JVM name as the property's setter, hence the other name on the JVM side.
    @JvmName("chooseBoxSessionSeries")
    fun setBoxSessionSeries(series: String?) {
        boxSessionSeries = series
    }

    fun fetchVariants(seriesNum: String): Job = task(str(R.string.busy_variants)) {
        val n = c.series.fetchVariants(seriesNum)
        message(if (n > 0) str(R.string.msg_variants_found, n) else str(R.string.msg_no_variants))
    }

    suspend fun lookupFigCode(code: String): FigCodeEntity? = c.series.lookupCode(code)

    suspend fun boxOwnership(seriesNum: String, code: String, variant: SeriesVariantEntity?) =
        c.series.ownership(seriesNum, code, variant)

    /** Attribue [variant] à la boîte [item] : le code est appris et la ligne mise à jour. */
    suspend fun identifyBoxItem(series: String?, item: BoxItem, variant: SeriesVariantEntity, boxes: SnapshotStateList<BoxItem>) {
        c.series.learnCode(item.scan.code, variant)
        val own = c.series.ownership(series ?: variant.seriesNum, item.scan.code, variant)
        val i = boxes.indexOfFirst { it.id == item.id }
        if (i >= 0) boxes[i] = item.copy(variant = variant, ownership = own, otherSeries = null)
        recompute(boxes)
    }

    /** Mémorise les correspondances figure du catalogue → variante, puis met les boîtes à jour. */
    suspend fun applyLsMatches(
        series: String?,
        ls: LsSeries,
        picks: Map<String, SeriesVariantEntity?>,
        boxes: SnapshotStateList<BoxItem>,
    ): String {
        var saved = 0
        picks.forEach { (figSlug, v) -> if (v != null) { c.lscan.saveMapping(ls.slug, figSlug, v.variantNum); saved++ } }
        if (series != null) c.lscan.link(series, ls.slug)
        c.lscan.confirm(ls.slug)
        boxes.forEachIndexed { i, b ->
            val v = b.lsKey?.let { picks[it] } ?: return@forEachIndexed
            if (b.variant == null) boxes[i] = b.copy(variant = v, ownership = c.series.ownership(v.seriesNum, b.scan.code, v))
        }
        recompute(boxes)
        return str(R.string.ls_save, saved)
    }

    fun placeBoxes(
        seriesNum: String,
        boxes: List<Pair<String, SeriesVariantEntity?>>,
        fillUnassigned: Boolean,
        status: BuildStatus,
        onDone: () -> Unit = {},
    ): Job = task(str(R.string.busy_adding)) {
        val (filled, created) = c.series.placeBoxes(seriesNum, boxes, fillUnassigned, status, c.collection)
        c.journal.log("ADD", str(R.string.j_boxes_placed, boxes.size, setLabel(seriesNum)), seriesNum)
        message(str(R.string.msg_variants_placed, filled, created))
        placeBoxesDone(onDone)
    }

    fun exportFigCodes(uri: Uri): Job = task(str(R.string.busy_exporting)) {
        val text = c.series.exportCodes()
        writeText(uri, text)
        message(str(R.string.msg_exported))
    }

    fun importFigCodes(uri: Uri): Job = task(str(R.string.busy_importing)) {
        message(str(R.string.msg_codes_imported, c.series.importCodes(readText(uri))))
    }

    /** Liste des boîtes de la session en CSV (code;série;variante). */
    fun exportLibraryCsvToUri(uri: Uri): Job = task(str(R.string.busy_exporting)) {
        val series = boxSessionSeries.orEmpty()
        writeText(uri, buildString {
            appendLine("code;series;variant")
            boxSession.forEach { appendLine("${it.scan.code};${it.variant?.seriesNum ?: series};${it.variant?.variantNum.orEmpty()}") }
        })
        message(str(R.string.msg_exported))
    }

    /** Reprend une liste de boîtes exportée : chaque ligne redevient une boîte de la session. */
    fun importCsvFromUri(uri: Uri): Job = task(str(R.string.busy_importing)) {
        val lib = library.value
        val rows = readText(uri).lineSequence().map { l -> l.split(';', ',', '\t').map { it.trim() } }
            .filter { it.size >= 2 && it[0].isNotEmpty() && it[0] != "code" }.toList()
        var imported = 0
        for (r in rows) {
            val scan = FigScan.parse(r[0]) ?: continue
            val variant = r.getOrNull(2)?.let { lib?.variantByNum?.get(it) }
            val own = c.series.ownership(r[1], scan.code, variant)
            boxSession.add(BoxItem(System.nanoTime(), scan, variant, own, false,
                otherSeries = r[1].takeIf { boxSessionSeries != null && it != boxSessionSeries }))
            imported++
        }
        recompute(boxSession)
        message(str(R.string.msg_imported, imported))
    }

    private suspend fun writeText(uri: Uri, text: String) = withContext(Dispatchers.IO) {
        getApplication<Application>().contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
            ?: throw IOException(str(R.string.msg_file_unreadable))
    }

    private suspend fun readText(uri: Uri): String = withContext(Dispatchers.IO) {
        getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
            ?: throw IOException(str(R.string.msg_file_unreadable))
    }

    // ------------------------------------------------------------------ exports

    fun exportExcel(uri: Uri, labels: ExportLabels): Job = task(str(R.string.busy_exporting)) {
        val lib = library.value ?: return@task
        withContext(Dispatchers.IO) {
            getApplication<Application>().contentResolver.openOutputStream(uri)?.use { ExcelService(c.dao).export(it, lib, labels) }
                ?: throw IOException(str(R.string.msg_file_unreadable))
        }
        message(str(R.string.msg_exported))
    }

    /** Liste d'envies en PDF, proposée au partage. */
    suspend fun shareWishlistPdf(ctx: Context, currency: String, title: String, intro: String?, items: List<WishShareItem>) {
        val footer = ctx.getString(R.string.share_wish_footer, DateFormat.getDateInstance().format(Date()))
        val file = runCatching { withContext(Dispatchers.IO) { buildWishlistPdf(ctx, currency, footer, title, intro, items) } }
            .onFailure { message(str(R.string.msg_error, it.shortMessage())) }.getOrNull() ?: return
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        ctx.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, title).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    }

    // ------------------------------------------------------------------ synchronisation, services

    /** Synchro manuelle ; un appareil en attente du rôle principal demande d'abord confirmation. */
    fun syncDevices(force: Boolean = false): Job {
        confirmTakeOver.value = false
        return task(str(R.string.busy_sync)) {
            if (!force && c.deviceSync.pendingMaster) { confirmTakeOver.value = true; return@task }
            val r = c.deviceSync.sync(manual = true, takeOver = force)
            if (r == null) message(str(if (settings.value.hasDeviceSync) R.string.msg_sync_blocked_master else R.string.sync_not_configured))
            else message(str(R.string.msg_device_sync, r.received))
        }
    }

    fun acceptTakeOver() {
        syncDevices(force = true)
    }

    fun declineTakeOver() {
        confirmTakeOver.value = false
        c.deviceSync.pendingMaster = false
        message(str(R.string.msg_master_cancelled))
    }

    fun syncRebrickable(): Job = task(str(R.string.busy_sync)) {
        message(c.rebrickableSync.summary(c.rebrickableSync.syncAll()))
    }

    fun testConnection(service: Service): Job = task(str(R.string.busy_testing)) { c.tester.test(service) }

    fun testAll(): Job = task(str(R.string.busy_testing)) {
        c.tester.testAll()
        message(str(R.string.msg_tests_done))
    }

    fun brickEconomyRemaining(): Int = c.beQuota.displayLeft()

    fun pauseUpdate() {
        c.status.setUpdatePaused(true)
    }

    fun resumeUpdate() {
        c.status.stopRequested = false
        c.status.setUpdatePaused(false)
        RefreshWorker.runNow(getApplication())
        message(str(R.string.msg_refresh_started))
    }

    fun stopUpdate() {
        c.status.stopRequested = true
        c.status.setUpdatePaused(false)
        c.status.stopped(JobKind.UPDATE, str(R.string.msg_stopped))
        message(str(R.string.msg_stopped))
    }

    // ------------------------------------------------------------------ mises à jour, expiration

    fun refreshExpiry() {
        _expiry.value = ExpiryGuard.state(getApplication())
        _expiryWarnToday.value = warnToday()
    }

    private fun warnToday() = UpdateRules.expiryWarnToday(warnPrefs.getString("shown_day", "").orEmpty(), LocalDate.now().toString())

    fun dismissExpiryWarn() {
        warnPrefs.edit().putString("shown_day", LocalDate.now().toString()).apply()
        _expiryWarnToday.value = false
    }

    fun onAppForegrounded() {
        refreshExpiry()
        checkUpdateOnReturn()
    }

    fun checkUpdate(): Job = viewModelScope.launch { checkUpdate(silent = false, model = this@MainViewModel) }

    /** Contrôle silencieux au retour dans l'app : rien ne s'affiche sauf une version à proposer. */
    fun checkUpdateOnReturn() {
        if (!updateUi.value.busy) viewModelScope.launch { checkUpdate(silent = true, model = this@MainViewModel) }
    }

    fun updateError(e: Exception): String = when (e) {
        is UpdateTooSmall -> str(R.string.upd_err_small)
        is UpdateBadFile -> str(R.string.upd_err_badfile)
        else -> str(R.string.upd_err, e.shortMessage())
    }

    /** Télécharge la version trouvée puis ouvre l'installation (ou l'autorisation d'installer). */
    fun installUpdate(start: (Intent) -> Unit): Job = viewModelScope.launch {
        val f = updateUi.value.found ?: return@launch
        updateUi.value = UpdateUi(busy = true, message = str(R.string.upd_downloading, 0), found = f, news = f.news)
        updateUi.value = try {
            val apk = c.appUpdater.download(f) { p ->
                updateUi.value = updateUi.value.copy(message = str(R.string.upd_downloading, (p * 100).toInt()))
            }
            if (c.appUpdater.canInstall()) {
                start(c.appUpdater.installIntent(apk))
                UpdateUi(found = f, news = f.news)
            } else {
                start(c.appUpdater.allowIntent())
                UpdateUi(message = str(R.string.upd_allow), found = f, news = f.news)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UpdateUi(message = updateError(e), found = f, news = f.news)
        }
    }
}
