/*
 * Turns the app's model and status enums into user-facing strings, mostly by looking up Android
 * string resources through the Context passed in, with some service and source names written
 * inline as fixed text. Every enum label is an exhaustive when with no else branch, so a new enum
 * constant will not compile until it gets a branch here. The date helpers format epoch-millisecond
 * Longs and LocalDates in the device's default locale. exportLabels bundles resolved column
 * strings and label lambdas into one ExportLabels, so export code can name columns and enum values
 * without handling resource IDs; the lambdas still capture the Context they were built with.
 */
package ch.eldalia.ui

import android.content.Context
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.CommercialStatus
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.model.Source
import ch.eldalia.data.repo.Completeness
import ch.eldalia.data.repo.ExportLabels
import ch.eldalia.data.status.Health
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.JobState
import ch.eldalia.data.status.JobStatus
import ch.eldalia.data.status.PauseReason
import ch.eldalia.data.status.Service
import java.text.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date

/**
 * Strings are resolved at call time, so the result follows the locale of the Context given, not
 * whatever locale was active when the enum value was created.
 */
fun BuildStatus.label(ctx: Context): String = when (this) {
    BuildStatus.SEALED -> ctx.getString(R.string.status_sealed)
    BuildStatus.BUILT -> ctx.getString(R.string.status_built)
    BuildStatus.BOXED -> ctx.getString(R.string.status_boxed)
}

fun ItemKind.label(ctx: Context): String = when (this) {
    ItemKind.SET -> ctx.getString(R.string.kind_set)
    ItemKind.POLYBAG -> ctx.getString(R.string.kind_polybag)
    ItemKind.MINIFIG -> ctx.getString(R.string.kind_minifig)
    ItemKind.PROMO -> ctx.getString(R.string.kind_promo)
    ItemKind.MOC -> ctx.getString(R.string.kind_moc)
    ItemKind.OTHER -> ctx.getString(R.string.kind_other)
    ItemKind.COLLECTIBLE -> ctx.getString(R.string.kind_collectible)
}

fun Completeness.label(ctx: Context): String = when (this) {
    Completeness.COMPLETE -> ctx.getString(R.string.complete)
    Completeness.INCOMPLETE -> ctx.getString(R.string.incomplete)
    // UNKNOWN maps to the not_checked resource, not to a resource of its own.
    Completeness.UNKNOWN -> ctx.getString(R.string.not_checked)
}

fun Field.label(ctx: Context): String = when (this) {
    // NAME and DESCRIPTION use the _en resources, and the French variants are separate fields
    // below; exportLabels labels its name column with field_name instead.
    Field.NAME -> ctx.getString(R.string.field_name_en)
    Field.THEME -> ctx.getString(R.string.field_theme)
    Field.YEAR -> ctx.getString(R.string.field_year)
    Field.PIECES -> ctx.getString(R.string.field_pieces)
    Field.MINIFIGS -> ctx.getString(R.string.field_minifigs)
    Field.DESCRIPTION -> ctx.getString(R.string.field_description_en)
    Field.IMAGE -> ctx.getString(R.string.field_image)
    Field.RETAIL_PRICE -> ctx.getString(R.string.field_retail)
    Field.VALUE_NEW -> ctx.getString(R.string.field_value_new)
    Field.VALUE_USED -> ctx.getString(R.string.field_value_used)
    Field.RETIRED -> ctx.getString(R.string.field_retired)
    Field.EAN -> ctx.getString(R.string.field_ean)
    Field.EXIT_DATE -> ctx.getString(R.string.field_exit_date)
    Field.AVAILABILITY -> ctx.getString(R.string.field_availability)
    Field.NAME_FR -> ctx.getString(R.string.field_name_fr)
    Field.DESCRIPTION_FR -> ctx.getString(R.string.field_description_fr)
    Field.VARIANT_COUNT -> ctx.getString(R.string.field_variant_count)
    Field.DISPLAY_LANG -> ctx.getString(R.string.field_display_lang)
    Field.TARGET_PRICE -> ctx.getString(R.string.field_target_price)
    // Both forecast fields read the forecast_2y and forecast_5y resources, not field_-prefixed
    // ones.
    Field.FORECAST_2Y -> ctx.getString(R.string.forecast_2y)
    Field.FORECAST_5Y -> ctx.getString(R.string.forecast_5y)
}

fun CommercialStatus.label(ctx: Context): String = when (this) {
    CommercialStatus.ON_SALE -> ctx.getString(R.string.com_on_sale)
    CommercialStatus.RETIRING -> ctx.getString(R.string.com_retiring)
    CommercialStatus.RETIRED -> ctx.getString(R.string.com_retired)
    CommercialStatus.NOT_RETAIL -> ctx.getString(R.string.com_not_retail)
    CommercialStatus.UNKNOWN -> ctx.getString(R.string.com_unknown)
}

fun Service.label(ctx: Context): String = when (this) {
    // The two Rebrickable entries get separate translated resources. Brickset, BrickEconomy,
    // BrickLink and LEGO.com are literal strings and read the same in every locale.
    Service.REBRICKABLE -> ctx.getString(R.string.svc_rebrickable_key)
    Service.REBRICKABLE_ACCOUNT -> ctx.getString(R.string.svc_rebrickable_account)
    Service.BRICKSET -> "Brickset"
    Service.BRICKECONOMY -> "BrickEconomy"
    Service.BRICKLINK -> "BrickLink"
    Service.FX -> ctx.getString(R.string.svc_fx)
    Service.LEGOCOM -> "LEGO.com"
    Service.SYNC_FILE -> ctx.getString(R.string.svc_sync_file)
}

fun Health.label(ctx: Context): String = when (this) {
    // NOT_CONFIGURED and UNKNOWN are distinct states with distinct texts, so the screen can show a
    // missing setup apart from a check that has not yet given a result.
    Health.NOT_CONFIGURED -> ctx.getString(R.string.health_not_configured)
    Health.UNKNOWN -> ctx.getString(R.string.health_unknown)
    Health.OK -> ctx.getString(R.string.health_ok)
    Health.WARNING -> ctx.getString(R.string.health_warning)
    Health.ERROR -> ctx.getString(R.string.health_error)
}

fun JobKind.label(ctx: Context): String = when (this) {
    JobKind.UPDATE -> ctx.getString(R.string.job_update)
    JobKind.REBRICKABLE -> ctx.getString(R.string.job_rebrickable)
    JobKind.DEVICES -> ctx.getString(R.string.job_devices)
}

/** Statut humain d'une tâche de fond. */
fun JobStatus.label(ctx: Context): String = when (state) {
    // IDLE shows the last success only when lastSuccess is positive. For example, lastSuccess = 0
    // yields job_never, while a millisecond timestamp is formatted by formatDateTime and passed as
    // the format argument of job_up_to_date.
    JobState.IDLE ->
        if (lastSuccess > 0) ctx.getString(R.string.job_up_to_date, lastSuccess.formatDateTime())
        else ctx.getString(R.string.job_never)
    JobState.RUNNING -> ctx.getString(R.string.job_running)
    // Only USER and QUOTA have their own message; every other pauseReason value falls to the
    // generic conditions text.
    JobState.PAUSED -> when (pauseReason) {
        PauseReason.USER -> ctx.getString(R.string.job_paused_user)
        PauseReason.QUOTA -> ctx.getString(R.string.job_paused_quota)
        else -> ctx.getString(R.string.job_paused_conditions)
    }
    // ERROR and STOPPED take no detail from the status, so their text is the same whatever
    // lastSuccess or pauseReason hold.
    JobState.ERROR -> ctx.getString(R.string.job_error)
    JobState.STOPPED -> ctx.getString(R.string.job_stopped)
}

/** Date moyenne ("27 mai 2026") selon la locale de l'appareil. */
fun LocalDate.formatLocalDate(): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(this)

/** Date ET heure localisées ("27 mars 2026, 23:49"), vide si null. */
fun Long?.formatDateTime(): String =
    this?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) } ?: ""

fun Source.label(ctx: Context): String = when (this) {
    // As with Service, only EXCEL, MANUAL and TRANSLATION go through resources; the external
    // sources keep their literal brand names.
    Source.EXCEL -> ctx.getString(R.string.source_excel)
    Source.REBRICKABLE -> "Rebrickable"
    Source.BRICKSET -> "Brickset"
    Source.BRICKLINK -> "BrickLink"
    Source.BRICKECONOMY -> "BrickEconomy"
    Source.MANUAL -> ctx.getString(R.string.source_manual)
    Source.LEGOCOM -> "LEGO.com"
    Source.TRANSLATION -> ctx.getString(R.string.source_translation)
}

/**
 * Date-only counterpart of formatDateTime: the Long is read as epoch milliseconds through
 * java.util.Date and printed in MEDIUM style for the default locale. A null input gives an empty
 * string rather than throwing. A new DateFormat is obtained on each call, so calls share no
 * formatter instance.
 */
fun Long?.formatDate(): String =
    this?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) } ?: ""

/** Étiquettes d'export résolues depuis les ressources du contexte donné. */
fun exportLabels(ctx: Context): ExportLabels = ExportLabels(
    number = ctx.getString(R.string.col_number),
    name = ctx.getString(R.string.field_name),
    theme = ctx.getString(R.string.field_theme),
    year = ctx.getString(R.string.field_year),
    pieces = ctx.getString(R.string.field_pieces),
    kind = ctx.getString(R.string.col_kind),
    status = ctx.getString(R.string.col_status),
    displayed = ctx.getString(R.string.situation_displayed),
    sold = ctx.getString(R.string.situation_sold),
    lent = ctx.getString(R.string.situation_lent),
    lentTo = ctx.getString(R.string.col_lent_to),
    wishlist = ctx.getString(R.string.situation_wishlist),
    completeness = ctx.getString(R.string.col_completeness),
    commercial = ctx.getString(R.string.col_commercial),
    missingParts = ctx.getString(R.string.col_missing_parts),
    box = ctx.getString(R.string.crit_box),
    instructions = ctx.getString(R.string.crit_instructions),
    stickers = ctx.getString(R.string.crit_stickers),
    minifigs = ctx.getString(R.string.crit_minifigs),
    purchaseDate = ctx.getString(R.string.purchase_date),
    purchasePrice = ctx.getString(R.string.purchase_price),
    purchaseCurrency = ctx.getString(R.string.col_purchase_currency),
    gift = ctx.getString(R.string.gift),
    buildDate = ctx.getString(R.string.build_date),
    valueNew = ctx.getString(R.string.field_value_new),
    valueUsed = ctx.getString(R.string.field_value_used),
    retail = ctx.getString(R.string.field_retail),
    currency = ctx.getString(R.string.col_currency),
    notes = ctx.getString(R.string.notes),
    yes = ctx.getString(R.string.yes),
    no = ctx.getString(R.string.no),
    kindLabel = { it.label(ctx) },
    statusLabel = { it.label(ctx) },
    completenessLabel = { it.label(ctx) },
    commercialLabel = { it.label(ctx) },
)
