package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import java.util.Timer;

/**
 * Hourly timer that closes the connection to the "salamander" database
 * if it is still open.  The connection is reopened on demand.
 */
class SALCrossDatabaseConnectionTimer extends Timer {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; the long literals keep the product in long arithmetic.
     */
    private static final long     ONE_HOUR = 60l * 60l * 1000l;

    public  SALCrossDatabaseConnectionTimer(SALCrossDatabase salCrossDatabase) {
        // First run comes one hour after construction, then once each hour at a fixed rate.
        super.scheduleAtFixedRate(new SALCrossDatabaseTimerTask(salCrossDatabase), ONE_HOUR, ONE_HOUR);
    }
}
