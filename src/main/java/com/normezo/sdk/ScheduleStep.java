/*
 * Parses the allowed hours or weekdays once at construction and exposes them for the engine to
 * compare with the clock; toDayIndex converts Calendar's weekday to the step's numbering.
 */
package com.normezo.sdk;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * Limits a rule to some hours of the day (type 15, 0 to 23) or days of the week (type 16, 1 =
 * Monday to 7 = Sunday), listed comma-separated in param 14. No list means no limit.
 */
final class ScheduleStep extends Step {
	private final Collection<Integer> allowedValues = new HashSet<Integer>();
	private boolean validValues = true;

	ScheduleStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
		String values = getParam(PARAM_VALUES);
		if (values != null) {
			int min = type == 15 ? 0 : 1;
			int max = type == 15 ? 23 : 7;
			for (String value : values.split(",")) {
				try {
					int allowed = Integer.parseInt(value.trim());
					// Out-of-range values are still kept but make the whole step invalid: hours
					// "8, 25" keep 8 and 25 and isValid returns false.
					if (allowed < min || allowed > max) this.validValues = false;
					this.allowedValues.add(allowed);
				} catch (NumberFormatException e) {
					this.validValues = false;
				}
			}
		}
	}

	boolean isRestricted() {
		return !this.allowedValues.isEmpty();
	}

	Collection<Integer> getAllowedValues() {
		return this.allowedValues;
	}

	/**
	 * Calendar counts days from Sunday = 1; the steps count from Monday = 1.
	 */
	static int toDayIndex(int calendarDayOfWeek) {
		// Calendar.SUNDAY (1) gives 7, MONDAY (2) gives 1.
		return calendarDayOfWeek == Calendar.SUNDAY ? 7 : calendarDayOfWeek - 1;
	}

	@Override
	boolean isValid() {
		return this.validValues;
	}
}
