/*
 * Alarm tool for a bacview tool box, reduced to an icon: painting and activation do nothing and
 * both resource keys are null. The actuators director passed to the constructor is not stored.
 * Only the view director and tool box reach the base class.
 */
package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;

import java.awt.Graphics;

import javax.swing.ImageIcon;

public class BacviewAlarmTool extends ToolAbstract implements ViewObserver
{
	public BacviewAlarmTool(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolBox toolBox)
	{
		super(viewDirector, toolBox);
	}

	public void paint(Graphics graphics)
	{

	}

	public String getResourceKey()
	{
		return null;
	}

	public ImageIcon getIcon()
	{
		// The icon is the only visible part this tool supplies.
		return VbImage.IMAGE_BACVIEW_ALARMS.getIcon();
	}

	public String getToolTipResourceKey()
	{
		return null;
	}

	public void activateTool(Object data)
	{

	}

}
