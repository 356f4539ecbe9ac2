/*
 * Adapts a Group for collision and highlighting code. Collisions use the group's tight bounds,
 * while getBounds and both highlights use its padded visual bounds. Each highlight draws a rounded
 * outline around the visual bounds with a 2-pixel stroke and then restores the previous stroke;
 * the stronger outline sits further out.
 */
package com.callazo.logicbuilder.foundation.group;

import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.List;

/**
 * Wraps a {@link Group} in a {@link Collidable} so that it can be used in collision checks and highlighted.
 */
public class GroupCollidableResults implements Collidable, Highlightable
{
    private static final Stroke highlightStroke = new BasicStroke( 2.0f );
    private static final int BEVEL_DEPTH = 4;

    private final Group group;

    public GroupCollidableResults( Group group )
    {
        this.group= group;
    }

    @Override
    public List<Rectangle> getCollisionRectangles()
    {
        // The tight bounds rather than the visual ones, so the padding and padlock area take no
        // part in collisions.
        return List.of( group.getBounds() );
    }

    @Override
    public int getCollidableType()
    {
        return 4;
    }

    @Override
    public Rectangle getBounds()
    {
        return group.getVisualBounds();
    }

    @Override
    public void highlight( Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier )
    {
        graphics.setColor( color );
        Stroke oldStroke = graphics.getStroke();
        graphics.setStroke( highlightStroke );

        Rectangle bounds = group.getVisualBounds();
        // Sits 3 pixels outside visualBounds on each side; visual bounds (92, 42, 216, 96) give an
        // outline at (89, 39, 222, 102).
        graphics.drawRoundRect( bounds.x - 3, bounds.y - 3, bounds.width + 6, bounds.height + 6, 8, 8 );

        // Restoring the stroke keeps later drawing on the same graphics unaffected.
        graphics.setStroke( oldStroke );
    }

    @Override
    public void strongerHighlight( Graphics2D graphics2D, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier )
    {
        graphics2D.setColor( color );
        Stroke oldStroke = graphics2D.getStroke();
        graphics2D.setStroke( highlightStroke );

        Rectangle bounds = group.getVisualBounds();
        // 10 pixels outside on each side, so it is drawn clear of the ordinary highlight.
        graphics2D.drawRoundRect( bounds.x - 10, bounds.y - 10, bounds.width + 20, bounds.height + 20, 8, 8 );

        graphics2D.setStroke( oldStroke );
    }
}
