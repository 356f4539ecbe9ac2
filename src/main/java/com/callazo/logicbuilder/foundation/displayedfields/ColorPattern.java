/*
 * Holds a graphics pattern together with a foreground and a background colour in three mutable
 * fields, set either all at once through initialize or one by one through the setters.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.graphics.patterns.Pattern;

import java.awt.Color;

/**
 * ColorPattern, a pattern with foreground and background colors
 */
public class ColorPattern {
  private Pattern pattern;

  private Color foreground;
  private Color background;

  /**
   * Sets the pattern and its colors
   */
  public void initialize(Pattern pattern, Color foreground, Color background) {
    // Values are stored as given, with no null check, so each getter returns null until its field
    // is set.
    this.pattern = pattern;
    this.foreground = foreground;
    this.background = background;
  }

  public Pattern getPattern() {
    return pattern;
  }

  public Color getForeground() {
    return foreground;
  }

  public Color getBackground() {
    return background;
  }

  public void setPattern(Pattern pattern) {
    this.pattern = pattern;
  }

  public void setForeground(Color foreground) {
    this.foreground = foreground;
  }

  public void setBackground(Color background) {
    this.background = background;
  }

}
