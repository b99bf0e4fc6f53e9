/*
 * Builds a wishlist PDF off the main thread and offers it to other apps through the system share
 * chooser. The busy flag stays set while the PDF is built. A failure is reported through the view
 * model's message and nothing is shared.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import ch.eldalia.R
import ch.eldalia.ui.MainViewModel
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareWishlistPdf(
    ctx: Context, busy: MutableState<Boolean>, cur: String,
    title: MutableState<String>, intro: MutableState<String>, selected: List<WishRow>,
    showLego: MutableState<Boolean>, hideLego: MutableState<Set<String>>,
    showShop: MutableState<Boolean>, hideShop: MutableState<Set<String>>,
    vm: MainViewModel
) {
    busy.value = true
    // The footer carries today's date in the default locale's date format and is resolved before
    // the build starts.
    val footer = ctx.getString(R.string.share_wish_footer, DateFormat.getDateInstance().format(Date()))
    // Any exception from the IO-dispatched build becomes a failure result instead of leaving this
    // function.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            buildWishlistPdf(ctx, cur, footer, title, intro, selected,
                showLego, hideLego, showShop, hideShop)
        }
    }
    result.onFailure { vm.message(ctx.getString(R.string.msg_error, it.message ?: it.javaClass.simpleName)) }
    val file = result.getOrNull()
    // Busy is cleared on both success and failure, before the chooser opens.
    busy.value = false
    if (file != null) {
        // FileProvider turns the file into a content URI under the authority formed from the
        // package name plus ".files".
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        // The read grant lets the chosen app open the URI, and the subject uses the current title.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, title.value)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                null,
            )
        )
    }
}
