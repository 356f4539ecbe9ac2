/*
 * Builds the debug tree branch that lists the multiblock definitions known to a control program's
 * librarian, each paired with the microblocks that use it. The node keeps the librarian as its
 * user object and the control program in a field, because the definitions come from the first and
 * the instances from the second. When children load, each definition name the librarian reports is
 * resolved and non-multiblock definitions are dropped. For each remaining definition, the
 * program's logic list is walked to gather its instances.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.MultiblockManagingLibrarian;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorWithMultiblocks;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ControlProgramLibrarianTreeNode extends LogicBuilderDebugTreeNode
{
	/**
	 * Kept separately because the user object is the librarian, yet finding instances needs the
	 * program's logic block.
	 */
	private ControlProgram controlProgram;
	public ControlProgramLibrarianTreeNode(ControlProgram controlProgram, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		// The cast fails with a ClassCastException if the program's librarian is not a
		// MultiblockManagingLibrarian; getLibrarian relies on this cast having succeeded.
		super((MultiblockManagingLibrarian)controlProgram.getLibrarian(), searchChildrenNormally, debugInfo);
		this.controlProgram = controlProgram;
	}

	private MultiblockManagingLibrarian getLibrarian()
	{
		return (MultiblockManagingLibrarian)getUserObject();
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
		return true;
	}

	protected List loadChildren()
	{
		List children = new ArrayList();
		addAllMutlitblocks(children);
		return children;
	}

	private void addAllMutlitblocks(List children)
	{
		List<String> definitionnames = getLibrarian().getDefinitionsForDebugPurposesOnly();
		for (Iterator iterator = definitionnames.iterator(); iterator.hasNext(); )
		{
			String definitionName = (String)iterator.next();
			Definition definition = getLibrarian().getDefinition(definitionName);
			// instanceof is false for null, so names the librarian cannot resolve are skipped
			// along with other kinds of definition.
			if (definition instanceof MultiblockDefinition)
			{
				MultiblockDefinition multiblockDefinition = (MultiblockDefinition)definition;
				MultiblockDefinitionTreeNode definitionNode = new MultiblockDefinitionTreeNode(multiblockDefinition,
				  findAllMultiblockInstances(multiblockDefinition), searchChildrenNormally(), getDebugOptions());
				children.add(definitionNode);
			}
		}
	}
	private List<Microblock> findAllMultiblockInstances(final MultiblockDefinition multiblockDefinition)
	{
		final List<Microblock> instances = new ArrayList<Microblock>();
		// Runs one full visit of the logic list per multiblock definition, so a librarian with
		// three multiblock definitions walks the list three times.
		controlProgram.getLogicBlock().getLogicList().visitElementsAndMultiblocks(1, new LogicListVisitorWithMultiblocks()
		{
			public void visitingMicroblock(LogicList logicList, Microblock microblock)
			{
				// Matches by identity, so only microblocks holding this exact definition object
				// are counted; the wire, label and figure callbacks below do nothing.
				if (microblock.getDefinition() == multiblockDefinition)
					instances.add(microblock);
			}

			public void visitingWire(LogicList logicList, Wire wire)
			{
			}

			public void visitingLabel(LogicList logicList, Label label)
			{
			}

			public void visitingFigure(LogicList logicList, Figure figure)
			{
			}
		});
		return instances;
	}

	public String toString(LanguageInfo languageInfo)
	{
		return "Control Program Librarian";
	}

}
