package com.aldavio.configuration.ui.table;

/**
 * Text helpers of the attributes table.
 */
public final class StringUtilities {

	private static final String DISPLAY_SEPARATOR = ", ";

	private StringUtilities() {
	}

	/**
	 * Joins the values of a multiple selection for display, skipping nulls: {"A", "B"} gives
	 * "A, B". A null or empty array gives "".
	 */
	public static String buildDisplayValue(String[] values) {
		if (values == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			if (value == null) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(DISPLAY_SEPARATOR);
			}
			builder.append(value);
		}
		return builder.toString();
	}
}
