/*
 * Records one source of a gallery figure, an owned set, a series variant or a loose figure, and
 * how many copies it contributes. The count is exposed through the shared abstract property.
 */
package ch.eldalia.data.repo

import ch.eldalia.data.db.LooseFigEntity

sealed class FigOrigin {
    abstract val count: Int

    data class FromSet(
        val setNum: String,
        val label: String,
        override val count: Int,
    ) : FigOrigin()

    data class Series(
        val setNum: String,
        val label: String,
        override val count: Int,
    ) : FigOrigin()

    data class Loose(
        val fig: LooseFigEntity,
        override val count: Int,
    ) : FigOrigin()
}
