package ch.eldalia.data.model

/** Champs couverts par le suivi de provenance et les verrous. */
enum class Field(val isPrice: Boolean = false, val technical: Boolean = false) {
    /**
     * Both flags default to false: not a price, not technical.
     */
    NAME, THEME, YEAR, PIECES, MINIFIGS, DESCRIPTION, IMAGE,
    /**
     * Positional true sets only isPrice; technical stays false, unlike the forecast prices.
     */
    RETAIL_PRICE(true), VALUE_NEW(true), VALUE_USED(true),
    RETIRED, EAN, EXIT_DATE, AVAILABILITY,
    NAME_FR, DESCRIPTION_FR,
    /** Technique (non éditable) : nombre de variantes d'un enrichissement multiple. */
    VARIANT_COUNT(technical = true),
    /** Technique : dernière langue d'affichage effectivement servie depuis les traductions. */
    DISPLAY_LANG(technical = true),
    /** Technique : prix cible vis-à-vis du marché. */
    TARGET_PRICE(isPrice = true, technical = true),
    /** Technique : projection de valeur neuf à 2 ans. */
    FORECAST_2Y(isPrice = true, technical = true),
    /** Technique : projection de valeur neuf à 5 ans. */
    FORECAST_5Y(isPrice = true, technical = true)
}
