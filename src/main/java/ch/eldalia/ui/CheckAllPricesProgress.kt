package ch.eldalia.ui

import ch.eldalia.R

/** Vérification de TOUS les prix : affiche la progression. */
internal class CheckAllPricesProgress(
    private val viewModel: MainViewModel,
) {
    operator fun invoke(i: Int, total: Int) {
        // Zero-based i: i = 0, total = 5 shows 1 of 5.
        viewModel._busy.value = viewModel.str(R.string.busy_price_check_n, i + 1, total)
    }
}
