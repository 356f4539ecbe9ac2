package com.callazo.green.tomcat.security;

/**
 * Provide access to {@link SingleSignOnAccess implementation} to add-ons.
 */
public class SingleSignOnSupport {
    /**
     * Both fields stay null until registered, so callers must handle a null accessor or
     * authenticator.
     */
    private static SingleSignOnAccess accessor = null;
    private static Authenticator authenticator = null;
    /**
     * NOTE: Not for add-on developer use
     * Called by Tomcat to register the {@link SingleSignOnAccess} implementation.
     * @param acc accessor implementation
     */
    public static void register(SingleSignOnAccess acc) {
        // A later registration replaces the earlier one; there is no guard against overwriting.
        accessor = acc;
    }

    /**
     * Returns the registered SingleSignOnAccess implementation. May be null if none has been registered.
     *
     * @return SingleSignOnAccess implementation
     */
    public static SingleSignOnAccess getAccessor() {
        return accessor;
    }

    /**
     * Get the authenticator instance
     *
     * @return the authenticator instance
     */
    public static Authenticator getAuthenticator() {
        return authenticator;
    }

    /**
     * Set the authenticator instance
     *
     * @param authenticator instance to set
     */
    public static void setAuthenticator(Authenticator authenticator) {
        SingleSignOnSupport.authenticator = authenticator;
    }

    /**
     * Static holder only; never instantiated.
     */
    private SingleSignOnSupport(){}
}
