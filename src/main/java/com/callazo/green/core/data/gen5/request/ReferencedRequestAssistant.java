package com.callazo.green.core.data.gen5.request;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Provides functions to handle unique processing of referenced nodes within controllers and compute dbids as required.
 */
public class ReferencedRequestAssistant {
    public static final ReferencedRequestAssistant INSTANCE = new ReferencedRequestAssistant();

    private ReferencedRequestAssistant() {
    }

    /**
     * When an equipment master is instantiated, the properties beneath the equipment are represented in a compressed/computed dbid format.
     * Here, we relocate those properties and determine the path we will need to send to the gen5 send to move the associated value
     * into the right command.
     *
     * @param equipmentInstance           equipment instance that contains the properties
     * @param definitionPropertyCoreNodes properties on the definition that we must get their instance values
     * @return instances of the properties
     */
    public List<PropertyPath> convertToPropertyPaths(CoreEquipmentNode equipmentInstance, List<CoreNode> definitionPropertyCoreNodes) throws CJException {
        // Output order matches input order. The first instance node that cannot be found stops the
        // loop with a CJException carrying the cause.
        List<PropertyPath> properties = new ArrayList<>();
        for (CoreNode definitionNode : definitionPropertyCoreNodes) {
            try {
                long dbid = getComputedDbidForNewMaster(equipmentInstance, definitionNode);
                CoreNode instanceNode = equipmentInstance.getSession().getNode(dbid);
                // Create a PropertyPath that will identify the property in the gen5 send
                // -- need to preserve the string and numeric path for each
                // -- need to preserve string IDs and numeric Ids for each
                PropertyPath propertyPath = createPropertyPathFromAccess(instanceNode);
                properties.add(propertyPath);

            } catch (CoreNotFoundException e) {
                throw new CJException("Failed to locate instance node for " + definitionNode.getPath() + " from equipment " + equipmentInstance.getPath(), e);
            }
        }
        return properties;
    }

    /**
     * Retrieves a compressed dbid for the given master under the equipment
     */
    long getComputedDbidForNewMaster(CoreEquipmentNode equipmentInstance, CoreNode definitionNode) {
        return CoreDbid.getComputedDbidForNewMaster(definitionNode, equipmentInstance);
    }

    /**
     * Builds a PropertyPath from the given access of the provided node
     */
    private PropertyPath createPropertyPathFromAccess(CoreNode node) {
        // Property Group Paths
        AccessSpecifier stringAccess = node.getAccess();
        AccessSpecifier numericAccess = node.getAccess();

        // The string path and string ID come from the String type, the numeric path and ID from
        // Binary. PropertyPath throws if either path is empty.
        Gen5PropertyGroupPath stringPath = stringAccess.getPropertyGroupPath(Gen5Type.String);
        Gen5PropertyGroupPath numericPath = numericAccess.getPropertyGroupPath(Gen5Type.Binary);

        // Property IDS
        Gen5PropertyId stringId = stringAccess.getGen5PropertyId(Gen5Type.String);
        Gen5PropertyId numericId = numericAccess.getGen5PropertyId(Gen5Type.Binary);
        PropertyIds propertyIds = new PropertyIds(stringId.getStringId(), numericId.getNumericId());
        return new PropertyPath(stringPath.getStringPath(), numericPath.getNumericPath(), propertyIds);
    }

    /**
     * Returns the numeric Gen5 property ID for the Binary type, throwing if it cannot be determined
     */
    private int getPropertyIdFromAccess(CoreNode instanceNode) {
        try {
            // Any exception becomes a RuntimeException naming the node path, so sortNodes fails on
            // the first node without a Binary ID.
            return instanceNode.getAccess().getGen5PropertyId(Gen5Type.Binary).getNumericId();
        } catch (Exception e) {
            throw new RuntimeException("Failed to determine property ID for node " + instanceNode.getPath());
        }
    }

    /**
     * gets the standardized microblock name based on the given microblock's definition
     */
    public String getStandardizedMicroblockName(CoreNode microblockNode) {
        String definition = microblockNode.getAttribute(CoreNodeConstants.DEFINITION);
        if (definition == null) {
            String actionSet = microblockNode.getAttribute(CoreNodeConstants.ACTION_SET);
            // Only a node with no definition and this exact action set is accepted; any other node
            // without a definition throws.
            if ("$dc/actsets/ocl_default".equals(actionSet)) {
                // OCL
                return "m$ocl";
            }
            throw new IllegalArgumentException("No definition found.");
        }

        int indexOfData = definition.indexOf("/data/mb");
        if (indexOfData == -1) {
            throw new IllegalArgumentException("Unexpected microblock definition: " + definition);
        }

        // Takes the segment just before "/data/mb". For example, "x/abc/data/mb1" and
        // "abc/data/mb1" both give "abc", and "/data/mb1" gives "".
        int indexOfFirstSlash = definition.lastIndexOf("/", indexOfData - 1);
        return definition.substring(indexOfFirstSlash + 1, indexOfData);
    }

    /**
     * Sorts the definition nodes by the numeric property ID of their instance nodes under the given equipment,
     * breaking ties by the case-insensitive path of the instance nodes.
     *
     * @return the definition nodes in sorted order
     */
    public List<CoreNode> sortNodes(List<CoreNode> definitionNodes, CoreNode equipmentInstanceNode) {
        Map<CoreNode, CoreNode> originalNodeMap = new HashMap<>();
        // Sorts ascending by the Binary numeric ID, then by case-insensitive path. Stream.sorted
        // is stable, so full ties keep their input order. If two definitions resolve to equal
        // instance nodes, the map keeps the later one, and it appears in both positions.
        List<CoreNode> result = definitionNodes.stream().map((node) -> {
                    try {
                        CoreNode instanceNode = getInstanceNode(node, equipmentInstanceNode);
                        originalNodeMap.put(instanceNode, node);
                        return instanceNode;
                    } catch (CoreNotFoundException e) {
                        throw new RuntimeException("Error sorting nodes at with " + node.getPath(), e);
                    }
                }).sorted(Comparator.comparing(this::getPropertyIdFromAccess).thenComparing(this::compareNodesWithSameNumericId))
                .map((instanceNode) -> originalNodeMap.get(instanceNode)).collect(Collectors.toList());

        return result;
    }

    /**
     * Joins the unique part of the child definition's dbid with the instance's dbid and looks it
     * up in the instance's session. Throws CoreNotFoundException when no such node exists.
     */
    CoreNode getInstanceNode(CoreNode childDefinitionNode, CoreNode instanceNode) throws CoreNotFoundException {
        long childDbid = CoreDbid.getUniquePartOfComputedDbid(childDefinitionNode.getDbid());
        long masterDbid = CoreDbid.getComputedDbidFromParts(childDbid, instanceNode.getDbid());
        return instanceNode.getSession().getNode(masterDbid);
    }

    private int compareNodesWithSameNumericId(CoreNode node1, CoreNode node2) {
        // Paths that differ only in case compare equal here.
        return node1.getPath().compareToIgnoreCase(node2.getPath());
    }


}
