/*
 * Builds a UserContext for a UserSession by asking the application context for the userContext
 * bean, with the session as its argument.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.core.ui.UserSession;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

public class UserContextFactory
{
    @NotNull
    public static final UserContext create(UserSession session)
    {
        return ApplicationContextFactory.getBean(UserContext.class, "userContext", session);
    }
}
