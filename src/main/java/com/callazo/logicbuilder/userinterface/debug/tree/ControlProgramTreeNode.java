/*
 * Builds the root branch for one control program in the debug tree. Its children come in a fixed
 * order: the logic block, undo lord, resource director, graphic info, value set lord and librarian
 * nodes, followed by one node per program meta microblock. All children share this node's debug
 * options, and the node is always expandable.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public class ControlProgramTreeNode extends LogicBuilderDebugTreeNode
{
	public ControlProgramTreeNode(ControlProgram controlProgram, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(controlProgram, searchChildrenNormally, debugInfo);
	}

	private ControlProgram getControlProgram()
	{
		return (ControlProgram)getUserObject();
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color highlightColor, LanguageInfo languageInfo, ValueSetIdentifier valueSetID)
	{
	}

	protected List loadChildren()
	{
		List children = new LinkedList();
		// The search flag is set per child rather than inherited: it is true here and for the
		// resource director, and false for the other four fixed children.
		children.add(new LogicBlockTreeNode(getControlProgram().getLogicBlock(), true, getDebugOptions()));
		children.add(new UndoLordTreeNode(getControlProgram().getUndoLord(), false, getDebugOptions()));
		children.add(new ResourceDirectorTreeNode(getControlProgram().getResourceDirector(), true, getDebugOptions()));
		children.add(new GraphicInfoTreeNode(getControlProgram().getGraphicInfo(), false, getDebugOptions()));
		children.add(new ValueSetIdentifierLordTreeNode(getControlProgram().getValueSetLord(), false, getDebugOptions()));
		children.add(new ControlProgramLibrarianTreeNode(getControlProgram(), false, getDebugOptions()));
		// Meta microblocks go last, after the six fixed entries, so positions 0 to 5 of the list
		// hold the fixed nodes.
		MicroblockTreeNode.addMetaMicroblocks(children, getControlProgram().getLogicBlock().getProgramMetaMicroblocks().getFlatList(), getDebugOptions());
		return children;
	}

	public boolean isExpandable()
	{
		return true;
	}
}
