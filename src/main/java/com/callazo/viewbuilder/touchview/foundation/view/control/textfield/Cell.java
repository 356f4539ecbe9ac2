package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Represents a displayable cell ({@link java.lang.Character Character}) in a TextField control.
 * <p/>
 * A Cell represents the "look" of its associated rendering of the cell {@link java.lang.Character Character} and
 * is associated with the following States: visible, hidden, {@link java.awt.Rectangle Rectangle} Space, Bounds,
 * and Location.
 */
public abstract class Cell
{

  /**
   * Bounds (Location and Size).
   */
  protected Rectangle bounds = new Rectangle();

  /**
   * The baseline from the top.
   */
  protected int baseline;

  /**
   * The cell Characters {@link java.lang.String String}.
   */
  protected String characterString;

  /**
   * Object Constructor that sets up the Cell instance.
   *
   * @param characterString The character string that corresponds to this cell.
   * @param fontMetrics     Font information for the resolved font for the character(s) represented by
   *                        this cell.
   */
  public Cell( String characterString , FontMetrics fontMetrics )
  {
    this.characterString = characterString;
    init( fontMetrics );
  }

  /**
   * Initializes the cell by adjusting the Bounds: Size, and setting the baseline attribute.
   *
   * @param fontMetrics Font information for the {@link java.awt.Font Font} that corresponds to the cell characters.
   */
  private void init( FontMetrics fontMetrics )
  {
    // init runs from the superclass constructor, so this call dispatches to a subclass override
    // before the subclass's own fields are initialized; an override must not depend on subclass
    // state. Non-displayable cells keep width 0, and only their height is set.
    if ( isDisplayable() )
    {
      // Get the Font information which overrides the default width.
      bounds.width = fontMetrics.stringWidth( characterString );
    }
    
    // Set the baseline.
    baseline   = fontMetrics.getAscent();

    // Set the height.
    bounds.height = fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();
  }

  /**
   * Returns a {@link java.awt.Dimension Dimension} for this cell.
   *
   * @return A {@link java.awt.Dimension Dimension} for this cell.
   *
   */
  public Dimension getSize()
  {
    // Returns the raw size, and SpaceCell overrides this so that collapsed spaces report 0x0.
    return bounds.getSize();
  }

  /**
   * @return A {@link java.awt.Point Point} in the resolved text of this cell.
   * <p/>
   * This value can not be used without knowing the associated line x, y (left, top) coordinates.
   */
  public Point getLocation()
  {
    // The location is relative to the owning line, not to the control.
    return bounds.getLocation();
  }

  /**
   * Sets this cell's top, left location at p.
   *
   * @param p Text cell {@link java.awt.Point Point} location.
   */
  public void setLocation( Point p )
  {
    bounds.setLocation( p );
  }

  /**
   * Returns a {@link java.awt.Rectangle Rectangle} Bounds represention of this Cells characters Size and Location.
   *
   * @return A {@link java.awt.Rectangle Rectangle} Bounds representation of this Cells characters Size and Location.
   */
  public Rectangle getBounds()
  {
    // Returns a defensive copy, so callers cannot move or resize the cell through the result.
    return new Rectangle( bounds );
  }

  /**
   * Returns the cells characters {@link java.lang.String String} value.
   *
   * @return The cells characters {@link java.lang.String String} value.
   */
  public String getCharacter()
  {
    return characterString;
  }

  /**
   * Assesses if the cell's characters are displayable.
   *
   * @return True.
   */
  public boolean isDisplayable()
  {
    return true;
  }

  /**
   * Returns false.
   * <p/>
   * Subclasses such as {@link SpaceCell SpaceCell} can be formally collapsed and need this capability.
   * <p/>
   * Because spaces are part of a SpaceCell and SpaceCell is the only class that really needs knowledge of this state,
   * all other subclasses rely upon the default implementation.
   *
   * @return false.
   */
  public boolean isCollapsed()
  {
    return false;
  }

}
