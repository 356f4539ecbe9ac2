/*
 * Answers child queries for one parent location by combining two sources. One is the children of
 * the parent's backing core node, read through the parent's tree cast to CoreNodeTreeBase. The
 * other is the virtual children supplied by a ChildrenAssistant. The core node source is consulted
 * only when the parent reports a backing core node, and it always comes first: in listings, in
 * existence checks, and in single-child lookup, where a missing core child falls back to the
 * virtual source.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.endlessloop.children;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.CoreNodeTreeBase;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.ChildrenAssistant;
import com.callazo.green.addonsupport.access.util.LocationSort;
import com.callazo.green.directaccess.LocationInternal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class ChildCoreNodeAndVirtualLocationFetcher {
    private final LocationInternal parentLocation;
    private final Context context;
    private final ChildrenAssistant childrenAssistant;

    public ChildCoreNodeAndVirtualLocationFetcher(LocationInternal parentLocation, Context context, ChildrenAssistant childrenAssistant) {
        this.parentLocation = parentLocation;
        this.context = context;
        this.childrenAssistant = childrenAssistant;
    }

    @NotNull
    public Collection<Location> getChildren() {
        // A new mutable list per call, which lets the sorting overload sort it in place. Order is
        // core node children first, then virtual ones; for example core [a, b] and virtual [c]
        // give [a, b, c].
        List<Location> results = new ArrayList<>();
        if (parentLocation.hasBackingCoreNode())
            results.addAll(getCoreNodeChildren());

        results.addAll(childrenAssistant.getChildren(context, parentLocation));

        return results;
    }

    private Collection<? extends Location> getCoreNodeChildren() {
        // Fetched unsorted, because any sorting is applied after core and virtual children are
        // merged.
        return getCoreNodeTreeBase().getCoreNodeChildren(parentLocation, LocationSort.UNSORTED);
    }

    @NotNull
    private CoreNodeTreeBase getCoreNodeTreeBase() {
        // The cast requires the tree to be a CoreNodeTreeBase; every caller reaches it only after
        // hasBackingCoreNode has returned true.
        return (CoreNodeTreeBase) parentLocation.getTree();
    }

    @NotNull
    public Collection<Location> getChildren(LocationSorter locationSorter) {
        Collection<Location> children = getChildren();
        // Sorts the list returned by getChildren in place and returns that same collection.
        locationSorter.sort(children);
        return children;
    }

    public boolean hasChild(@NotNull String referenceName) {
        // Short-circuits: a core node match returns true without asking the assistant, and a
        // parent with no backing core node is checked against virtual children only.
        if (parentLocation.hasBackingCoreNode() && hasCoreNodeChild(referenceName))
            return true;
        return childrenAssistant.hasChild(parentLocation, referenceName);
    }

    private boolean hasCoreNodeChild(String referenceName) {
        return getCoreNodeTreeBase().hasChild(parentLocation, referenceName);
    }

    @NotNull
    public Location getChild(@NotNull String referenceName) throws UnresolvableException {
        // An UnresolvableException from the core lookup is swallowed so the virtual lookup still
        // runs; an exception from the assistant propagates to the caller.
        try {
            if (parentLocation.hasBackingCoreNode())
                return getCoreNodeChild(referenceName);
        } catch (UnresolvableException e) {
            // no core node child; fall back to the virtual children
        }
        return childrenAssistant.getChild(context, parentLocation, referenceName);
    }

    private Location getCoreNodeChild(String referenceName) throws UnresolvableException {
        return getCoreNodeTreeBase().getCoreNodeChildLocation(parentLocation, referenceName);
    }

    @Override
    public boolean equals(Object that) {
        // Reflection-based, so two fetchers are equal only when their parent, context and
        // assistant are all equal.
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
