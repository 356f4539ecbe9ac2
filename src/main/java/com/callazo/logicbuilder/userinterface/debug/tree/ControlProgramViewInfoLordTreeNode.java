/*
 * Lists each ControlProgramViewInfo held by a ControlProgramViewInfoLord, with one
 * ControlProgramViewInfoTreeNode per entry in the lord's iteration order, under an
 * always-expandable node. The children inherit this node's search flag and debug options. The
 * node's debug text adds the lord's currently opened control programs to its label.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ControlProgramViewInfoLordTreeNode extends LogicBuilderDebugTreeNode
{
	public ControlProgramViewInfoLordTreeNode(ControlProgramViewInfoLord controlProgramViewInfoLord, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(controlProgramViewInfoLord, searchChildrenNormally, debugInfo);
	}

	public ControlProgramViewInfoLord getControlProgramViewInfoLord()
	{
		return (ControlProgramViewInfoLord)getUserObject();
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
		for( Iterator i = getControlProgramViewInfoLord().iterator(); i.hasNext(); )
		{
			// Each element is cast to ControlProgramViewInfo, so a foreign element raises a
			// ClassCastException while loading.
			ControlProgramViewInfo controlProgramViewInfo = (ControlProgramViewInfo)i.next();
			ControlProgramViewInfoTreeNode node = new ControlProgramViewInfoTreeNode(controlProgramViewInfo, searchChildrenNormally(), getDebugOptions());
			children.add(node);
		}
		return children;
	}

	public String toString(LanguageInfo languageInfo)
	{
		return "Control Program View Info Lord";
	}

	public String getDebugInfo()
	{
		// Passing null works because this class's toString ignores its LanguageInfo; the opened
		// programs are appended by string concatenation after a newline.
		return toString(null) + "\nCurrently Opened: " + getControlProgramViewInfoLord().getOpenedControlPrograms();
	}
}
