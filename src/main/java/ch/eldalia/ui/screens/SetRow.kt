/*
 * Pairs one SetView with a list of CopyEntity rows, kept together.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.repo.SetView

data class SetRow(
    val view: SetView,
    val copies: List<CopyEntity>,
)
