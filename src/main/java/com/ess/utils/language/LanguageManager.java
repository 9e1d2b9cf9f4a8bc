package com.ess.utils.language;

import java.awt.Component;
import java.util.Locale;

/**
 * Picks the locale in which a program loads its resource bundles.
 */
public class LanguageManager {

	private static LanguageManager instance = new LanguageManager();

	public static LanguageManager getInstance() {
		return instance;
	}

	/**
	 * Returns the user's locale, the JVM's default, as user.language and user.country set it.
	 * This program offers no language chooser, so the parent and ask arguments are unused.
	 */
	public Locale getSelectedLocale(String bundleName, ClassLoader loader, Component parent,
									boolean ask) {
		return Locale.getDefault();
	}
}
