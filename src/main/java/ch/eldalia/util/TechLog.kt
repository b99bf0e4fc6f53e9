package ch.eldalia.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Technical log: one file per day in the app's private dir
 * (techlog/yyyy-MM-dd.log), kept [KEEP_DAYS] days.
 *
 * Levels: 1=simple … 4=trace, default 2=normal. A level above normal
 * reverts to normal after 24 h. Each day file is capped in size per level.
 */
object TechLog {
    private const val PREFS = "techlog"
    const val KEEP_DAYS = 30

    @Volatile private var appCtx: Context? = null
    /**
     * -1 means not loaded yet; level() reloads when the value is not positive.
     */
    @Volatile private var curLevel = -1
    @Volatile private var crashHooked = false

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Binds the app context (used by calls made without one), loads the
     *  level and installs the crash hook. */
    fun bind(context: Context) {
        // The application context is kept so that no Activity is held by this object.
        appCtx = context.applicationContext
        refresh(context)
        hookCrashes(context.applicationContext)
    }

    /** Root dir of the technical logs. */
    private fun dir(context: Context): java.io.File =
        java.io.File(context.filesDir, "techlog").apply { mkdirs() }

    /** Files by date ascending (self-describing names yyyy-MM-dd.log). */
    private fun files(context: Context): List<java.io.File> =
        dir(context).listFiles { f -> f.name.endsWith(".log") }
            ?.sortedBy { it.name } ?: emptyList()

    /** Current logging level (1=simple … 4=trace, default 2=normal). */
    fun level(context: Context): Int = curLevel.takeIf { it > 0 } ?: refresh(context)

    /** Reloads the level from the preferences, with 24 h auto-reversion
     *  to the normal level. */
    fun refresh(context: Context): Int {
        val p = prefs(context)
        var l = p.getInt("level", 2)
        var reverted = false
        // Only levels above normal expire. A missing "level_at" reads as 0, so such a level
        // reverts on its first load. The limit is 86,400,000 ms (24 h).
        if (l > 2 && System.currentTimeMillis() - p.getLong("level_at", 0L) > 24L * 3600_000L) {
            l = 2
            p.edit().putInt("level", 2).apply()
            reverted = true
        }
        curLevel = l
        // curLevel is set first, so this line's add() finds a loaded level instead of calling
        // refresh() again.
        if (reverted) tag(context, "journal", "niveau détaillé arrêté après 24 h, retour au niveau normal")
        return l
    }

    fun setLevel(context: Context, level: Int) {
        prefs(context).edit()
            .putInt("level", level.coerceIn(1, 4))
            .putLong("level_at", System.currentTimeMillis()).apply()
        // Out-of-range input is clamped, e.g. 7 becomes 4 and 0 becomes 1.
        curLevel = level.coerceIn(1, 4)
        tag(context, "journal", "niveau ${curLevel}")
    }

    fun tag(context: Context?, tag: String, message: String) = add(context, tag, message, "INFO")
    fun warn(context: Context?, tag: String, message: String) = add(context, tag, message, "WARN")
    fun error(context: Context?, tag: String, message: String) = add(context, tag, message, "ERROR")
    fun detail(context: Context?, tag: String, message: String) = add(context, tag, message, "DETAIL")
    fun trace(context: Context?, tag: String, message: String) = add(context, tag, message, "TRACE")

    /** Writes a line into the current day file (best effort). */
    @Synchronized
    fun add(context: Context?, tag: String, message: String, level: String) {
        // With no context passed and none bound, the line is dropped silently.
        val c = context?.applicationContext ?: appCtx ?: return
        try {
            val cur = level(c)
            if (!TechLogText.wanted(level, cur)) return
            // One Date feeds both the file name and the timestamp, so a line written around
            // midnight lands in the file matching its own time.
            val now = Date()
            // Daily cap depending on the level.
            val file = java.io.File(dir(c),
                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log")
            // The cap is checked before writing, so a file can end up one line past it. A higher
            // current level changes which cap applies.
            if (file.length() > TechLogText.dayCap(cur)) return
            // New day file: current header in '#'-prefixed lines.
            if (!file.exists()) file.appendText(
                header(c).lines().joinToString("\n") { "# $it" } + "\n")
            val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(now)
            file.appendText(TechLogText.line(ts, level, tag, message) + "\n")
            trimOld(c)
        } catch (_: Throwable) {}   // logging must never crash the app
    }

    /**
     * Records uncaught exceptions in the log (type, message, thread, memory,
     * stack trace), then hands them on to the previous handler.
     */
    private fun hookCrashes(context: Context) {
        // bind() may run more than once; the hook is installed only on the first call.
        if (crashHooked) return
        crashHooked = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                // The trace keeps at most 14 non-blank lines, then is cut to 1,800 characters, so
                // the log line stays bounded.
                val trace = Log.getStackTraceString(e).lines().filter { it.isNotBlank() }.take(14)
                    .joinToString(" ⏎ ") { it.trim() }
                add(context, "plantage", "${e.javaClass.simpleName} : ${e.message ?: ""} " +
                    "(fil ${thread.name}, ${memoryText()}) ⏎ " + trace.take(1800), "ERROR")
            } catch (_: Throwable) {}   // a crash handler must never itself crash
            // Handing on to the previous handler keeps the platform's normal crash behaviour after
            // logging.
            previous?.uncaughtException(thread, e)
        }
    }

    /** Light app memory figure (used MB / max MB), for crash lines. */
    fun memoryText(): String {
        val rt = Runtime.getRuntime()
        // 1048576 bytes is 1 MB. Integer division truncates, e.g. 1.9 MB shows as 1.
        val used = (rt.totalMemory() - rt.freeMemory()) / 1048576
        val max  = rt.maxMemory() / 1048576
        return "mémoire ${used} / ${max} Mo"
    }

    // ── Header ──

    /** Current header (the first lines of each day file), built on demand. */
    fun header(context: Context): String =
        "Brikothèque lot 79 (21.11.2026 16:25) · " +
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · " +
        "${Build.MANUFACTURER} ${Build.MODEL}\n" +
        (prefs(context).getString("header_extra", "") ?: "")

    /** Extra text appended to the header, kept in the preferences. */
    fun setHeaderExtra(context: Context, text: String) {
        prefs(context).edit().putString("header_extra", text).apply()
    }

    /** Deletes files older than KEEP_DAYS days (once per day, not on every line). */
    private fun trimOld(context: Context) {
        val p = prefs(context)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Called on every written line, but past this check it runs once per calendar day.
        if (p.getString("trim_day", "") == today) return
        val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
            Date(System.currentTimeMillis() - KEEP_DAYS * 86_400_000L))
        // yyyy-MM-dd names sort lexically in date order, so a string compare is enough. A file
        // dated exactly on the cutoff is kept.
        files(context).forEach { if (it.name.removeSuffix(".log") < cutoff) it.delete() }
        p.edit().putString("trim_day", today).apply()
    }

    // ── Reading ──────────────────────────────────────

    /** List of dates (newest first) that actually have a log. */
    fun days(context: Context): List<String> =
        files(context).map { it.name.removeSuffix(".log") }.reversed()

    /** A day's parsed entries, for UI display. */
    fun readDay(context: Context, day: String): List<TechLogText.Entry> {
        val f = java.io.File(dir(context), "$day.log")
        // A day without a file gives an empty list.
        return if (f.exists()) TechLogText.parse(f.readLines()) else emptyList()
    }

    /** Up to [count] warning/error lines, scanning day by day from the newest.
     *  Returned as a ready-to-display line: "dd.MM time  LEVEL  message". */
    fun recentImportant(context: Context, count: Int = 5): List<String> {
        val out = ArrayList<String>()
        for (day in days(context)) {        // newest first
            // Relies on names of the form yyyy-MM-dd: characters 8–9 are the day and 5–6 the
            // month.
            val dd = day.substring(8, 10); val mm = day.substring(5, 7)
            for (e in readDay(context, day)) {
                if (e.level != "WARN" && e.level != "ERROR") continue
                out.add("$dd.$mm ${e.time}  ${e.level}  ${e.text}")
                if (out.size >= count) return out
            }
        }
        return out
    }

    /** (number of files, total bytes). */
    fun summary(context: Context): Pair<Int, Long> {
        val fs = files(context)
        return fs.size to fs.fold(0L) { acc, f -> acc + f.length() }
    }

    /**
     * Full text: header + the N most recent days, newest day first,
     * each section introduced by its date, entries newest first.
     */
    fun text(context: Context, days: Int = KEEP_DAYS): String {
        val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date(System.currentTimeMillis() - (days.coerceAtLeast(1) - 1) * 86_400_000L))
        return buildString {
            append(header(context)).append("\n\n")
            append(files(context)
                .filter { it.name.removeSuffix(".log") >= cutoff }
                .reversed()   // most recent days first
                .joinToString("\n") {
                    "=== ${it.name.removeSuffix(".log")} ===\n" +
                        TechLogText.newestFirst(it.readText())
                })
        }
    }

    /**
     * Saves the text into the phone's visible Downloads folder
     * (Downloads/Eldalia_journal<_anonyme>_<date>.txt) through MediaStore.
     * Returns the file name, or null on failure.
     */
    fun exportToDownloads(context: Context, content: String, anonymized: Boolean): String? = try {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
        val fileName = "Eldalia_journal" +
            (if (anonymized) "_anonyme" else "") + "_$stamp.txt"
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                android.os.Environment.DIRECTORY_DOWNLOADS)
        }
        // MediaStore.Downloads and RELATIVE_PATH need API 29. A null insert yields null.
        val uri = context.contentResolver.insert(
            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return null
        context.contentResolver.openOutputStream(uri)?.use {
            it.write(content.toByteArray(Charsets.UTF_8))
        }
        fileName
    } catch (_: Exception) { null }

    // ── Upload support (throttled, files changed since last upload) ──────

    /**
     * Log files changed since their last recorded upload: each file remembers
     * the size uploaded, so a growing file or a new day is returned again.
     * Returns nothing within 10 min of the last upload unless [force].
     */
    fun pendingUploads(context: Context, force: Boolean = false): List<java.io.File> {
        val p = prefs(context)
        // 600,000 ms is 10 min.
        if (!force && System.currentTimeMillis() - p.getLong("upload_at", 0L) < 600_000L) return emptyList()
        // A never-uploaded file reads as -1, which no length matches, so new files are always
        // returned, empty ones included.
        return files(context).filter { p.getLong("len_${it.name}", -1L) != it.length() }
    }

    /** Records that [file] was uploaded at its current size. */
    fun markUploaded(context: Context, file: java.io.File) {
        // "upload_at" is refreshed per marked file, so the 10 min throttle counts from the last
        // file marked.
        prefs(context).edit()
            .putLong("len_${file.name}", file.length())
            .putLong("upload_at", System.currentTimeMillis()).apply()
    }

    /** A file's text with entries newest first. */
    fun newestFirstOf(file: java.io.File): String = TechLogText.newestFirst(file.readText())
}
