/*
 * Renders the body of an order card from a BlOrder and an optional OrderCheck as a column of three
 * rows: store and date, the order summary line, then status pills. Each instance is built with
 * both values and invoked inside a composable scope; it keeps no state of its own, so new values
 * mean a new instance.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.net.BlOrder
import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.ui.components.Pill
import ch.eldalia.ui.theme.StatusColors

/**
 * Corps d’une carte de commande : magasin, date, ligne de commande, puis des pills
 * si disponibles : statut commande, progression du contrôle (X/Y), et "dans le lot en vrac".
 */
internal class OrdersScreenCardContent(
    private val order: BlOrder,
    private val check: OrderCheck?,
)
{
    @Composable
    operator fun invoke()
    {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text(
                    order.store_name ?: order.seller_name ?: "",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Keeps at most the first ten characters of the order date and shows an empty text
                // when it is null.
                Text(
                    (order.date_ordered ?: "").take(10),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Missing counts show as 0. The total suffix is added only when grand_total is
            // non-null; with grand_total 12.5 and no currency code it becomes " · 12.5 ", with a
            // trailing space.
            Text(
                stringResource(
                    R.string.order_line,
                    order.order_id, order.unique_count ?: 0, order.total_count ?: 0,
                ) + order.cost?.grand_total?.let
                { " · $it ${order.cost?.currency_code ?: ""}"}.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                // The status is lowercased, then its first character uppercased, so "SHIPPED"
                // shows as "Shipped".
                order.status?.let {
                    Pill(
                        it.lowercase()
                            .replaceFirstChar
                            { c -> c.uppercase() },
                        MaterialTheme.colorScheme.outline,
                    )
                }
                when {
                    // This when has no else, so a check that exists but has not started shows no
                    // control pill.
                    check == null -> Unit
                    // This case must come before the plain started case, which would otherwise
                    // also match a completed check.
                    check.started && check.allOk -> Pill(
                        stringResource(R.string.order_ok), StatusColors.built
                    )

                    check.started -> Pill(
                        stringResource(R.string.order_progress, check.counted, check.expected),
                        StatusColors.warning
                    )
                }
                // Checked outside the when, so the loose pill can appear beside either control
                // pill, or alone.
                if (check?.addedToLoose == true)
                {
                    Pill(
                        stringResource(R.string.order_in_loose),
                        StatusColors.boxed,
                    )
                }
            }
        }
    }
}
