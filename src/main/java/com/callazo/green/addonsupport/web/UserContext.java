/*
 * Gives access to a user's operator and to a system connection for that user, which may fail with
 * InvalidConnectionRequestException.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.SystemConnection;

import org.jetbrains.annotations.NotNull;

public interface UserContext
{
    Operator getOperator();

    @NotNull
    SystemConnection getUserSystemConnection() throws InvalidConnectionRequestException;
}
