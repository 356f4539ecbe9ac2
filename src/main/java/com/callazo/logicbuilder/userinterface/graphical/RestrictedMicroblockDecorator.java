package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Marks each restricted microblock of a logic block with a red dotted rectangle and a diagonal
 * line. Nothing is drawn until a control program has been set.
 */
public class RestrictedMicroblockDecorator implements LogicBlockCanvas.Decorator {

  /**
   * Horizontal inset of the restriction marker inside the microblock bounds.
   */
  public static final int OFFSET = 6;

  private     Color            color            = Color.RED;
  /**
   * Half-width line with a 1-on, 2-off dash pattern, giving a dotted outline.
   */
  private     Stroke           dashStroke       = new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[]{1,2},0);
  private     ControlProgram   controlProgram;

  public void setControlProgram( ControlProgram controlProgram )
  {
    this.controlProgram = controlProgram;
  }


  /**
   * Draw the decorator on the provided graphics.
   *
   * @param g The graphics object for drawing.
   * @param logicBlock The logic block
   * @param scale The scale.
   * @param region The dirty area.
   */
  @Override
  public void paintDecorator( final Graphics2D g,  final LogicBlock logicBlock, final float scale, final DirtyRegion region,
                              final LanguageInfo languageInfo, final ValueSetIdentifier valueSetIdentifier)
  {
    // Without a control program there is no way to ask whether a microblock is restricted, so
    // painting is skipped.
    if ( logicBlock != null && controlProgram != null )
    {
      LogicList microBlocks = logicBlock.getLogicList();

      if ( microBlocks != null )
      {
        for (Microblock mb : microBlocks.getMicroblocks())
        {
          // if the microblock has restrictions, then draw the dashed
          // rectangle and the diagonal.
          if ( controlProgram.isMicroblockRestricted( mb ) )
          {
            // The rectangle is inset by OFFSET on the left and right only, not top and bottom. For
            // bounds x=10, width=40, it spans x=16 to x=44.
            Rectangle bounds = ( mb.getBounds() );
            // The previous stroke and colour are saved so that later painters on the same graphics
            // are unaffected.
            Stroke oldStroke = g.getStroke();
            Color  oldColor  = g.getColor();
            g.setColor( color );
            g.setStroke( dashStroke );
            g.drawRect( bounds.x + OFFSET, bounds.y, bounds.width - 2 * OFFSET, bounds.height );
            // The diagonal runs from the top-right to the bottom-left corner of the inset
            // rectangle.
            Point p1 = new Point( bounds.x + bounds.width - OFFSET, bounds.y );
            Point p2 = new Point( bounds.x + OFFSET, bounds.y + bounds.height );
            // The stroke is restored before the diagonal, so the diagonal is solid and only the
            // rectangle is dotted. The colour stays red until after the line is drawn.
            g.setStroke( oldStroke );
            g.drawLine( p2.x, p2.y, p1.x, p1.y );   // the diagonal
            g.setColor( oldColor );
          }
        }
      }
    }
  }

}
