package com.callazo.green.core.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * What to keep from the old definition when equipment is given a changed control program: the
 * point names the user set, and the point terminations (I/O number, expander, I/O type) the user
 * set. The constructor takes the four choices in the order name, number, expander, type.
 */
public class AttributeMergeRule
{
    /** Reference names of the nodes holding a point's I/O number. */
    private static final Set<String> NUMBER_NODES = new HashSet<String>(Arrays.asList("input_number", "output_number", "io_number"));
    /** Reference names of the nodes holding a point's expander. */
    private static final Set<String> EXPANDER_NODES = new HashSet<String>(Arrays.asList("expander_number", "xad0"));
    /** Reference names of the nodes holding a point's I/O or sensor type. */
    private static final Set<String> TYPE_NODES = new HashSet<String>(Arrays.asList("input_type", "output_type", "io_type", "sensor_type"));

    private final boolean keepPointNames;
    private final boolean keepPointNumbers;
    private final boolean keepPointExpanders;
    private final boolean keepPointTypes;

    public AttributeMergeRule(boolean keepPointNames, boolean keepPointNumbers, boolean keepPointExpanders, boolean keepPointTypes)
    {
        this.keepPointNames = keepPointNames;
        this.keepPointNumbers = keepPointNumbers;
        this.keepPointExpanders = keepPointExpanders;
        this.keepPointTypes = keepPointTypes;
    }

    /**
     * @return true when the display name set on this node of the old definition is to be kept
     */
    public boolean shouldKeepDisplayName(CoreNode oldDefNode)
    {
        // Only a display name actually set on the old node is kept; without one, the new
        // definition's name stands.
        return keepPointNames && oldDefNode.hasAttribute(CoreNode.DISPLAY_NAME);
    }

    /**
     * @return true when the value of this termination node of the old definition is to be kept
     */
    public boolean shouldKeepPointTerminations(CoreNode oldDefNode)
    {
        String refName = oldDefNode.getReferenceName();
        // Names match exactly, case included; a null or unlisted name is never kept. Each set
        // counts only when its flag is on, e.g. with keepPointTypes false no sensor_type value is
        // kept.
        return (keepPointNumbers && NUMBER_NODES.contains(refName))
                || (keepPointExpanders && EXPANDER_NODES.contains(refName))
                || (keepPointTypes && TYPE_NODES.contains(refName));
    }

    public boolean isKeepPointNames()
    {
        return keepPointNames;
    }

    public boolean isKeepPointNumbers()
    {
        return keepPointNumbers;
    }

    public boolean isKeepPointExpanders()
    {
        return keepPointExpanders;
    }

    public boolean isKeepPointTypes()
    {
        return keepPointTypes;
    }
}
