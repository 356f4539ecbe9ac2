/*
 * Shared base for microblock aspects. It inspects the node at this aspect's location to classify
 * it as a physical, network or CCN point, to find its address node, and to decide whether a
 * network point is enabled. The constructor records whether the location is a microblock
 * component; findType uses that flag to spot components under a node of type 241. getMicroblock
 * climbs parent locations until it reaches one of type Microblock.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.Microblock;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.core.data.CoreNode;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for BACnet microblock components.
 *
 */
public abstract class BACnetMicroblockBase extends AspectBase implements Microblock {

    private static final Pattern ADDRESS_DISABLED = Pattern.compile("(CCN:/*(LINK)?/*)|([^:]*:[/ ]*)|[ ]*");

    /** This point is a normal physical point.  */
    private static final short NORMAL = 0;

    /** This point belongs to a floating motor.  */
    private static final short FLOATING_MOTOR_SUB = 1;

    /** This point is a microblock component rather than a microblock.*/
    private boolean isSub = false;

    protected BACnetMicroblockBase() {
    }

    protected BACnetMicroblockBase(Context context, LocationBase location) {
        super(context, location);
        // Computed in the constructor, so creating this aspect for a location that is neither a
        // microblock nor a component throws at once.
        isSub = isMicroblockComponent();
    }

    protected boolean isMicroblockComponent() {
        if (location.getType() == LocationType.Microblock)
            return false;
        else if (location.getType() == LocationType.MicroblockComponent)
            return true;
        // Only the two microblock location types are accepted; any other type throws.
        throw new RuntimeException("Can't create PhysicalPoint aspect for location of type " + location.getType());
    }


    /**
     * Depends on isSub, so it only means something for instances made by the two-argument
     * constructor. It returns NORMAL unless this is a component whose parent node has type 241.
     */
    private short findType()
    {
        CoreNode node = getNode();

        // a component whose parent is of node type 241
        if (isSub && node.getParent().getNodeType() == 241)
            return FLOATING_MOTOR_SUB;

        return NORMAL;
    }

    protected CoreNode getNode()
    {
        return location.getNode();
    }

    public boolean isPhysicalPoint()
    {
        CoreNode node = getNode();
        // A node counts as physical if it has an input number, or both an output and an expander
        // number; an output number alone is not enough.
        return node.hasChild("input_number") || (node.hasChild("output_number") && node.hasChild("expander_number"));
    }

    protected boolean isNetworkPoint()
    {
        short nodeType = getNode().getNodeType();
        // The network types are the CCN types below plus 506.
        return nodeType == 506 ||
                nodeType == 609 ||
                nodeType == 610 ||
                nodeType == 611 ||
                nodeType == 612 ||
                nodeType == 615 ||
                nodeType == 619;
    }

    public boolean isCcnPoint()
    {
        short nodeType = getNode().getNodeType();
        return nodeType == 609 ||
                nodeType == 610 ||
                nodeType == 611 ||
                nodeType == 612 ||
                nodeType == 615 ||
                nodeType == 619;
    }

    protected boolean isNetworkPointEnabled()
    {
        // Starts as enabled, so a node without com_enabled, or an enabled one with no address
        // node, is treated as enabled.
        boolean enabled = true;
        CoreNode node = getNode();
        if (node.hasChild("com_enabled"))
        {
            CoreNode comEnabledNode = node.getExpectedChild("com_enabled");
            enabled = comEnabledNode.getBooleanAttribute(CoreNode.VALUE);
            if (enabled)
            {
                CoreNode addressNode = getAddressNode();
                if (addressNode != null)
                {
                    String address = addressNode.getValueString();
                    // A null address, or one that matches ADDRESS_DISABLED, disables the point
                    // unless a secondary address exists that is non-null and does not match.
                    enabled = address != null && !ADDRESS_DISABLED.matcher(address).matches();
                    if (!enabled && node.hasChild("secondary"))
                    {
                        CoreNode secondary = node.getExpectedChild("secondary");
                        if (secondary.hasChild("address"))
                        {
                            address = secondary.getExpectedChild("address").getValueString();
                            enabled = address != null && !ADDRESS_DISABLED.matcher(address).matches();
                        }
                    }
                }
            }
        }
        return enabled;
    }

    public CoreNode getAddressNode()
    {
        CoreNode node = getNode();
        // Lookup order is ccn_path for CCN points, then a direct address child, then the address
        // under primary; the result is null if none exists.
        if (isCcnPoint() && node.hasChild("ccn_path"))
            return node.getExpectedChild("ccn_path");
        else if (node.hasChild("address"))
            return node.getExpectedChild("address");
        else if (node.hasChild("primary"))
        {
            CoreNode primary = node.getExpectedChild("primary");
            if (primary.hasChild("address"))
                return primary.getExpectedChild("address");
        }

        return null;
    }

    private Location findMicroblock(Location loc) throws UnresolvableException
    {
        // Recurses through getParent until it finds a Microblock location; a parent that cannot be
        // resolved ends the walk with UnresolvableException.
        if (loc.getType() == LocationType.Microblock)
            return loc;
        else
            return findMicroblock(loc.getParent());
    }

    @NotNull
    public Location getMicroblock()
    {
        try
        {
            return findMicroblock(location);
        }
        catch (UnresolvableException e)
        {
            // Wraps the checked exception so the method keeps its NotNull signature with no
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
