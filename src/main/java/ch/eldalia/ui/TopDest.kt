package ch.eldalia.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** Destination de premier niveau : route, libellé et icône. */
internal data class TopDest(val route: String, @StringRes val label: Int, val icon: ImageVector)
