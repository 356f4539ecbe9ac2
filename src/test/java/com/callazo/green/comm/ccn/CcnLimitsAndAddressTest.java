package com.callazo.green.comm.ccn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Rules the CCN discovery and licence checks rest on: when a limit counts as reached or exceeded,
 * and which CCN addresses a device may not be given.
 */
class CcnLimitsAndAddressTest
{
	/**
	 * A count equal to its limit is reached but not exceeded. Exceeding needs a count above the
	 * limit, as with 11 against 10 below.
	 */
	@Test
	void limitReachedAndExceeded()
	{
		SystemLimitsCheckResult result = new SystemLimitsCheckResult();
		assertFalse(result.isLimitReached());   // a new result has no limits

		result.setDeviceLimitCheck(new SystemLimitsCheckResult.LimitCheck(10, 10));
		assertTrue(result.getDeviceLimitCheck().isLimitReached());
		assertFalse(result.getDeviceLimitCheck().isLimitExceeded());
		// One reached check is enough to make the whole result reached.
		assertTrue(result.isLimitReached());

		// 0 and -1 mean unlimited
		assertFalse(new SystemLimitsCheckResult.LimitCheck(500, 0).isLimitReached());
		assertFalse(new SystemLimitsCheckResult.LimitCheck(500, -1).isLimitExceeded());
		assertTrue(new SystemLimitsCheckResult.LimitCheck(11, 10).isLimitExceeded());
	}

	@Test
	void invalidCcnAddresses()
	{
		int deviceManagerElement = 238;
		assertFalse(new CcnAddress(0, 12).isInvalidCcnAddress(deviceManagerElement));
		assertFalse(new CcnAddress(3, 238).isInvalidCcnAddress(deviceManagerElement));   // same element on another bus
		assertTrue(new CcnAddress(0, 238).isInvalidCcnAddress(deviceManagerElement));    // the device manager itself
		assertTrue(new CcnAddress(0, 0).isInvalidCcnAddress(deviceManagerElement));
		// Bus 240 is refused even though element 1 is allowed on bus 0.
		assertTrue(new CcnAddress(240, 1).isInvalidCcnAddress(deviceManagerElement));
	}
}
