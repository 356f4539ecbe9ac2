/*
 * Wraps a CoreNode so it can later be turned back into a Location or into the matching node of
 * another data session. Resolving against a SystemAccess hands this reference to that access's
 * internal resolver. Resolving against a Tree first resolves through a SystemAccessImpl built from
 * the tree root's context, then maps the result into the given tree.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.SystemAccessInternal;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of LocationReference that is backed by a CoreNode
 */
public class CoreNodeLocationReferenceImpl implements LocationReference
{
    private final CoreNode node;

    public CoreNodeLocationReferenceImpl(CoreNode node)
    {
        this.node = node;
    }

    @NotNull
    public Location resolve(@NotNull SystemAccess systemAccess) throws UnresolvableException
    {
        // The cast means only a SystemAccess that also implements SystemAccessInternal can
        // resolve; any other throws ClassCastException.
        return ((SystemAccessInternal)systemAccess).resolveReference(this);
    }

    @NotNull
    public Location resolve(@NotNull Tree tree) throws UnresolvableException
    {
        Context context = ((DirectAccessLocation)tree.getRoot()).getContext();
        Location location = resolve(new SystemAccessImpl(context));
        // When the resolved location's tree has a different root, tree.resolve re-expresses it
        // within the requested tree.
        if(!location.getTree().getRoot().equals(tree.getRoot()))
        {
            location = tree.resolve(location);
        }
        return location;
    }

    @NotNull
    public CoreNode getNode(@NotNull CoreDataSession session) throws CoreNotFoundException
    {
        // The stored node may belong to another session, so the session looks up its own
        // counterpart; this can throw CoreNotFoundException.
        return session.getCorrespondingCoreNode(node);
    }
}
