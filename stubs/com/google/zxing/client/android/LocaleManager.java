package com.google.zxing.client.android;

import java.util.Currency;
import java.util.Locale;

/**
 * Replacement for the scanner library's locale helper: the currency symbol of a locale.
 */
public final class LocaleManager {

	private LocaleManager() {
	}

	public static String getCurrentSymbol(Locale locale) {
		return Currency.getInstance(locale).getSymbol(locale);
	}
}
