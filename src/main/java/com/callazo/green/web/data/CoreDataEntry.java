/*
 * Adapts a core node to the DataEntry interface. A static table maps some attribute keys to
 * transformers that compute values straight from the node. getAttribute checks that table first,
 * then dispatches on whether the attribute wraps a ChangeProperty or a NodeAttribute. setAttribute
 * writes only plain node attributes, and checks a renamed reference name against existing names
 * before setting it. Entries compare equal by id.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.pagebuilders.Icon;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;

/**
 * 
 * Adapts a CoreNode to a DataEntry.
 * 
 */
public class CoreDataEntry implements DataEntry {
	private static final CJTrace trace = new CJTrace(CoreDataEntry.class);
	
	private CoreNode node;
	private DataAccessLayer dataAccess;

	private static final Map specialValues;

	static {
		HashMap temp = new HashMap();
		Transformer sort = new Transformer() {
			public Object transform(Object o) {
				return ((CoreNode) o).getSort(); 
			}
		};

		// Keys come from CoreDataAttribute.create, the same cached instances callers obtain, so
		// identity-based lookups find them.
		temp.put(CoreDataAttribute.create(CoreNodeConstants.SORT), sort);

		Transformer nodeType = new Transformer() {
			public Object transform(Object o) {
				return ((CoreNode) o).getNodeType();
			}
		};

		temp.put(CoreDataAttribute.create(CoreNodeConstants.NODE_TYPE),
				nodeType);

		Transformer value = new Transformer() {
			public Object transform(Object o) {
				return ((CoreNode) o).getValueString();
			}
		};

		temp.put(CoreDataAttribute.create(CoreNodeConstants.VALUE), value);

		Transformer nodeTypeString = new Transformer() {
			public Object transform(Object o) {
				return NodeType.toString(((CoreNode) o).getNodeType());
			}
		};

		temp.put(DataAttribute.NODE_TYPE_STRING, nodeTypeString);
		

		Transformer iconUrl = new Transformer() {
			public Object transform(Object o) {
				return Icon.getIconUrl((CoreNode) o);
			}
		};
		temp.put(CoreDataAttribute.create(CoreNodeConstants.ALT_ICON), iconUrl);

		// Built once at class load and read-only afterwards, so it is shared by every entry.
		specialValues = Collections.unmodifiableMap(temp);
	}

	public CoreDataEntry(CoreNode node, CoreDataAccessLayer dataAccess) {
		this.node = node;
		this.dataAccess = dataAccess;
	}

	public DataAccessLayer getDataAccessLayer() {
		return dataAccess;
	}

	public Object getId() {
		return node.getDbidObject();
	}

	public String getPath() {
		return node.getPath();
	}
	
    /**
     * Order matters: table entries override the node's own value; an attribute wrapping neither a
     * change property nor a node attribute gives null.
     */
    public Object getAttribute(DataAttribute attribute) {
    	if(hasSpecialValue(attribute))
    		return getSpecialValue(attribute);
    		
		if(attribute.getValue() instanceof ChangeProperty) { 
            return ((ChangeProperty)attribute.getValue()).getProperty(node);
        	
		} else if(attribute.getValue() instanceof NodeAttribute) { 
            return node.getAttribute((NodeAttribute)attribute.getValue());
        }
    	
    	return null;
    }

	public boolean hasAttribute(DataAttribute attribute) {
		return hasSpecialValue(attribute)
				|| node.hasAttribute((NodeAttribute)attribute.getValue());
	}

	protected boolean hasSpecialValue(DataAttribute attribute) {
		return specialValues.containsKey(attribute);
	}

	protected Object getSpecialValue(DataAttribute attribute) {
		return ((Transformer) specialValues.get(attribute)).transform(node);
	}

	public CoreNode getCoreNode() {
		return node;
	}

	public boolean isVirtual() {
		return false;
	}

	public DataEntry getVirtualEntry() {
		return null;
	}

	/**
	 * The value is turned into a string before any check, so a null value throws
	 * NullPointerException; attributes without edit privilege, table keys and change properties
	 * are skipped silently.
	 */
	public void setAttribute(DataAttribute attribute, Object value)
			throws CJException {
		CoreNode node = getCoreNode();
		
		Object attr = attribute.getValue();
        
        String valString = value.toString();

        if((attr instanceof NodeAttribute) && !node.hasEditPriv((NodeAttribute)attr)) {
            /* no edit privilege - ignore */
        	return;
        }

        if(specialValues.containsKey(attribute)) {
            /* special attribute - ignore */
            return;
        } else if(attr instanceof ChangeProperty) { /* special - ignore */
            return;
        } else if(attr.equals(CoreNode.REFERENCE_NAME)) {
            // check to be sure the new reference name doesn't
            // conflict with an existing child
            validateReferenceName(node, valString);
            // Validation runs first, so a duplicate or invalid name throws and the node keeps its
            // old reference name.
            node.setReferenceName(valString);
        } else if(attr instanceof NodeAttribute) {
            if(valString != null)
    			node.validate((NodeAttribute) attr, valString);
    		node.setAttribute((NodeAttribute) attr, valString);
        }
		
	}

	/**
	 * Validation is skipped when the name is unchanged apart from case. A lookup that finds a node
	 * is reported as a duplicate name; a CJException from it means the name is free.
	 */
	protected void validateReferenceName(CoreNode node, String value)
			throws CJDataValueException {
		// A case-only change such as "Pump1" to "pump1" skips validation entirely.
		if(!node.getReferenceName().equalsIgnoreCase(value)) {
			RefName.validate(value);
				
			try {
				// Global names are resolved from the node itself; local names are looked up only
				// among the parent's children.
				if(RefName.isGlobal(value)) {
					node.evalToNode(value);
				} else {
					node.getParent().getChild(value);
				}
			} catch (CJException e) {
				return;
			}
            throw new CJDataValueException("Duplicate reference name: " + value);
		}
	}
	
	
	
	public String toString() {
		return getPath();
	}

	/**
	 * Equality uses getId only, so entries of different classes for the same node compare equal.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof DataEntry) {
			return getId().equals(((DataEntry)obj).getId());
		}
		
		return false;
	}

}
