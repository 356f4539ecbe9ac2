package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRuleFactory;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable value class corresponding to a BACnet Time.
 */
public final class BACnetTime implements BACnetAny {
	
	@NotNull private final TimeRule timeRule;
	
	/**
	 * Constructs a {@code BACnetTime} from the time right now.
	 */
	public BACnetTime() {
		this(new TimeRuleFactory().create(new Date()));
	}
	
	/**
	 * Constructs a {@code BACnetTime} from the given {@link Date}.
	 * @param time The {@code Date} from which to create a {@code BACnetTime}.
	 */
	public BACnetTime(@NotNull final Date time) {
		this(new TimeRuleFactory().create(time));
	}
	
	/**
	 * Constructs a {@code BACnetTime} from the given {@link Calendar}.
	 * @param cal The {@code Calendar} from which to create a {@code BACnetTime}.
	 */
	public BACnetTime(@NotNull final Calendar cal) {
		this(new TimeRuleFactory().create(cal));
	}
	
	/**
	 * Constructs a {@code BACnetTime} using the specified value for {@link #getTimeRule()}.
	 * @param timeRule The specified value for {@link #getTimeRule()}.
	 */
	public BACnetTime(@NotNull final TimeRule timeRule) {
		this.timeRule = timeRule;
	}
	
	/**
	 * Gets the {@link TimeRule} that was used to construct this time.
	 * @return The {@link TimeRule} that was used to construct this time.
	 */
	@NotNull
	public TimeRule getTimeRule() {
		return timeRule;
	}
	
	/**
	 * Tests if this is a {@link SimpleTime}.
	 * @return Whether this is a {@code SimpleTime}.
	 */
	public boolean isSimpleTime() {
		return timeRule.isSimpleTime();
	}
	
	/**
	 * Tests if this time is valid, i.e. every fixed field is within its range.
	 * @return Whether this time is valid.
	 */
	public boolean isValid() {
		// Only FIXED fields are range-checked; a field under any other rule is valid whatever
		// number it holds.
		if (timeRule.getHourRule() == AnyRule.FIXED && (timeRule.getHour() < 0 || timeRule.getHour() > 23)) {
			return false;
		}
		if (timeRule.getMinuteRule() == AnyRule.FIXED && (timeRule.getMinute() < 0 || timeRule.getMinute() > 59)) {
			return false;
		}
		// Seconds stop at 59, so a value of 60 counts as invalid.
		if (timeRule.getSecondRule() == AnyRule.FIXED && (timeRule.getSecond() < 0 || timeRule.getSecond() > 59)) {
			return false;
		}
		if (timeRule.getHundredthRule() == AnyRule.FIXED && (timeRule.getHundredth() < 0 || timeRule.getHundredth() > 99)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Converts this time to a {@link Date}.
	 * @return This time as a {@code Date}.
	 * @throws UnsupportedOperationException If this is not a {@link SimpleTime}.
	 */
	@NotNull
	public Date asDate() throws UnsupportedOperationException {
		// Fails with UnsupportedOperationException when the rule is not a simple time.
		return timeRule.toSimpleTime().toDate();
	}

	/**
	 * Converts this time to a {@link Calendar}.
	 * @return This time as a {@code Calendar}.
	 * @throws UnsupportedOperationException If this is not a {@link SimpleTime}.
	 */
	@NotNull
	public Calendar asCalendar() throws UnsupportedOperationException {
		return timeRule.toSimpleTime().toCalendar();
	}
	
	
	@Override
	public String toString() {
		return "BACnetTime{" +
				"timeRule=" + timeRule +
				'}';
	}
	
	@Override
	public boolean equals(Object o) {
		// True for the same instance, or for another BACnetTime of exactly this class whose
		// TimeRule is equal.
		return (this == o)
				|| (!((o == null) || (getClass() != o.getClass())) && timeRule.equals(((BACnetTime) o).timeRule));
	}
	
	@Override
	public int hashCode() {
		return timeRule.hashCode();
	}
}
