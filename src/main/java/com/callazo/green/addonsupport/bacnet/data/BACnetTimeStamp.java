package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable value class corresponding to BACnet TimeStamp.
 */
public class BACnetTimeStamp implements BACnetAny {
	
	/**
	 * BACnetTimeStamp is a CHOICE, indicating which of the below choices for this time stamp.
	 */
	public enum Choice { time, sequenceNumber, dateTime }
	
	
	@NotNull final private Choice choice;
	/**
	 * Typed by choice: BACnetTime for time, BACnetUnsigned for sequenceNumber, BACnetDateTime for
	 * dateTime.
	 */
	@NotNull final private Object data; // Either a BACnetTime, a BACnetUnsigned, or a BACnetDateTime, depending on the choice
	
	/**
	 * Creates a {@code BACnetTimeStamp} of type {@link Choice#dateTime} from a default {@link BACnetDateTime}.
	 */
	public BACnetTimeStamp() {
		// The no-argument form always gives a dateTime stamp.
		this(new BACnetDateTime());
	}
	
	/**
	 * Creates a {@code BACnetTimeStamp} of type {@link Choice#time}.
	 * @param time The BACnetTime data.
	 */
	public BACnetTimeStamp(@NotNull final BACnetTime time) {
		this.choice = Choice.time;
		this.data = time;
	}
	
	/**
	 * Creates a {@code BACnetTimeStamp} of type {@link Choice#sequenceNumber}.
	 * @param sequenceNumber The BACnetUnsigned data.
	 */
	public BACnetTimeStamp(@NotNull final BACnetUnsigned sequenceNumber) {
		this.choice = Choice.sequenceNumber;
		this.data = sequenceNumber;
	}
	
	/**
	 * Creates a {@code BACnetTimeStamp} of type {@link Choice#dateTime}.
	 * @param dateTime The BACnetDateTime data.
	 */
	public BACnetTimeStamp(@NotNull final BACnetDateTime dateTime) {
		this.choice = Choice.dateTime;
		this.data = dateTime;
	}
	
	
	/**
	 * Gets the type of data held.
	 * @return The type of data held.
	 */
	@NotNull
	public Choice getChoice() {
		return choice;
	}
	
	/**
	 * Gets the time time stamp, if it is one.
	 * @return The time time stamp.
	 * @throws UnsupportedOperationException if {@link #getChoice()} is not {@link Choice#time}.
	 */
	@NotNull
	public BACnetTime getTime() throws UnsupportedOperationException {
		// The choice is checked before the cast, so a mismatch raises
		// UnsupportedOperationException instead of ClassCastException.
		if (choice != Choice.time) {
			throw new UnsupportedOperationException("Choice is not of type time, cannot call getTime");
		}
		return ((BACnetTime) data);
	}
	
	/**
	 * Gets the sequence number time stamp, if it is one.
	 * @return The sequence number time stamp.
	 * @throws UnsupportedOperationException if {@link #getChoice()} is not {@link Choice#sequenceNumber}.
	 */
	@NotNull
	public BACnetUnsigned getSequenceNumber() throws UnsupportedOperationException {
		if (choice != Choice.sequenceNumber) {
			throw new UnsupportedOperationException("Choice is not of type sequenceNumber, cannot call getSequenceNumber");
		}
		return ((BACnetUnsigned) data);
	}
	
	/**
	 * Gets the date-time time stamp, if it is one.
	 * @return The date-time time stamp.
	 * @throws UnsupportedOperationException if {@link #getChoice()} is not {@link Choice#dateTime}.
	 */
	@NotNull
	public BACnetDateTime getDateTime() throws UnsupportedOperationException {
		if (choice != Choice.dateTime) {
			throw new UnsupportedOperationException("Choice is not of type dateTime, cannot call getDateTime");
		}
		return ((BACnetDateTime) data);
	}


	
	@Override
	public String toString() {
		return "BACnetTimeStamp{" +
				"choice=" + choice +
				", data=" + data +
				'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Uses instanceof, not a class match as the other value classes do, so a subclass instance
		// can equal a plain BACnetTimeStamp.
		if (!(o instanceof BACnetTimeStamp))
			return false;
		
		BACnetTimeStamp that = (BACnetTimeStamp) o;
		
		// The choice is compared first, so data of different kinds is never compared.
		if (choice != that.choice)
			return false;
		return data.equals(that.data);
	}
	
	@Override
	public int hashCode() {
		int result = choice.hashCode();
		result = 31 * result + data.hashCode();
		return result;
	}
}
