/*
 * Keeps the app's settings in two DataStore preference files: ordinary values in "settings", and
 * service keys plus the sealed NAS password in "local_keys". Reads combine both files into one
 * Settings value. Each LEGO service key goes through SecretRules.pick, and the password is
 * unsealed by KsBox with a one-entry cache. Before the first read or write, a one-time migration
 * moves secrets still held in plain form in the main file into the local one. update() then writes
 * every field back across both files, and migration and updates share one Mutex so they never
 * interleave.
 */
package ch.eldalia.data.repo

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import ch.eldalia.util.TechLog
import ch.eldalia.util.TestHooks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Fichier des réglages ordinaires. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Fichier local des clés de service et du mot de passe NAS scellé. */
private val Context.localKeys: DataStore<Preferences> by preferencesDataStore(name = "local_keys")

/**
 * The migration flags, the password cache and the lock are fields of each instance, while the two
 * DataStore files are reached through the file-level Context delegates.
 */
class SettingsStore(private val context: Context) {

    // Keys of the main settings file. The plain copies of LEGO service keys are also read and
    // removed through stringPreferencesKey built from the same names, so a renamed key here must
    // be matched in those literals.
    private object SettingKeys {
        val rbKey = stringPreferencesKey("rb_key")
        val rbToken = stringPreferencesKey("rb_token")
        val rbSetList = intPreferencesKey("rb_set_list")
        val rbLooseList = intPreferencesKey("rb_loose_list")
        val bsKey = stringPreferencesKey("bs_key")
        val beKey = stringPreferencesKey("be_key")
        val blCk = stringPreferencesKey("bl_ck")
        val blCs = stringPreferencesKey("bl_cs")
        val blT = stringPreferencesKey("bl_t")
        val blTs = stringPreferencesKey("bl_ts")
        val currency = stringPreferencesKey("currency")
        val alertPct = intPreferencesKey("alert_pct")
        val autoRefresh = booleanPreferencesKey("auto_refresh")
        val syncUri = stringPreferencesKey("sync_uri")
        val davUrl = stringPreferencesKey("dav_url")
        val davUser = stringPreferencesKey("dav_user")
        val davPass = stringPreferencesKey("dav_pass")
        val davPin = stringPreferencesKey("dav_pin")
        val contentLang = stringPreferencesKey("content_lang")
        val legoCom = booleanPreferencesKey("lego_com")
        val translation = booleanPreferencesKey("translation")
        val deviceName = stringPreferencesKey("device_name")
        val firstName = stringPreferencesKey("first_name")
        val storageService = stringPreferencesKey("storage_service")
        val dropPct = intPreferencesKey("drop_pct")
        val wishUrl = stringPreferencesKey("wish_url")
        val wishAuto = booleanPreferencesKey("wish_auto")
        val wishAt = longPreferencesKey("wish_at")
        val lastDeviceSync = longPreferencesKey("last_device_sync")
        val lastRbSync = longPreferencesKey("last_rb_sync")
        val grid = booleanPreferencesKey("grid")
        val seasons = booleanPreferencesKey("seasonal_themes")
        val roulette = intPreferencesKey("roulette_scope")
        val fx = stringPreferencesKey("fx")
        val fxAt = longPreferencesKey("fx_at")
        val blStores = stringPreferencesKey("bl_stores")
        val priceAge = intPreferencesKey("price_age_days")
        val beMain = stringPreferencesKey("be_main_device")
        val masterId = stringPreferencesKey("master_id")
        val masterName = stringPreferencesKey("master_name")
        val updateSite = stringPreferencesKey("update_site")
        val atelierUrl = stringPreferencesKey("atelier_url")
    }

    // Keys of the local secrets file
    private object SecretKeys {
        /**
         * Maps each name in SecretRules.LEGO_KEYS to a key of the same name in the local file, so
         * one name reaches either copy. getValue throws NoSuchElementException for a name outside
         * that list. The sealed password uses "dav_pass_ks", never the plain "dav_pass" name.
         */
        val lego = SecretRules.LEGO_KEYS.associateWith { stringPreferencesKey(it) }
        val sealedPass = stringPreferencesKey("dav_pass_ks")
    }

    // updateLocked handles a null from seal, and openPass does not cache an empty result from
    // open.
    private val box = KsBox()
    // Serializes migration, update and the test reset, so the snapshot in updateLocked cannot race
    // another update's edits.
    private val lock = Mutex()

    // Set after the first migration attempt, whether it succeeded or not, so migration runs at
    // most once per instance until legacyForTest clears it. The flow checks it outside the lock
    // and migrateLocked checks it again inside.
    @Volatile private var migrated = false

    // Last decrypted password, keyed by its sealed form
    @Volatile private var opened: Pair<String, String>? = null
    // Returns "" for an empty sealed value without calling the box. A hit on the cached pair skips
    // decryption, so repeated flow emissions unseal only when the stored ciphertext changes. An
    // empty result is not cached, so a failed open is retried on the next read.
    private fun openPass(sealed: String): String {
        if (sealed.isEmpty()) return ""
        opened?.let { if (it.first == sealed) return it.second }
        val out = box.open(sealed)
        if (out.isNotEmpty()) opened = sealed to out
        return out
    }

    // The local-file value from s and the main-file value from p may each be null when that file
    // lacks the key. SecretRules.pick chooses between them.
    private fun lego(p: androidx.datastore.preferences.core.Preferences,
                     s: androidx.datastore.preferences.core.Preferences, k: String): String =
        SecretRules.pick(s[SecretKeys.lego.getValue(k)], p[stringPreferencesKey(k)])

    // Builds Settings positionally, so the argument order must follow the Settings constructor
    // exactly. A swapped pair of same-typed values, such as the two list ids, would compile and
    // still misread. Missing entries fall back to defaults: currency "CHF", alert and drop percent
    // 15, price age 7 days, times 0. The password comes only from the sealed local entry, so a
    // plain dav_pass still in the main file is not read here.
    private fun read(prefs: androidx.datastore.preferences.core.Preferences,
                     secrets: androidx.datastore.preferences.core.Preferences): Settings {
        return Settings(
            lego(prefs, secrets, "rb_key"),
            lego(prefs, secrets, "rb_token"),
            prefs[SettingKeys.rbSetList] ?: 0,
            prefs[SettingKeys.rbLooseList] ?: 0,
            lego(prefs, secrets, "bs_key"),
            lego(prefs, secrets, "be_key"),
            lego(prefs, secrets, "bl_ck"),
            lego(prefs, secrets, "bl_cs"),
            lego(prefs, secrets, "bl_t"),
            lego(prefs, secrets, "bl_ts"),
            prefs[SettingKeys.currency] ?: "CHF",
            prefs[SettingKeys.alertPct] ?: 15,
            prefs[SettingKeys.autoRefresh] ?: true,
            prefs[SettingKeys.syncUri] ?: "",
            prefs[SettingKeys.davUrl] ?: "",
            prefs[SettingKeys.davUser] ?: "",
            openPass(secrets[SecretKeys.sealedPass] ?: ""),
            prefs[SettingKeys.davPin] ?: "",
            prefs[SettingKeys.contentLang] ?: "SYSTEM",
            prefs[SettingKeys.legoCom] ?: true,
            prefs[SettingKeys.translation] ?: true,
            prefs[SettingKeys.deviceName] ?: "",
            prefs[SettingKeys.firstName] ?: "",
            prefs[SettingKeys.storageService] ?: "",
            prefs[SettingKeys.dropPct] ?: 15,
            prefs[SettingKeys.wishUrl] ?: "",
            prefs[SettingKeys.wishAuto] ?: true,
            prefs[SettingKeys.wishAt] ?: 0L,
            prefs[SettingKeys.lastDeviceSync] ?: 0L,
            prefs[SettingKeys.lastRbSync] ?: 0L,
            prefs[SettingKeys.grid] ?: true,
            prefs[SettingKeys.seasons] ?: true,
            prefs[SettingKeys.roulette] ?: 0,
            prefs[SettingKeys.fx] ?: "",
            prefs[SettingKeys.fxAt] ?: 0L,
            prefs[SettingKeys.blStores] ?: "",
            prefs[SettingKeys.priceAge] ?: 7,
            prefs[SettingKeys.beMain] ?: "",
            prefs[SettingKeys.masterId] ?: "",
            prefs[SettingKeys.masterName] ?: "",
            prefs[SettingKeys.updateSite] ?: "",
            prefs[SettingKeys.atelierUrl] ?: "",
        )
    }

    // Emits a fresh Settings whenever either file changes. onStart runs the migration before the
    // first value, taking the lock only while migrated is false. flowOn moves the migration and
    // the reading, unsealing included, onto the IO dispatcher.
    val flow: Flow<Settings> = combine(context.dataStore.data, context.localKeys.data) { prefs, secrets ->
        read(prefs, secrets)
    }
        .onStart { if (!migrated) lock.withLock { migrateLocked() } }
        .flowOn(Dispatchers.IO)

    // Goes through the flow, so on a fresh instance it also waits for the migration.
    suspend fun current(): Settings = flow.first()

    // Reads both files once without triggering migration. Its only caller, updateLocked, runs
    // migrateLocked first.
    private suspend fun snapshot(): Settings {
        val prefs = context.dataStore.data.first()
        val secrets = context.localKeys.data.first()
        return read(prefs, secrets)
    }

    // Set when migrateNow throws; while true, updateLocked keeps the plain dav_pass in the main
    // file instead of deleting it.
    @Volatile private var migrationFailed = false

    // Must run with lock held. An exception from migrateNow is logged with only its class name and
    // sets migrationFailed. migrated still becomes true, so this instance does not retry.
    private suspend fun migrateLocked() {
        if (migrated) return
        withContext(Dispatchers.IO) {
            try {
                migrateNow()
            } catch (e: Exception) {
                migrationFailed = true
                TechLog.warn(context, "secrets",
                    "migration des secrets pas finie : ${e.javaClass.simpleName}")
            }
            migrated = true
        }
    }

    // Moves the secrets still held in the main settings file to the local secrets file
    private suspend fun migrateNow() {
        // Collects every secret still present in plain form in the main file, keyed by name, for
        // example {bl_ck=abc, dav_pass=pw}.
        val prefs = context.dataStore.data.first()
        val all = (SecretRules.LEGO_KEYS + "dav_pass").mapNotNull { k ->
            prefs[stringPreferencesKey(k)]?.let { k to it }
        }.toMap()
        // With nothing plain to move, neither file is touched and nothing is logged.
        if (all.isEmpty()) return

        // A sealed password already in the local file takes precedence: the plain one is not
        // sealed again, plainPass stays empty and the sealed-copy check below passes at once.
        val plainPass = if (context.localKeys.data.first()[SecretKeys.sealedPass] != null) "" else all["dav_pass"] ?: ""
        val sealed = if (plainPass.isNotEmpty()) box.seal(plainPass) else ""
        context.localKeys.edit { sec ->
            SecretRules.LEGO_KEYS.forEach { k ->
                val v = all[k] ?: return@forEach
                // Copies a key only where the local file lacks it, so a value already there is
                // never overwritten by the plain copy.
                if (sec[SecretKeys.lego.getValue(k)] == null) sec[SecretKeys.lego.getValue(k)] = v
            }
            // Nothing is stored when there was no password to move or when seal gave null or
            // empty.
            if (!sealed.isNullOrEmpty()) sec[SecretKeys.sealedPass] = sealed
        }

        // Rereads the local file after the edit, so the choice of plain copies to drop rests on
        // what was actually persisted.
        val secrets = context.localKeys.data.first()
        val reread = SecretRules.LEGO_KEYS.mapNotNull { k ->
            secrets[SecretKeys.lego.getValue(k)]?.let { k to it }
        }.toMap()
        // The sealed password must read back and open to the original before the plain copy is dropped
        val sealedIntact = plainPass.isEmpty() ||
            (!sealed.isNullOrEmpty() && secrets[SecretKeys.sealedPass] == sealed &&
                box.open(sealed) == plainPass)
        // A sealed value that did not read back as written, or does not open to plainPass, is
        // removed. The local file then never keeps a password that fails to unseal to the one
        // being moved.
        if (!sealedIntact) {
            context.localKeys.edit { it.remove(SecretKeys.sealedPass) }
        }

        // SecretRules.removable picks the names to delete from the plain map and the reread local
        // copies. leftover then lists those still present after the edit, and only feeds the
        // warning below.
        val toDrop = SecretRules.removable(all, reread)
        context.dataStore.edit { p -> toDrop.forEach { p.remove(stringPreferencesKey(it)) } }
        val after = context.dataStore.data.first()
        val leftover = toDrop.filter { after[stringPreferencesKey(it)] != null }

        if (plainPass.isNotEmpty()) {
            if (sealedIntact) {
                TechLog.tag(context, "secrets", "mot de passe du NAS chiffré par le Keystore, retiré du fichier des réglages")
            } else {
                TechLog.warn(context, "secrets", "coffre d'Android indisponible : mot de passe retiré sans copie en clair, à retaper")
            }
        }
        // Counts only LEGO names among the dropped ones, so dav_pass is left out; its outcome is
        // reported by the password messages above.
        val legoMoved = toDrop.count { it in SecretRules.LEGO_KEYS }
        if (legoMoved > 0) TechLog.tag(context, "secrets", "$legoMoved clé(s) des services LEGO déplacée(s) dans le fichier exclu de la sauvegarde Google")
        if (leftover.isNotEmpty()) TechLog.warn(context, "secrets", "${leftover.size} clé(s) encore dans le fichier des réglages après la migration")
    }

    // Does nothing unless TestHooks.active. Otherwise it empties the local file and writes a plain
    // password and a bl_ck value into the main file. It then clears both flags and the cache, so
    // the next collection or update runs the migration again from that state.
    suspend fun legacyForTest(password: String, blConsumerKey: String) {
        if (!TestHooks.active) return
        lock.withLock {
            context.localKeys.edit { it.clear() }
            context.dataStore.edit {
                it[SettingKeys.davPass] = password
                it[SettingKeys.blCk] = blConsumerKey
            }
            migrated = false
            migrationFailed = false
            opened = null
        }
    }

    // transform runs while the lock is held, so it must not call update itself: Mutex is not
    // reentrant and the call would suspend forever.
    suspend fun update(transform: (Settings) -> Settings) {
        lock.withLock { updateLocked(transform) }
    }

    private suspend fun updateLocked(transform: (Settings) -> Settings) {
        // Migration must come first: read() ignores a plain dav_pass, so without it the edit below
        // would delete that password without ever sealing it.
        migrateLocked()

        val old = snapshot()
        val n = transform(old)

        // Only a changed password is resealed; an unchanged one keeps its existing ciphertext.
        if (n.webdavPassword != old.webdavPassword) {
            val sealed = box.seal(n.webdavPassword)
            if (sealed == null) {
                TechLog.warn(context, "secrets", "coffre d'Android indisponible : mot de passe pas enregistré, à retaper")
            }
            // The old sealed value is always removed first, so clearing the password to "" or a
            // failed seal leaves no password stored. The opened cache is keyed by the sealed text,
            // so a new ciphertext misses it without a reset.
            context.localKeys.edit { sec ->
                sec.remove(SecretKeys.sealedPass)
                if (!sealed.isNullOrEmpty()) sec[SecretKeys.sealedPass] = sealed
            }
        }

        // All eight LEGO secrets are rewritten on every update, unchanged ones included, and
        // trimmed, so " abc " is saved as "abc". Blank values are stored as empty strings, not
        // removed.
        context.localKeys.edit { sec ->
            sec[SecretKeys.lego.getValue("rb_key")] = n.rebrickableKey.trim()
            sec[SecretKeys.lego.getValue("rb_token")] = n.rebrickableUserToken.trim()
            sec[SecretKeys.lego.getValue("bs_key")] = n.bricksetKey.trim()
            sec[SecretKeys.lego.getValue("be_key")] = n.brickEconomyKey.trim()
            sec[SecretKeys.lego.getValue("bl_ck")] = n.blConsumerKey.trim()
            sec[SecretKeys.lego.getValue("bl_cs")] = n.blConsumerSecret.trim()
            sec[SecretKeys.lego.getValue("bl_t")] = n.blToken.trim()
            sec[SecretKeys.lego.getValue("bl_ts")] = n.blTokenSecret.trim()
        }

        context.dataStore.edit {
            SecretRules.LEGO_KEYS.forEach { k -> it.remove(stringPreferencesKey(k)) }
            // After a failed migration the plain password is kept, since it may be the only copy;
            // otherwise it is removed on every update.
            if (!migrationFailed) it.remove(SettingKeys.davPass)

            it[SettingKeys.rbSetList] = n.rebrickableSetListId
            it[SettingKeys.rbLooseList] = n.rebrickableLooseListId
            it[SettingKeys.currency] = n.currency
            it[SettingKeys.alertPct] = n.valueAlertPercent
            it[SettingKeys.autoRefresh] = n.autoRefresh
            it[SettingKeys.syncUri] = n.syncUri
            it[SettingKeys.davUrl] = n.webdavUrl.trim()
            it[SettingKeys.davUser] = n.webdavUser.trim()
            it[SettingKeys.davPin] = n.webdavCertPin
            it[SettingKeys.contentLang] = n.contentLang
            it[SettingKeys.legoCom] = n.useLegoCom
            it[SettingKeys.translation] = n.useTranslation
            it[SettingKeys.deviceName] = n.deviceName.trim()
            it[SettingKeys.firstName] = n.firstName
            it[SettingKeys.storageService] = n.storageService
            it[SettingKeys.dropPct] = n.priceDropPercent
            it[SettingKeys.wishUrl] = n.legoWishlistUrl
            it[SettingKeys.wishAuto] = n.wishlistAutoRead
            it[SettingKeys.wishAt] = n.lastWishlistRead
            it[SettingKeys.lastDeviceSync] = n.lastDeviceSync
            it[SettingKeys.lastRbSync] = n.lastRebrickableSync
            it[SettingKeys.grid] = n.gridView
            it[SettingKeys.seasons] = n.seasonalThemes
            it[SettingKeys.roulette] = n.rouletteScope
            it[SettingKeys.fx] = n.fxRates
            it[SettingKeys.fxAt] = n.fxUpdatedAt
            it[SettingKeys.blStores] = n.blStores
            // Clamped to 1..15 days, so 30 is stored as 15 and 0 as 1; the read default of 7 lies
            // inside that range.
            it[SettingKeys.priceAge] = n.priceMaxAgeDays.coerceIn(1, 15)
            it[SettingKeys.beMain] = n.beMainDevice
            it[SettingKeys.masterId] = n.masterId
            it[SettingKeys.masterName] = n.masterName
            it[SettingKeys.updateSite] = n.updateSite.trim()
            it[SettingKeys.atelierUrl] = n.atelierUrl.trim()
        }
    }

}
