/*
 * Builds a session for an operator by passing "api" and three false flags to UserSession.
 */
package com.callazo.green.core.ui;

import com.callazo.green.core.data.Operator;

public class InternalUserSession extends UserSession {

    public InternalUserSession(Operator operator) {
        super(operator, "api", false, false, false);
    }

}
