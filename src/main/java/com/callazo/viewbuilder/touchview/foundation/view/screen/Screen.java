/*
 * Contract for every screen in a touch view: identity, display name, painting, simulation hit
 * lookup, screen links and capability flags for delete, copy, rename and link.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.BoundsChecker;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.awt.Graphics2D;
import java.awt.Point;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonFilter("screenFilter")
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Screen {

  String getId();

  void setId(String id);

  String fetchDisplayName(TouchView touchView);

  void initTouchViewAttributes(TouchViewAttributes touchViewAttributes);

  void paint(Graphics2D g2, TouchViewAdapter childFrame, Point clip, BoundsChecker checker, boolean mouseWasDown);

  Point makePointRelative(Point aPoint);

  /**
   * HomeScreen and StandbyScreen ignore this and setId, keeping their fixed values.
   */
  void setControlIndex(Integer screenIndex);

  Integer getControlIndex();

  String getType();

  Object fetchSimulationEventObject(TouchView touchView, Point point);

  void assignPreviousLinkedScreenId(ScreenLink screenLink, String previousLinkedScreenId);

  Point getOrigin();

  boolean canBeDeleted();

  boolean canBeCopied();

  boolean canBeRenamed();

  boolean canBeLinkedTo();

}
