package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Turns the schedules that apply to a node into the schedule data of one protocol (BACnet,
 * CMnet) and writes that data to the node's device.
 */
public interface Resolver
{
    /**
     * @param targetNode       the node (equipment/schedule microblock) the schedules are for
     * @param orderedSchedules the applicable schedule nodes, lowest priority first
     * @return the protocol's resolved schedule data
     */
    Object resolveScheduleData(CoreNode targetNode, List orderedSchedules, ScheduleCategory cat) throws ScheduleException;

    /**
     * Writes resolved schedule data (as returned by resolveScheduleData) to the node's device.
     */
    void applyResolvedSchedule(Connection conn, CoreNode node, Object sched) throws CJException;
}
