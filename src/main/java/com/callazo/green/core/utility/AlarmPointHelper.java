/*
 * Collects the alarm points under one equipment node, eagerly from the constructor. The
 * equipment's children are sorted and then walked depth first: object nodes that pass
 * PointFilter.EventPointCriterion are kept in visit order, and other nodes are descended into
 * through their category 16640 children.
 */
package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreObjectNode;

import java.util.ArrayList;
import java.util.List;

public class AlarmPointHelper {

    private CoreEquipmentNode equipment;
    private List<CoreNode> allAlarmPoints = new ArrayList<CoreNode>();


    public AlarmPointHelper(CoreEquipmentNode equipmentNode){
        this.equipment = equipmentNode;
        // A null equipment skips collection, so getallAlarmPoints returns an empty list.
        initialize();
    }

    public List<CoreNode> getallAlarmPoints() {
        return allAlarmPoints;
    }

    private void initialize() {
        if (equipment == null){
            return;
        }
        getAlarmPoints();
    }

    private void getAlarmPoints() {

        PointFilter.EventPointCriterion                 pointCriterion  = new PointFilter.EventPointCriterion();
        List<CoreNode> sortNodes = CoreNodeUtility.sort(this.equipment.getChildren());

        getAlarmPointsForChildren(pointCriterion, sortNodes);

    }

    private void getAlarmPointsForChildren(PointFilter.EventPointCriterion pointCriterion, List<CoreNode> sortNodes) {
        for (CoreNode child : sortNodes) {
            if (child instanceof CoreObjectNode){
                if (pointCriterion.validate(child)){
                    allAlarmPoints.add(child);
                }
            }else{
                if (child.hasChildrenOfCategory(16640)){ //physical hierarchy
                    // Only the top level is sorted here; nested children are visited in the order
                    // getChildrenByCategory returns them.
                    getAlarmPointsForChildren(pointCriterion, child.getChildrenByCategory(16640));
                }
            }
        }
    }


}
