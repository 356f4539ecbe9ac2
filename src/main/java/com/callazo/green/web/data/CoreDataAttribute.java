/*
 * Wraps core node attributes as data attributes and hands out one cached instance per attribute
 * name.
 */
package com.callazo.green.web.data;

import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.NodeAttribute;

import java.util.HashMap;
import java.util.Map;

/**
 * A data attribute backed by a NodeAttribute. Instances are cached by attribute name.
 */
public class CoreDataAttribute implements DataAttribute {
	/**
	 * Shared by both create overloads and keyed by name, so whichever kind of attribute is created
	 * first under a name wins; every access synchronizes on the map.
	 */
	private static final Map instanceMap = new HashMap();

	private NodeAttribute attr;

	CoreDataAttribute(NodeAttribute attr) {
		this.attr = attr;
	}

	public Object getValue() {
		return attr;
	}

	/**
	 * The lookup uses the given attribute's name, but a new instance wraps, and is stored under,
	 * its base attribute's name when one exists.
	 */
	public static DataAttribute create(NodeAttribute attribute) {
		synchronized (instanceMap) {
			DataAttribute dataAttr = (DataAttribute) instanceMap.get(attribute
					.toString());

			if (dataAttr == null) {
				if (attribute.getBaseAttribute() != null) {
					attribute = attribute.getBaseAttribute();
				}

				dataAttr = new CoreDataAttribute(attribute);

				if (dataAttr != null) {
					instanceMap.put(attribute.toString(), dataAttr);
				}
			}

			return dataAttr;
		}
	}
	
	public static DataAttribute create(ChangeProperty attribute) {
		synchronized (instanceMap) {
			DataAttribute dataAttr = (DataAttribute) instanceMap.get(attribute
					.toString());

			if (dataAttr == null) {
		        dataAttr = new CoreMicroblockDataAttribute(attribute);

				if (dataAttr != null) {
					instanceMap.put(attribute.toString(), dataAttr);
				}
			}

			return dataAttr;
		}    	
    }

	/**
	 * Node attributes take precedence over change properties of the same name; a name matching
	 * neither gives null.
	 */
	public static DataAttribute create(String attribute) {
		NodeAttribute attr = NodeAttribute.lookup(attribute);

		if (attr == null) {
			ChangeProperty prop = ChangeProperty.lookup(attribute);
			if (prop == null) {
				return null;
			}
			
			return create(prop);
		}

		return create(attr);
	}

	/**
	 * equals is not overridden, so these objects match by identity, which the per-name cache makes
	 * consistent for map lookups.
	 */
	public String toString() {
		return attr.toString();
	}
}
