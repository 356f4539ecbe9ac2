package com.callazo.purple.editor.platform.api;

import javax.servlet.ServletRequest;

/**
 * A {@link UserContextFactory} is used to retrieve {@link UserContext} information.
 */
public interface UserContextFactory {

    /**
     * Builds and restores a {@link UserContext} for a given user.
     *
     * @param userContext The stored user context data.
     * @param httpServletRequest The current request; may be null.
     * @return the user context
     */
    UserContext retrieveContext(String userContext, ServletRequest httpServletRequest);

    /**
     * Builds a {@link UserContext} without a request.
     *
     * @return the user context, or null if this feature is not supported (the default)
     */
    default UserContext retrieveOFVIContext() {
        // Null, not an exception, marks the unsupported case; callers must check before use.
        return null;
    }
}
