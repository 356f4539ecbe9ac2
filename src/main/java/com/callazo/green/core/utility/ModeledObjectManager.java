/*
 * Sorts the modeled object children of one equipment node into groups by the text of each object's
 * device_alias child: null or empty text means non-aliased, an integer means self aliased under
 * that number, and any other text is looked up by name among the equipment's device alias
 * children. The constructor does all the work once through initialize, which fills the lists and
 * tables and then sorts every list in place. The getters return these same collections rather than
 * copies, so callers share and can change the manager's state.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.ComparatorFactory;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Object to find modeled objects and manage their state.
 * Both self aliased and device aliased objects are recognized.
 * If an object has a device alias but the alias doesn't correspond to an alias object, then the object
 * is treated as if it had no alias at all.
 */
public class ModeledObjectManager {
	private static final CJTrace trace = new CJTrace(ModeledObjectManager.class);

	/**
	 * Sorted device alias nodes, filled before the object loop because findDeviceAlias searches
	 * this list while objects are being classified.
	 */
	private List<CoreNode> allDeviceAliases;

	private List<CoreObjectNode> allModeledObjects;
	private List<CoreObjectNode> allNonAliasedObjects;

	/**
	 * Keyed by alias number; objects sharing a number collect in one list.
	 */
	private Hashtable<Integer, List<CoreObjectNode>> allSelfAliasedObjects;
	/**
	 * Keyed by the matched alias node itself, so lookups rely on that node's equals and hashCode.
	 */
	private Hashtable<CoreNode, List<CoreObjectNode>> allDeviceAliasedObjects;
	private CoreEquipmentNode equipment;

	
	public ModeledObjectManager(CoreEquipmentNode equipment) {
		this.equipment = equipment;
		initialize();
	}
	// build internal lists of different types
	private void initialize() {
		allDeviceAliases = new ArrayList<CoreNode>();

		allModeledObjects = new ArrayList<CoreObjectNode>();
		allNonAliasedObjects = new ArrayList<CoreObjectNode>();

		allSelfAliasedObjects = new Hashtable<Integer, List<CoreObjectNode>>();
		allDeviceAliasedObjects = new Hashtable<CoreNode, List<CoreObjectNode>>();

		// With no equipment every collection stays empty but non-null, so the list getters never
		// return null.
		if (equipment==null) return; 
		
		// device alias children (node type 285)
		allDeviceAliases = CoreNodeUtility.sort(equipment.getChildrenByType((short) 285));

		List<CoreNode> children = CoreNodeUtility.sort(equipment.getChildren());
		for (CoreNode node : children) {
			if (!(node instanceof CoreObjectNode)) 
				continue;

			CoreObjectNode objectNode = (CoreObjectNode) node;
			if (objectNode.isModeledObject()) {
				allModeledObjects.add(objectNode);
				String aliases = objectNode.getExpectedChild("device_alias").getValueString();

				if (aliases == null) {
					allNonAliasedObjects.add(objectNode);
					continue;
				}
				if ("".equalsIgnoreCase(aliases)) {
					allNonAliasedObjects.add(objectNode);
					continue;
				}
				
				// keep track of self aliased and device aliased objects. 
				try {
					// For example "3" is filed under key 3, "-2" also parses and is filed under
					// -2, while "AHU1" or " 3" throws and falls through to the name lookup.
					int aliasNumber = Integer.parseInt(aliases);
					addSelfAliasedObject(objectNode, aliasNumber);
				} catch (NumberFormatException nfe) {
					CoreNode alias = findDeviceAlias(aliases);
					if (alias==null) {
						allNonAliasedObjects.add(objectNode);
						continue;
					}
					addDeviceAliasedObject(objectNode, alias);
				}
			}
		}
		// Sorting runs once, after every insert, so each list ends up ordered by the "int" SORT
		// comparator.
		sortObjects();
	}

	public List<CoreNode> getDeviceAliases() {
		return allDeviceAliases;
	}

	/**
	 * Builds a fresh list each call; Hashtable key order is unspecified, hence the ascending sort.
	 */
	public List<Integer> getSelfAliasedAddresses() {
		List<Integer> list = new ArrayList<Integer>();

		Enumeration<Integer> keyEnum = allSelfAliasedObjects.keys();
		while (keyEnum.hasMoreElements()) {
			Integer key = keyEnum.nextElement();
			list.add(key);
		}
		Collections.sort(list);
		return list;
	}

	public List<CoreObjectNode> getModeledObjects() {
		return allModeledObjects;
	}

	public List<CoreObjectNode> getNonAliasedObjects() {
		return allNonAliasedObjects;
	}

	public Hashtable<Integer, List<CoreObjectNode>> getSelfAliasedTable() {
		return allSelfAliasedObjects;
	}

	public Hashtable<CoreNode, List<CoreObjectNode>> getDeviceAliasedTable() {
		return allDeviceAliasedObjects;
	}

	private void addSelfAliasedObject(CoreObjectNode objectNode, int aliasNumber) {
		List<CoreObjectNode> l = allSelfAliasedObjects.get(aliasNumber);
		if (l == null)
			l = new ArrayList<CoreObjectNode>();

		// When the key already has a list, this adds to it directly and the following put just
		// stores the same reference again.
		l.add(objectNode);

		allSelfAliasedObjects.put(aliasNumber, l);
	}

	private CoreNode findDeviceAlias(String aliasName) {
		CoreNode alias = null;
		// Null or empty names never match any alias node.
		if (aliasName == null || "".equalsIgnoreCase(aliasName))
			return alias;

		for (CoreNode node : allDeviceAliases) {
			String deviceName = node.getExpectedChild("device_alias").getValueString();
			// The comparison is case sensitive, and the first match in sorted order wins when two
			// alias nodes carry the same name.
			if (aliasName.equals(deviceName)) {
				alias = node;
				break;
			}
		}
		return alias;
	}

	private void addDeviceAliasedObject(CoreObjectNode objectNode, CoreNode alias) {
		List<CoreObjectNode> l = allDeviceAliasedObjects.get(alias);
		if (l == null)
			l = new ArrayList<CoreObjectNode>();

		l.add(objectNode);

		allDeviceAliasedObjects.put(alias, l);
	}

	// iterate over internal lists and sort objects in each list
	private void sortObjects() {
		// sortObjectList sorts the given list in place and returns it, so these assignments keep
		// the same list references.
		allModeledObjects = sortObjectList(allModeledObjects);
		allNonAliasedObjects = sortObjectList(allNonAliasedObjects);

		Enumeration<Integer> samAliasKeyEnum = allSelfAliasedObjects.keys();
		while (samAliasKeyEnum.hasMoreElements()) {
			Integer key = samAliasKeyEnum.nextElement();
			List<CoreObjectNode> value = allSelfAliasedObjects.get(key);
			value = sortObjectList(value);
			// Replacing the value of an existing key leaves the key set unchanged, so the
			// enumeration is not disturbed.
			allSelfAliasedObjects.put(key, value);
		}

		Enumeration<CoreNode> deviceAliasKeyEnum = allDeviceAliasedObjects.keys();
		while (deviceAliasKeyEnum.hasMoreElements()) {
			CoreNode key = deviceAliasKeyEnum.nextElement();
			List<CoreObjectNode> value = allDeviceAliasedObjects.get(key);
			value = sortObjectList(value);
			allDeviceAliasedObjects.put(key, value);
		}
	}

	private List<CoreObjectNode> sortObjectList(List<CoreObjectNode> list) {
		List<CoreObjectNode> l = list;
		Collections.sort(l, ComparatorFactory.getInstance().getComparator("int", CoreNodeConstants.SORT));
		return l;
	}

	/**
	 * Returns null, not an empty list, when no object is filed under that alias node.
	 */
	public List<CoreObjectNode> getDeviceAliasedObjects(CoreNode deviceAlias) {
		return allDeviceAliasedObjects.get(deviceAlias);
	}

	/**
	 * Returns null when no object uses that alias number.
	 */
	public List<CoreObjectNode> getSelfAliasedObjects(Integer deviceAlias) {
		return allSelfAliasedObjects.get(deviceAlias);
	}


}
