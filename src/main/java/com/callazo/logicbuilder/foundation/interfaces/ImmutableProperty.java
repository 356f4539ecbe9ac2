/*
 * Read-only property with a name, a value, attributes, children, choices and a validation rule,
 * checked against a default through isDefaultValue. deepCopy returns another ImmutableProperty.
 * visitHeritage passes a HeritageVisitor along the property's heritage.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import java.util.List;

public interface ImmutableProperty
{
	public String getName();

	public String getAttribute(String attributeName);

	public List getAttributeNames();

	public String getValue();

	public List getChildren();

	public boolean isDefaultValue( String externalValue );

	public Choices getChoices();

	public DisplayedFieldRule getDisplayedFieldRule();

	public ImmutableProperty deepCopy();

	public void visitHeritage( HeritageVisitor visitor );


	/**
	 * A visitor gets starting() first and then one visitedProperty call per Hierarchy node, with
	 * atTopLevel telling whether that node is at the top level.
	 */
	public interface HeritageVisitor
	{
		public void starting();

		public boolean visitedProperty( Hierarchy property, boolean atTopLevel );
	}
}
