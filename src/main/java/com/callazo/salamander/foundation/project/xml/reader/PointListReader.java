/*
 * Fills a PointList from its XML element: execute sets the display name from the name attribute,
 * then adds one point per point child in document order. Each point is marked user defined and
 * given a reference name, which is generated when the XML has none.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.foundation.types.PointType;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Reads points for a point list from an XML file into an instance of PointList. 
 */
public class PointListReader implements Command, PDDConstants
{
  /**
   * Instance variables
   */
  private Element pointListElement;
  private PointList pointListInstance;

  /**
   * Constructor
   */
  public PointListReader(Element pointListElement, PointList pointListInstance)
  {
    this.pointListElement = pointListElement;
    this.pointListInstance = pointListInstance;
  }

  //------------------------------------------------------------------------------------------------------------
  //
  // Command interface
  //
  //------------------------------------------------------------------------------------------------------------

  public String getErrorMessage()
  {
    return null;
  }

  public String getName()
  {
    return null;
  }

  public String getTitle()
  {
    return null;
  }

  /**
   * Execute the command.
   */
  public void execute() throws Exception
  {
    readPointListAttributes();
    readPoints();
  }

  /**
   * Read point list attributes from XML.
   */
  private void readPointListAttributes()
  {
    String name = pointListElement.attributeValue("name");

    pointListInstance.setDisplayName(name);
  }

  /**
   * Read individual points from the point list from XML.
   */
  private void readPoints()
  {
    Iterator points = pointListElement.elementIterator("point");
    // pointCount rises for every point, because Java evaluates the default argument before the
    // call whether or not reference_name exists. With three points where only the first has
    // reference_name, the others become custompoint_1 and custompoint_2.
    int pointCount = 0;
    while (points.hasNext())
    {
      Element pointElement = (Element) points.next();

      String displayName = pointElement.attributeValue("name");
      String referenceName = pointElement.attributeValue("reference_name", "custompoint_" + pointCount++);

      // Attributes that might not exist
      PointType type = PointType.getValueFromString(pointElement.attributeValue("type"));
      // Dom4JUtility decides how a missing flag attribute maps to a boolean.
      boolean isTrend = Dom4JUtility.attributeValueAsBoolean(pointElement, "is_trend");
      boolean isAlarm = Dom4JUtility.attributeValueAsBoolean(pointElement, "is_alarm");
      boolean isShowOnGraphic = Dom4JUtility.attributeValueAsBoolean(pointElement, "show_on_graphic");

      // add to list
      Point point = pointListInstance.addPoint(displayName, type, isTrend, isAlarm, isShowOnGraphic);
      // The reference name and user-defined flag are set on the point that addPoint returned,
      // after it is already in the list.
      point.setReferenceName(referenceName);
      point.setUserDefined(true);
    }
  }
}
