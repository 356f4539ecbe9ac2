/*
 * Presents an existing location to code running inside a location provider. Identity, naming,
 * path, tree, parent, descendant and aspect queries are forwarded to the wrapped location. Child
 * listings, existence checks and single-child lookups go to a
 * ChildCoreNodeAndVirtualLocationFetcher, which merges core node children with virtual children.
 * Operations that would search or convert the location (toNode, find, has) throw
 * UnsupportedOperationException and never reach the wrapped location. Instances are built by
 * ParentLocationToPreventEndlessLoopFactory, which supplies both collaborators for the same
 * parent.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.endlessloop;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.FindDirection;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.endlessloop.children.ChildCoreNodeAndVirtualLocationFetcher;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.directaccess.LocationInternal;

import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParentLocationToPreventEndlessLoop implements Location {
    /**
     * Receives every forwarded call; child queries never reach it directly, only through
     * childrenFetcher.
     */
    private final LocationInternal originalLocation;
    /**
     * The factory builds it around the same location passed as originalLocation, so child results
     * are computed for this very parent.
     */
    private final ChildCoreNodeAndVirtualLocationFetcher childrenFetcher;

    public ParentLocationToPreventEndlessLoop(ChildCoreNodeAndVirtualLocationFetcher childrenFetcher, LocationInternal originalLocation) {
        this.childrenFetcher = childrenFetcher;
        this.originalLocation = originalLocation;
    }

    public @NotNull String getTransientLookupString() {
        return originalLocation.getTransientLookupString();
    }

    public @NotNull String getPersistentLookupString(boolean allowTransientLookup) {
        return originalLocation.getPersistentLookupString(allowTransientLookup);
    }

    @NotNull
    @Override
    public String getGQLPath() {
        return originalLocation.getGQLPath();
    }

    @NotNull
    @Override
    public Tree getTree() {
        return originalLocation.getTree();
    }

    public boolean hasParent() {
        return originalLocation.hasParent();
    }

    @NotNull
    @Override
    public Location getParent() throws UnresolvableException {
        return originalLocation.getParent();
    }

    @NotNull
    @Override
    public Collection<Location> getChildren() {
        // Returns a list built fresh on each call, holding core node children followed by virtual
        // children.
        return childrenFetcher.getChildren();
    }

    @NotNull
    @Override
    public Collection<Location> getChildren(LocationSorter locationSorter) {
        return childrenFetcher.getChildren(locationSorter);
    }

    public boolean hasChild(@NotNull String referenceNameOrPath) {
        return childrenFetcher.hasChild(referenceNameOrPath);
    }

    @NotNull
    @Override
    public Location getChild(@NotNull String referenceName) throws UnresolvableException {
        // Tries the core node child first and falls back to virtual children, so a core node child
        // shadows a virtual child with the same reference name.
        return childrenFetcher.getChild(referenceName);
    }

    public @NotNull Location getDescendant(@NotNull String path) throws UnresolvableException {
        // Unlike the child methods, descendant lookup goes to the wrapped location rather than to
        // childrenFetcher, so paths below the first level are resolved there.
        return originalLocation.getDescendant(path);
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return originalLocation.getDisplayName();
    }

    @NotNull
    @Override
    public String getDisplayName(@NotNull Locale locale) {
        return originalLocation.getDisplayName(locale);
    }

    @NotNull
    @Override
    public String getDisplayPath() {
        return originalLocation.getDisplayPath();
    }

    @NotNull
    @Override
    public String getDisplayPath(@NotNull Locale locale) {
        return originalLocation.getDisplayPath(locale);
    }

    public @NotNull String getRelativeDisplayPath(@Nullable Location relativeTo) {
        return originalLocation.getRelativeDisplayPath(relativeTo);
    }

    public @NotNull String getRelativeDisplayPath(@Nullable Location relativeTo, @NotNull Locale locale) {
        return originalLocation.getRelativeDisplayPath(relativeTo, locale);
    }

    @NotNull
    @Override
    public String getReferenceName() {
        return originalLocation.getReferenceName();
    }

    public boolean hasAspect(@NotNull Class<? extends Aspect> aClass) {
        return originalLocation.hasAspect(aClass);
    }

    @NotNull
    @Override
    public <T extends Aspect> T getAspect(@NotNull Class<T> aClass) throws NoSuchAspectException {
        return originalLocation.getAspect(aClass);
    }

    @NotNull
    @Override
    public LocationType getType() {
        return originalLocation.getType();
    }

    @NotNull
    @Override
    public Node toNode() {
        // The call always throws, so the null return is never reached; it exists only because the
        // method must return a value.
        throwNotSupportedOperation();
        return null;
    }

    private void throwNotSupportedOperation() {
        // The message includes the provider interface's simple name, for example "This operation
        // is not supported during calls to LocationProvider".
        throw new UnsupportedOperationException("This operation is not supported during calls to " + LocationProvider.class.getSimpleName());
    }

    @NotNull
    @Override
    public <T extends Aspect> Collection<T> find(@NotNull Class<T> aClass, @NotNull AspectAcceptor<? super T> aspectAcceptor) {
        throwNotSupportedOperation();
        return null;
    }

    @NotNull
    public <T extends Aspect> Collection<T> find(@NotNull Class<T> aClass, @NotNull AspectAcceptor<? super T> aspectAcceptor, @NotNull FindDirection findDirection) {
        throwNotSupportedOperation();
        return null;
    }

    /**
     * Refused like find; the false return is unreachable.
     */
    public <T extends Aspect> boolean has(@NotNull Class<T> aClass, @NotNull AspectAcceptor<? super T> aspectAcceptor) {
        throwNotSupportedOperation();
        return false;
    }

    public <T extends Aspect> boolean has(@NotNull Class<T> aClass, @NotNull AspectAcceptor<? super T> aspectAcceptor, @NotNull FindDirection findDirection) {
        throwNotSupportedOperation();
        return false;
    }

    @Override
    public boolean equals(Object that) {
        // Compares both fields by reflection, so two wrappers are equal when their original
        // locations and their fetchers are equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }
    @Override
    public int  hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
