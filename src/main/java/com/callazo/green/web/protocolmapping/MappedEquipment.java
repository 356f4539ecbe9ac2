/*
 * Collects the mapped points found under one equipment node. The list starts empty and grows
 * through addPoint, and getPointList returns that same list, so changes callers make to it show up
 * here.
 */
package com.callazo.green.web.protocolmapping;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

public class MappedEquipment
{
    private CoreNode equipmentNode;
    private List<MappedPoint> pointList;

    public MappedEquipment(CoreNode equipmentNode)
    {
        this.equipmentNode = equipmentNode;
        pointList = new ArrayList<MappedPoint>();
    }

    public CoreNode getNode()
    {
        return equipmentNode;
    }

    public List<MappedPoint> getPointList()
    {
        return pointList;
    }

    public void addPoint(MappedPoint mappedPoint)
    {
        pointList.add(mappedPoint);
    }

    public String getDisplayName()
    {
        return equipmentNode.getDisplayName();
    }
}
