/*
 * Debug-tree node for a multiblock definition whose children are its instances. The instance list
 * given to the constructor is stored as given. When children load, each element becomes one
 * MicroblockTreeNode, in list order. The node draws nothing on the canvas and shows no icon.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class MultiblockDefinitionTreeNode extends LogicBuilderDebugTreeNode
{
	/**
	 * Held by reference, not copied, so the tree shows whatever this list holds when children are
	 * loaded.
	 */
	private List<Microblock> multiblockInstances;

	public MultiblockDefinitionTreeNode(MultiblockDefinition multiblockDefinition, List<Microblock> multiblockInstances, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(multiblockDefinition, searchChildrenNormally, debugInfo);

		this.multiblockInstances = multiblockInstances;
	}

	private MultiblockDefinition getMultiblockDefinition()
	{
		return (MultiblockDefinition)getUserObject();
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{
	}

	// "Tree" node methods
	public boolean isExpandable()
	{
		// Reported expandable even when the instance list is empty; expanding then yields no
		// children.
		return true;
	}

	protected List loadChildren()
	{
		List children = new ArrayList();

        Iterator<Microblock> microblockIterator = multiblockInstances.iterator();
        while (microblockIterator.hasNext()) {
            Microblock microblock = microblockIterator.next();
            // Each child inherits this node's search flag and debug options.
            MicroblockTreeNode microblockTreeNode = new MicroblockTreeNode(microblock, searchChildrenNormally(), getDebugOptions());
            children.add(microblockTreeNode);
        }

		return children;
	}

}
