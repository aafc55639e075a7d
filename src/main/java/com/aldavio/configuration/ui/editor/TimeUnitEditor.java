/*
 * Edits a duration as a whole number plus a unit name by pairing a number spinner, built with the
 * 0 and 100000 bounds, with a combo box listing the unit display names, both held in the composite
 * editor's member map. set pushes a TimeUnit's time and unit into the two member editors, and get
 * reads them back into a new TimeUnit, using the default time or unit for any member that returns
 * something other than a Long or a String. TimeUnit converts between such pairs and seconds
 * through the enum's multipliers. main shows the editor in a frame with OK and CLEAR buttons for
 * manual testing.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

public class TimeUnitEditor extends CompositeEditor {
	
	/**
	 * Used as the log source when set rejects a value.
	 */
	private static String CLASS_NAME =  TimeUnitEditor.class.getName();
	public static String TIME_EDITOR_LABEL = "Time";
	public static String UNIT_EDITOR_LABEL = "Unit";
	
	private long defaultTime = 60;
	private String defaultUnit = "min";
	
	public static final long TIME_EDITOR_MIN_NUMBER = 0;
	public static final long TIME_EDITOR_MAX_NUMBER = 100000;
	
	/**
	 * The display name is the text the combo box lists and the string a TimeUnit stores, and the
	 * multiplier is the number of seconds in one of the unit (hrs 3600, millisec 0.001).
	 */
	public enum TIME_UNIT_ENUM {
		HOURS("hrs", 60*60), MINUTES("min", 60), SECONDS("sec", 1), MILLIS("millisec", 0.001);
		
		String displayName;
		double secondsMultiplier;
		
		TIME_UNIT_ENUM(String displayName, double multiplier) {
			this.displayName = displayName;
			this.secondsMultiplier = multiplier;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public Double getSecondsMultiplier() {
			return secondsMultiplier;
		}
		
		/**
		 * Matches the display name exactly and case-sensitively, and returns null when nothing
		 * matches (for example "minutes"); getSeconds uses the result without a null check, so a
		 * TimeUnit's unit must be one of these names.
		 */
		public static TIME_UNIT_ENUM getForUnit(String unit) {
			for (TIME_UNIT_ENUM each : values()) {
				if (each.getDisplayName().equals(unit))
					return each;
			}
			return null;
		}
		
		/**
		 * Names come out in declaration order (hrs, min, sec, millisec), and that is the order of
		 * the array the constructor passes to the combo box.
		 */
		public static List<String> getAll() {
			List<String> allUnits = new ArrayList<String>();
			for(TIME_UNIT_ENUM unit : values()) {
				allUnits.add(unit.getDisplayName());
			}
			return allUnits;
		}
	}
	
	/**
	 * Equality compares the stored time and unit string exactly, so 1 hrs and 60 min are not equal
	 * even though both give 3600 seconds.
	 */
	public static class TimeUnit implements Serializable {
		private long time = 60;
		private String unit = "min";
		
		public TimeUnit() {
			this(60, "min");
		}
		
		public TimeUnit(long time, String unit) {
			this.time = time;
			this.unit  = unit;
		}
		
		/**
		 * Picks the largest unit that divides the seconds evenly, trying hours before minutes:
		 * 7200 gives 2 hrs, 120 gives 2 min, and 90 gives 90 sec because 90 % 60 is 30; millisec
		 * is never chosen. Zero is handled first, since 0 % 3600 is 0 and would otherwise give 0
		 * hrs.
		 */
		public static TimeUnit getTimeUnitFromSeconds(long timeInSeconds) {
			if (timeInSeconds == 0) {
				return new TimeUnit(new Long(0), TIME_UNIT_ENUM.SECONDS.getDisplayName());
			}
			
			double hrsRemainder = timeInSeconds % TIME_UNIT_ENUM.HOURS.getSecondsMultiplier();
			double minsRemainder = timeInSeconds % TIME_UNIT_ENUM.MINUTES.getSecondsMultiplier();
			
			if (hrsRemainder == 0) {
				Double hrs = timeInSeconds / TIME_UNIT_ENUM.HOURS.getSecondsMultiplier();
				return new TimeUnit(hrs.longValue(), TIME_UNIT_ENUM.HOURS.getDisplayName());
			} else if (minsRemainder == 0) {
				Double mins = timeInSeconds / TIME_UNIT_ENUM.MINUTES.getSecondsMultiplier();
				return new TimeUnit(mins.longValue(), TIME_UNIT_ENUM.MINUTES.getDisplayName());
			} else {
				return new TimeUnit(timeInSeconds, TIME_UNIT_ENUM.SECONDS.getDisplayName());
			}
		}
		
		public void setTime(long time) {
			this.time  = time;
		}
		
		public void setUnit(String unit) {
			this.unit  = unit;
		}
		
		public long getTime() {
			return time;
		}
		
		public String getUnit() {
			return unit;
		}
		
		public String toString() {
			return time + " " + unit;
		}
		
		/**
		 * Multiplies the stored time by its unit's multiplier: 2 hrs gives 7200.0, and 500
		 * millisec gives 0.5.
		 */
		public double getSeconds() {
			long time = getTime();
			String unit = getUnit();
			final TIME_UNIT_ENUM timeUnitEnum = TIME_UNIT_ENUM.getForUnit(unit);
			return time * timeUnitEnum.getSecondsMultiplier();
		}
		
		public double getMinutes() {
			return getSeconds()/60;
		}
		
		public double getHours() {
			return getMinutes()/60;
		}
		
		/**
		 * longValue truncates toward zero after scaling by 1000, so 500 millisec gives 500 and 3
		 * sec gives 3000.
		 */
		public long getMilliSeconds() {
			return Double.valueOf(getSeconds()*1000).longValue();
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds the high and low 32 bits of the long together, so the hash uses the same two
			// fields that equals compares.
			result = prime * result + (int) (time ^ (time >>> 32));
			result = prime * result + ((unit == null) ? 0 : unit.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TimeUnit other = (TimeUnit) obj;
			if (time != other.time)
				return false;
			if (unit == null) {
				if (other.unit != null)
					return false;
			} else if (!unit.equals(other.unit))
				return false;
			return true;
		}
	}
	
	public TimeUnitEditor() {
		final NumberSpinnerEditor timeEditor= new NumberSpinnerEditor(TIME_EDITOR_MIN_NUMBER, TIME_EDITOR_MAX_NUMBER, 1L);
		List<String> allUnits = TIME_UNIT_ENUM.getAll();
		final ComboBoxEditor unitEditor  = new ComboBoxEditor(allUnits.toArray(new String[allUnits.size()]));
		
		// Both members go into the map under the label constants that set and get look them up by,
		// and the map is filled before createCompositeComponent is called.
		memberEditors = new HashMap<String, Editor>();
		memberEditors.put(TIME_EDITOR_LABEL, timeEditor);
		memberEditors.put(UNIT_EDITOR_LABEL, unitEditor);
		
		setShowEditorLabels(false);
		
		createCompositeComponent();
	}
	
	public void set(Object value) {
		// A null or wrongly typed value is only logged at debug level and leaves both member
		// editors unchanged.
		if (!(value instanceof TimeUnit)) {
			Log.debug(CLASS_NAME, "set", "Set called on composite editor with object of wrong type : " + value);
			return;
		}
		
		if (memberEditors == null) return;
		
		TimeUnit timeUnit = (TimeUnit)value;
		
		Editor timeEditor = memberEditors.get(TIME_EDITOR_LABEL);
		if (timeEditor != null)
			timeEditor.set(timeUnit.getTime());
		
		Editor unitEditor = memberEditors.get(UNIT_EDITOR_LABEL);
		if (unitEditor != null)
			unitEditor.set(timeUnit.getUnit());
	}
	
	public Object get() throws Exception {
		Editor timeEditor = memberEditors.get(TIME_EDITOR_LABEL);
		Editor unitEditor = memberEditors.get(UNIT_EDITOR_LABEL);
		
		// The defaults are used whenever a member returns null or another type, such as an Integer
		// from the spinner. The unit string is not checked against the enum.
		long time = getDefaultTime();
		String unit = getDefaultUnit();
		
		Object timeObj = timeEditor.get();
		Object unitObj = unitEditor.get();
		
		if (timeObj != null && timeObj instanceof Long) {
			time = ((Long)timeObj).longValue();
		}
		
		if (unitObj != null && unitObj instanceof String) {
			unit = (String)unitObj;
		}
		
		return new TimeUnit(time, unit);
	}
	
	public long getDefaultTime() {
		return defaultTime;
	}
	
	public String getDefaultUnit() {
		return defaultUnit;
	}

	public void setDefaultTime(long time) {
		this.defaultTime = time;
	}
	
	public void setDefaultUnit(String unit) {
		this.defaultUnit = unit;
	}
	
	/**
	 * OK shows get's toString, for example "60 min", in a message, and CLEAR calls the inherited
	 * clear.
	 */
	public static void main(String[] args) {
		final TimeUnitEditor timeUnitEditor= new TimeUnitEditor();
		
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());
		p.add(timeUnitEditor.getEditorComponent());
		
		final JButton okB = new JButton("OK");
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					Object obj = timeUnitEditor.get();
					if (obj != null) {
						UIUtils.showMessage(timeUnitEditor.get().toString(), timeUnitEditor.getEditorComponent());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		final JButton clearB = new JButton("CLEAR");
		clearB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timeUnitEditor.clear();
			}
		});
		
		p.add(okB);
		p.add(clearB);
		UIUtils.showInFrame("TestTimeUnitEditor", p);
	}

}
