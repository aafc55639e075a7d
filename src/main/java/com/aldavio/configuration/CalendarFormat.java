/*
 * Three choices of calendar display: date only, time only, or both.
 */
package com.aldavio.configuration;

public enum CalendarFormat {
	DATE_ONLY,
	TIME_ONLY,
	DATE_AND_TIME
}
