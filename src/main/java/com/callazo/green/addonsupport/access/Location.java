/*
 * Declares navigation of a location tree: child, parent and descendant lookups by name or path,
 * display names and paths (optionally localized), lookup strings, and access to and search over
 * aspects.
 */
package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.node.Node;
import java.util.Collection;
import java.util.Locale;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A location in one of the system trees (geographic, network or groups): an area, a piece of
 * equipment, a microblock, a device... It is reached through a {@link SystemAccess} and gives
 * its {@link Aspect}s.
 */
public interface Location {
    String getReferenceName();

    /**
     * A failure to resolve surfaces as the checked UnresolvableException, as it does for getParent
     * and getDescendant.
     */
    Location getChild(@NotNull String referenceName) throws UnresolvableException;

    <T extends Aspect> T getAspect(@NotNull Class<T> aClass) throws NoSuchAspectException;

    Location getParent() throws UnresolvableException;

    LocationType getType();

    String getGQLPath();

    Node toNode();

    String getDisplayName();

    Tree getTree();

    @NotNull
    Collection<Location> getChildren();

    @NotNull
    Collection<Location> getChildren(LocationSorter locationSorter);

    @NotNull
    Location getDescendant(@NotNull String path) throws UnresolvableException;

    @NotNull
    String getDisplayName(@NotNull Locale locale);

    @NotNull
    String getDisplayPath();

    @NotNull
    String getDisplayPath(@NotNull Locale locale);

    /**
     * fromLocation may be null; the path is given relative to it.
     */
    @NotNull
    String getRelativeDisplayPath(@Nullable Location fromLocation);

    @NotNull
    String getRelativeDisplayPath(@Nullable Location fromLocation, @NotNull Locale locale);

    /**
     * The relocatable flag picks the form of the persistent string; the transient form offers no
     * such choice.
     */
    @NotNull
    String getPersistentLookupString(boolean relocatable);

    @NotNull
    String getTransientLookupString();

    /**
     * Because the acceptor is typed on a supertype of T, one acceptor over Aspect can serve any
     * aspect class; this overload takes no FindDirection.
     */
    @NotNull
    <T extends Aspect> Collection<T> find(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> aspectAcceptor);

    boolean hasAspect(@NotNull Class<? extends Aspect> aspectClass);

    boolean hasParent();

    /**
     * FindDirection picks DOWN towards descendants or UP towards ancestors.
     */
    @NotNull
    <T extends Aspect> Collection<T> find(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> aspectAcceptor, @NotNull FindDirection searchDirection);
}
