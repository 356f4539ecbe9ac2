/*
 * Ties one user to one Connection and tracks the user's inactivity with a countdown timer.
 * setActivityTimer sets the timeout and remembers its length, so reset can restart it with the
 * same value. disconnect clears the timer before asking the connection to drop this session.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJTimer;
import com.callazo.green.core.ui.UserSession;

import java.util.concurrent.TimeUnit;

/**
 * Manages a user's interaction with a particular connection.
 * <br>
 */
public class ConnectionSession
{
    private UserSession user;
    private Connection connection;
    private CJTimer activityTimer;
    /**
     * Stays 0 until setActivityTimer is called. reset does nothing while it is zero or negative.
     */
    private int resetTime;

    ConnectionSession(Connection connection, UserSession user)
    {
        this.user = user;
        this.connection = connection;
        activityTimer = new CJTimer();
    }

    public UserSession getUser()
    {
        return user;
    }

    public int getActivityTimeRemaining()
    {
        // Whole seconds, truncated by the int cast.
        return (int)activityTimer.remaining(TimeUnit.SECONDS);
    }

    public void setActivityTimer(int time)
    {
        activityTimer.set(time, TimeUnit.SECONDS);
        resetTime = time;
    }

    public void reset()
    {
        if (resetTime > 0)
            setActivityTimer(resetTime);
    }

    public void disconnect()
    {
        activityTimer.clear();
        connection.disconnect(this, false);
    }

    public Connection getConnection()
    {
        return connection;
    }

    /**
     * Connects the same user again; callers should use the session this returns.
     */
    public ConnectionSession reestablishConnection()
            throws ConnectionException
    {
        return connection.connect(user);
    }

    /**
     * Determines whether the given session is still active.
     * @return true if the session is active.
     */
    public boolean isActive()
    {
        return connection.isActive(this);
    }
}
