/*
 * Gives every screen the same Material 3 frame: a top app bar whose title is cut to one line with
 * an ellipsis, optional actions on the right, and an optional floating button. The back arrow is
 * composed only when onBack is non-null, so a screen that passes nothing gets no navigation icon.
 * content must apply the PaddingValues it receives, or it is drawn under the bar.
 */
package ch.eldalia.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import ch.eldalia.R

/**
 * Cadre commun des écrans : barre du haut avec [title], flèche retour si [onBack] est donné,
 * [actions] à droite, bouton flottant [fab] ; [content] reçoit les marges du cadre.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    fab: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // With the empty defaults, actions and fab compose nothing, so the bar's right side and the
    // floating button slot stay empty.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    if (onBack != null) IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = actions,
            )
        },
        floatingActionButton = fab,
        content = content,
    )
}
