/*
 * Builds the reference-request data for an equipment instance in a fixed order. Groups are sorted
 * by their numeric path joined as a string, and properties within each group by numeric property
 * id. Each property's node is collected in that order, and a checksum is computed over the
 * equipment and the ordered node list.
 */
package com.callazo.green.core.field.gen5;

import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroup;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.gen5.request.ChecksumGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ReferenceRequestToCoreNodeGatherer {
    private final ChecksumGenerator checksumGenerator;

    public ReferenceRequestToCoreNodeGatherer() {
        this(ChecksumGenerator.INSTANCE);
    }

    ReferenceRequestToCoreNodeGatherer(ChecksumGenerator checksumGenerator) {
        this.checksumGenerator = checksumGenerator;
    }

    public ReferenceRequestData gatherCoreNodes(CoreEquipmentNode equipmentInstanceNode,
                                                Gen5PropertyGroupSet propertyGroupSet) {
        List<CoreNode> nodes = new ArrayList<>();
        List<Gen5PropertyGroup> groups = sortGroups(propertyGroupSet.getPropertyGroups());
        for (Gen5PropertyGroup group : groups) {
            List<Gen5Property> properties = sortProperties(group.getGen5Properties());
            for (Gen5Property property : properties) {
                // The property's node is cast to CoreNode.
                CoreNode node = (CoreNode) property.getNode();
                nodes.add(node);
            }
        }

        // The checksum covers the nodes in this exact order, so changing either sort changes the
        // checksum.
        long checksum = checksumGenerator.generateChecksum(equipmentInstanceNode, nodes);

        return new ReferenceRequestData(checksum, nodes);
    }

    private List<Gen5PropertyGroup> sortGroups(List<Gen5PropertyGroup> propertyGroups) {
        return propertyGroups.stream()
                .map(g -> new GroupAndPath(g, g.getPath().getNumericPath()))
                .sorted(Comparator.comparing(GroupAndPath::getPath))
                .map(GroupAndPath::getGroup)
                .collect(Collectors.toList());
    }

    private static class GroupAndPath {
        private final Gen5PropertyGroup group;
        private final String numericPathString;

        public GroupAndPath(Gen5PropertyGroup group, List<Integer> path) {
            this.group = group;
            // Joins each path element with "/", so a path of 3, 0, 12 becomes "3/0/12".
            this.numericPathString = path.stream().map(Object::toString).collect(Collectors.joining("/"));
        }

        public Gen5PropertyGroup getGroup() {
            return group;
        }

        public String getPath() {
            return numericPathString;
        }
    }

    private List<Gen5Property> sortProperties(List<Gen5Property> gen5Properties) {
        return gen5Properties.stream()
                .sorted(Comparator.comparing(p -> p.getPropertyId().getNumericId()))
                .collect(Collectors.toList());
    }
}
