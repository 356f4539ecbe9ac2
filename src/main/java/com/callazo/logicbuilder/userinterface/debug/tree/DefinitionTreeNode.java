/*
 * Shows a definition in the debug tree and expands it only when it is a
 * MicroblockDefinitionInstance. Such a node gets an optional Default Properties group, filled when
 * the debug options show properties. It also gets Input Receptacles and Output Receptacles groups,
 * holding one node per receptacle definition from the layout. Other definitions are leaves whose
 * loadChildren returns null.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class DefinitionTreeNode extends LogicBuilderDebugTreeNode
{

	/**
	 * Fixed once in the constructor; it drives both isExpandable and loadChildren, so the two
	 * always agree.
	 */
	private boolean isMicroblock = false;

	public DefinitionTreeNode(Definition definition, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(definition, searchChildrenNormally, debugInfo);
		isMicroblock = definition instanceof MicroblockDefinitionInstance;
	}

	/**
	 * Reached only through loadMicroblockChildren, that is, only when isMicroblock is true.
	 */
	private MicroblockDefinition getMicroblockDefinition()
	{
		return (MicroblockDefinition)getUserObject();
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color highlightColor, LanguageInfo languageInfo, ValueSetIdentifier valueSetID)
	{
	}

	public boolean isExpandable()
	{
		return isMicroblock;
	}

	protected List loadChildren()
	{
		if (isMicroblock)
			return loadMicroblockChildren();

		return null;
	}

	private List loadMicroblockChildren()
	{
		List children = new ArrayList();
		if (getDebugOptions().showProperties())
		{
			// Declared final so that the anonymous visitor below can add to it.
			final GenericTreeNode node = new GenericTreeNode("Default Properties", true, getDebugOptions());
			children.add(node);
			getMicroblockDefinition().visitProperties(new MicroblockDefinition.PropertyVisitor()
			{
				public boolean visitProperty(ImmutableProperty immutableProperty)
				{
					node.add(new ImmutablePropertyTreeNode(immutableProperty, true, getDebugOptions()));
					return false;
				}
			});
		}

		// The receptacle groups are added even when a layout has no receptacles; an empty
		// GenericTreeNode then reports itself as not expandable.
		GenericTreeNode inputs = new GenericTreeNode("Input Receptacles", true, getDebugOptions());
		children.add(inputs);
		// Inputs are listed in the order the layout definition's collection iterates them; the
		// outputs below follow the same pattern.
		for (Iterator iterator = getMicroblockDefinition().getLayoutDefinition().getInputReceptacleDefinitions().iterator(); iterator.hasNext();)
		{
			ReceptacleDefinition receptacleDefinition = (ReceptacleDefinition)iterator.next();
			ReceptacleDefinitionTreeNode node = new ReceptacleDefinitionTreeNode(receptacleDefinition, true, getDebugOptions());
			inputs.add(node);
		}

		GenericTreeNode outputs = new GenericTreeNode("Output Receptacles", true, getDebugOptions());
		children.add(outputs);
		for (Iterator iterator = getMicroblockDefinition().getLayoutDefinition().getOutputReceptacleDefinitions().iterator(); iterator.hasNext();)
		{
			ReceptacleDefinition receptacleDefinition = (ReceptacleDefinition)iterator.next();
			ReceptacleDefinitionTreeNode node = new ReceptacleDefinitionTreeNode(receptacleDefinition, true, getDebugOptions());
			outputs.add(node);
		}
		return children;
	}
}
