/*
 * Moves a label that hangs on a wire so it follows the wire while the wire is rerouted. The
 * label's state is saved as a token at construction, and cancel restores it. Each reroute asks the
 * parent wire where the label's junction should now sit, moves the label there, and adds the
 * label's bounds to the affected area.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.links.Label;

import java.awt.Point;
import java.awt.Rectangle;

public
class LabelTagAlongRerouter
{
    private Label ourLabel;
    private ReroutingWire parentWire;

    public Point originalConnectionPoint;

    private Label.LabelToken originalLabelToken;

    public
    LabelTagAlongRerouter(
        ReroutingWire parentWire,
        Label         labelLiaison,
        Point         originalJunctionPointToLabel
    )
    {
        this.parentWire                 = parentWire;
        originalConnectionPoint       = originalJunctionPointToLabel;
        ourLabel                        = labelLiaison;
        // Taken once, before any reroute, so cancel always returns the label to where it was at
        // construction.
        originalLabelToken              = ourLabel.getLabelToken();
    }

    public void reroute(
                 Point delta,
            Rectangle rerouteAffectedBounds
    )
    {
        // The wire works out the new spot from the drag delta, the original connection point, and
        // where the junction is now.
        Point currentJointsLocation = ourLabel.getJunctionPoint();

        // now get the new location of the tag if it were to be
        // "tag alonged"

        Point newLabelJointsLocation =

            parentWire.getNewTagAlongLocation(
                delta,
                originalConnectionPoint,
                currentJointsLocation );

        // now move the label's junction to the tagged along location

        ourLabel.setLocationViaJunction( newLabelJointsLocation );

        // now grow the rectangle

        rerouteAffectedBounds.add(
            ourLabel.getBounds() );
    }

    public
    Label getLabel()
    {
        return ourLabel;
    }


    public
    Label.LabelToken getToken()
    {
        return originalLabelToken;
    }


    public
    void cancel()
    {
        originalLabelToken.restore();
    }
}
