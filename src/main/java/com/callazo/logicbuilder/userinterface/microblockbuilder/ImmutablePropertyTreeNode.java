package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.VirtualChildrenTreeNode;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ImmutablePropertyTreeNode extends VirtualChildrenTreeNode
{
	/**
	 * Constructor.
	 *
	 * @param immutableProperty the <code>ImmutableProperty</code> this node encapsulates.
	 */
	public ImmutablePropertyTreeNode(ImmutableProperty immutableProperty)
	{
		super(immutableProperty);
	}

	/**
	 * Returns the <code>ImmutableProperty</code> which is associated
	 * with this <code>ImmutablePropertyTreeNode</code>.
	 *
	 * @return the <code>ImmutableProperty</code> this <code>ImmutablePropertyTreeNode</code> encapsulates.
	 */
	public ImmutableProperty getProperty()
	{
		// The cast holds because the only constructor stores an ImmutableProperty as the user
		// object.
		return (ImmutableProperty) getUserObject();
	}

	/**
	 * Returns <code>true</code> if this <code>ImmutablePropertyTreeNode</code> may have child nodes.
	 *
	 * @return <code>true</code> if this <code>ImmutablePropertyTreeNode</code>'s encapsulated <code>ImmutableProperty</code> has any children.
	 */
	public boolean isExpandable()
	{
		// Checks the property's children directly, so the tree can show an expand handle before
		// loadChildren has built any child nodes.
		return !getProperty().getChildren().isEmpty();
	}

	/**
	 * Returns the <code>List</code> of child nodes this tree node should have.
	 *
	 * @return <code>List</code> of children for this <code>ImmutablePropertyTreeNode</code>.
	 */
	protected List loadChildren()
	{
		// create child nodes from child properties
		List children = new LinkedList();
		// Each child node wraps the same child property object. Children therefore load lazily one
		// level at a time as the user expands the tree.
		for (Iterator iterator = getProperty().getChildren().iterator(); iterator.hasNext();)
		{
			ImmutableProperty property = (ImmutableProperty) iterator.next();
			children.add(new ImmutablePropertyTreeNode(property));
		}
		return children;
	}

	/**
	 * Returns the <code>ImmutableProperty</code>'s to string value.
	 *
	 * @return <code>String</code> value of the <code>ImmutableProperty</code> stored in this node.
	 */
	public String toString(LanguageInfo languageInfo)
	{
		// The languageInfo argument is ignored, so the text is not localized.
		return getProperty().toString();
	}
}
