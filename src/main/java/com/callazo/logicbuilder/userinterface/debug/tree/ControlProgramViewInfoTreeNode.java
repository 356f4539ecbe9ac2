/*
 * Shows a single ControlProgramViewInfo as a leaf in the debug tree, with no icon, decoration or
 * children, labelled by the title of the control program it refers to.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;

public class ControlProgramViewInfoTreeNode extends LogicBuilderDebugTreeNode
{
	public ControlProgramViewInfoTreeNode(ControlProgramViewInfo controlProgramViewInfo, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(controlProgramViewInfo, searchChildrenNormally, debugInfo);
	}

	public ControlProgramViewInfo getControlProgramViewInfo()
	{
		return (ControlProgramViewInfo)getUserObject();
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
		return false;
	}

	/**
	 * Returns null; with isExpandable false, this node has no children to offer.
	 */
	protected List loadChildren()
	{
		return null;
	}

	public String toString(LanguageInfo languageInfo)
	{
		// The view info must reference a control program, or building this label throws a
		// NullPointerException.
		return "Control Program View Info: " + getControlProgramViewInfo().getControlProgram().getTitle();
	}
}
