/*
 * Moves the selected entities so that their right edges share one x value, recorded for undo and
 * reported to observers. After the selection is reduced to its top-level entities, the target
 * right edge is the page width for a single entity, or the focused entity's right edge otherwise.
 * Each entity's new left x is derived from that edge and its own width, and may be replaced by the
 * bounds' left edge. The moves are wrapped in before and after snapshots for the undo token
 * actuator, followed by a change notification.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

public class AlignRightActuator extends ActuatorAbstract
{
    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    @Override
    public String getTitleResourceKey()
    {
        return "alignment.align-right";
    }
    private String descriptorKey = "event-descriptor.align-right";

    @Override
    public ImageIcon getIcon()
    {
        return VbImage.ALIGN_RIGHT.getIcon();
    }
    
    public AlignRightActuator(ModificationObservable modificationObservable, 
    		TokenActuator undoRedoTokenActuator)
    {
        this.modificationObservable = modificationObservable;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }


    /**
     * Unbounded variant: passes null bounds, so the containment test is skipped.
     */
    public void align(List entities, Entity focusedEntity, View view, Object caller)
    {
    	align(entities, focusedEntity, null, view, caller);
    }

    public void align(List entities, Entity focusedEntity, Rectangle bounds, View view, Object caller)
    {
    	// The original selection is preserved for the notification, since the list is then reduced
    	// to top-level entities.
    	List trueEntities = new Vector(entities);
    	entities = GroupFacilitator.getHighestLevelEntities(entities);
    	focusedEntity = GroupFacilitator.getHighestLevelEntity(focusedEntity);
    	
        // One entity on a page 800 wide gets its right edge at 800. With several, a focused x of
        // 200 and width of 80 give a line at 280.
        int rightAlignToThisX = view.getPageSize().width;
        if (entities.size() > 1) {
        	rightAlignToThisX = focusedEntity.getLocation().x + focusedEntity.getBounds().width;
        }

        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        for (Object object : entities) {
            Entity entityToAlign = (Entity) object;
            Rectangle entityToAlignBounds = entityToAlign.getBounds();
            // A width of 50 against a line at 280 gives a left x of 230.
            int newXLocation = rightAlignToThisX - entityToAlignBounds.width;

            Rectangle proposedControlBounds =	new Rectangle(new Point(newXLocation, entityToAlign.getLocation().y), 
        			entityToAlign.getBounds().getSize());
            
            // The whole proposed rectangle is tested. If it falls outside the bounds, the entity's
            // left edge goes to bounds.x instead.
            if(bounds != null && !bounds.contains(proposedControlBounds)){
            	newXLocation = bounds.x;
            }
            // The location is read here, still before setLocation, to get the old x for the group
            // offset.
            Point entityToAlignLocation = entityToAlign.getLocation();
            int oldX = entityToAlignLocation.x;
            entityToAlign.setLocation(newXLocation, entityToAlignLocation.y);
            if(entityToAlign instanceof Group){
            	((Group)entityToAlign).setGroupablesLocation(newXLocation-oldX, 0);
            }
        }

        // Captured after all the moves, so undo treats the alignment as one step.
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);

        resetToken();
        modificationObservable.notifyChange(getEffectedEntities(trueEntities), view, caller, hint);
    }

}
