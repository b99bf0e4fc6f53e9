package ch.eldalia.work

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Le widget d'accueil de Brix : le rendu passe par [BrixWidgets]. */
class BrixWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = BrixWidgets.request(ctx)

    // Dernier widget retiré.
    override fun onDisabled(ctx: Context) = BrixWidgets.cancel(ctx)
}
