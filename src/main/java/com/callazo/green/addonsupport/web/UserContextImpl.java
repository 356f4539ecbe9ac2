/*
 * Adapts a UserSession to UserContext: each call builds a fresh web Operator or SystemConnection
 * from the session's current operator and IP address.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.impl.SystemConnectionImpl;
import com.callazo.green.addonsupport.web.auth.WebOperatorFactory;
import com.callazo.green.core.ui.UserSession;

import org.jetbrains.annotations.NotNull;

public class UserContextImpl implements UserContext{
    private UserSession userSession;
    public UserContextImpl(UserSession userSession){
        this.userSession = userSession;
    }

    @Override
    public Operator getOperator() {
        return WebOperatorFactory.createFromCoreOperator(userSession.getOperator());
    }

    @Override
    public @NotNull SystemConnection getUserSystemConnection() throws InvalidConnectionRequestException {
        // Creates a new connection on each call, tied to the add-on's info and to the session's IP
        // address and operator; InvalidConnectionRequestException from the constructor propagates.
        return new SystemConnectionImpl(AddOnInfoInternal.getAddOnInfoInternal(), userSession.getIPAddress(), userSession.getOperator());
    }
}
