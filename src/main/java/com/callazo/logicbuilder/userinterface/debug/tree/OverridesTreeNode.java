/*
 * Debug-tree node listing the overridden properties of a microblock. getValueSetLocaleInfo first
 * walks every override to collect the distinct value-set identifiers. getDebugInfo and
 * loadChildren then call visitOverrides once per identifier. They turn each visited override into
 * a text line or an OverriddenPropertyTreeNode, both formatted by getOverrideText. Output is
 * therefore grouped by identifier, in the order each identifier was first seen.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class OverridesTreeNode extends LogicBuilderDebugTreeNode
{
	public OverridesTreeNode(Microblock userData, DebugTreeOptions debugInfo)
	{
		// Passes true as the search flag unconditionally, unlike the sibling nodes, which take it
		// as a constructor parameter.
		super(userData, true, debugInfo);
	}

	public String toString(LanguageInfo currentLanguage)
	{
		return "Overridden Properties";
	}

	public Microblock getMicroblock()
	{
		return (Microblock)getUserObject();
	}

	public String getDebugInfo()
	{
		// The buffer is final so the anonymous visitor can append to it; with no overrides the
		// result is an empty string.
		final StringBuffer buffer = new StringBuffer();

		ValueSetLocaleInfo valueSetLocaleInfo = getValueSetLocaleInfo();
		Iterator<ValueSetIdentifier> valueSetIdentifiers = valueSetLocaleInfo.getValueSetIdentifiers();
		while (valueSetIdentifiers.hasNext())
		{
			ValueSetIdentifier valueSetIdentifier = valueSetIdentifiers.next();
			getMicroblock().visitOverrides(valueSetIdentifier, new Microblock.OverrideVisitor()
			{
				public void visitOverride(ValueSetIdentifier valueSetIdentifier, Path propertyPath, String value)
				{
					String text = getOverrideText(valueSetIdentifier, propertyPath, value);
					buffer.append(text).append('\n');
				}
			});
		}


		return buffer.toString();

	}

	/**
	 * Non-static inner class wrapping the ordered list of distinct value-set identifiers built by
	 * getValueSetLocaleInfo.
	 */
	public class ValueSetLocaleInfo
	{
		List<ValueSetIdentifier> valueSetIdentifiers;

		public ValueSetLocaleInfo(List<ValueSetIdentifier> valueSetIdentifiers)
		{
			this.valueSetIdentifiers = valueSetIdentifiers;
		}

		public ValueSetIdentifier getCurrentValueSetIdentifier()
		{
			// The first identifier in first-seen order; the list must not be empty.
			return valueSetIdentifiers.get(0);
		}

		public Iterator<ValueSetIdentifier> getValueSetIdentifiers()
		{
			return valueSetIdentifiers.iterator();
		}
	}

	public ValueSetLocaleInfo getValueSetLocaleInfo()
	{
		final List<ValueSetIdentifier> valueSetIdentifiers = new ArrayList<ValueSetIdentifier>();
		final List<ValueSetIdentifier> currentValueSetIdentifiers = new ArrayList<ValueSetIdentifier>();


		// Visits all overrides regardless of value set; the contains check drops repeats, so
		// reports for A, B, A yield the list [A, B].
		getMicroblock().visitOverrides(new Microblock.OverrideVisitor()
		{
			public void visitOverride(ValueSetIdentifier valueSetIdentifier, Path propertyPath, String value)
			{
				if (!valueSetIdentifiers.contains(valueSetIdentifier))
					valueSetIdentifiers.add(valueSetIdentifier);
			}
		});

		return new ValueSetLocaleInfo(valueSetIdentifiers);
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier)
	{
	}

	// "Tree" node methods
	public boolean isExpandable()
	{
		return true;
	}

	protected List loadChildren()
	{
		final List children = new ArrayList();

		ValueSetLocaleInfo valueSetLocaleInfo = getValueSetLocaleInfo();
		Iterator<ValueSetIdentifier> valueSetIdentifiers = valueSetLocaleInfo.getValueSetIdentifiers();
		while (valueSetIdentifiers.hasNext())
		{
			ValueSetIdentifier valueSetIdentifier = valueSetIdentifiers.next();

			getMicroblock().visitOverrides(valueSetIdentifier, new Microblock.OverrideVisitor()
			{
				public void visitOverride(ValueSetIdentifier valueSetIdentifier, Path propertyPath, String value)
				{
					String text = getOverrideText(valueSetIdentifier, propertyPath, value);
					// Each visited override becomes one child node holding the formatted text.
					OverriddenPropertyTreeNode genericTreeNode = new OverriddenPropertyTreeNode(text, getDebugOptions());
					children.add(genericTreeNode);
				}
			});
		}




		return children;
	}

	private class OverriddenPropertyTreeNode extends GenericTreeNode
	{
		public OverriddenPropertyTreeNode(String text, DebugTreeOptions debugInfo)
		{
			super(text, true, debugInfo);
		}

		public String getDebugInfo()
		{
			// The debug info is just the node's string form.
			return toString();
		}
	}

	private String getOverrideText(ValueSetIdentifier valueSetIdentifier, Path propertyPath, String value)
	{
		// Uses each argument's toString; identifier EN, value Hello and path p give: EN = "Hello"
		// (p).
		return valueSetIdentifier + " = \"" + value + "\" (" + propertyPath + ")";
	}

}
