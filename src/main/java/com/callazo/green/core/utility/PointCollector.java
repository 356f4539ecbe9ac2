/*
 * Gathers points into a two-level grouping of device, then equipment, then a list of points, after
 * copying each added point into the collector's own session. addNode copies the node first and
 * then looks up its equipment and device from the copy, so every key and stored point belongs to
 * that session. getPoints flattens the grouping back into one list by walking each device, then
 * each of its equipment entries.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.HashCollection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeCollector;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PointCollector extends HashCollection implements CoreNodeCollector {
	private static final CJTrace trace = new CJTrace(PointCollector.class);

	//the session that collected points are copied into, not the added node's session
	private CoreDataSession session;

	public PointCollector(CoreDataSession session) {
		this.session = session;
	}

	/**
	 * Each element returned by the inherited iterator is treated as a device key; every equipment
	 * key inside has a point list, since addPoint always creates one before storing.
	 */
	public List<CoreNode> getPoints() {
		List<CoreNode> pointList = new ArrayList<CoreNode>();
		Iterator devIter = iterator();
		while (devIter.hasNext()) {
			CoreNode device = (CoreNode) devIter.next();
			EquipmentCollection equipmentCollection = getEquipmentCollection(device);
			Iterator eqIter = equipmentCollection.iterator();
			while (eqIter.hasNext()) {
				CoreNode equipment = (CoreNode) eqIter.next();
				pointList.addAll(equipmentCollection.getPointCollection(equipment));
			}
		}
		return pointList;
	}

	/**
	 * Returns null for a device that has never had a point added.
	 */
	public EquipmentCollection getEquipmentCollection(CoreNode deviceNode) {
		return (EquipmentCollection) hash.get(deviceNode);
	}

	/**
	 * Add this point to the list
	 * @param node the reference to a real point that is intended to be copied into this object's session
 	 */
	public void addNode(CoreNode node) throws CoreNotFoundException  {
		//it is very important that point in my session is obtained here!
		CoreNode pointInMySession = node.copyToOtherSession(session);
		if (trace.verbose) trace.info("adding point '"+pointInMySession.getDisplayPath());
		// Equipment and device are looked up from the copy, not from the argument, so the map keys
		// are nodes of the collector's session and match keys from earlier calls.
		CoreNode equipment = pointInMySession.findMyEquipment();
		CoreNode device = pointInMySession.findMyDevice();
		EquipmentCollection equipmentCollection = getEquipmentCollection(device);
		// Device groups are created lazily on the first point of each device.
		if (equipmentCollection == null) {
			equipmentCollection = new EquipmentCollection();
			hash.put(device, equipmentCollection);
		}
		equipmentCollection.addPoint(equipment, pointInMySession);
	}
	
	public static class EquipmentCollection extends HashCollection {
		public PointCollection getPointCollection(CoreNode equipmentNode) {
			return (PointCollection)hash.get(equipmentNode);
		}
		
		/**
		 * Creates the equipment's point list on first use and returns the list the point went
		 * into.
		 */
		public PointCollection addPoint(CoreNode equipmentNode, CoreNode pointNode) {
			if (trace.verbose) trace.info("adding point '"+pointNode.getDisplayPath());
			PointCollection pc = getPointCollection(equipmentNode);  
			if (pc == null) {
				pc = new PointCollection();
				hash.put(equipmentNode,pc);
			}
			pc.addPoint(pointNode);
			return pc;
		}
	}
	
	public static class PointCollection extends ArrayList {
		public void addPoint(CoreNode pointNode) {
			if (trace.verbose) trace.info("adding point '"+pointNode.getDisplayPath());
			// Duplicates are detected with contains, so a point equal to one already stored is not
			// added twice.
			if (!contains(pointNode)) add(pointNode);
		}
	}

}
