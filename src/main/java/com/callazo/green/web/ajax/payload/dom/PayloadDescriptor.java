/*
 * Shared names for tree payload markup, each wrapped in a Constant, plus one document type object.
 * The names cover elements such as the tree root, body, node and tree node, and the attributes
 * carried on tree nodes.
 */
package com.callazo.green.web.ajax.payload.dom;

import com.callazo.green.common.Constant;

import org.dom4j.dom.DOMDocumentType;

public class PayloadDescriptor {
	public static final Constant BODY_ELEMENT = new Constant("BODY");
	public static final Constant ROOT_ELEMENT = new Constant("TREE");
	public static final Constant NODE_ELEMENT = new Constant("NODE");
	public final static Constant NODULES_ELEMENT  = new Constant("NODULES");
	public static final Constant TREENODE_ELEMENT = new Constant("TREENODE");

	/**
	 * Attribute names are lowercase, unlike the uppercase element names above, and any
	 * exact-string match against the markup depends on this casing.
	 */
	public static final Constant ID_ATTR = new Constant("id");
	public static final Constant TREEID_ATTR = new Constant("treeid");
	public static final Constant PARENTID_ATTR = new Constant("parentid");
	public static final Constant ACTION_ATTR = new Constant("action");
	public static final Constant LABEL_ATTR = new Constant("label");
	public static final Constant ORDER_ATTR = new Constant("order");
	public static final Constant HASCHILDREN_ATTR = new Constant("haschildren");
	public static final Constant ICON_ATTR = new Constant("icon");
	public static final Constant SELECTABLE_ATTR = new Constant("selectable");
	public static final Constant DISABLED_ATTR = new Constant("disabled");
	public final static Constant HOVERTEXT_ATTR = new Constant("hovertext");
    
	/**
	 * Not final and built once with the no-argument constructor, so every use of PAYLOAD_DTD
	 * shares this one instance and can change it.
	 */
	public static DOMDocumentType PAYLOAD_DTD = new DOMDocumentType();
}
