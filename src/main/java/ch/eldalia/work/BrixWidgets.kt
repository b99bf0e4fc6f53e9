/*
 * Keeps the home-screen widget's settings in shared preferences, builds its content from the
 * library, renders that content as RemoteViews and schedules the next redraw through WorkManager.
 * A redraw goes through drawAll, which gathers one Content with content, pushes views for every
 * widget id, may refresh the mood icon, and ends with scheduleNext, so each render queues the next
 * one. Immediate redraws and the scheduled chain use separate unique work names, both with
 * REPLACE. Each setter writes its preference and then calls request, so the change shows without
 * waiting for the next scene change. cancel stops only the scheduled chain, and only while the
 * mood icon is off.
 */
package ch.eldalia.work

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import ch.eldalia.MainActivity
import ch.eldalia.R
import ch.eldalia.data.status.Service
import ch.eldalia.data.status.StatusRules
import ch.eldalia.container
import ch.eldalia.ui.brix.BrixArt
import ch.eldalia.ui.brix.BrixCostume
import ch.eldalia.ui.brix.BrixLogic
import ch.eldalia.ui.brix.BrixPose
import ch.eldalia.ui.screens.HomeLogic
import ch.eldalia.ui.season.Season
import ch.eldalia.ui.season.SeasonIcon
import ch.eldalia.util.BrixMoodRules
import ch.eldalia.util.WidgetRules
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Le widget d'accueil : préférences, contenu, rendu et planification.
 */
object BrixWidgets {

    /**
     * Two unique work names: an immediate redraw under NOW replaces only another pending immediate
     * one and leaves the chain under NEXT in place, and the reverse holds for scheduleNext.
     */
    private const val NEXT = "brix_widget_next"
    private const val NOW = "brix_widget_now"

    // --- Préférences -----------------------------------------------------

    fun calm(ctx: Context): Boolean =
        ctx.getSharedPreferences("brix", Context.MODE_PRIVATE).getBoolean("widget_calm", false)

    /** Rerend aussitôt : cocher « calme » doit se voir tout de suite. */
    fun setCalm(ctx: Context, on: Boolean) {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // calm() in the render that request triggers already sees the new setting.
        ctx.getSharedPreferences("brix", Context.MODE_PRIVATE)
            .edit().putBoolean("widget_calm", on).apply()
        request(ctx)
    }

    /**
     * The stored end time defaults to 0 when absent; content passes its own clock reading as now
     * so that quiet and crush judge the same instant.
     */
    fun quiet(ctx: Context, now: Long = System.currentTimeMillis()): Boolean =
        BrixMoodRules.quietDaysLeft(
            ctx.getSharedPreferences("brix", Context.MODE_PRIVATE).getLong("quiet_until", 0L),
            now,
        ) > 0

    /**
     * An unset preference reaches colorsOf as null, and colorsOf decides the fallback palette.
     */
    fun colors(ctx: Context): WidgetRules.Colors = WidgetRules.colorsOf(
        ctx.getSharedPreferences("brix", Context.MODE_PRIVATE).getString("widget_colors", null),
    )

    fun setColors(ctx: Context, c: WidgetRules.Colors) {
        // Stores c.name, the same string colorsOf reads back.
        ctx.getSharedPreferences("brix", Context.MODE_PRIVATE)
            .edit().putString("widget_colors", c.name).apply()
        request(ctx)
    }

    /** true → forcé sombre, false → forcé clair, null → automatique. */
    private fun forcedDark(ctx: Context): Boolean? =
        when (ctx.getSharedPreferences("ui_theme", Context.MODE_PRIVATE)
            .getString("mode", "AUTO")) {
            "DARK" -> true
            "LIGHT" -> false
            else -> null
        }

    // --- Mécanique -------------------------------------------------------

    private fun ids(ctx: Context): IntArray = try {
        // Any Throwable from the widget manager gives an empty array, which every caller reads as
        // "no widgets placed".
        AppWidgetManager.getInstance(ctx)
            .getAppWidgetIds(ComponentName(ctx, BrixWidget::class.java))
    } catch (_: Throwable) {
        IntArray(0)
    }

    /** Redessiner maintenant. */
    fun request(ctx: Context) {
        val wanted = ids(ctx)
        // The same guard as at the top of drawAll: with no widget and the mood icon off there is
        // nothing to render.
        if (wanted.isEmpty() && !SeasonIcon.moodEnabled(ctx)) return
        try {
            // REPLACE drops a still-pending immediate run, so quick repeated settings changes
            // collapse into one render.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                NOW,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(BrixWidgetWorker::class.java).build(),
            )
        } catch (_: Throwable) {
            // plus de widget n'est pas une raison de planter
        }
    }

    /** Dernier widget supprimé et icône d'ambiance désactivée → rien ne travaille. */
    fun cancel(ctx: Context) {
        // L'icône d'ambiance a aussi besoin de l'horloge : tant qu'elle est
        // active, le travail continue.
        if (SeasonIcon.moodEnabled(ctx)) return
        try {
            // Only NEXT is cancelled; a NOW run that is still pending can reach drawAll, but
            // drawAll returns before scheduleNext when there is no widget and no mood icon, so the
            // chain is not re-created.
            WorkManager.getInstance(ctx).cancelUniqueWork(NEXT)
        } catch (_: Throwable) {
        }
    }

    /** Planifie le prochain rendu au prochain changement de scène. */
    internal fun scheduleNext(ctx: Context, now: LocalDateTime) {
        // Only hour and minute go in, so the delay is a whole number of minutes counted from the
        // wall clock.
        val wait = WidgetRules.minutesToNextChange(now.hour, now.minute)
        try {
            // With REPLACE, each render overwrites the previous schedule, so at most one scheduled
            // render is pending under NEXT.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                NEXT,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(BrixWidgetWorker::class.java)
                    .setInitialDelay(wait, TimeUnit.MINUTES)
                    .build(),
            )
        } catch (_: Throwable) {
        }
    }

    // --- Contenu ---------------------------------------------------------

    data class Content(
        val scene: WidgetRules.Scene,
        val toBuild: Int,
        val days: Int?,
        val text: String,
    )

    /**
     * first() takes the library's current emission and stops collecting, so the content is a
     * single snapshot.
     */
    internal suspend fun content(ctx: Context, now: LocalDateTime): Content {
        val lib = ctx.container.collection.observeLibrary().first()
        val owned = lib.owned
        /**
         * Sealed or boxed sets are the ones waiting to be built; their count drives both the scene
         * and the counter chip.
         */
        val waiting = owned.filter { it.buildStatus == "SEALED" || it.buildStatus == "BOXED" }
        /**
         * Requiring a buildDate here is what keeps the !! below from meeting null.
         */
        val builtSets = owned.filter { it.buildStatus == "BUILT" && it.buildDate != null }
        val lastBuild =
            builtSets.maxByOrNull { it.buildDate!! }?.buildDate?.let {
                // The epoch milliseconds are turned into a date at UTC, while today comes from the
                // local LocalDateTime.
                Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
            }
        val today = now.toLocalDate()
        /**
         * days is nullable; views hides the day chip whenever it is null.
         */
        val days = WidgetRules.daysSince(lastBuild, today)
        val nowMs = System.currentTimeMillis()
        val crush = BrixMoodRules.crush(
            purchaseDates = owned.mapNotNull { it.purchaseDate },
            createdAts = owned.map { it.createdAt },
            today = today,
            now = nowMs,
        )

        // Une vraie erreur de synchronisation change la scène.
        val syncError = StatusRules.realSyncError(
            hasDeviceSync = lib.settings.hasDeviceSync,
            health = ctx.container.status
                .effective(Service.SYNC_FILE, lib.settings).health,
        )

        /**
         * Calm is on when either the manual switch is set or a quiet period still has days left.
         */
        val calm = calm(ctx) || quiet(ctx, nowMs)
        // Les faits du jour sont aussi gardés pour l'icône d'ambiance.
        SeasonIcon.saveFacts(ctx, lastBuild?.toEpochDay() ?: -1L, waiting.size, crush)

        /**
         * With seasonal themes off the season is null, but costumeFor still receives the hour and
         * month.
         */
        val season = if (lib.settings.seasonalThemes) Season.of(today) else null
        val costume = BrixLogic.costumeFor(season, now.hour, now.monthValue)

        val scene = WidgetRules.scene(
            hour = now.hour,
            owned = owned.size,
            toBuild = waiting.size,
            days = days,
            calm = calm,
            costume = costume,
            crush = crush,
            error = syncError,
        )

        // Graine stable pour le jour et l'heure.
        val seed = WidgetRules.seed(today, now.hour)
        /**
         * Each waiting set is keyed by its purchase date, or by its creation date when no purchase
         * date is stored.
         */
        val picked = HomeLogic.nextToBuild(
            waiting.map { HomeLogic.Waiting(it.setNum, it.purchaseDate ?: it.createdAt) },
        )
        /**
         * The BUILT story names the most recently built set; every other story picks among the
         * waiting sets with the seed, so redraws within the same hour name the same set.
         */
        val setNum = if (scene.story == WidgetRules.Story.BUILT) {
            builtSets.maxByOrNull { it.buildDate!! }?.setNum
        } else {
            WidgetRules.pickSet(picked, seed)
        }

        /**
         * Falls back to the set number when the library has no entry for it, and to a generic
         * string when no set was chosen.
         */
        val name = setNum?.let { lib.sets[it]?.name ?: it } ?: ctx.getString(R.string.wd_a_set)
        val pool = phrases(scene.story)
        /**
         * The phrase index comes from the same seed; format arguments are the cleaned first name,
         * or a default when blank, followed by the set name.
         */
        val text = ctx.getString(
            pool[BrixLogic.pick(pool.size, seed)],
            BrixLogic.cleanName(lib.settings.firstName).ifBlank { ctx.getString(R.string.brix_no_name) },
            name,
        )

        return Content(scene, waiting.size, days, text)
    }

    // Trois phrases par histoire.
    fun phrases(s: WidgetRules.Story): List<Int> = when (s) {
        // The when has no else, so every Story value must appear here; adding a story without its
        // three phrases does not compile.
        WidgetRules.Story.EMPTY ->
            listOf(R.string.wd_empty_1, R.string.wd_empty_2, R.string.wd_empty_3)

        WidgetRules.Story.MORNING ->
            listOf(R.string.wd_morning_1, R.string.wd_morning_2, R.string.wd_morning_3)

        WidgetRules.Story.DAY ->
            listOf(R.string.wd_day_1, R.string.wd_day_2, R.string.wd_day_3)

        WidgetRules.Story.EVENING ->
            listOf(R.string.wd_evening_1, R.string.wd_evening_2, R.string.wd_evening_3)

        WidgetRules.Story.NIGHT ->
            listOf(R.string.wd_night_1, R.string.wd_night_2, R.string.wd_night_3)

        WidgetRules.Story.BUILT ->
            listOf(R.string.wd_built_1, R.string.wd_built_2, R.string.wd_built_3)

        WidgetRules.Story.ALL_BUILT ->
            listOf(R.string.wd_all_1, R.string.wd_all_2, R.string.wd_all_3)

        WidgetRules.Story.PAUSE ->
            listOf(R.string.wd_pause_1, R.string.wd_pause_2, R.string.wd_pause_3)

        WidgetRules.Story.SAD ->
            listOf(R.string.wd_sad_1, R.string.wd_sad_2, R.string.wd_sad_3)

        WidgetRules.Story.MELT ->
            listOf(R.string.wd_melt_1, R.string.wd_melt_2, R.string.wd_melt_3)

        WidgetRules.Story.CALM ->
            listOf(R.string.wd_calm_1, R.string.wd_calm_2, R.string.wd_calm_3)

        WidgetRules.Story.CRUSH ->
            listOf(R.string.wd_crush_1, R.string.wd_crush_2, R.string.wd_crush_3)

        WidgetRules.Story.ERROR ->
            listOf(R.string.wd_error_1, R.string.wd_error_2, R.string.wd_error_3)
    }

    // --- Image et vues ---------------------------------------------------

    /** Le dessin réutilisable tel quel, sur un canvas propre. */
    internal fun brixBitmap(pose: BrixPose, costume: BrixCostume, px: Int): Bitmap {
        // A square bitmap of px by px pixels.
        val img = ImageBitmap(px, px)
        val canvas = Canvas(img)
        // Remonte le dessin selon la pose.
        val up = WidgetRules.raise(pose) * px
        // Density(1f) makes one drawing unit equal one pixel of the bitmap.
        CanvasDrawScope().draw(
            Density(1f), LayoutDirection.Ltr, canvas, Size(px.toFloat(), px.toFloat()),
        ) {
            // A negative y translation moves the figure upward; if raise returned 0.1 and px were
            // 336, up would be 33.6 pixels.
            drawContext.transform.translate(0f, -up)
            try {
                with(BrixArt) { drawBrix(pose, costume) }
            } finally {
                // Undoing the translation in finally restores the scope's transform even when
                // drawBrix throws.
                drawContext.transform.translate(0f, up)
            }
        }
        return img.asAndroidBitmap()
    }

    /** Un RemoteViews prêt à pousser, thème et mode appris. */
    internal fun views(ctx: Context, c: Content): RemoteViews {
        // A new RemoteViews per call; drawAll calls this once per widget id.
        val v = RemoteViews(ctx.packageName, R.layout.widget_brix)
        val s = c.scene

        val stored = colors(ctx)
        val forced = forcedDark(ctx)
        // Une peinture pour le mode clair, une pour le mode sombre.
        val day = WidgetRules.paint(s, stored, dark = forced ?: false)
        // When forced is null, day gets the light paint and night the dark one; when the theme is
        // forced, both receive the same paint, so the launcher's night mode changes nothing.
        val night = WidgetRules.paint(s, stored, dark = forced ?: true)

        // setColorInt and setColorStateList take the not-night value first and the night value
        // second, and the launcher applies whichever matches its mode.
        fun color(id: Int, method: String, pick: (WidgetRules.Paint) -> Long) =
            v.setColorInt(id, method, pick(day).toInt(), pick(night).toInt())

        fun tint(id: Int, pick: (WidgetRules.Paint) -> Long) =
            v.setColorStateList(
                id, "setBackgroundTintList",
                ColorStateList.valueOf(pick(day).toInt()), ColorStateList.valueOf(pick(night).toInt()),
            )

        color(R.id.wd_bg, "setColorFilter") { it.bg }
        // Visibility follows the day paint only; should the night paint lack a line, the ?: 0L
        // supplies color 0.
        if (day.line != null) {
            v.setViewVisibility(R.id.wd_line, View.VISIBLE)
            color(R.id.wd_line, "setColorFilter") { it.line ?: 0L }
        } else {
            v.setViewVisibility(R.id.wd_line, View.GONE)
        }
        if (day.stripe != null) {
            v.setViewVisibility(R.id.wd_stripe, View.VISIBLE)
            color(R.id.wd_stripe, "setColorFilter") { it.stripe ?: 0L }
        } else {
            v.setViewVisibility(R.id.wd_stripe, View.GONE)
        }

        // Le texte s'écarte de la bande quand il y en a une.
        val density = ctx.resources.displayMetrics.density
        // With a stripe the left padding is 24 dp instead of 16; at density 2.0 that is 48 px
        // instead of 32.
        val side = (if (day.stripe != null) 24f else 16f) * density
        v.setViewPadding(
            R.id.wd_content, side.toInt(), (14f * density).toInt(),
            (16f * density).toInt(), (12f * density).toInt(),
        )

        // toBuild is the waiting-set count from content; the many-sets string receives it as its
        // format argument.
        when (WidgetRules.counter(c.toBuild)) {
            WidgetRules.Counter.ALL_BUILT ->
                v.setTextViewText(R.id.wd_count_build, ctx.getString(R.string.wd_count_all))
            WidgetRules.Counter.ONE ->
                v.setTextViewText(R.id.wd_count_build, ctx.getString(R.string.wd_count_one))
            WidgetRules.Counter.MANY ->
                v.setTextViewText(R.id.wd_count_build, ctx.getString(R.string.wd_count_many, c.toBuild))
        }
        color(R.id.wd_count_build, "setTextColor") { it.chipFirstInk }
        // The plain chip drawable is set as background first, so the tint that follows colors that
        // drawable.
        v.setInt(R.id.wd_count_build, "setBackgroundResource", R.drawable.widget_chip_plain)
        tint(R.id.wd_count_build) { it.chipFirst }

        // The day chip needs both a known day count and a story that allows it.
        if (c.days != null && WidgetRules.showDays(s.story)) {
            v.setViewVisibility(R.id.wd_count_days, View.VISIBLE)
            v.setTextViewText(
                R.id.wd_count_days, when (c.days) {
                    // Zero and one have their own strings; any other count goes through the
                    // formatted string.
                    0 -> ctx.getString(R.string.wd_days_0)
                    1 -> ctx.getString(R.string.wd_days_1)
                    else -> ctx.getString(R.string.wd_days_n, c.days)
                },
            )
            color(R.id.wd_count_days, "setTextColor") { it.chipInk }
            v.setInt(R.id.wd_count_days, "setBackgroundResource", R.drawable.widget_chip_plain)
            tint(R.id.wd_count_days) { it.chip }
        } else {
            v.setViewVisibility(R.id.wd_count_days, View.GONE)
        }

        v.setTextViewText(R.id.wd_text, c.text)
        color(R.id.wd_text, "setTextColor") { it.ink }

        // 128 dp, bornés entre 96 et 420 pixels.
        val px = (128f * ctx.resources.displayMetrics.density).toInt().coerceIn(96, 420)
        // The bitmap size is 128 dp clamped to 96–420 px: at density 3.0 it is 384 px, at 4.0 it
        // would be 512 and becomes 420.
        v.setImageViewBitmap(R.id.wd_brix, brixBitmap(s.pose, s.costume, px))
        v.setContentDescription(R.id.wd_brix, ctx.getString(R.string.wd_cd))

        // Un appui ouvre l'application.
        val open = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 59 with FLAG_UPDATE_CURRENT gives every widget the same PendingIntent;
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        v.setOnClickPendingIntent(
            R.id.wd_root,
            PendingIntent.getActivity(
                ctx, 59, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )

        return v
    }

    /**
     * Redessine les widgets et l'icône d'ambiance, puis planifie le rendu
     * suivant.
     */
    internal suspend fun drawAll(ctx: Context) {
        val wanted = ids(ctx)
        val mood = SeasonIcon.moodEnabled(ctx)
        if (wanted.isEmpty() && !mood) return

        // One clock reading feeds both content and scheduleNext, so the delay is measured from the
        // moment the scene was chosen.
        val now = LocalDateTime.now()
        val c = content(ctx, now)

        if (wanted.isNotEmpty()) {
            val mgr = AppWidgetManager.getInstance(ctx)
            // views runs again for each id, so the bitmap is redrawn once per widget.
            for (id in wanted) mgr.updateAppWidget(id, views(ctx, c))
        }

        // L'icône ne change que lorsque l'application n'est pas visible.
        if (mood && !AppVisible.visible) SeasonIcon.apply(ctx, "heure d'ambiance")

        // Scheduling comes last; if content throws, this line is not reached and no next render is
        // queued.
        scheduleNext(ctx, now)
    }
}
