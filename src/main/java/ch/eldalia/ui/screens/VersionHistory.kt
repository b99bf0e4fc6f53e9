/*
 * Keeps a fixed change-log list and decides which of its entries matches an installed lot label.
 * Each entry pairs a lot label and a date text with a string resource ID. isInstalled reduces the
 * installed label to its leading digits through base and compares that with an entry's lot. Only
 * numbered entries can ever match.
 */
package ch.eldalia.ui.screens

import ch.eldalia.R

object VersionHistory {
    /**
     * lot is empty for the unnumbered entries. date is display text and may hold a range joined by
     * an en dash. text is a string resource ID, not literal text.
     */
    data class Entry(val lot: String, val date: String, val text: Int)

    /**
     * Nothing in this object sorts the list, so its declared order is the only order it has:
     * highest lot first, unnumbered entries last.
     */
    val entries = listOf(
        Entry("79", "21.11.2026", R.string.hist_79),
        Entry("78", "21.11.2026", R.string.hist_78),
        Entry("77", "21.11.2026", R.string.hist_77),
        Entry("76", "21.11.2026", R.string.hist_76),
        Entry("75", "21.11.2026", R.string.hist_75),
        Entry("74", "20.11.2026", R.string.hist_74),
        Entry("73", "20.11.2026", R.string.hist_73),
        Entry("72", "20.11.2026", R.string.hist_72),
        Entry("71", "20.11.2026", R.string.hist_71),
        Entry("70", "20.11.2026", R.string.hist_70),
        Entry("69", "20.11.2026", R.string.hist_69),
        Entry("68", "20.11.2026", R.string.hist_68),
        Entry("67", "20.11.2026", R.string.hist_67),
        Entry("66", "20.11.2026", R.string.hist_66),
        Entry("65", "19.11.2026", R.string.hist_65),
        Entry("64", "19.11.2026", R.string.hist_64),
        Entry("63", "19.11.2026", R.string.hist_63),
        Entry("62", "19.11.2026", R.string.hist_62),
        Entry("61", "18.11.2026", R.string.hist_61),
        Entry("60", "17.11.2026", R.string.hist_60),
        Entry("59", "17.11.2026", R.string.hist_59),
        Entry("58", "17.11.2026", R.string.hist_58),
        Entry("57", "17.11.2026", R.string.hist_57),
        Entry("56", "16.11.2026", R.string.hist_56),
        Entry("55", "16.11.2026", R.string.hist_55),
        Entry("54", "16.11.2026", R.string.hist_54),
        Entry("53", "16.11.2026", R.string.hist_53),
        Entry("52", "16.11.2026", R.string.hist_52),
        Entry("51", "14.11.2026", R.string.hist_51),
        Entry("50", "14.11.2026", R.string.hist_50),
        Entry("49", "14.11.2026", R.string.hist_49),
        Entry("48", "14.11.2026", R.string.hist_48),
        Entry("47", "14.11.2026", R.string.hist_47),
        Entry("46", "14.11.2026", R.string.hist_46),
        Entry("45", "14.11.2026", R.string.hist_45),
        Entry("44", "13.11.2026", R.string.hist_44),
        Entry("43", "13.11.2026", R.string.hist_43),
        Entry("42", "13.11.2026", R.string.hist_42),
        Entry("41", "12.11.2026", R.string.hist_41),
        Entry("40", "12.11.2026", R.string.hist_40),
        Entry("39", "11.11.2026", R.string.hist_39),
        // ältere Einträge ohne Versionsnummer
        Entry("", "02.11.2026", R.string.hist_e11),
        Entry("", "01.11.2026", R.string.hist_e10),
        Entry("", "30\u201331.10.2026", R.string.hist_e9),
        Entry("", "27\u201330.10.2026", R.string.hist_e8),
        Entry("", "26.10.2026", R.string.hist_e7),
        Entry("", "24\u201325.10.2026", R.string.hist_e6),
        Entry("", "20\u201323.10.2026", R.string.hist_e5),
        Entry("", "17.10.2026", R.string.hist_e4),
        Entry("", "16.10.2026", R.string.hist_e3),
        Entry("", "15.10.2026", R.string.hist_e2),
    )

    /**
     * Keeps only the leading digits. "79b" gives "79", while "b79" and "" both give "", because
     * takeWhile stops at the first non-digit.
     */
    fun base(lot: String): String = lot.takeWhile { it.isDigit() }

    /**
     * The default installed value equals the first entry's lot. Installed "79-rc" reduces to "79"
     * and matches Entry("79", …). Installed "x" reduces to "", which matches nothing, because the
     * isNotEmpty check rules out the unnumbered entries. Matching is plain string equality, so
     * "079" never matches "79".
     */
    fun isInstalled(e: Entry, installed: String = "79"): Boolean =
        e.lot.isNotEmpty() && e.lot == base(installed)
}
