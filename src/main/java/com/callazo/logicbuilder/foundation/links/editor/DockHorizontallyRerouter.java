/*
 * Reroutes a wire, then adds a horizontal dock so that two joints left out of line are joined by
 * right angles. The constructor inserts two extra joints, A and B, into the wire. Each reroute
 * first moves the wire's joints, then either hides A and B when the joints before and after the
 * reroute already share an X or a Y, or shows them and places them at a shared column. Both placed
 * joints are added to the caller's affected bounds.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.awt.Rectangle;

public
class DockHorizontallyRerouter
implements
    WireRerouter
{
    private final ReroutingWire editableWire;
    private final EditableJoint addedJointA;
    private final EditableJoint addedJointB;
    private final int dockLengthMultiplier;
    private final int highestDockMultiplier;
    private final boolean dockFromLeftToRight;

    public DockHorizontallyRerouter(
        ReroutingWire wireBeingEdited,
        boolean       dockFromLeftToRight,
        int           dockLengthMultiplier,
        int           highestDockMultiplier
    )
    {
        this.dockFromLeftToRight = dockFromLeftToRight;
        this.dockLengthMultiplier   = dockLengthMultiplier;
        this.highestDockMultiplier  = highestDockMultiplier;
        editableWire             = wireBeingEdited;
        // Two joints are inserted once, here, and reused on every reroute; they are shown or
        // hidden instead of being added and removed.
        addedJointA              = this.editableWire.insert();
        addedJointB              = this.editableWire.insert();
    }


    @Override
    public ReroutingWire getEditableWire()
    {
        return editableWire;
    }


    @Override
    public Wire.WireJointsToken save()
    {
        return editableWire.save();
    }


    @Override
    public void reroute(
        Point     delta,
        Rectangle rerouteAffectedBounds
    )
    {
        editableWire.moveJointsBeforeTheReroute( delta, rerouteAffectedBounds );
        dockHorizontally( rerouteAffectedBounds );
    }


    private void dockHorizontally( Rectangle rerouteAffectedBounds )
    {
        // When the joints before and after the reroute already share an X or a Y, no dock is
        // needed, so both added joints are hidden and nothing moves.
        if ( (editableWire.getJointBeforeReroute().getX() == editableWire.getJointAfterReroute().getX())
             || (editableWire.getJointBeforeReroute().getY() == editableWire.getJointAfterReroute().getY()) )
        {
           addedJointA.setVisible( false );
           addedJointB.setVisible( false );
           return;
        }

        // neither X nor Y match, so the dock joints are needed
        addedJointA.setVisible( true );
        addedJointB.setVisible( true );
        makeOrthogonalDockHorizontally( rerouteAffectedBounds );
    }


    /**
     * Places the dock column. The length depends on whether A is above B, and this is read from
     * their positions before this call moves them. Example: highestDockMultiplier 3,
     * dockLengthMultiplier 1 gives (3 + 1 - 1) * 8 = 24 when A is above B, otherwise 1 * 8 = 8.
     * With the before joint at x = 100, left-to-right docking puts newX at 76, right-to-left at
     * 124.
     */
    protected void makeOrthogonalDockHorizontally(
        Rectangle rerouteAffectedBounds
    )
    {
        int dockLength = 0;

        if ( addedJointA.getY() < addedJointB.getY() )
        {
            dockLength = ( ( highestDockMultiplier + 1 ) - dockLengthMultiplier ) * 8;
        }
        else
        {
            dockLength = dockLengthMultiplier * 8;
        }

        int newX = 0;

        if ( dockFromLeftToRight )
        {
            newX = editableWire.getJointBeforeReroute().getX() - dockLength;
        }
        else
        {
            newX = editableWire.getJointBeforeReroute().getX() + dockLength;
        }

        // B is level with the after joint and A with the before joint. Both sit at newX, so the
        // dock is one vertical run with horizontal runs at each end.
        addedJointB.setLocation(
            newX,
            editableWire.getJointAfterReroute().getY() );

        addedJointA.setLocation(
            newX,
            editableWire.getJointBeforeReroute().getY() );

        // Both dock joints are added to the bounds so the caller's repaint covers them.
        rerouteAffectedBounds.add(
            addedJointA.getX(),
            addedJointA.getY() );

        rerouteAffectedBounds.add(
            addedJointB.getX(),
            addedJointB.getY() );
    }


    @Override
    public Collidable intersects( Rectangle bounds )
    {
        return editableWire.intersects( bounds );
    }
}
