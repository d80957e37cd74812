/**
 * Picks the index of the first language code whose first two letters appear in the upper-cased
 * two-letter prefix of the microedition.locale property. A code can also match through its paired
 * alternate. The result is -1 when the property is absent or nothing matches.
 */
public final class LocaleMatcher {

	public static int detectLanguageIndex(String[] languageCodes) {

		int languageIndex = -1;

		String deviceLocale = System
				.getProperty("microedition.locale");

		System.out.println("language detect is:: " + deviceLocale);
		if (deviceLocale == null)
			return -1;

		String localePrefix = deviceLocale.toUpperCase().substring(0, 2);

		for (int i = 0; i < languageCodes.length; i++) {
			// Code letters are compared as given, so a lower-case code can match only through its
			// alternate, which is returned upper-cased.
			if (localePrefix.indexOf(languageCodes[i].substring(0, 2)) != -1) {
				languageIndex = i;
				break;
			}

			String alternateCode = getAlternateLanguage(
					languageCodes[i].substring(0, 2));
			if (!alternateCode.equals("")
					&& localePrefix.indexOf(alternateCode) != -1) {
				languageIndex = i;
				break;
			}
		}
		return languageIndex;
	}

	/**
	 * Pairs BR with PT, SP with ES, VI with VS and ZH with ZT, both ways.
	 */
	private static String getAlternateLanguage(String code) {
		String upperCode = code.toUpperCase();
		if (upperCode.equals("BR"))
			return "PT";
		if (upperCode.equals("PT"))
			return "BR";
		if (upperCode.equals("SP"))
			return "ES";
		if (upperCode.equals("ES"))
			return "SP";
		if (upperCode.equals("VI"))
			return "VS";
		if (upperCode.equals("VS"))
			return "VI";
		if (upperCode.equals("ZH"))
			return "ZT";
		if (upperCode.equals("ZT"))
			return "ZH";
		else
			return "";
	}
}
