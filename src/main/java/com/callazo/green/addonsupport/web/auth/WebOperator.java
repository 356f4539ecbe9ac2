package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.web.Link;

import org.jetbrains.annotations.Nullable;

/**
 * Represents an operator for the web UI, as returned by a {@link WebOperatorProvider}.
 */
public interface WebOperator extends Operator
{
    /**
     * Get the location that should be transferred to on first login.
     *
     * @return the link to display on login
     */
    @Nullable
    Link getStartLocation();

    /**
     * Get a timeout for inactivity. When this number of seconds passes between UI actions, the session will be
     * automatically logged out.
     *
     * @return session inactive time-out, in seconds
     */
    int getNavigationTimeout();

    /**
     * Get the sign on mode currently in use with this system.
     * @return the {@code WebSignInMode}
     */
    default WebSignInMode getSignInMode()
    {
        // The default always reports LOCAL. Operators signed in through single sign-on must
        // override this to report SINGLE_SIGN_ON.
        return WebSignInMode.LOCAL;
    }
}
