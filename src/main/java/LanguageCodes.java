/**
 * Two-letter upper-case codes for five languages, in fixed order.
 */
interface LanguageCodes {
    static final String[] LANGUAGE_CODES 	= {"EN", "FR", "DE", "ES", "IT"};
}
