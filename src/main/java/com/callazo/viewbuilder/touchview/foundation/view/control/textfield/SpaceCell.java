package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;

/**
 * Represents a displayable collapsible space {@link java.lang.Character Character} ({@link Cell Cell}) in a TextField control.
 */
public class SpaceCell extends Cell
{

  /**
   * The character string resolution for a space character.
   */
  public static final String SPACE = " ";

  /**
   * Formally tracks whether the space has been collapsed.
   */
  private boolean isCollapsed = false;

  /**
   * Object constructor that sets up the SpaceCell instance.
   *
   * @param fontMetrics     The {@link java.awt.Font Font} / resolved Font / styles for the space character.
   */
  public SpaceCell( FontMetrics fontMetrics )
  {
    super(SPACE, fontMetrics);
  }

  /**
   * Assesses if this space is collapsed or not.
   * @return The collapsed state.
   */
  @Override
  public boolean isCollapsed()
  {
    return isCollapsed;
  }

  /**
   * Places the SpaceCells collapsed state as true or false.
   * @param collapsed New collapsed state.
   */
  public void setCollapsed(boolean collapsed)
  {
    this.isCollapsed = collapsed;
  }

  /**
   * This size of this cell is adjusted for collapsed state / status.
   * <p/>
   * There are no sizes for collapsed spaces.
   *
   * @return Either This instance size, or, a Collapsed space dimension which is <0, 0>.
   *
   */
  @Override
  public Dimension getSize()
  {
    // A collapsed space reports a 0x0 size but keeps its measured bounds, so un-collapsing
    // restores the original width.
    if(isCollapsed)
    {
      return new Dimension();
    }
    return super.getSize();
  }

  /**
   * This BOUNDS of this cell is adjusted for collapsed state / status.
   * <p/>
   * There are no bounds for collapsed spaces; a collapsed cell reports its location with the size <0, 0>.
   *   
   * @return Either This instance bounds, or, a Collapsed space bounds equal to this cells location and the space <0, 0>.
   */
  @Override
  public Rectangle getBounds()
  {
    if(isCollapsed)
    {
      // Keeps the location so the hit-testing and caret positions of a collapsed space still
      // resolve to its place in the line.
      return new Rectangle(bounds.getLocation(), new Dimension());
    }
    return super.getBounds();
  }

}
