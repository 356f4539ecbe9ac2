package com.callazo.green.addonsupport.web;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * This class provides access to the web context linked with a request.
 *
 * There is no guarantee that any linked web context will have a selected node at any point in the future. The
 * node's location within the hierarchy may change or the node might stop existing. Future use of the linked
 * web context should be carefully guarded with exception handling or other state checking.
 */
public final class WebContextFactory
{
    /**
     * The bean is resolved on the first call, not when the class loads, so referencing this class
     * needs no running platform.
     */
    private static final BeanReference<IWebContextFactory> IMPL = new BeanReference<>(IWebContextFactory.class);
    /**
     * Find out if a web context has been linked with the given request.
     *
     * @param request the request for which a web context link is required
     * @return <code>true</code> if and only if a web context has been linked with the given request
     */
    public static boolean hasLinkedWebContext(@NotNull HttpServletRequest request)
    {
        // Call this first. getLinkedWebContext throws IllegalArgumentException when no context is
        // linked.
        return IMPL.get().hasLinkedWebContext(request);
    }

    /**
     * Get the web context linked to the given request.
     *
     * @param request the request for which a web context is required
     * @return the web context
     * @throws IllegalArgumentException if invoked with a request which does not have a linked web context
     */
    @NotNull
    public static WebContext getLinkedWebContext(@NotNull HttpServletRequest request) throws IllegalArgumentException
    {
        // The returned context may later lose its selected node, so guard later use as the class
        // description says.
        return IMPL.get().getLinkedWebContext(request);
    }

}
