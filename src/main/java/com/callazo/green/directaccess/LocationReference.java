package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a location that is resolved later, against a Tree or a SystemAccess, rather than
 * a Location held directly. Both methods declare a non-null result, so an implementation throws
 * UnresolvableException when nothing is found and never returns null.
 */
public interface LocationReference {

    /**
     * Resolves the location given in the {@code LocationReference} within the hierarchy
     * represented by the given {@link Tree}.
     * 
     * @param tree the tree that intended location is relative to
     * @return the resolved {@link Location}
     * @throws UnresolvableException if the location could not be located by the given tree.
     */
    public @NotNull Location resolve(@NotNull Tree tree) throws UnresolvableException;

    /**
     * Resolves the location given in the {@code LocationReference} using the given {@link SystemAccess}.
     *
     * @param systemAccess the SystemAccess object to resolve the intended location with
     * @return the resolved {@link Location}
     * @throws UnresolvableException if the location could not be resolved.
     */
    public @NotNull Location resolve(@NotNull final SystemAccess systemAccess) throws UnresolvableException;

}
