/*
 * Moves the selected entities so that their top edges share one y value, recorded for undo and
 * reported to observers. The selection is reduced to its top-level entities. The target y is 0 for
 * a single entity, or the focused entity's y otherwise. Every entity is moved between two view
 * snapshots, and groups get the vertical offset. After the loop, the snapshot pair goes to the
 * undo token actuator, and the observable is told about the entities originally passed in.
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

public class AlignTopActuator extends ActuatorAbstract
{
    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    @Override
    public String getTitleResourceKey()
    {
        return "alignment.align-top";
    }

    private String descriptorKey = "event-descriptor.align-top";

    @Override
    public ImageIcon getIcon()
    {
        return VbImage.ALIGN_TOP.getIcon();
    }
    
    public AlignTopActuator(ModificationObservable modificationObservable, 
    		TokenActuator undoRedoTokenActuator)
    {
        this.modificationObservable = modificationObservable;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }


    /**
     * Unbounded variant: passes null bounds, so no clamping is applied.
     */
    public void align(List entities, Entity focusedEntity, View view, Object caller)
    {
    	align(entities, focusedEntity, null, view, caller);
    }
    
    public void align(List entities, Entity focusedEntity, Rectangle bounds, View view, Object caller)
    {
    	// Kept before the reduction to top-level entities, so that the notification reports the
    	// caller's original entities.
    	List trueEntities = new Vector(entities);
    	entities = GroupFacilitator.getHighestLevelEntities(entities);
    	focusedEntity = GroupFacilitator.getHighestLevelEntity(focusedEntity);
    	
        // A single entity moves to y 0. With several, a focused y of 75 puts every top edge at 75.
        int newY = 0;
        if (entities.size() > 1) {
        	newY = focusedEntity.getLocation().y;
        }

        // Must precede the moves, so that the undo record holds the positions from before the
        // alignment.
        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        for (Object object : entities) {
            Entity entityToAlign = (Entity) object;
            Point entityToAlignLocation = entityToAlign.getLocation();
            // The rectangle at the target y with the entity's current x and size, tested against
            // the bounds.
            Rectangle proposedControlBounds =	new Rectangle(new Point(entityToAlign.getLocation().x, newY), 
        			entityToAlign.getBounds().getSize());
            
            // Outside the bounds, the entity's bottom edge is put on the bounds' bottom edge:
            // bounds y 0 and height 400 with an entity height of 50 give 350.
            if(bounds != null && !bounds.contains(proposedControlBounds)){
            	newY = bounds.y+bounds.height-proposedControlBounds.height;
            }
            // The old y is kept so that a group receives the true offset, new minus old.
            int oldYLocation = entityToAlignLocation.y;
            entityToAlign.setLocation(entityToAlignLocation.x, newY);
            if(entityToAlign instanceof Group){
            	((Group)entityToAlign).setGroupablesLocation(0, newY-oldYLocation);
            }
         }

        // Taken after the loop, so the whole alignment is one before/after pair.
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);

        resetToken();
        modificationObservable.notifyChange(getEffectedEntities(trueEntities), view, caller, hint);
        
    }
}
