/*
 * Ties the BACnet entries of a protocol translation table to the network-visible BACnet points of
 * the device that owns the table, and groups the results by equipment. getMappings reads the
 * entries as they are. rebuildMappings reassigns them in three steps: it sorts the entries into
 * still-valid references (startList) and free slots (emptyList), walks the device's equipment, and
 * hands each point its old entry or a free one through getMapping. A rules processor applies the
 * protocol-specific generators at each step. Both methods refill the same equipmentList and sort
 * it by the operator's locale.
 */
package com.callazo.green.web.protocolmapping;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.MicroblockAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class ProtocolMapper
{
    private static final CJTrace trace = new CJTrace(ProtocolMapper.class);   // Trace
    private CoreNode translationTableNode;                                  // The location node for the translation table
    private CoreHWDevice deviceNode;                                   // The device node.
    /**
     * Built once from the same table node, so its set of protocol generators follows the table's
     * children as they were at construction.
     */
    ProtocolMappingRulesProcessor rulesProcessor;
    /**
     * Free bacnet_object_reference nodes, whose values have been set to null. They are filled only
     * during rebuildMappings, and getMapping takes slots from the front.
     */
    private List<CoreNode> emptyList;
    /**
     * References that pointed at a valid point when the rebuild started. getMapping removes each
     * one it matches, and any left afterwards are cleared.
     */
    private List<CoreNode> startList;
    /**
     * One shared list that getMappings, rebuildMappings and clearMappings clear and refill.
     * Callers get this same instance back, so a later call changes lists that were returned
     * earlier.
     */
    private List<MappedEquipment> equipmentList;
    /**
     * Set only in rebuildMappings when no free entry is left. Nothing in this class sets it back
     * to false, so it stays true for the life of this mapper.
     */
    private boolean isOutOfSpace;

    /**
     *
     * @param location The location of the translation table.
     */
    public ProtocolMapper(CoreNode location)
    {
        translationTableNode = location;
        rulesProcessor = new ProtocolMappingRulesProcessor(translationTableNode);
        equipmentList = new ArrayList<MappedEquipment>();
        isOutOfSpace = false;
        try
        {
            // If no device is found, deviceNode stays null once the user has been notified, and
            // the methods that read the device id use that null.
            deviceNode = (CoreHWDevice)location.findMyDevice();
        }
        catch (CoreNotFoundException e)
        {
            if (trace.on) trace.error("Can't find device for protocol mapper", e);
            location.getSession().getUserSession().notifyUserOfError(2000, "Can't find device for protocol mapper");
        }
    }

    public boolean isOutOfSpace()
    {
        return isOutOfSpace;
    }

    /**
     * Get a list of network reference paths for the points.
     *
     * @return A List of String's representing the network references for the points.
     */
    public List<String> getBobjrefList()
    {
        List<String> bacnetObjRefList = new ArrayList<String>();
        // getMappings may commit session changes as a side effect, so this getter can also write
        // to the database.
        List<MappedEquipment> eqList = getMappings();
        for (MappedEquipment mapEq : eqList)
        {
            for (MappedPoint mapPt : mapEq.getPointList())
            {
                // Each reference path is the mapping node's path with "/bacnet_object_reference"
                // appended, for example ".../bacnet/m12" gives
                // ".../bacnet/m12/bacnet_object_reference".
                String path = new StringBuffer(mapPt.getMappingNode().getPath()).append("/bacnet_object_reference").toString();
                bacnetObjRefList.add(path);
            }
        }
        return bacnetObjRefList;
    }

    /**
     * Create a list of column node for the specified protocol.
     *
     * @param protocolRefName  The protocol this is for.
     * @return  There list of column nodes.
     */
    public List<CoreNode> getColumnsList(String protocolRefName)
    {
        List<CoreNode> columnsList = new ArrayList<CoreNode>();
        try
        {
            // The columns are the children of type 58 under the "rptmeta" child of the protocol
            // node's definition. If any step is not found, the empty list is sorted and returned
            // instead.
            columnsList = translationTableNode.getExpectedChild(protocolRefName).getCoreNodeAttribute(CoreNode.DEFINITION).getExpectedChild("rptmeta").getChildrenByType((short) 58);
            if ("lonworks".equalsIgnoreCase(protocolRefName))
                columnsList = filterLonworksColumns(columnsList);
        }
        catch (CoreNotFoundException e)
        {
            trace.error("Cannot find definition", e);
        }
        columnsList = CoreNode.sort(columnsList);
        return columnsList;
    }

    /**
     * Keeps only the lonw_snvt_format and lonw_snvt_element columns. Inserting at index 0 reverses
     * their order, but getColumnsList sorts the result afterwards.
     */
    private List<CoreNode> filterLonworksColumns(List<CoreNode> columnsList)
    {
        List<CoreNode> filteredList = new ArrayList<CoreNode>();
        Iterator<CoreNode> iter = columnsList.iterator();
        while (iter.hasNext())
        {
            CoreNode columnNode = iter.next();
            String refName = columnNode.getReferenceName();
            if ("lonw_snvt_format".equalsIgnoreCase(refName) ||
                "lonw_snvt_element".equalsIgnoreCase(refName))
                filteredList.add(0, columnNode);
        }
        return filteredList;
    }

    /**
     * Return a list of points in a device that have a BACnet mapping
     * and are network visible, grouped by equipment.
     *
     * @return List of mapped equipment.
     */
    public List<MappedEquipment> getMappings()
    {
        String devId = deviceNode.getDeviceId(false);
        // The entries are processed in sorted order, but the final order comes from sortMappings.
        List<CoreNode> bacnetEntryList = translationTableNode.getExpectedChild("bacnet").getSortedChildren();
        Hashtable<Long, MappedEquipment> mbBuckets = new Hashtable<Long, MappedEquipment>();
        boolean needsCommit = false;
        Iterator<CoreNode> bacIt = bacnetEntryList.iterator();
        while (bacIt.hasNext())
        {
            try
            {
                CoreNode mappingNode = bacIt.next();
                CoreNode nextRef = mappingNode.getExpectedChild("bacnet_object_reference");
                String target = nextRef.getValueString();
                // An entry with a null or empty reference is skipped without any update.
                if (target != null && target.length() != 0)
                {
                    CoreNode targetNode = findBobjrefTarget(devId, nextRef, target);
                    BACnetMicroblockAdapter nextMbAdapt = new BACnetMicroblockAdapter(targetNode);
                    MappedPoint nextMappedPoint = new MappedPoint(nextMbAdapt);
                    nextMappedPoint.setMappingNode(mappingNode);
                    // Generators get a chance to correct their parameters for every entry that has
                    // a target, visible or not. Any single true makes one commit happen at the
                    // end.
                    boolean updateNeedsCommit = rulesProcessor.updateMappingParameters(mappingNode);
                    if (!needsCommit && updateNeedsCommit)
                        needsCommit = true;
                    // There are three outcomes. A visible BACnet point is bucketed by its
                    // equipment's dbid. A point that is not network visible has its protocol data
                    // cleared and committed at once. A visible point that is not a BACnet point is
                    // left untouched.
                    if (nextMbAdapt.isBacnetPoint() && nextMbAdapt.isNetworkVisible())
                    {
                        CoreNode mappingEquipmentNode = nextMbAdapt.getNode().findMyEquipment();
                        MappedEquipment mappedMappedEquipment = mbBuckets.get(mappingEquipmentNode.getDbidObject());
                        if (mappedMappedEquipment == null)
                            mappedMappedEquipment = new MappedEquipment(mappingEquipmentNode);
                        mappedMappedEquipment.addPoint(nextMappedPoint);
                        // Putting the bucket back every time is harmless when it already exists,
                        // and it stores a newly created one.
                        mbBuckets.put(mappingEquipmentNode.getDbidObject(), mappedMappedEquipment);
                    }
                    else if (!nextMbAdapt.isNetworkVisible())
                    {
                        rulesProcessor.clearMappingParameters(mappingNode);   //NOTE: clear the device specific content
                        translationTableNode.getSession().commit();
                    }
                }
            }
            catch (CJException e)
            {
                // Do nothing
            }
        }
        if (needsCommit)
            translationTableNode.getSession().commit();  // We need to remove some of the protocol specific info
        equipmentList.clear();
        // Hashtable key order is unspecified, which is why sortMappings runs afterwards.
        Enumeration<Long> enumeration = mbBuckets.keys();
        while (enumeration.hasMoreElements())
        {
            MappedEquipment mappedEquipment = mbBuckets.get(enumeration.nextElement());
            equipmentList.add(mappedEquipment);
        }
        sortMappings();
        return equipmentList;
    }

    /**
     * Tries the reference first as an expression relative to the reference node. If it doesn't
     * parse as one, it looks the object up by device id and reference text, and a not-found error
     * from that lookup passes to the caller.
     */
    private CoreNode findBobjrefTarget(String devId, CoreNode refNode, String target) throws CoreNotFoundException
    {
        CoreNode targetNode;
        try
        {
            targetNode = refNode.evalToNode(target);
        }
        catch (CoreExpressionException e)
        {
            targetNode = DeviceAndObjectCache.findObjectNode(refNode.getSession(), devId, target);
        }
        return targetNode;
    }

    /**
     * Disables every BACnet entry, nulls its reference and has each generator clear its protocol
     * data. All of this is written in one commit, and the emptied shared list is returned.
     */
    public List<MappedEquipment> clearMappings()
    {
        List<CoreNode> bacnetEntryList = translationTableNode.getExpectedChild("bacnet").getSortedChildren();
        Iterator<CoreNode> bacIt = bacnetEntryList.iterator();
        while (bacIt.hasNext())
        {
            CoreNode mappingNode = bacIt.next();
            CoreNode enabledNode = mappingNode.getExpectedChild("enabled");
            enabledNode.asBoolean().setValue(false);
            CoreNode nextRef = mappingNode.getExpectedChild("bacnet_object_reference");
            nextRef.setValueString(null);
            rulesProcessor.clearMappingParameters(mappingNode);   //NOTE: clear the device specific content
        }
        translationTableNode.getSession().commit();
        equipmentList.clear();
        return equipmentList;
    }

    public List<MappedEquipment> rebuildMappings()
    {
        String devId = deviceNode.getDeviceId(false);
        // Reset all the generators
        rulesProcessor.resetAllGenerators();
        List<CoreNode> bacnetEntryList = translationTableNode.getExpectedChild("bacnet").getSortedChildren();
        int size = bacnetEntryList.size();
        emptyList = new ArrayList<CoreNode>(size);
        startList = new ArrayList<CoreNode>(size);
        for (Iterator<CoreNode> bacIt = bacnetEntryList.iterator(); bacIt.hasNext(); /**/)
        {
            CoreNode nextEntry = bacIt.next();
            CoreNode nextRef = nextEntry.getExpectedChild("bacnet_object_reference");
            String target = nextRef.getValueString();
            try
            {
                if (target != null && target.length() > 0)
                {
                    CoreNode targetNode = findBobjrefTarget(devId, nextRef, target);
                    BACnetMicroblockAdapter nextMbAdapt = new BACnetMicroblockAdapter(targetNode, false);
                    // A valid entry keeps its reference and has its parameters corrected, so
                    // getMapping can give it back to the same point.
                    if (nextMbAdapt.isBacnetPoint() && nextMbAdapt.isNetworkVisible())
                    {
                        rulesProcessor.updateMappingParameters(nextEntry);
                        startList.add(nextRef);
                    }
                    else
                    {
                        rulesProcessor.clearMappingParameters(nextEntry);   //NOTE: clear the device specific content
                        // Throwing here sends invalid entries into the same catch as empty ones,
                        // so every such reference ends up nulled and placed in emptyList.
                        throw new CJException("Not a network visible point");
                    }
                }
                else
                    throw new CJException("No target path");
            }
            catch (CJException ex)
            {
                nextRef.setValueString(null);
                emptyList.add(nextRef);
            }
        }
        equipmentList.clear();
        // The second step walks each equipment's microblocks and gives every visible BACnet point
        // an entry.
        List equipmentNodeList = deviceNode.getEquipment(false);
        for (Iterator eqIt = equipmentNodeList.iterator(); eqIt.hasNext(); /**/)
        {
            CoreEquipmentNode nextEquipmentNode = (CoreEquipmentNode)eqIt.next();
            MappedEquipment nextMappedEquipment = new MappedEquipment(nextEquipmentNode);
            List mbList = nextEquipmentNode.getAllMicroblocks();
            for (Iterator mbIt = mbList.iterator(); mbIt.hasNext(); /**/)
            {
                MicroblockAdapter nextMbAdapt = (MicroblockAdapter)mbIt.next();
                if (nextMbAdapt.isBacnetPoint() && nextMbAdapt.isNetworkVisible())
                {
                    MappedPoint nextMappedPoint = new MappedPoint((BACnetMicroblockAdapter)nextMbAdapt);

                    try
                    {
                        Mapping newMapping = getMapping(nextMappedPoint.getPointNode());
                        nextMappedPoint.setMappingNode(newMapping.getMappedNode());
                        // Generate whatever is needed all the mapping types
                        rulesProcessor.generateNewParameters(newMapping);
                        // Input and status points get a read_only value and flag of true. All
                        // other points get false, which also clears any earlier read-only flag.
                        setMappingReadOnly(nextMappedPoint.getMappingNode(), nextMbAdapt.isInput() || nextMbAdapt.isStatus());
                        // Only an entry taken from emptyList is enabled. A reused entry keeps
                        // whatever enabled state it already had.
                        if (newMapping.isNew())
                        {
                            // Enable the point now
                            setMappingEnabled(nextMappedPoint.getMappingNode());
                        }
                    }
                    catch (CJOutOfResourcesException e)
                    {
                        // Breaking ends only this equipment's microblock loop. The partly filled
                        // equipment is still added, and later points can still match their old
                        // entries in startList.
                        isOutOfSpace = true;
                        break;
                    }
                    nextMappedEquipment.addPoint(nextMappedPoint);
                }
            }
            equipmentList.add(nextMappedEquipment);
        }
        // Leftover start references were valid but no current point claimed them, so their
        // references are nulled before the commit.
        if (startList.size() > 0)
        {
            trace.error("Start nodes still exist");
            ListIterator<CoreNode> startIt = startList.listIterator();
            while (startIt.hasNext())
            {
                CoreNode nextNode = startIt.next();
                nextNode.setValueString(null);
            }
        }
        // All reference, enabled and read_only changes made above are written in one commit.
        translationTableNode.getSession().commit();
        sortMappings();
        return equipmentList;
    }

    private void sortMappings()
    {
        // Both comparators collate names using the logged-in operator's locale.
        Locale locale = this.translationTableNode.getSession().getOperator().getUserLocale();
        EquipmentComparator eqComparator = new EquipmentComparator(locale);
        PointComparator pointComparator = new PointComparator(locale);
        Iterator<MappedEquipment> iter = equipmentList.iterator();
        while (iter.hasNext())
        {
            MappedEquipment mappedEquipment = iter.next();
            // Points are ordered inside each equipment first, then the equipment list itself is
            // ordered.
            Collections.sort(mappedEquipment.getPointList(), pointComparator);
        }
        Collections.sort(equipmentList, eqComparator);
    }

    /**
     * A pont that is input or status should be read-only on the mapping node.
     * @param mappingNode The mapping node to modify.
     * @param value The value for this mapping node.
     */
    private void setMappingReadOnly(CoreNode mappingNode, boolean value)
    {
        // The value and the node flag are set together, so the entry shows as read-only and also
        // becomes non-editable.
        CoreNode readOnlyNode = mappingNode.getExpectedChild("read_only");
        readOnlyNode.asBoolean().setValue(value);
        readOnlyNode.setFlag(CoreNode.IS_READ_ONLY, value);
    }

    private void setMappingEnabled(CoreNode mappingNode)
    {
        CoreNode enabledNode = mappingNode.getExpectedChild("enabled");
        enabledNode.asBoolean().setValue(true);
    }

    /**
     * Returns an existing entry (isNew false) or a newly taken free one (isNew true). For example,
     * if a point's old reference is still in startList, that entry's parent comes back and the
     * reference is removed from startList. Otherwise the first emptyList slot is given the point's
     * path.
     */
    private Mapping getMapping(CoreNode pointNode) throws CJOutOfResourcesException
    {
        // We need to search the startList first
        ListIterator<CoreNode> startIt = startList.listIterator();
        while (startIt.hasNext())
        {
            CoreNode testNode = startIt.next();
            try
            {
                // The match compares the reference's VALUE attribute with the point node by
                // identity, not by path.
                if (testNode.getCoreNodeAttribute(CoreNodeConstants.VALUE) == pointNode)
                {
                    startIt.remove();
                    return new Mapping(testNode.getParent(), false);
                }
            }
            catch (CoreNotFoundException e)
            {
                // The target of this reference no longer exists, so the reference is nulled and
                // the slot is recycled as a free one.
                testNode.setValueString(null);
                // It is gone. Delete it and add it to the empty list.
                startIt.remove();
                emptyList.add(testNode);
            }
        }

        if (!emptyList.isEmpty())
        {
            CoreNode nextEmptyNode = emptyList.remove(0);
            // Set the point and return this path.
            nextEmptyNode.setValueString(pointNode.getPath());
            CoreNode bacnetEntryNode = nextEmptyNode.getParent();
            String refName = bacnetEntryNode.getReferenceName();
            // Reset other protocols to use definitions.
            Iterator<CoreNode> protocolIt = bacnetEntryNode.getParent().getParent().getChildrenByType((short) 503).iterator();
            while (protocolIt.hasNext())
            {
                CoreNode nextProtocolNode = protocolIt.next();
                try
                {
                    CoreNode protocolDefinitionNode = nextProtocolNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
                    if (!"bacnet".equalsIgnoreCase(nextProtocolNode.getReferenceName()))
                    {
                        // Get the other mappings and prepare them for the next mapping effort.
                        CoreNode protocolEntry = nextProtocolNode.getExpectedChild(refName);
                        resetValuesFromDefinition(protocolEntry, protocolDefinitionNode);
                    }
                }
                catch (CoreNotFoundException e)
                {
                    // A protocol node without a definition attribute is reported as an integrity
                    // error instead of being skipped.
                    throw new CoreIntegrityException("Invalid Driver.  Protocol Mapping list is missing a definition attribute", e);
                }
            }
            return new Mapping(bacnetEntryNode, true);
        }
        // Reached only when startList had no match and emptyList is empty. rebuildMappings turns
        // this into isOutOfSpace.
        throw new CJOutOfResourcesException("Too many points for protocol translation table");
    }

    /**
     * Copies the default values from the definition tree onto the entry's matching nodes, so a
     * reassigned slot does not carry another point's protocol settings.
     */
    private void resetValuesFromDefinition(CoreNode nodeToReset, CoreNode definitionNode)
    {
        CoreNodeUtility.walkTwoTrees(new RemappingWalker(), definitionNode, nodeToReset);
    }

    // Used to change nodes in the LonWorks section.  It will also work for other protocols
    private static class RemappingWalker extends CoreNodeUtility.TwoTreeWalker
    {
        /**
         * Called for each node present in both trees. It copies the definition's value string onto
         * the target node.
         */
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
        {
            targetNode.setValueString(sourceNode.getValueString());
            return targetNode;
        }
    }

    public class EquipmentComparator implements Comparator<MappedEquipment>
    {
        Collator stringCollator;

        public EquipmentComparator(Locale locale)
        {
            stringCollator = Collator.getInstance(locale);
        }

        @Override
        public int compare(MappedEquipment o1, MappedEquipment o2)
        {
            // Equipment is ordered only by its display name, using locale-aware collation.
            return stringCollator.compare(o1.getDisplayName(), o2.getDisplayName());
        }
    }

    public class PointComparator implements Comparator<MappedPoint>
    {
        Collator stringCollator;

        public PointComparator(Locale locale)
        {
            stringCollator = Collator.getInstance(locale);
        }

        @Override
        public int compare(MappedPoint p1, MappedPoint p2)
        {
            int type1 = p1.getTypeNode().getType();
            int type2 = p2.getTypeNode().getType();
            // Points are grouped first by their type node's numeric type, lower first. The display
            // name breaks ties, so points of one type sort together alphabetically.
            int comparison = type1-type2;
            if (comparison == 0)
            {
                comparison = stringCollator.compare(p1.getAdapter().getDisplayName(), p2.getAdapter().getDisplayName());
            }
            return comparison;
        }
    }

    /**
     * Signals that no free translation-table entry is left. getMapping throws it, and
     * rebuildMappings catches it.
     */
    private class CJOutOfResourcesException extends CJException
    {
        public CJOutOfResourcesException(String msg)
        {
            super(msg);
        }
    }
}
