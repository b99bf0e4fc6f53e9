package ch.eldalia.ui.brix

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

import ch.eldalia.R

import kotlinx.coroutines.flow.MutableStateFlow

// Tout ce que Brix dit, et quand. Une seule adresse : on signale un moment.
object BrixCenter {
  // Une parole affichée : le moment, son détail, l'instant, et une graine
  // tirée de l'instant en secondes.
  data class Shown(val moment: BrixMoment, val detail: String?, val at: Long, val seed: Long)

  // La parole de Brix ouverte ; null quand rien n'est affiché.
  val current = MutableStateFlow<Shown?>(null)

  /**
   * These defaults hold until bind() reads the stored values.
   */
  val enabled = mutableStateOf(true)
  val wizardDone = mutableStateOf(true)

  private var app: android.content.Context? = null
  private fun prefs(): SharedPreferences? = app?.getSharedPreferences("brix", Context.MODE_PRIVATE)

  fun bind(ctx: android.content.Context) {
    // Keeps the application context, so this object holds no Activity.
    app = ctx.applicationContext
    // Before bind, prefs() is null, so signal and onAppStart return at once. A never-stored
    // wizard_done reads false here.
    val p = prefs() ?: return
    enabled.value = p.getBoolean("enabled", true)
    wizardDone.value = p.getBoolean("wizard_done", false)
  }

  fun setEnabled(on: Boolean) {
    enabled.value = on
    prefs()?.edit()?.putBoolean("enabled", on)?.apply()
  }

  fun setWizardDone(done: Boolean) {
    wizardDone.value = done
    prefs()?.edit()?.putBoolean("wizard_done", done)?.apply()
  }

  // Rien si Brix est désactivé ou mis en sourdine (« quiet ») ; le test de
  // cadence vit dans `BrixLogic`.
  fun signal(m: BrixMoment, detail: String? = null) {
    val pf = prefs() ?: return
    if (!enabled.value || pf.getBoolean("quiet", false)) return
    val now = System.currentTimeMillis()
    val last = pf.getLong("at_${m.name}", 0L)
    val lastAny = pf.getLong("at_any", 0L)
    if (!BrixLogic.allowed(m, last, lastAny, now)) return
    // Both stamps move only when a line is shown, so refused signals leave the cadence unchanged.
    pf.edit().putLong("at_${m.name}", now).putLong("at_any", now).apply()
    // The seed is the time in seconds, e.g. 90_500 ms gives 90.
    current.value = Shown(m, detail, now, now / 1000)
  }

  // Le bonjour, à chaque démarrage. Il note la première et la dernière
  // ouverture, puis choisit de quoi parler selon l'absence.
  fun onAppStart() {
    val pf = prefs() ?: return
    val now = System.currentTimeMillis()
    // Zero means never stored. The first start writes now, and later starts keep that value.
    val first = pf.getLong("first_open", 0L).takeIf { it > 0L } ?: now.also {
      pf.edit().putLong("first_open", it).apply()
    }
    // Read the previous start before overwriting it. It is recorded even while the wizard is
    // pending.
    val away = BrixLogic.daysAway(pf.getLong("last_open", 0L), now)
    pf.edit().putLong("last_open", now).apply()
    if (!wizardDone.value) return // tant que l'assistant n'est pas terminé, on se tait
    // 24 * 60 * 60 * 1000L is 86,400,000 ms, one day. MISSED is tested first and wins over TIP.
    when {
      // Une semaine d'absence ou plus : le nombre de jours part en détail.
      away >= 7 -> signal(BrixMoment.MISSED, away.toString())

      // Plus d'un jour depuis la première ouverture : un conseil.
      now - first > 24 * 60 * 60 * 1000L -> signal(BrixMoment.TIP)
    }
  }

  // On range sa parole : la bulle se défait.
  fun dismiss() {
    current.value = null
  }

  /**
   * TIP has eight lines, SYNC four, the rest three, so every moment gives a non-empty list.
   */
  fun lines(m: BrixMoment): List<Int> = when (m) {
    BrixMoment.SYNC -> listOf(
      R.string.brix_sync_1, R.string.brix_sync_2,
      R.string.brix_sync_3, R.string.brix_sync_4
    )
    BrixMoment.DEAL -> listOf(
      R.string.brix_deal_1, R.string.brix_deal_2, R.string.brix_deal_3
    )
    BrixMoment.RETIRING -> listOf(
      R.string.brix_retiring_1, R.string.brix_retiring_2, R.string.brix_retiring_3
    )
    BrixMoment.MISSED -> listOf(
      R.string.brix_missed_1, R.string.brix_missed_2, R.string.brix_missed_3
    )
    BrixMoment.BOUGHT -> listOf(
      R.string.brix_bought_1, R.string.brix_bought_2, R.string.brix_bought_3
    )
    BrixMoment.GIFT -> listOf(
      R.string.brix_gift_1, R.string.brix_gift_2, R.string.brix_gift_3
    )
    BrixMoment.TIP -> listOf(
      R.string.brix_tip_1, R.string.brix_tip_2, R.string.brix_tip_3, R.string.brix_tip_4,
      R.string.brix_tip_5, R.string.brix_tip_6, R.string.brix_tip_7, R.string.brix_tip_8
    )
  }
}
