/*
 * Tree of named nodes, each with a string value and string attributes, navigable to its parent and
 * to its children.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import java.util.List;

public interface Hierarchy
{
	public Hierarchy getParent();

	public Hierarchy getChild(String id);
	public Hierarchy getChild(int em);
	public List getChildren();

	public String getName();

	public String getValue();
	public void setValue(String value);

	public String getAttribute(String attributename);
	public void setAttribute(String attributeName, String value);
	public List<String> getAttributeNames();

	public Hierarchy createChild(String name);

	/**
	 * Finds a child by its name together with one matching attribute name and value pair.
	 */
	public Hierarchy getChild(String name, String attributeName, String attributeValue);
}
