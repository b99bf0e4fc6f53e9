package ch.eldalia.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ch.eldalia.R

/**
 * Both icons are tinted white instead of following the theme's content colour, so their look does
 * not change with the theme.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PhotoViewerKt` {
    internal val `lambda$_144409254`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-144409254, false) @Composable {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.close),
                tint = Color.White
            )
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_810872632`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-810872632, false) @Composable {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = stringResource(R.string.photo_delete),
                tint = Color.White
            )
        } as Function2<Composer, Int, Unit>
}
