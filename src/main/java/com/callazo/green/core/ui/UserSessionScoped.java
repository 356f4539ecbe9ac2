package com.callazo.green.core.ui;

/**
 * An object kept for the life of a user session; it is told when the session closes instead of
 * being closed with the page that made it.
 */
public interface UserSessionScoped
{
    /**
     * Called once the session has closed; resources held for the session are let go here.
     */
    void userSessionClosed();
}
