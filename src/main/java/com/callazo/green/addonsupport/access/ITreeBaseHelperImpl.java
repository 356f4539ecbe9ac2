/*
 * Resolves Locations within a tree from a lookup string or a GQL path, and converts an existing
 * Location into another tree. All core reads go through the Context supplied at construction.
 * Lookup strings that name virtual locations are handed to VirtualLocationHelper. Other lookups
 * and GQL paths resolve a CoreNode, apply a view-privilege check, and build the Location through
 * LocationDefinition.toAnyLocation.
 */
package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.access.impl.LookupString;
import com.callazo.green.addonsupport.access.location.impl.virtual.locator.VirtualLocationHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.directaccess.LocationInternal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ITreeBaseHelperImpl implements ITreeBaseHelper
{
    /**
     * The Context is the source of the read access used in each lookup, and is passed on to the
     * location builders.
     */
    private final Context context;

    public ITreeBaseHelperImpl(Context context)
    {
        this.context = context;
    }

    @Nullable
    @Override
    public Location fromLookup(@NotNull final TreeBase tree, @NotNull final String lookupString) throws UnresolvableException
    {
        // Virtual lookup strings return before any core node is read, so the view-privilege check
        // below is not applied to them.
        if (VirtualLocationHelper.isLookupStringForVirtualLocation(lookupString))
        {
            return VirtualLocationHelper.findVirtualLocationFromLookupString(context,
                                                                             lookupString);
        }
        // Resolution can throw UnresolvableException, which is passed up to the caller.
        final CoreNode node = LookupString.getNode(lookupString, context.ensureRead());

        final boolean hasViewPriv = node.hasViewPriv();

        // If the caller lacks view privilege, the result is null rather than an exception.
        if (!hasViewPriv)
        {
            return null;
        }

        return LocationDefinition.toAnyLocation(context, tree, node);
    }

    @Nullable
    @Override
    public Location fromGQL(@NotNull final TreeBase tree, @NotNull final String gql)
    {
        // Reads the node for the GQL path through the same read access that lookups use.
        final CoreNode node = context.ensureRead().getExpectedNode(gql);

        // tree roots are returned even without view privilege
        final boolean treeRoot = node.getNodeType() == 5
                || (node.getNodeType() == 39
                    && node.isInTree(4));
        final boolean hasViewPriv = node.hasViewPriv();
        // The location is returned if the caller has view privilege, or if the node passes the
        // tree-root type checks above even without that privilege; otherwise the result is null.
        if (!(hasViewPriv || treeRoot))
        {
            return null;
        }

        return LocationDefinition.toAnyLocation(context, tree, node);
    }

    @Nullable
    @Override
    public Location convertToTree(@NotNull final TreeBase tree, @NotNull Location location)
    {
        // Locations with no backing core node, such as virtual ones, cannot be converted and give
        // null. The cast requires every Location passed in to implement LocationInternal.
        if (!((LocationInternal)location).hasBackingCoreNode())
            return null;
        return LocationBase.convertToTree(location, tree);
    }
}
