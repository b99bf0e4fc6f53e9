package ch.eldalia.data.model

/** Condition exigée des éléments recherchés.
 *  N = neuf, U = d'occasion, X = indifférent. */
enum class WantedCondition(val code: String) {
    /**
     * Each code is one letter; ANY maps to X, not A.
     */
    NEW("N"), USED("U"), ANY("X")
}
