package com.aldavio.configuration.ui.table;

import java.util.Map;
import java.util.TreeMap;

/**
 * The validation failures of a table, at most one per cell, kept in row then column order.
 * Rows and columns are 0 based data indexes; the text shows rows 1 based.
 */
public class ValidationResult {

	private final Map<String, Failure> failures = new TreeMap<String, Failure>();

	private static class Failure {
		private final String columnName;
		private final String message;

		Failure(String columnName, String message) {
			this.columnName = columnName;
			this.message = message;
		}
	}

	/**
	 * Zero padded so the keys sort by row, then by column.
	 */
	private static String key(int row, int column) {
		return String.format("%09d:%09d", row, column);
	}

	public void clear() {
		failures.clear();
	}

	public boolean isSuccessful() {
		return failures.isEmpty();
	}

	/**
	 * Records the failure of a cell, replacing an earlier one of the same cell.
	 */
	public void addValidationFailure(int row, int column, String columnName, String message) {
		failures.put(key(row, column), new Failure(columnName, message));
	}

	public void removeValidationFailure(int row, int column, String columnName) {
		failures.remove(key(row, column));
	}

	/**
	 * @return the failure message of the cell, or null when the cell is valid
	 */
	public String getValidationFailure(int row, int column) {
		Failure failure = failures.get(key(row, column));
		return failure == null ? null : failure.message;
	}

	/**
	 * Adds all failures of the other result; null adds nothing.
	 */
	public void addAll(ValidationResult other) {
		if (other != null) {
			failures.putAll(other.failures);
		}
	}

	/**
	 * One line per failure, such as "Row 2, Exchange Name : Key must be unique".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, Failure> entry : failures.entrySet()) {
			int row = Integer.parseInt(entry.getKey().substring(0, entry.getKey().indexOf(':')));
			Failure failure = entry.getValue();
			if (builder.length() > 0) {
				builder.append("\n");
			}
			builder.append("Row ").append(row + 1).append(", ").append(failure.columnName).append(" : ")
					.append(failure.message == null ? "" : failure.message.trim());
		}
		return builder.toString();
	}
}
