/*
 * Represents a custom location backed by a CoreNode. A node counts as valid only when its node
 * type is 79. Visiting is delegated to a visitable object built by a LocationUtilityFactory. The
 * reported location type is read from the node's location-type attribute rather than fixed.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.addonsupport.access.impl.helper.LocationUtilityFactory;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal implementation for CUSTLOC locations
 *
 * This is a wrapper class for the backing {@link CoreNode}.
 */
public class CustlocImpl extends LocationBase
{

    private LocationUtilityFactory locationUtilityFactory;

    @SuppressWarnings("unused")
    protected CustlocImpl() {}

    private CustlocImpl(Context context, TreeBase tree, CoreNode node)
    {
        // Supplies a fresh default factory; the package-private constructor below lets a caller
        // inject its own.
        this(context, tree, node, new LocationUtilityFactory());
    }

    CustlocImpl(Context context, TreeBase tree, CoreNode node, LocationUtilityFactory locationUtilityFactory)
    {
        super(context, tree, node);
        this.locationUtilityFactory = locationUtilityFactory;
    }

    @Override
    public void accept(@NotNull Visitor visitor)
    {
        // A new visitable is built on every call, so no visitor state is kept between calls.
        locationUtilityFactory.createVisitable(this).accept(visitor);
    }

    @Override
    @Nullable
    public <T> T accept(@Nullable T parent, 
                        @NotNull TreeVisitor<T> visitor)
    {
        return locationUtilityFactory.createVisitable(this).accept(parent, visitor);
    }

    @Override
    @NotNull
    protected LocationDefinition getLocationDefinition()
    {
        return LocationDefinition.custlocType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node)
    {
        // The tree argument is not consulted; validity depends on the node type alone.
        return node.getNodeType() == 79;
    }

    @Override
    @NotNull
    protected CustlocImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node)
    {
        return new CustlocImpl(context, tree, node);
    }

    @Override
    @NotNull
    public LocationType getType()
    {
        // The attribute must exactly match a LocationType constant name, for example "Equipment".
        final String typeString = getNode().getAttribute(CoreNode.LOCATION_TYPE);

        try
        {
            return LocationType.valueOf(typeString);
        }
        catch (IllegalArgumentException e)
        {
            // Any unrecognised name makes this location report itself as an Area.
            return LocationType.Area;
        }
    }

    @Override
    @NotNull
    public String toString()
    {
        // Fixed text that does not identify the backing node.
        return "Custom Location";
    }
}
