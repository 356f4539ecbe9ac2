package com.callazo.green.comm.ccn;

/**
 * The result of checking the licensed limits of a system: the number of devices in the system,
 * the number of devices under one device manager (or on one network), and the number of
 * equipment, each against its limit. A new result has no limit set in any of the three.
 */
public class SystemLimitsCheckResult
{
    /**
     * A count against a limit. A limit of 0 or less means there is no limit.
     */
    public static class LimitCheck
    {
        private final int count;
        private final int limit;

        public LimitCheck(int count, int limit)
        {
            this.count = count;
            this.limit = limit;
        }

        public int getCount()
        {
            return count;
        }

        public int getLimit()
        {
            return limit;
        }

        public boolean hasLimit()
        {
            // A limit of 0 or below means unlimited, so isLimitReached and isLimitExceeded are
            // then always false.
            return limit > 0;
        }

        /** Returns true if the count has reached the limit, so nothing more may be added. */
        public boolean isLimitReached()
        {
            // With a limit of 10, a count of 10 is reached but not exceeded, and a count of 11 is
            // both.
            return hasLimit() && count >= limit;
        }

        /** Returns true if the count is above the limit. */
        public boolean isLimitExceeded()
        {
            return hasLimit() && count > limit;
        }

        @Override
        public String toString()
        {
            // Gives e.g. "5/10", or "5/unlimited" when there is no limit.
            return count + "/" + (hasLimit() ? String.valueOf(limit) : "unlimited");
        }
    }

    /**
     * LimitCheck is immutable, so this one instance stands for "no limit" in all three fields of
     * every result.
     */
    private static final LimitCheck NO_LIMIT = new LimitCheck(0, -1);

    private LimitCheck systemLimitCheck = NO_LIMIT;
    private LimitCheck deviceLimitCheck = NO_LIMIT;
    private LimitCheck equipmentLimitCheck = NO_LIMIT;

    public LimitCheck getSystemLimitCheck()
    {
        return systemLimitCheck;
    }

    public void setSystemLimitCheck(LimitCheck check)
    {
        // null is stored as NO_LIMIT, so the getters never return null.
        systemLimitCheck = check != null ? check : NO_LIMIT;
    }

    public LimitCheck getDeviceLimitCheck()
    {
        return deviceLimitCheck;
    }

    public void setDeviceLimitCheck(LimitCheck check)
    {
        deviceLimitCheck = check != null ? check : NO_LIMIT;
    }

    public LimitCheck getEquipmentLimitCheck()
    {
        return equipmentLimitCheck;
    }

    public void setEquipmentLimitCheck(LimitCheck check)
    {
        equipmentLimitCheck = check != null ? check : NO_LIMIT;
    }

    /**
     * Returns true if any of the three limits has been reached.
     */
    public boolean isLimitReached()
    {
        // Exceeded implies reached, so this is also true when a limit is exceeded.
        return systemLimitCheck.isLimitReached() || deviceLimitCheck.isLimitReached() || equipmentLimitCheck.isLimitReached();
    }
}
