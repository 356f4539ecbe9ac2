/*
 * User session for add-on callers: it passes "add-on" and two false flags to the base UserSession
 * and reports the address given at construction as its IP address.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

/**
 * An implementation of {@link com.callazo.green.core.ui.UserSession}
 *
 */

public class AddOnUserSession extends UserSession {

    private final String address;

    public AddOnUserSession(Operator operator, String address) {
        super(operator, "add-on", false, false);
        this.address = address;
    }

    public String getIPAddress() {
        return address;
    }

    @Override
    public String toString() {
        // The result is the base display name followed by the " [add-on]" suffix.
        return getDisplayName() + " [add-on]";
    }
}
