/*
 * Checks TimeUnit conversions in both directions. getTimeUnitFromSeconds should pick hours,
 * minutes or seconds for a count of seconds, and getSeconds should turn milliseconds into
 * fractional seconds. Results are printed, and the assert checks run only when the JVM has
 * assertions enabled.
 */
package com.aldavio.configuration.test;

import com.aldavio.configuration.ui.editor.TimeUnitEditor;
import com.aldavio.configuration.ui.editor.TimeUnitEditor.TIME_UNIT_ENUM;
import com.aldavio.configuration.ui.editor.TimeUnitEditor.TimeUnit;

public class TestTimeUnitConversions {

	public static void main(String[] args) {
		testTimeUnitCreator();
	}

	public static void testTimeUnitCreator(){

		long fourHoursInSeconds = 4 * 60 * 60;
		TimeUnit fourHrsTimeUnit = TimeUnitEditor.TimeUnit.getTimeUnitFromSeconds(fourHoursInSeconds);
		System.out.println("4 Hrs Time Unit : "+fourHrsTimeUnit);
		assert fourHrsTimeUnit.getTime() == 4 && fourHrsTimeUnit.getUnit().equals(TIME_UNIT_ENUM.HOURS.getDisplayName());

		long ninetyMinutesInSeconds = 90 * 60;
		// 90 minutes (5400 s) is expected to stay in minutes rather than become 1.5 hours, so only
		// whole hours should map to hours.
		TimeUnit ninetyMinsTimeUnit =  TimeUnitEditor.TimeUnit.getTimeUnitFromSeconds(ninetyMinutesInSeconds);
		System.out.println("90 Mins Time Unit : "+ninetyMinsTimeUnit);
		assert ninetyMinsTimeUnit.getTime() == 90 && ninetyMinsTimeUnit.getUnit().equals(TIME_UNIT_ENUM.MINUTES.getDisplayName());


		long fiftySeconds = 50;
		TimeUnit fiftySecsTimeUnit =  TimeUnitEditor.TimeUnit.getTimeUnitFromSeconds(fiftySeconds);
		System.out.println("50 Secs Time Unit : "+fiftySecsTimeUnit);
		assert fiftySecsTimeUnit.getTime() == 50 && fiftySecsTimeUnit.getUnit().equals(TIME_UNIT_ENUM.SECONDS.getDisplayName());

		TimeUnit hundredMilliSecTimeUnit = new TimeUnit(100,TIME_UNIT_ENUM.MILLIS.getDisplayName());
		System.out.println("Seconds from 100 Millisec Time Unit : "+hundredMilliSecTimeUnit.getSeconds());
		// 100 ms is expected to give 0.1 s.
		assert  hundredMilliSecTimeUnit.getSeconds() == 0.1 ;

	}

}
