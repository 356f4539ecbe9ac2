package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable value class corresponding to a BACnet SpecialEvent.
 */
public final class BACnetSpecialEvent implements BACnetAny {
	
	/**
	 * Which of the two choices for the `period` datum is represented.
	 */
	public enum PeriodChoice { period, periodReference }
	
	
	@NotNull private final PeriodChoice periodChoice;
	/**
	 * Holds a BACnetCalendarEntry exactly when periodChoice is period, and a
	 * BACnetObjectIdentifier when it is periodReference; the typed getters cast on that pairing.
	 */
	@NotNull private final Object period; // Either a BACnetCalendarEntry or a BACnetObjectIdentifier
	@NotNull private final BACnetList<BACnetTimeValue> timeValues;
	@NotNull private final BACnetUnsigned eventPriority;
	
	/**
	 * Constructs a {@code BACnetSpecialEvent} using {@link PeriodChoice#period} for the `period` datum.
	 * @param period The value of the `period` datum.
	 * @param timeValues The value of the `listOfTimeValues` datum.
	 * @param eventPriority The value of the `eventPriority` datum.
	 */
	public BACnetSpecialEvent(
			@NotNull final BACnetCalendarEntry period,
			@NotNull final BACnetList<BACnetTimeValue> timeValues,
			@NotNull final BACnetUnsigned eventPriority
	) {
		// Each constructor sets periodChoice to match the static type of its argument, so the
		// casts in the getters cannot fail.
		this.periodChoice = PeriodChoice.period;
		this.period = period;
		this.timeValues = timeValues;
		this.eventPriority = eventPriority;
	}
	
	/**
	 * Constructs a {@code BACnetSpecialEvent} using {@link PeriodChoice#periodReference} for the `period` datum.
	 * @param periodReference The value of the `period` datum.
	 * @param timeValues The value of the `listOfTimeValues` datum.
	 * @param eventPriority The value of the `eventPriority` datum.
	 */
	public BACnetSpecialEvent(
			@NotNull final BACnetObjectIdentifier periodReference,
			@NotNull final BACnetList<BACnetTimeValue> timeValues,
			@NotNull final BACnetUnsigned eventPriority
	) {
		this.periodChoice = PeriodChoice.periodReference;
		this.period = periodReference;
		this.timeValues = timeValues;
		this.eventPriority = eventPriority;
	}
	
	
	/**
	 * Gets which of the two choices was used for the `period` datum.
	 * @return Which of the two choices was used for the `period` datum.
	 */
	@NotNull
	public PeriodChoice getPeriodChoice() {
		return periodChoice;
	}
	
	/**
	 * Gets the `period` datum, if it was of type {@link BACnetCalendarEntry}.
	 * @return The `period` datum.
	 * @throws UnsupportedOperationException if {@link #getPeriodChoice()} is not {@link PeriodChoice#period}.
	 */
	@NotNull
	public BACnetCalendarEntry getPeriod() throws UnsupportedOperationException {
		// Guards the cast below; asking for the wrong choice fails with
		// UnsupportedOperationException rather than ClassCastException.
		if (periodChoice != PeriodChoice.period) {
			throw new UnsupportedOperationException("PeriodChoice is not of type period, cannot call getPeriod");
		}
		return (BACnetCalendarEntry) period;
	}
	
	/**
	 * Gets the `period` datum, if it was of type {@link BACnetObjectIdentifier}.
	 * @return The `period` datum.
	 * @throws UnsupportedOperationException if {@link #getPeriodChoice()} is not {@link PeriodChoice#periodReference}.
	 */
	@NotNull
	public BACnetObjectIdentifier getPeriodReference() throws UnsupportedOperationException {
		if (periodChoice != PeriodChoice.periodReference) {
			throw new UnsupportedOperationException("PeriodChoice is not of type periodReference, cannot call getPeriodReference");
		}
		return (BACnetObjectIdentifier) period;
	}

	/**
	 * Gets the `listOfTimeValues` datum.
	 * @return The `listOfTimeValues` datum.
	 */
	@NotNull
	public BACnetList<BACnetTimeValue> getTimeValues() {
		return timeValues;
	}

	/**
	 * Gets the `eventPriority` datum.
	 * @return The `eventPriority` datum.
	 */
	@NotNull
	public BACnetUnsigned getEventPriority() {
		return eventPriority;
	}
	
	
	@Override
	public String toString() {
		return "BACnetSpecialEvent{" +
				"periodChoice=" + periodChoice +
				", period=" + period +
				", timeValues=" + timeValues +
				", eventPriority=" + eventPriority +
				'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		BACnetSpecialEvent that = (BACnetSpecialEvent) o;
		
		// The choice is compared before period, so the two kinds of period value are never
		// compared with each other.
		if (periodChoice != that.periodChoice) return false;
		if (!period.equals(that.period)) return false;
		if (!eventPriority.equals(that.eventPriority)) return false;
		return timeValues.equals(that.timeValues);
	}
	
	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, so equal events hash alike.
		int result = periodChoice.hashCode();
		result = 31 * result + period.hashCode();
		result = 31 * result + timeValues.hashCode();
		result = 31 * result + eventPriority.hashCode();
		return result;
	}
}
