package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import java.util.TimerTask;

/**
 * Timer task that closes the connection to the database if it is still open.
 */
class SALCrossDatabaseTimerTask extends TimerTask {
    private SALCrossDatabase database;

    public SALCrossDatabaseTimerTask(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public void run() {
        System.out.println("***** Database Timeout, closing connection: " + database + " is connected: " + database.isConnected());
        // Skips closing when the connection is already closed.
        if (database.isConnected()) {
            database.closeDatabase();
        }
    }
}
