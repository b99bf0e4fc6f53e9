/*
 * Callable object that returns the series number plus the part number.
 */
package ch.eldalia.data.repo

object GuessSeriesNumberSumA : (Int, Int) -> Int {
    override operator fun invoke(seriesNumber: Int, partNumber: Int): Int {
        return seriesNumber + partNumber
    }
}
