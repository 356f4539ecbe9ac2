/*
 * Holds four independent status flags as an immutable value. The constructor sets them once and
 * the getters read them back. Two instances are equal exactly when all four flags match, and the
 * hash mixes the same four flags.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * An immutable value class corresponding to a BACnet StatusFlags.
 */
public final class BACnetStatusFlags implements BACnetAny {
	
	private final boolean inAlarm;
	private final boolean fault;
	private final boolean overridden;
	private final boolean outOfService;

	public BACnetStatusFlags(boolean inAlarm, boolean fault, boolean overridden, boolean outOfService) {
		this.inAlarm = inAlarm;
		this.fault = fault;
		this.overridden = overridden;
		this.outOfService = outOfService;
	}

	public boolean isInAlarm() {
		return inAlarm;
	}

	public boolean isFault() {
		return fault;
	}

	public boolean isOverridden() {
		return overridden;
	}

	public boolean isOutOfService() {
		return outOfService;
	}
	
	
	@Override
	public String toString() {
		return "BACnetStatusFlags{" +
				"inAlarm=" + inAlarm +
				", fault=" + fault +
				", overridden=" + overridden +
				", outOfService=" + outOfService +
				'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		BACnetStatusFlags that = (BACnetStatusFlags) o;
		
		if (fault != that.fault) return false;
		if (inAlarm != that.inAlarm) return false;
		if (outOfService != that.outOfService) return false;
		return overridden == that.overridden;
	}
	
	@Override
	public int hashCode() {
		// Each flag adds 0 or 1 to a base-31 polynomial in the order inAlarm, fault, overridden,
		// outOfService. For example, only inAlarm true gives 1, 31, 961, 29791, while only
		// outOfService true gives 1.
		int result = (inAlarm ? 1 : 0);
		result = 31 * result + (fault ? 1 : 0);
		result = 31 * result + (overridden ? 1 : 0);
		result = 31 * result + (outOfService ? 1 : 0);
		return result;
	}
}
