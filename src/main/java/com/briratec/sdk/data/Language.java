package com.briratec.sdk.data;

/**
 * The language the tracker shows its text in, with the ISO language and country it stands for.
 */
public enum Language {
    BRIRATEC_LANG_ENGLISH_US("en", "US"),
    BRIRATEC_LANG_ENGLISH_UK("en", "GB"),
    BRIRATEC_LANG_SPANISH("es", null),
    BRIRATEC_LANG_FRENCH("fr", null),
    BRIRATEC_LANG_GERMAN("de", null);

    private final String language;
    private final String country;

    Language(String language, String country) {
        this.language = language;
        this.country = country;
    }

    /**
     * An entry for the exact language and country wins, then the first entry for the language
     * alone, for example "en"/"AU" gives BRIRATEC_LANG_ENGLISH_US. A language the tracker does not
     * have gives BRIRATEC_LANG_ENGLISH_US.
     */
    public static Language getLanguageFromIso(String language, String country) {
        Language sameLanguage = null;
        for (Language lang : values()) {
            if (lang.language.equalsIgnoreCase(language)) {
                if (lang.country != null && lang.country.equalsIgnoreCase(country)) {
                    return lang;
                }
                if (sameLanguage == null) {
                    sameLanguage = lang;
                }
            }
        }
        return sameLanguage != null ? sameLanguage : BRIRATEC_LANG_ENGLISH_US;
    }
}
