package ch.eldalia.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import ch.eldalia.R

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$UndoEditsKt` {
    /**
     * The AutoMirrored Undo icon flips in right-to-left layouts. Its description lets screen
     * readers announce the action.
     */
    internal val `lambda$_2055966894`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2055966894, false) @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Undo,
                contentDescription = stringResource(R.string.undo_edits)
            )
        } as Function2<Composer, Int, Unit>
}
