/*
 * Collects the trend points found under one equipment node, once, at construction. Children are
 * sorted and walked in order; object nodes that pass the trend-point criterion are kept, and other
 * children with children of category 16640 are searched recursively. With null equipment the list
 * stays empty.
 */
package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreObjectNode;

import java.util.ArrayList;
import java.util.List;

public class TrendPointHelper {

    private CoreEquipmentNode equipment;
    private List<CoreNode> allTrendPoints = new ArrayList<CoreNode>();

    public TrendPointHelper(CoreEquipmentNode equipment) {
        this.equipment = equipment;
        initialize();
    }

    public List<CoreNode> getAllTrendPoints() {
        // Returns the helper's own list, so changes made by a caller show up here.
        return allTrendPoints;
    }

    private void initialize() {
        if (equipment == null) {
            return;
        }

        getTrendPoints();
    }

    private void getTrendPoints() {
        PointFilter.TrendPointCriterion pointCriterion = new PointFilter.TrendPointCriterion();

        // Only the top level is sorted; nested children are visited in the order
        // getChildrenByCategory returns them.
        List<CoreNode> childNodes = CoreNodeUtility.sort(equipment.getChildren());

        getTrendPointsForChildren(pointCriterion, childNodes);
    }

    private void getTrendPointsForChildren(PointFilter.TrendPointCriterion pointCriterion, List<CoreNode> childNodes) {
        for (CoreNode child : childNodes) {
            // Object nodes are only tested, never searched for children.
            if (child instanceof CoreObjectNode) {
                CoreObjectNode object = (CoreObjectNode) child;
                if (pointCriterion.validate(object)) {
                    allTrendPoints.add(object);
                }
            } else if (child.hasChildrenOfCategory(16640)) {
                // Recurse into the point children of the parent
                getTrendPointsForChildren(pointCriterion, child.getChildrenByCategory(16640));
            }
        }
    }
}
