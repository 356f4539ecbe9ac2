/*
 * Builds synthetic grouping entries that sit between a piece of equipment and its points, one for
 * each BACnet object type that has matching children. Static factories create them from an
 * equipment entry or parse them back from a path string. The path encodes the equipment id and
 * type name and is the sole basis of equals and hashCode. Children are found by filtering the
 * equipment's sorted children on the value of their object_type child. Attributes are computed on
 * request rather than stored.
 */
package com.callazo.green.web.data;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PointSetDataEntry implements DataEntry
{
    /**
     * First segment of every point-set path; entryPathParser is built from it, so paths and
     * parsing stay consistent.
     */
    public static final String POINTSET_PREFIX = "-pointset";
    private static final DataAttribute sort = CoreDataAttribute.create(CoreNode.SORT);
    private static final DataAttribute display = CoreDataAttribute.create(CoreNode.DISPLAY_NAME);
    private static final DataAttribute icon = CoreDataAttribute.create(CoreNode.ALT_ICON);
    private static final DataAttribute nodeType = CoreDataAttribute.create(CoreNode.NODE_TYPE);
    CoreDataEntry parentEquipment;
    DataAccessLayer accessLayer;
    BACnetObjectsSupported type;
    String path;


    /**
     * Private, so instances come only from the static factories. The path takes the form
     * prefix/parent id=type name; for example, parent id 42 and a type named T give
     * -pointset/42=T.
     */
    private PointSetDataEntry(CoreDataEntry parentEquipment, BACnetObjectsSupported type)
    {
        this.parentEquipment = parentEquipment;
        this.accessLayer = parentEquipment.getDataAccessLayer();
        this.type = type;
        path = POINTSET_PREFIX + "/" + parentEquipment.getId() + "=" + type.name();
    }

    /**
     * If a point is in a simulated branch show it.
     *
     * @param point the point being displayed
     * @param parentEquipment the points parent equipment
     * @return a simulated dataentry if the point is in a point set otherwise the parentEquipement
     */
    public static DataEntry getSimulatedParent(CoreDataEntry point, CoreDataEntry parentEquipment)
    {
        // Enum order decides: the first type matching the point's object_type value wins, and a
        // point that matches no type stays under the real equipment.
        for (BACnetObjectsSupported type : BACnetObjectsSupported.values())
            if (PointSetDataEntry.isMyType(type, point.getCoreNode()))
                return new PointSetDataEntry(parentEquipment, type);
        return parentEquipment;
    }

    /**
     * Does the given entry have children in a simulated branch?
     *
     * @param parent in question
     * @return true when children will be in a simulated branch.
     */
    public static boolean hasSimulatedChildren(DataEntry parent)
    {
        // Only core entries can qualify: the result is true when the node's type equals 253 and
        // its parent carries LAST_SCAN, and a node without a parent gives false.
        if (parent instanceof CoreDataEntry)
        {
            CoreNode node = ((CoreDataEntry) parent).getCoreNode();
            if (node.getParent() == null)
                return false;
            boolean isDriver = node.getNodeType() == 253;
            boolean isDiscoveredDevice = node.getParent().hasAttribute(CoreNode.LAST_SCAN);
            return isDriver && isDiscoveredDevice;
        }
        return false;
    }

    public static List<DataEntry> getSimulatedChildren(DataEntry entry, boolean bailOnFirstChild)
    {
        // The entry must be a CoreDataEntry, or the cast throws ClassCastException. A type yields
        // a point set only when at least one child matches it.
        CoreDataEntry equip = (CoreDataEntry) entry;
        List<DataEntry> children = new ArrayList<DataEntry>();
        for (BACnetObjectsSupported type : BACnetObjectsSupported.values())
        {
            PointSetDataEntry pointSet = new PointSetDataEntry(equip, type);
            if (pointSet.hasTrueChildren())
            {
                children.add(pointSet);
                // With bailOnFirstChild the list holds at most one point set, which is enough to
                // tell whether any exist without testing the remaining types.
                if (bailOnFirstChild)
                    return children;
            }
        }
        return children;
    }

    /**
     * Group 1 is the run of non-dot characters up to the last "=" that has text after it, and
     * group 2 is that text; for -pointset/42=T they are 42 and T.
     */
    private static Pattern entryPathParser = Pattern.compile(POINTSET_PREFIX + "/([^.]+)[=](.+)");

    public static DataEntry getSimulatedEntry(String path, CoreDataAccessLayer accessLayer) throws DataEntryNotFoundException
    {
        Matcher matcher = entryPathParser.matcher(path);
        if (!matcher.find())
            System.out.println("match failed: " + path);
        // Group 1 must parse as a long and group 2 must be an exact enum constant name, otherwise
        // parseLong or valueOf throws.
        String type = matcher.group(2);
        CoreDataEntry eqEntry = (CoreDataEntry)accessLayer.queryById(Long.parseLong(matcher.group(1)));
        return new PointSetDataEntry(eqEntry, BACnetObjectsSupported.valueOf(type));
    }

    public CoreDataEntry getTrueParent()
    {
        return parentEquipment;
    }

    /**
     * Keeps the parent's sorted child order, filtered down to nodes of this point set's object
     * type.
     */
    public List<CoreNode> getTrueChildren()
    {
        List coreChildren = getTrueParent().getCoreNode().getSortedChildren();
        List children = new ArrayList(coreChildren.size());
        Iterator iterator = coreChildren.iterator();
        while (iterator.hasNext())
        {
            CoreNode childNode = (CoreNode) iterator.next();
            if (isMyType(this.type, childNode))
                children.add(childNode);
        }
        return children;
    }

    /**
     * A node lacking an object_type child, or whose value read throws CoreNotFoundException,
     * counts as not matching instead of raising.
     */
    private static boolean isMyType(BACnetObjectsSupported type, CoreNode node)
    {
        try
        {
            return node.getChild("object_type").getIntAttribute(CoreNode.VALUE) == type.getObjectType();
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    public boolean hasTrueChildren()
    {
        return getTrueChildren().size() > 0;
    }

    @Override
    public Object getAttribute(DataAttribute attribute)
    {
        if (attribute.equals(sort))
            return type.name();
        if (attribute.equals(icon))
            return "/_common/lvl5/skin/graphics/type/point_group.gif";
        if (attribute.equals(nodeType))
            return (short) 506;
        // The display name is the type's label followed by the matching child count, so three
        // matching children give "label (3)". An object type of -1 uses the "Other" text from the
        // "database" resource in the operator's locale instead, and any CJException yields null.
        if (attribute.equals(display))
        {
            try
            {
                final DataEntry node = accessLayer.queryByPath("/defs/bacnet/ashrae/datatypes/bacnetobjecttype");
                final String key = String.valueOf(type.getObjectType());
                if ("-1".equalsIgnoreCase(key))
                {
                    final Locale locale = getTrueParent().getCoreNode().getSession().getOperator().getUserLocale();
                    PropertyResource pr = new PropertyResource(locale, "database");
                    return pr.lookup("Other") + " (" + getTrueChildren().size() + ")";
                }
                // Finds the child of the object-type definition whose KEY equals the type's object
                // number.
                final CoreNode bacnetObjTypeNode = ((CoreDataEntry)node).getCoreNode().getChildByAttribute(CoreNode.KEY, String.valueOf(type.getObjectType()), true);
                return bacnetObjTypeNode.getDisplayName() + " (" + getTrueChildren().size() + ")";
            }
            catch (CJException e)
            {
                return null;
            }
        }
        return null;
    }

    @Override
    public Object getId()
    {
        // The entry is its own id, so id-keyed maps such as rowsByEntry in DataEntryDataSource
        // match point sets by path through equals and hashCode.
        return this;
    }

    @Override
    public String getPath()
    {
        return path;
    }

    @Override
    public boolean hasAttribute(DataAttribute attribute)
    {
        // Reports only sort and display, although getAttribute also answers icon and node type.
        return attribute.equals(sort) || attribute.equals(display);
    }

    @Override
    public boolean isVirtual()
    {
        return false;
    }

    /**
     * Writes are ignored, since every attribute value is derived from the parent and the type.
     */
    @Override
    public void setAttribute(DataAttribute attribute, Object value) throws CJException
    {

    }

    @Override
    public DataEntry getVirtualEntry()
    {
        return null;
    }

    @Override
    public DataAccessLayer getDataAccessLayer()
    {
        return accessLayer;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality rests on the path alone, so two instances for the same parent id and type are
        // equal.
        if (obj instanceof PointSetDataEntry)
        {
            return this.getPath().equals(((PointSetDataEntry)obj).getPath());
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "PointSetDataEntry: " + getPath();
    }

    @Override
    public int hashCode()
    {
        // Hashes the toString text, a fixed prefix plus the path, so entries with equal paths get
        // equal hashes as equals requires.
        return toString().hashCode();
    }
}
