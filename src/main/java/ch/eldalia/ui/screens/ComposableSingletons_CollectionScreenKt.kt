package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Deselect
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ch.eldalia.R
import ch.eldalia.data.repo.PriceMask

/**
 * Every value here captures no local state, so one shared instance serves every composition
 * instead of a new lambda on each recomposition.
 */
object `ComposableSingletons$CollectionScreenKt` {

    internal val `lambda$-1931526286`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SelectAll,
            contentDescription = stringResource(R.string.select_all)
        )
    }

    internal val `lambda$656188827`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Deselect,
            contentDescription = stringResource(R.string.invert_selection)
        )
    }

    internal val `lambda$1838421562`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.EditNote,
            contentDescription = stringResource(R.string.bulk_actions)
        )
    }

    internal val `lambda$2133367282`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = stringResource(R.string.search)
        )
    }

    internal val `lambda$-1011767727`: @Composable () -> Unit = {
        Icon(
            imageVector = rouletteIcon,
            contentDescription = stringResource(R.string.roulette_title)
        )
    }

    internal val `lambda$138064560`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Face,
            contentDescription = stringResource(R.string.figs_title)
        )
    }

    /**
     * The icon shows the current state while the description names what a tap does, so hidden
     * prices read as "show prices".
     */
    internal val `lambda$1287896847`: @Composable () -> Unit = {
        if (PriceMask.hidden) {
            Icon(
                imageVector = Icons.Filled.VisibilityOff,
                contentDescription = stringResource(R.string.show_prices)
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Visibility,
                contentDescription = stringResource(R.string.hide_prices)
            )
        }
    }

    internal val `lambda$955132238`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CardGiftcard,
            contentDescription = stringResource(R.string.share_wish_title)
        )
    }

    internal val `lambda$248058371`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Sort,
            contentDescription = stringResource(R.string.sort)
        )
    }

    internal val `lambda$-707405875`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = stringResource(R.string.refresh_all)
        )
    }

    /**
     * The BoxScope receiver lets this fit a content slot typed as a BoxScope extension, which a
     * plain () -> Unit would not.
     */
    internal val `lambda$-622901594`: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Notifications,
            contentDescription = stringResource(R.string.alerts)
        )
    }

    internal val `lambda$-1617368974`: @Composable () -> Unit = {
        Text(stringResource(R.string.bulk_actions))
    }

    /**
     * A null description marks the icon as decorative, so screen readers skip it and only the text
     * label is announced.
     */
    internal val `lambda$-145090381`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.EditNote,
            contentDescription = null
        )
    }

    /**
     * Stacked with no spacing, the two icons take 22dp + 18dp = 40dp of height.
     */
    internal val `lambda$946157353`: @Composable () -> Unit = {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Filled.Add,
                contentDescription = stringResource(R.string.find_title),
                modifier = Modifier.size(22.dp)
            )
            // Only the icon above carries a description, so the pair is announced once.
            Icon(
                Icons.Filled.QrCode2,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
    }

    internal val `lambda$-1841338179`: @Composable () -> Unit = {
        Text(stringResource(R.string.search_hint))
    }

    internal val `lambda$2046968367`: @Composable () -> Unit = {
        Text(stringResource(R.string.filters_reset))
    }

    /**
     * Decorative, so only the reset text label is announced.
     */
    internal val `lambda$-1307573172`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.FilterAltOff,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda$-199466982`: @Composable () -> Unit = {
        Text(stringResource(R.string.incomplete))
    }

    internal val `lambda$1535951939`: @Composable () -> Unit = {
        Text(stringResource(R.string.filter_duplicates))
    }

    /**
     * The four "all" labels are identical but kept as separate values, so each caller holds its
     * own instance.
     */
    internal val `lambda$-766283173`: @Composable () -> Unit = {
        Text(stringResource(R.string.all))
    }

    internal val `lambda$-1238280582`: @Composable () -> Unit = {
        Text(stringResource(R.string.all))
    }

    internal val `lambda$1965057952`: @Composable () -> Unit = {
        Text(stringResource(R.string.all))
    }

    internal val `lambda$-1710277991`: @Composable () -> Unit = {
        Text(stringResource(R.string.all))
    }

    /**
     * The same footer appears in grid and list layouts, and the receiver types differ, so one
     * lambda cannot serve both.
     */
    internal val `lambda$740526934`: @Composable LazyGridItemScope.() -> Unit = {
        HomeVersion()
    }

    internal val `lambda$1457009904`: @Composable LazyItemScope.() -> Unit = {
        HomeVersion()
    }
}
