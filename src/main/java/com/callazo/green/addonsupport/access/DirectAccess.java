package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import javax.servlet.http.HttpServletRequest;
import org.jetbrains.annotations.NotNull;

/**
 * Entry point of the Direct Access API: gives connections to the system, as the add-on (root),
 * as the user of a web request or as a given operator.
 * 
 * <strong>Requires:</strong> {@link com.callazo.green.security.permission.AddOnAPIPermission AddOnAPIPermission}.DIRECT_ACCESS
 */
public abstract class DirectAccess {
    /**
     * Gets the Direct Access instance of the calling add-on.
     *
     * @return the direct access instance
     * @throws AccessControlException if the caller lacks the DIRECT_ACCESS permission
     */
    @NotNull
    public static DirectAccess getDirectAccess() {
        // The permission class is loaded by name so the API needs no compile-time dependency on it;
        // if it cannot be found the access is refused.
        try {
            Class<?> permClass = Class.forName("com.callazo.green.security.permission.AddOnAPIPermission");
            // Passing null as the instance works only because DIRECT_ACCESS is a static field.
            Permission perm = (Permission) permClass.getDeclaredField("DIRECT_ACCESS").get(null);
            // Throws AccessControlException if any caller on the stack lacks the permission. That
            // exception propagates unchanged.
            AccessController.checkPermission(perm);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // AccessControlException has no constructor that takes a cause, so initCause is used,
            // and its Throwable result is cast back.
            throw (AccessControlException) new AccessControlException("Cannot verify permission").initCause(e);
        }
        // Reached only after the permission check has passed.
        return ApplicationContextFactory.getBean(DirectAccess.class.getPackage(), DirectAccess.class, "directAccess");
    }

    /**
     * @return a connection that runs actions with the full privileges of the add-on
     */
    @NotNull
    public abstract SystemConnection getRootSystemConnection();

    /**
     * @param request a web request of a logged-in user
     * @return a connection that runs actions with the privileges of that user
     * @throws InvalidConnectionRequestException if the request is not authenticated
     */
    @NotNull
    public abstract SystemConnection getUserSystemConnection(@NotNull HttpServletRequest request) throws InvalidConnectionRequestException;

    /**
     * @param operator an operator of the system
     * @return a connection that runs actions with the privileges of that operator
     * @throws InvalidConnectionRequestException if no connection can be made for the operator
     */
    @NotNull
    public abstract SystemConnection getUserSystemConnection(@NotNull Operator operator) throws InvalidConnectionRequestException;

    /**
     * Restarts the inactivity timeout of the user session of the request.
     *
     * @param request a web request of a logged-in user
     */
    public abstract void resetInactiveUserTimeout(@NotNull HttpServletRequest request);
}
