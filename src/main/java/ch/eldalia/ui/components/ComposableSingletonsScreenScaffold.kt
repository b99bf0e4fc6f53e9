package ch.eldalia.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import ch.eldalia.R

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ScreenScaffoldKt` {
    /**
     * Empty RowScope content, usable as the default for an actions row that shows nothing.
     */
    internal val `lambda$_1674182083`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1674182083, false) @Composable { _: RowScope ->
            // no-op
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Empty content for an optional slot left blank.
     */
    internal val `lambda$_2113217125`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2113217125, false) @Composable {
            // no-op
        } as Function2<Composer, Int, Unit>

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, so "back" always points toward the
     * reading start.
     */
    internal val `lambda$_439425232`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-439425232, false) @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back)
            )
        } as Function2<Composer, Int, Unit>
}
