package com.callazo.green.core.field;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * An associative node between a datasystem Node and
 * corresponding BACnet Gen5 field node.
 */
public class Gen5Node {
	private CoreNode node;
	private NodeAttribute attribute;

	/**
	 * Construct a Gen5 Node specifier where the attribute
	 * CoreNode.VALUE is used,
	 * 
	 * @param node the CoreNode of the associated data system node.
	 */
	public Gen5Node(CoreNode node) {
		this.node = node;
		this.attribute = CoreNode.VALUE;
	}

	/**
	 * Construct a Gen5 Node specifier with an alternate attributed.
	 * 
	 * @param node the CoreNode of the associated data system node.
	 * @param attribute the node attribute to use for this association.
	 */
	public Gen5Node(CoreNode node, NodeAttribute attribute) {
		this.node = node;
		this.attribute = attribute;
	}

	/**
	 * @return the CoreNode associated with this field node.
	 */
	public CoreNode getCoreNode() {
		return this.node;
	}

	/**
	 * @return the attribute of the CoreNode associated with this field node.
	 */
	public NodeAttribute getAttr() {
		return attribute;
	}

	public String getValue() {
		return node.getAttribute(attribute);
	}

	/**
	 * @return the displayed name of this Gen5 Node,
	 * which include the reference name and an indicator of the attribute.
	 */
	public String toString() {
		return node.getReferenceName() + "." + attribute;
	}

	/**
	 * Non-VALUE attributes report fixed type codes: 402 for PGID and WIDTH, 407 for reference name
	 * and anything else.
	 */
	public int getNodeType() {
		if (attribute == CoreNode.VALUE)
			return node.getNodeType();

		if (attribute == CoreNode.REFERENCE_NAME)
			return 407;

		if (attribute == CoreNode.PGID)
			return 402;

		if (attribute == CoreNode.WIDTH)
			return 402;

		return 407;
	}

    /**
     * Freshen failures are ignored here.
     */
    public void makeFresh() {
        try {
            node.makeFresh(0);
        } catch (CJException ignored) {
        }
    }
	/**
	 * For the WIDTH attribute, returns the number of children
	 * of the node instead of an attribute value.
	 */
	public String getValueString() {
		if (attribute == CoreNode.WIDTH) {
			return String.valueOf(node.getChildren().size());
		} else {
			return node.getAttribute(attribute);
		}
	}
	
	/**
	 * WIDTH is derived from the child count, so writes to it are ignored; invalid values are
	 * dropped silently.
	 */
	public void setValueString(String value) {
		if(attribute == CoreNode.WIDTH)
			return;
		
		try {
			node.setAttribute(attribute, value);
		} catch (CJDataValueException ignored) {
		}
	}
	
	/**
	 * VALUE keys are the bare dbid; others add the attribute, e.g. dbid 42 with WIDTH becomes
	 * "42." followed by the attribute text.
	 */
	public String getKey() {
		if(attribute == CoreNode.VALUE)
			return String.valueOf(node.getDbid());
		return node.getDbid() + "." + attribute;
	}

}
