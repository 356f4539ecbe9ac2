package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CopyCategory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.GlobalFind;
import com.callazo.green.core.data.MicroblockAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * @exclude
 */
class CalUtil
{
    /**
     * Shared tracer; it gates the error output when removing sub-microblock types fails.
     */
    private static final CJTrace trace = new CJTrace(CalUtil.class);

    /**
     * One calibration parameter: the last path segment of its copy-category path (or a checkout
     * child's path relative to its microblock), paired with its value string.
     */
    static class Pair {
        Pair(String relPath, String value)
        {
            this.relPath = relPath;
            this.value = value;
        }
        String relPath = "";
        String value = "";
    }

        /**
         * Calibration data for one microblock point, or for one sub-microblock when held in a
         * parent's subPoints list. The number and type fields stay null where the adapter or IO
         * node has nothing to give.
         */
        static class PointData implements Comparable<PointData> {

            String displayName = "";
            String mbRefName = "";
            String subMbRefName = "";
            String mbType = "";
            String expanderNumber = "";
            String ioNumber = "";
            String ioType = "";
            List<Pair> calibrationRefValPairs = new ArrayList<Pair>();
            List<PointData> subPoints = new ArrayList<PointData>();

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append('[');
                for (Pair pair : calibrationRefValPairs)
                {
                    sb.append(pair.relPath);
                    sb.append("=");
                    sb.append(pair.value);

                    sb.append(":");
                }
                sb.append(']');

                for (PointData pointData : subPoints) {
                    sb.append(" sub: ");
                    sb.append(pointData.mbRefName + ":");
                    sb.append(pointData.expanderNumber + ":");
                    sb.append(pointData.mbType + ":");
                    sb.append(pointData.ioNumber + ":");
                    sb.append(pointData.ioType);

                    sb.append(" [");
                    for (Pair pair : pointData.calibrationRefValPairs) {
                        sb.append(pair.relPath);
                        sb.append("=");
                        sb.append(pair.value);

                        sb.append(":");
                    }

                    sb.append("]");
                }

                return displayName+":"+mbRefName+":"+
                        expanderNumber+":"+mbType+":"+ioNumber+":"+ioType;

            }

            @Override
            public int compareTo(PointData pointData)
            {
                // Ordering is by expander number, then microblock type, then IO number, then IO
                // type. Equal strings compare as 0 without parsing. Unequal expander, IO number or
                // IO type strings must be integers, or Integer.parseInt throws
                // NumberFormatException.
                if (this.expanderNumber.equals(pointData.expanderNumber)) {
                    if (this.mbType.equals(pointData.mbType)) {
                        if (this.ioNumber.equals(pointData.ioNumber)) {
                            if (this.ioType.equals(pointData.ioType)) {
                                return 0;
                            } else {
                                return Integer.parseInt(this.ioType) <
                                        Integer.parseInt(pointData.ioType) ? -1 : 1;
                            }
                        } else {
                            return Integer.parseInt(this.ioNumber) <
                                    Integer.parseInt(pointData.ioNumber) ? -1 : 1;
                        }
                    } else {
                        // The microblock type is the only key compared as text rather than as a
                        // number.
                        return this.mbType.compareTo(pointData.mbType);
                    }
                } else {
                    return Integer.parseInt(this.expanderNumber) <
                            Integer.parseInt(pointData.expanderNumber) ? -1 : 1;
                }
            }
        }

        /**
         * Map where the key is the point reference name and the value is the
         * 'PointData' for the point.
         */
        static class EquipmentPoints
        {
            /**
             * Keyed by the microblock reference name, the first path segment. Sub-points are held
             * inside their parent's PointData, not under their own keys.
             */
            Map<String, PointData> pointCalMap = new HashMap<String, PointData>();
        }

        /**
         * Collects the parameters of the equipment in these copy categories, keyed by relative
         * path.
         */
        Map getCopyCatPathValueMap(CoreEquipmentNode eq) throws CJException
        {
            List<CopyCategory> categories = new ArrayList<CopyCategory>();
            categories.add(CopyCategory.OFFSET);
            categories.add(CopyCategory.EXP_NUM);
            categories.add(CopyCategory.IOTYPE);    // value will indicate the type of sensor
            categories.add(CopyCategory.SENSOR);	// value will indicate the type of sensor
            categories.add(CopyCategory.MIN_MAX);
            categories.add(CopyCategory.RESOLUTION);

            // The returned Map is raw. buildExportableCalibrationDataStructure treats it as String
            // path to String value.
            Map map = GlobalFind.getParamsByCopyCat( eq, categories );

            return map;
        }

        /*
        * Main processing level method for building equipment style calibration points data structure from copy
        * category map.
        *
        * The processing steps performed by the method:
        *   a) remove unsupported points from each map
        *   b) create point parents structure where each point would also have a sub-points list
        *   c) integrate the configuration data into the points data structure
        **/
         EquipmentPoints buildExportableCalibrationDataStructure(CoreEquipmentNode eq, Map<String, String> copyCatMap) throws CJException {
             // Each call drops every entry whose last path segment matches, at any path depth, so
             // these values never become calibration pairs.
             removeFromMap(copyCatMap, "expander_number");
             removeFromMap(copyCatMap, "input_number");
             removeFromMap(copyCatMap, "output_number");
             removeFromMap(copyCatMap, "iotype");

             // Only three-segment paths are checked against this list. If the lookup fails, the
             // error is logged and the map may be only partly filtered; processing still goes on.
             removeSubMbTypesFromMap(eq, copyCatMap, Arrays.asList((short) 243, (short) 244, (short) 242));
             // From here copyCatMap holds only entries whose paths do not have three segments, and
             // subPointMap holds the three-segment ones.
             Map<String, String> subPointMap = removeSubPointsFromMap(eq, copyCatMap);
             Map<String, String> pointMap = copyCatMap;

             Set<String> pointRefNames = getPointRefNames(pointMap);
             Set<String> subPointRefNames = getSubPointRefNames(subPointMap);
             // Adds the parent of every sub-point to the point set. A sub-point with no parameters
             // of its own on the parent still gets a parent entry to attach to.
             forceConsistency(subPointRefNames, pointRefNames);

             Map<String, PointData> thePointInfoMap = createBasicPointDataMap(eq, pointRefNames);
             Map<String, PointData> theSubPointInfoMap = createBasicSubPointDataMap(eq, subPointRefNames);
             // Each add step consumes the source entries it matches, so anything left in pointMap
             // or subPointMap had no matching reference name.
             addPointCalibrationParameters(eq, pointMap, thePointInfoMap);
             addSubPointCalibrationParameters(eq, subPointMap, theSubPointInfoMap);
             addPointCheckoutNotes(eq, thePointInfoMap);
             addPointCheckoutNotes(eq, theSubPointInfoMap);
             // Must run before removeUnconfiguredPoints, which drops a parent when any attached
             // sub-point has IO number "0".
             integrateSubPointsToPointsMap(theSubPointInfoMap, thePointInfoMap);
             theSubPointInfoMap = null;  // release memory as early as possible
             removeUnconfiguredPoints(thePointInfoMap);

             EquipmentPoints theEqData = new EquipmentPoints();
             theEqData.pointCalMap = thePointInfoMap;
             return theEqData;
        }

    /**
     * Compares only the last path segment. For example, "mb/expander_number" and
     * "mb/sub/expander_number" both match "expander_number".
     */
    private void removeFromMap(Map<String, String> map, String itemToRemove) {
        for (Iterator<Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();)
        {
            Entry<String, String> entry = it.next();
            String parameter = getCalParameter(entry.getKey());
            if(parameter.equals(itemToRemove))
                it.remove();
        }
    }

    /*
    * Checks the node type of the node referenced by the path of a map entry and removes it
    * if the node type for the node is included in the node type collection passed in.
    *
    * Does nothing if the node type collection is empty.
    * */
    private void removeSubMbTypesFromMap(CoreEquipmentNode eq, Map<String, String> map, List<Short> nodeTypes) {
        // The node types are copied into a set for fast lookup. An empty list removes nothing.
        final Set<Short> NODE_TYPES_TO_REMOVE = new HashSet<Short>(nodeTypes);
        CoreDataSession session = null;
        try {
            // A separate session is opened to resolve reference names against the corresponding
            // equipment node. The finally block always closes it.
            session = CoreDataSession.open();
            CoreEquipmentNode eqNode = (CoreEquipmentNode) session.getCorrespondingCoreNode(eq);

            for (Iterator<Entry<String, String>> mapIt = map.entrySet().iterator(); mapIt.hasNext(); ) {
                Entry<String, String> entry = mapIt.next();
                String relPath = entry.getKey();
                // Only sub-microblock parameters ("mb/sub/param") are candidates. The node type
                // checked is that of the first segment, the parent microblock.
                if(isSubMb(relPath)) {
                    String refName = getMbRefName(relPath);
                    short nodeType = eqNode.evalToNode(refName).getNodeType();

                    if (NODE_TYPES_TO_REMOVE.contains(nodeType)) {
                        mapIt.remove();
                    }
                }
            }
        } catch (CJException e) {
            // we failed so log and move on
            final String msg = "Failed to remove sub-microblock types from map for equipment: " + eq.getPath();
            if (trace.on){
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private boolean isSubMb(String relPath)
    {
        // "mb/sub/offset" splits into 3 parts, so it counts as a sub-microblock path. "mb/offset"
        // splits into 2 and does not.
        return 3 == relPath.split("/").length;
    }

    private Map<String, String> removeSubPointsFromMap(CoreEquipmentNode eq, Map<String, String> map) throws CJException {
        Map<String, String> subParametersMap = new HashMap<String, String>();
        for (Iterator<Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();)
        {
            Entry<String, String> entry = it.next();
            if(hasSubMb(entry.getKey()))
            {
                subParametersMap.put(entry.getKey(), entry.getValue());
                it.remove();
            }
        }

        return subParametersMap;
    }

    /**
     * Returns the distinct first segments. Several parameters of one microblock collapse to one
     * name.
     */
    private Set<String> getPointRefNames(Map<String, String> parametersMap) throws CJException
    {
        Set<String> refNames = new HashSet<String>();

        for (String parameter : parametersMap.keySet()) {
            String refName = getMbRefName(parameter);
            refNames.add(refName);
        }

        return refNames;
    }

    /**
     * Returns the distinct "mb/sub" prefixes. Every key must have at least two segments.
     */
    private Set<String> getSubPointRefNames(Map<String, String> parametersMap) throws CJException
    {
        Set<String> refNames = new HashSet<String>();

        for (String parameter : parametersMap.keySet()) {
            String refName = getSubMbRefName(parameter);
            refNames.add(refName);
        }

        return refNames;
    }
    
    // Ensure consistency between source (sub points set) and target (points set)
    private void forceConsistency(Set<String> source, Set<String> target) throws CJException
    {
        for(Iterator<String> sourceIt = source.iterator(); sourceIt.hasNext();)
        {
            // The sub-point set holds "mb/sub" names, so only the "mb" part is added to the
            // target.
            String sourceRefName = getMbRefName(sourceIt.next());
            if(!target.contains(sourceRefName))
                target.add(sourceRefName);
        }
    }

    /**
     * Builds one PointData per reference name. It throws on the first name that does not resolve
     * to a node.
     */
    private Map<String, PointData> createBasicPointDataMap(CoreEquipmentNode eq, Set<String> mbRefNames) throws CoreExpressionException
    {
        Map<String, PointData> pointDataMap = new HashMap<String, PointData>();

        for(Iterator<String> mbRefNamesIter = mbRefNames.iterator(); mbRefNamesIter.hasNext();)
        {
            String mbRefName = mbRefNamesIter.next();

            PointData pointData = new PointData();
            MicroblockAdapter bma = new BACnetMicroblockAdapter(eq.evalToNode(mbRefName));
            pointData.expanderNumber = bma.getExpander();
            pointData.mbType = bma.getType();
            // Leaves ioNumber null when the adapter has no IO node.
            pointData.ioNumber = bma.getIONode() != null ? bma.getIONode().getValueString() : null;
            // A "0" IO number on an enabled point is cleared to null, so removeUnconfiguredPoints
            // drops only points whose IO number stays "0".
            if(pointData.ioNumber != null && pointData.ioNumber.equals("0") && bma.isEnabledPoint())
                pointData.ioNumber = null;
            pointData.ioType = bma.getIOType();
            pointData.mbRefName = bma.getReferenceName();
            pointData.displayName = bma.getDisplayName();

            pointDataMap.put(mbRefName, pointData);
        }

        return pointDataMap;
    }

    /**
     * Keys are "mb/sub" names, matching the keys getSubMbRefName produces from sub-point parameter
     * paths.
     */
    private Map<String, PointData> createBasicSubPointDataMap(CoreEquipmentNode eq, Set<String> mbRefNames) throws CJException
    {
        Map<String, PointData> pointDataMap = new HashMap<String, PointData>();

        for(Iterator<String> mbRefNamesIter = mbRefNames.iterator(); mbRefNamesIter.hasNext();)
        {
            String mbRefName = mbRefNamesIter.next();

            PointData pointData = new PointData();
            // The subpoint type passed to the adapter is 1 when the parent microblock's node type
            // is 241, and 0 otherwise.
            short subpointType = isFloatingMotor(eq, mbRefName) ? (short)1 : (short)0;
            MicroblockAdapter bma = new BACnetMicroblockAdapter(eq.evalToNode(mbRefName), true, subpointType);
            pointData.expanderNumber = bma.getExpander();
            pointData.mbType = bma.getType();
            pointData.ioNumber = bma.getIONode() != null ? bma.getIONode().getValueString() : null;
            if(pointData.ioNumber != null && pointData.ioNumber.equals("0") && bma.isEnabledPoint())
                pointData.ioNumber = null;
            pointData.ioType = bma.getIOType();
            pointData.mbRefName = bma.getReferenceName();
            // mbRefName here comes from the adapter, and subMbRefName from the sub-microblock node
            // itself. subRefNameMatch compares the latter.
            pointData.subMbRefName = bma.getNode().getReferenceName();
            pointData.displayName = bma.getDisplayName();

            pointDataMap.put(mbRefName, pointData);

        }

        return pointDataMap;
    }

    // Parses the source parameters and for each points item in the source map, tries to find a matching
    // item in the target  map based on the points' reference names. If a match is found, it is added
    // to the target map value
    private void addPointCalibrationParameters(CoreEquipmentNode eq, Map<String, String> source, Map<String, PointData> target) throws CJException
    {
        // Matched source entries are removed as they are found, so each parameter is attached at
        // most once and later targets scan fewer entries.
        for(Iterator<String> targetIt = target.keySet().iterator(); targetIt.hasNext();)
        {
            String targetRefName = targetIt.next();
            for(Iterator<Entry<String, String>> sourceIt = source.entrySet().iterator(); sourceIt.hasNext();)
            {
                String sourceParameterPath = sourceIt.next().getKey();
                String sourceRefName = getMbRefName(sourceParameterPath);
                if(targetRefName.equals(sourceRefName))
                {
                    // The value is read from the equipment node, not from the value held in the
                    // copy-category map.
                    CoreNode parameterNode = eq.evalToNode(sourceParameterPath);
                    String value = parameterNode.getValueString();
                    Pair pair = new Pair(getCalParameter(sourceParameterPath), value);
                    target.get(targetRefName).calibrationRefValPairs.add(pair);
                    sourceIt.remove();
                }
            }
        }
    }

    // Parses the source parameters and for each sub-point item in the source map, tries to find a matching
    // item in the target  map based on the points' reference names. If a match is found, it is added
    // to the target map value
    private void addSubPointCalibrationParameters(CoreEquipmentNode eq, Map<String, String> source, Map<String, PointData> target) throws CJException
    {
        // Same as addPointCalibrationParameters, but matched on the "mb/sub" prefix instead of the
        // first segment.
        for(Iterator<String> targetIt = target.keySet().iterator(); targetIt.hasNext();)
        {
            String targetRefName = targetIt.next();
            for(Iterator<Entry<String, String>> sourceIt = source.entrySet().iterator(); sourceIt.hasNext();)
            {
                String sourceParameterPath = sourceIt.next().getKey();
                String sourceRefName = getSubMbRefName(sourceParameterPath);
                if(targetRefName.equals(sourceRefName))
                {
                    CoreNode parameterNode = eq.evalToNode(sourceParameterPath);
                    String value = parameterNode.getValueString();
                    Pair pair = new Pair(getCalParameter(sourceParameterPath), value);
                    target.get(targetRefName).calibrationRefValPairs.add(pair);
                    sourceIt.remove();
                }
            }
        }
    }

    /*
    * Checks each point in the points map to see if there is checkout notes to be added.
    * If so, it adds the note
    * */
    private void addPointCheckoutNotes(CoreEquipmentNode eq, Map<String, PointData> target) throws CoreExpressionException
    {
        // for each point in the points map
        for (String mbRefName : target.keySet()) {
            // For sub-point maps the key is "mb/sub", so its own "~checkout" node is looked up.
            CoreNode mb = eq.evalToNode(mbRefName);
            // if the micro block has it's own checkout notes node
            if(mb.hasChild("~checkout"))
            {
                // get the checkout node
                List<CoreNode> children = mb.evalToNode("~checkout").getChildren();
                // for each attribute that exists and has a none-null value
                for (CoreNode child : children) {
                    // Children with a null value string are skipped. Each remaining child becomes
                    // a pair keyed by its path relative to the microblock.
                    if(child.getValueString() != null) {
                        // add the checkout point attribute to the calibration data structure
                        Pair pair = new Pair(child.getRelativePath(eq.evalToNode(mbRefName)), child.getValueString());
                        target.get(mbRefName).calibrationRefValPairs.add(pair);
                    }
                }
            }
            // else there are no checkout notes for this point
        }

        return;
    }

    // Parses the source point data map and for each points item in the source map, tries to find a matching
    // item in the target map based on the points' reference names. If a match is found, it is added
    // to the target map values point data sub-points list.
    private void integrateSubPointsToPointsMap(Map<String, PointData> source, Map<String, PointData> target) throws CJException
    {
        for(Iterator<String> targetIt = target.keySet().iterator(); targetIt.hasNext();)
        {
            String targetRefName = targetIt.next();
            for(Iterator<Entry<String, PointData>> sourceIt = source.entrySet().iterator(); sourceIt.hasNext();)
            {
                // Sub-point keys are "mb/sub". Their first segment names the parent they attach
                // to.
                String sourceSubRefName = sourceIt.next().getKey();
                String sourceRefName = getMbRefName(sourceSubRefName);
                if(targetRefName.equals(sourceRefName))
                {
                    // Matched sub-points are removed from the source, so each is attached to one
                    // parent only.
                    target.get(targetRefName).subPoints.add(source.get(sourceSubRefName));
                    sourceIt.remove();
                }
            }
        }
    }

/*
*   Removes points from the point map if the point or any of its sub point items have an IO number
*   set to "0".
* */
    private void removeUnconfiguredPoints(Map<String, PointData> pointMap) throws CJException {
        for (Iterator<Entry<String, PointData>> pointIt = pointMap.entrySet().iterator(); pointIt.hasNext();)
        {
            PointData point = pointIt.next().getValue();
            // A point whose own IO number is "0" is dropped outright. A null IO number keeps the
            // point.
            if(point.ioNumber != null && point.ioNumber.equals("0"))
            {
                pointIt.remove();
            }
            else
            {
                for (Iterator<PointData> subPointIt = point.subPoints.iterator(); subPointIt.hasNext();)
                {
                    PointData subPoint = subPointIt.next();
                    if(subPoint.ioNumber != null && subPoint.ioNumber.equals("0"))
                    {
                        // One sub-point with IO number "0" drops the whole parent. The break stops
                        // the scan so the entry is not removed twice.
                        pointIt.remove();
                        break;
                    }
                }
            }
        }
    }

    private String getMbRefName(String relPathToCalParameter) throws CJException
    {
        // "mb/sub/offset" gives "mb". A path without "/" returns the whole string.
        return relPathToCalParameter.split("/")[0];
    }

    private String getSubMbRefName(String relPathToCalParameter)
    {
        String[] pathParts = relPathToCalParameter.split("/");
        // "mb/sub/offset" gives "mb/sub". A path with fewer than two segments throws
        // ArrayIndexOutOfBoundsException.
        return pathParts[0]+"/"+pathParts[1];
    }

    private boolean isFloatingMotor(CoreEquipmentNode eq, String mbRefName) throws CJException
    {
        String mb = getMbRefName(mbRefName);
        // Only the parent microblock's node type is tested, even when given an "mb/sub" name.
        return 241 == eq.evalToNode(mb).getNodeType();
    }

    private String getCalParameter(String relPathToCalibrationParameter)
    {
        String[] pathParts = relPathToCalibrationParameter.split("/");
        // The last path segment is the parameter name. For example, "mb/sub/offset" gives
        // "offset".
        return pathParts[pathParts.length-1];
    }

    private boolean hasSubMb(String relPathToCalibrationParameter)
    {
        return relPathToCalibrationParameter.split("/").length == 3;
    }

    /**
     * Returns the first entry equal on expander, microblock type, IO number and IO type, or null
     * if none matches. List order decides ties.
     */
    PointData findMatchingPoint(PointData sought, List<PointData> seekList)
    {
        PointData foundMb = null;

        for(Iterator<PointData> listIt = seekList.iterator(); listIt.hasNext();)
        {
            PointData potentialMatch = listIt.next();
            if(expanderMatch(sought, potentialMatch) &&
                    mbTypeMatch(sought, potentialMatch) &&
                    ioNumberMatch(sought, potentialMatch) &&
                    ioTypeMatch(sought, potentialMatch))
            {
                foundMb = potentialMatch;
                break;
            }
        }

        return foundMb;
    }

    /**
     * Like findMatchingPoint, but the sub-microblock reference name must also match.
     */
    PointData findMatchingSubPoint(PointData sought, List<PointData> seekList)
    {
        PointData foundMb = null;

        for(Iterator<PointData> listIt = seekList.iterator(); listIt.hasNext();)
        {
            PointData potentialMatch = listIt.next();
            if(expanderMatch(sought, potentialMatch) &&
                    mbTypeMatch(sought, potentialMatch) &&
                    ioNumberMatch(sought, potentialMatch) &&
                    ioTypeMatch(sought, potentialMatch) &&
                    subRefNameMatch(sought, potentialMatch))
            {
                foundMb = potentialMatch;
                break;
            }
        }

        return foundMb;
    }

    /**
     * Looser than findMatchingPoint: the IO type is not compared.
     */
    boolean containsPoint(PointData sought, List<PointData> seekList)
    {
        for(Iterator<PointData> listIt = seekList.iterator(); listIt.hasNext();)
        {
            PointData potentialMatch = listIt.next();
            if(expanderMatch(sought, potentialMatch) &&
                    mbTypeMatch(sought, potentialMatch) &&
                    ioNumberMatch(sought, potentialMatch))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Like findMatchingSubPoint, but without the IO type comparison.
     */
    PointData findMatchingSubPointSansIoType(PointData sought, List<PointData> seekList)
    {
        PointData foundMb = null;

        for(Iterator<PointData> listIt = seekList.iterator(); listIt.hasNext();)
        {
            PointData potentialMatch = listIt.next();
            if(expanderMatch(sought, potentialMatch) &&
                    mbTypeMatch(sought, potentialMatch) &&
                    ioNumberMatch(sought, potentialMatch) &&
                    subRefNameMatch(sought, potentialMatch))
            {
                foundMb = potentialMatch;
                break;
            }
        }

        return foundMb;
    }

    // each of the match methods checks for null on both sides and returns true if both are null
    // if one is null and the other value is valid (not null) then it returns false
    // and if both are valid (not null) then returns the result of the String.equals method
    public boolean expanderMatch(PointData mb1, PointData mb2)
    {
        // Null equals null here, so two points both lacking an expander still match.
        boolean bothNull = mb1.expanderNumber == null && mb2.expanderNumber == null;
        if(bothNull)
            return true;

        boolean oneNull = mb1.expanderNumber == null || mb2.expanderNumber == null;
        if(oneNull)
            return false;

        boolean areSame = mb1.expanderNumber.equals(mb2.expanderNumber);

        return areSame;
    }

    // each of the match methods checks for null on both sides and returns true if both are null
    // if one is null and the other value is valid (not null) then it returns false
    // and if both are valid (not null) then returns the result of the String.equals method
    public boolean ioNumberMatch(PointData mb1, PointData mb2)
    {
        boolean bothNull = mb1.ioNumber == null && mb2.ioNumber == null;
        if(bothNull)
            return true;

        boolean oneNull = mb1.ioNumber == null || mb2.ioNumber == null;
        if(oneNull)
            return false;

        boolean areSame = mb1.ioNumber.equals(mb2.ioNumber);

        return areSame;
    }

    // each of the match methods checks for null on both sides and returns true if both are null
    // if one is null and the other value is valid (not null) then it returns false
    // and if both are valid (not null) then returns the result of the String.equals method
    public boolean ioTypeMatch(PointData mb1, PointData mb2)
    {
        boolean bothNull = mb1.ioType == null && mb2.ioType == null;
        if(bothNull)
            return true;

        boolean oneNull = mb1.ioType == null || mb2.ioType == null;
        if(oneNull)
            return false;

        boolean areSame = mb1.ioType.equals(mb2.ioType);

        return areSame;
    }

    // each of the match methods checks for null on both sides and returns true if both are null
    // if one is null and the other value is valid (not null) then it returns false
    // and if both are valid (not null) then returns the result of the String.equals method
    public boolean mbTypeMatch(PointData mb1, PointData mb2)
    {
        boolean bothNull = mb1.mbType == null && mb2.mbType == null;
        if(bothNull)
            return true;

        boolean oneNull = mb1.mbType == null || mb2.mbType == null;
        if(oneNull)
            return false;

        boolean areSame = mb1.mbType.equals(mb2.mbType);

        return areSame;
    }

    // each of the match methods checks for null on both sides and returns true if both are null
    // if one is null and the other value is valid (not null) then it returns false
    // and if both are valid (not null) then returns the result of the String.equals method
    public boolean subRefNameMatch(PointData mb1, PointData mb2)
    {
        boolean bothNull = mb1.subMbRefName == null && mb2.subMbRefName == null;
        if(bothNull)
            return true;

        boolean oneNull = mb1.subMbRefName == null || mb2.subMbRefName == null;
        if(oneNull)
            return false;

        boolean areSame = mb1.subMbRefName.equals(mb2.subMbRefName);

        return areSame;
    }

    // filter out the points in the list that are duplicated based on the
    // expander, micro block type and io number
    // returns the list of duplicates
    List<PointData> removeDuplicatePoints(Map<String, PointData> pointsMap)
    {
        List<PointData> duplicates = new ArrayList<PointData>();
        // Counts are built from the same map before any removal. Every key looked up below is
        // present, and every colliding entry is removed, not just the extra ones.
        Map<String, Integer> idToRefCount = getPointIdToRefCount(pointsMap);

        // iterate through the points list and remove any duplicates
        for (Iterator<Entry<String, PointData>> entryIt = pointsMap.entrySet().iterator(); entryIt.hasNext();)
        {
            Entry<String, PointData> pointEntry = entryIt.next();
            PointData point = pointEntry.getValue();
            // String concatenation turns null fields into "null". For example, expander "1", type
            // "AI" and no IO number give "1:AI:null".
            String idKey = point.expanderNumber+":"+point.mbType+":"+point.ioNumber;
            // if the point is a duplicate
            if(idToRefCount.get(idKey) > 1) {
                duplicates.add(pointEntry.getValue());
                entryIt.remove();
            } else {
                // iterate through the points sub points to see if we have any and if they are duplicates
                for (Iterator<PointData> subIt = point.subPoints.iterator(); subIt.hasNext();)
                {
                    PointData subPoint = subIt.next();
                    idKey = subPoint.expanderNumber+":"+subPoint.mbType+":"+subPoint.ioNumber;
                    // if the sub point is a duplicate
                    if(idToRefCount.get(idKey) > 1) {
                        // add the parent to the duplicates list and remove it from the points list
                        duplicates.add(pointEntry.getValue());
                        entryIt.remove();
                        break;
                    }
                }
            }
        }

        return duplicates;
    }

    // maps the expander+micro block type+io number key equivalent to the count of how many times it is
    // used. This allows us to quickly see if there is more than one point that shares the said id
    Map<String, Integer> getPointIdToRefCount(Map<String, PointData> pointsMap)
    {
        // The IO type is not part of the key. Points differing only in IO type count as the same
        // id.
        Map<String, Integer> idToRefCount = new HashMap<String, Integer>();

        // iterate through list and build uniquePointIds map of references
        for (Iterator<Entry<String, PointData>> entryIt = pointsMap.entrySet().iterator(); entryIt.hasNext();)
        {
            Entry<String, PointData> pointEntry = entryIt.next();
            PointData point = pointEntry.getValue();
            String idKey = point.expanderNumber+":"+point.mbType+":"+point.ioNumber;
            // A first occurrence gets count 1. Any later one with the same key raises it past 1,
            // which marks it as a duplicate.
            int refCount = 0;
            if(idToRefCount.containsKey(idKey))
                refCount = idToRefCount.get(idKey);
            refCount++;

            idToRefCount.put(idKey, refCount);

            for (Iterator<PointData> subIt = point.subPoints.iterator(); subIt.hasNext();)
            {
                PointData subPoint = subIt.next();
                idKey = subPoint.expanderNumber+":"+subPoint.mbType+":"+subPoint.ioNumber;
                refCount = 0;
                if(idToRefCount.containsKey(idKey))
                    refCount = idToRefCount.get(idKey);

                refCount++;

                idToRefCount.put(idKey, refCount);
            }
        }

        return idToRefCount;
    }
}
