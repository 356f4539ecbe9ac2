/*
 * hasLinkedWebContext tells whether a request carries a linked web context; getLinkedWebContext
 * returns it and may throw IllegalArgumentException, so callers can test first.
 */
package com.callazo.green.addonsupport.web;

import javax.servlet.http.HttpServletRequest;
import org.jetbrains.annotations.NotNull;

/**
 * Creates web contexts.
 */
public interface IWebContextFactory {
    boolean hasLinkedWebContext(@NotNull HttpServletRequest request);

    @NotNull
    WebContext getLinkedWebContext(@NotNull HttpServletRequest request) throws IllegalArgumentException;
}
