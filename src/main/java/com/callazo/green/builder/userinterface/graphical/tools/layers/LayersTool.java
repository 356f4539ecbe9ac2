package com.callazo.green.builder.userinterface.graphical.tools.layers;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;

import java.awt.Graphics;

import javax.swing.ImageIcon;

//-----------------------------------------------------

/**
 * User can create special user-defined sets of drawable graphic objects called Layers.
 */

public class LayersTool extends ToolAbstract implements ViewObserver
{
	//////////////////////////////////////////////////////////////////
	//
	//  Methods
	//
	//////////////////////////////////////////////////////////////////
	/**
	 * Layers Tool.
	 *
	 * @param gvd     Graphic View Director
	 * @param toolBox Tool Box
	 */
	public LayersTool(ViewDirector gvd, ToolBox toolBox)
	{
		// The tool draws nothing and does nothing on activation; the layers work is done in
		// LayersToolProperties.
		super(gvd, toolBox);
	}

	/**
	 * Paint
	 *
	 * @param g Graphics
	 */
	//------------------------------------------------------------------------
	public void paint(Graphics g) {

	} /* end paint() */

	//////////////////////////////////////////////////////////////////
	//
	//  Getters ...
	//
	//////////////////////////////////////////////////////////////////

	/**
	 * Resource Key
	 *
	 * @return Resource string
	 */
	//-----------------------------------------------------------------------
	public String getResourceKey() {
		// This key, together with the tooltip key below, looks up localized text, so it must match
		// the resource bundle entries.
		return "actions.tools.layers";
	} /* end getResourceKey() */

	/**
	 * Get Icon Resource
	 *
	 * @return Resource image icon
	 */
	//-----------------------------------------------------------------------
	public ImageIcon getIcon() {
		// The icon is shown on the tool's toolbox button.
		return VbImage.IMAGE_LAYERS.getIcon();
	} /* end getIcon() */

	//---------------------------------------------------------------------------------

	/**
	 * Get ToolTip Resource
	 *
	 * @return ToolTip resource
	 */
	public String getToolTipResourceKey() {
		// This tooltip key must also exist in the language resources.
		return "layers-tooltip";
	} /* end getToolTipResource() */

	/**
	 * Notifies the tool that it has been activated. This makes it the "current" tool.
	 * --------------------------------------------------------------------------------
	 *
	 * @param value Object for data
	 */
	public void activateTool(Object value) {
	}
}
