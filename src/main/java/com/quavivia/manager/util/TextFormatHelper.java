package com.quavivia.manager.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TextFormatHelper {

	/**
	 * English symbols keep the "." decimal and "," grouping on any device locale, e.g. 1234.5
	 * formats as "$1,234.50".
	 */
	private static final DecimalFormat DOLLAR_FORMAT = new DecimalFormat("$#,##0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	private TextFormatHelper() {}
	
	public static String formatToDollarString(double value) {
		return DOLLAR_FORMAT.format(value);
	}
	
	public static String formatToDollarString(long value) {
		return DOLLAR_FORMAT.format(value);
	}

	/**
	 * Reads a number field's digits. Digits too many for an int read as Integer.MAX_VALUE, so a
	 * range check rejects them like any other value that is too large.
	 */
	public static int parseDigits(String digits) {
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
	
}
