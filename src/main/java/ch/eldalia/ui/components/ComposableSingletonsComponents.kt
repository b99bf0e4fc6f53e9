package ch.eldalia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ch.eldalia.R
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Each lambda captures nothing, so one shared instance can serve every call site. The unchecked
 * casts expose each lambda with the Composer and Int parameters it is invoked with.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ComponentsKt` {
    /**
     * The loading state shows only a surfaceVariant background with no indicator. The Box sets no
     * size, so its extent comes from the image slot's constraints.
     */
    internal val `lambda$1371310335`: Function4<SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading, Composer, Int, Unit> =
        composableLambdaInstance(1371310335, false) @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading ->
            Box(
                modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant)
            )
        } as Function4<SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading, Composer, Int, Unit>

    /**
     * The error state shows Placeholder with a bare Modifier, so any sizing comes from Placeholder
     * itself or its slot.
     */
    internal val `lambda$_550336119`: Function4<SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int, Unit> =
        composableLambdaInstance(-550336119, false) @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error ->
            Placeholder(Modifier)
        } as Function4<SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int, Unit>

    /**
     * The number passed first is this lambda's group key in the composition and should stay
     * distinct from every other key here.
     */
    internal val `lambda$_1524705093`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1524705093, false) @Composable {
            // The description comes from resources so screen readers announce the decrease action
            // in the user's language.
            Icon(
                imageVector = Icons.Filled.Remove,
                contentDescription = stringResource(R.string.decrease)
            )
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_64878876`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-64878876, false) @Composable {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = stringResource(R.string.increase)
            )
        } as Function2<Composer, Int, Unit>

    internal val `lambda$949802235`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(949802235, false) @Composable {
            Text(stringResource(R.string.yes))
        } as Function2<Composer, Int, Unit>

    internal val `lambda$1953883428`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1953883428, false) @Composable {
            Text(stringResource(R.string.no))
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_230392509`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-230392509, false) @Composable {
            Text(stringResource(R.string.unknown))
        } as Function2<Composer, Int, Unit>

    /**
     * Empty content for a slot that requires a composable but should show nothing.
     */
    internal val `lambda$721242810`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(721242810, false) @Composable {
            // no-op
        } as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver is unused. It only matches a row-based content slot's signature.
     */
    internal val `lambda$_65075173`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-65075173, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.cancel))
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$915392310`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(915392310, false) @Composable {
            Text(stringResource(R.string.choose_color))
        } as Function2<Composer, Int, Unit>

    internal val `lambda$329892293`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(329892293, false) @Composable {
            Text(stringResource(R.string.search))
        } as Function2<Composer, Int, Unit>

    internal val `lambda$1215347124`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1215347124, false) @Composable {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.clear_search)
            )
        } as Function2<Composer, Int, Unit>
}
