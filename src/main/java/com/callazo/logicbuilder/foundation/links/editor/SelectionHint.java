/*
 * Records that only one end of a wire is selected: which end, the point there, and the junctions
 * gathered for it. ReroutingWire uses the end to choose the joint order, and the point and
 * junctions to choose where rerouting starts.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.junction.Junction;

import java.awt.Point;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SelectionHint {
  private boolean isFirstJointSelected;
  private Point selectedPoint;
  private List junctions;

  public SelectionHint(boolean isFirstJointSelected, Point selectedPoint) {
    junctions = new LinkedList();
    this.isFirstJointSelected = isFirstJointSelected;
    this.selectedPoint = selectedPoint;
  }

  public boolean isFirstJointSelected() {
    return isFirstJointSelected;
  }

  @Override
  public String toString() {
    return "SelectionHint " + "(" + selectedPoint.x + ", " + selectedPoint.y + ") " +
           (isFirstJointSelected ? "reversed " : "non-reversed ");
  }

  public void addJunction(Junction jct) {
    junctions.add(jct);
  }

  public List getJunctions() {
    return junctions;
  }

  public Point getSelectedPoint() {
    return selectedPoint;
  }

  /**
   * Equality and hash code compare every field by reflection, the mutable junction list included,
   * so adding a junction changes the hash of a hint already stored in a hashed collection.
   */
  public boolean equals(final Object x) {
    return EqualsBuilder.reflectionEquals(this, x);
  }

  public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }
}
