/*
 * Builds a location tree around a root and a helper bean from the application context, made either
 * from a root Location or from a SystemAccess. Lookups by string, by GQL string, or by a location
 * from another tree all go through the helper and then through the subclass's isLocationAllowed
 * filter. A null or disallowed result ends in UnresolvableException. hasParent and hasChild turn
 * that exception into a boolean, and subclasses supply the filter, the parent lookup and the child
 * listing.
 */
package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.util.LocationSort;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class TreeBase implements Tree
{
    private final ITreeBaseHelper helper;
    private final Location root;

    /**
     * The root goes through resolve, so it must pass isLocationAllowed. Because this runs during
     * construction, that check must not depend on fields the subclass sets in its own constructor.
     */
    protected TreeBase(@NotNull Location root) throws UnresolvableException
    {
        helper = ApplicationContextFactory.getBean(ITreeBaseHelper.class, "iTreeBaseHelperFromLocation", new Object[] { root });
        // The helper has to be assigned first, since resolve calls it.
        this.root = resolve(root);
    }

    /**
     * The root comes from a GQL lookup string, resolved by helper.fromGQL and checked by the same
     * filter.
     */
    protected TreeBase(@NotNull SystemAccess access, @NotNull String lookup) throws UnresolvableException
    {
        helper = ApplicationContextFactory.getBean(ITreeBaseHelper.class, "iTreeBaseHelperFromSystemAccess", new Object[] { access });
        root = resolveFromGQL(lookup);
    }

    /**
     * The root is stored as given, with no resolution and no isLocationAllowed check.
     */
    protected TreeBase(@NotNull SystemAccess access, @NotNull Location root) throws UnresolvableException
    {
        helper = ApplicationContextFactory.getBean(ITreeBaseHelper.class, "iTreeBaseHelperFromSystemAccess", new Object[] { access });
        this.root = root;
    }

    @Override
    @NotNull
    public final Location getRoot()
    {
        return root;
    }

    @Override
    @NotNull
    public Location resolve(@NotNull String lookup) throws UnresolvableException
    {
        Location loc = helper.fromLookup(this, lookup);
        // A null from the helper and a location the subclass rejects both end in the same
        // exception, so callers cannot tell the two apart.
        if(loc != null && isLocationAllowed(loc))
            return loc;
        throw new UnresolvableException("Cannot resolve " + lookup + " in tree");
    }

    @NotNull
    private Location resolveFromGQL(@NotNull String gqlLookup) throws UnresolvableException
    {
        Location loc = helper.fromGQL(this, gqlLookup);
        if(loc != null && isLocationAllowed(loc))
            return loc;
        throw new UnresolvableException("Cannot resolve " + gqlLookup + " in tree");
    }

    @Override
    @NotNull
    public Location resolve(@NotNull Location otherTree) throws UnresolvableException
    {
        // The helper maps a location taken from another tree onto this tree; the mapped result
        // still has to pass the filter.
        Location loc = helper.convertToTree(this, otherTree);
        if(loc != null && isLocationAllowed(loc))
            return loc;
        throw new UnresolvableException("Cannot resolve " + otherTree + " in tree");
    }

    /**
     * Returns true exactly when getParent returns without throwing UnresolvableException.
     */
    public boolean hasParent(@NotNull Location location)
    {
        try
        {
            getParent(location);
            return true;
        }
        catch(UnresolvableException ignore)
        {
            return false;
        }
    }

    public boolean hasChild(@NotNull Location location, @NotNull String referenceName)
    {
        try
        {
            getChild(location, referenceName);
            return true;
        }
        catch(UnresolvableException ignore)
        {
            return false;
        }
    }

    /**
     * Scans the children linearly with a case-sensitive equals, and the first match wins. For
     * example, children named ahu1 and ahu2 with referenceName ahu2 return the second. If names
     * repeat, the child returned depends on the order getChildren gives.
     */
    @NotNull
    public Location getChild(@NotNull Location location, @NotNull String referenceName) throws UnresolvableException
    {
        Collection<Location> children = getChildren(location, LocationSort.UNSORTED);
        for(Location child : children)
        {
            if(child.getReferenceName().equals(referenceName))
                return child;
        }
        throw new UnresolvableException("Cannot find child of " + location + " with reference name " + referenceName);
    }

    protected abstract boolean isLocationAllowed(@NotNull  Location location);
    @NotNull
    public abstract Location getParent(@NotNull Location location) throws UnresolvableException;
    @NotNull
    public abstract Collection<Location> getChildren(@NotNull Location location, @NotNull LocationSorter sorter);
}
