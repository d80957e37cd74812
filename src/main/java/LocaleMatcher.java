public final class LocaleMatcher {

	/**
	 * Returns the index of the first entry whose two-letter code, or its paired alternate code,
	 * appears in the device locale; -1 if no entry matches or the locale property is missing.
	 * Every entry must be at least 2 characters long, and the locale too.
	 */
	public static int detectLanguageIndex(String[] sa_lang) {

		int language_index = -1;

		String s_device_language = System
				.getProperty("microedition.locale");

		System.out.println("language detect is:: " + s_device_language);
		if (s_device_language == null)
			return -1;

		String s_language = s_device_language.toUpperCase().substring(0, 2);

		for (int i_count = 0; i_count < sa_lang.length; i_count++) {
			if (s_language.indexOf(sa_lang[i_count].substring(0, 2)) != -1) {
				language_index = i_count;
				break;
			}

			String s_lang_alter = getAlternateLanguage(
					sa_lang[i_count].substring(0, 2));
			if (!s_lang_alter.equals("")
					&& s_language.indexOf(s_lang_alter) != -1) {
				language_index = i_count;
				break;
			}
		}
		return language_index;
	}

	/**
	 * Maps each code to its paired alternate code in both directions; an unlisted code gives an
	 * empty string, which detectLanguageIndex skips.
	 */
	private static String getAlternateLanguage(String s) {
		String s_lang = s.toUpperCase();
		if (s_lang.equals("BR"))
			return "PT";
		if (s_lang.equals("PT"))
			return "BR";
		if (s_lang.equals("SP"))
			return "ES";
		if (s_lang.equals("ES"))
			return "SP";
		if (s_lang.equals("VI"))
			return "VS";
		if (s_lang.equals("VS"))
			return "VI";
		if (s_lang.equals("ZH"))
			return "ZT";
		if (s_lang.equals("ZT"))
			return "ZH";
		else
			return "";
	}
}
