/*
 * Writes a PointList into a caller-supplied element: the list's display name and a fixed version
 * as attributes, then one "point" child per point with its type, alarm, trend and graphic flags,
 * reference name and display name. EquipmentWriter uses it for an equipment's user points,
 * creating the pointlist element first.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;

import org.dom4j.Element;

public class PointListWriter implements Command, PDDConstants
{
	private Element pointListElement;
	private PointList pointListInstance;

	public PointListWriter(Element pointListElement, PointList pointListInstance)
	{
		super();
		this.pointListElement = pointListElement;
		this.pointListInstance = pointListInstance;
	}

	public String getTitle()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public void execute() throws Exception
	{
		writePointListAttributes();
		writePoints();
	}

	private void writePointListAttributes()
	{
		pointListElement.addAttribute("name", pointListInstance.getDisplayName());
		// The version is a constant rather than a value read from the list, so every list written
		// here carries "1.0".
		pointListElement.addAttribute("version", "1.0");
	}

	private void writePoints()
	{
		Iterator iterator = pointListInstance.iterator();
		while (iterator.hasNext())
		{
			Point pointInstance = (Point)iterator.next();

			String type = "";
			// A point without a type gets an empty type attribute instead of a toString call on
			// null.
			if(pointInstance.getType() != null)
				type = pointInstance.getType().toString();
			boolean isAlarm = pointInstance.isAlarm();
			boolean isTrend = pointInstance.isTrend();
			boolean isShowOnGraphic = pointInstance.isShowOnGraphic();
			String name = pointInstance.getDisplayName();
			String referenceName = pointInstance.getReferenceName();

			// All values are read before the element is created; the attributes appear in the
			// order of the addAttribute calls below.
			Element pointElement = pointListElement.addElement("point");
			pointElement.addAttribute("type", type);
			pointElement.addAttribute("is_alarm", Boolean.toString(isAlarm));
			pointElement.addAttribute("is_trend", Boolean.toString(isTrend));
			pointElement.addAttribute("show_on_graphic", Boolean.toString(isShowOnGraphic));
			pointElement.addAttribute("reference_name", referenceName);
			pointElement.addAttribute("name", name);
		}
	}

	public String getErrorMessage()
	{
		return null;
	}
}
