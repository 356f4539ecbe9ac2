/*
 * Moves the selected entities so that their left edges share one x value, recorded for undo and
 * reported to observers. The selection is first reduced to its top-level entities. The target x is
 * 0 for a single entity, or the focused entity's x otherwise. Each entity is moved between two
 * view snapshots, and groups receive the horizontal offset. Once every move is done, the undo
 * token actuator and then the modification observable are called.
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

public class AlignLeftActuator extends ActuatorAbstract
{
    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    @Override
    public String getTitleResourceKey()
    {
        return "alignment.align-left";
    }
    private String descriptorKey = "event-descriptor.align-left";
    
    @Override
    public ImageIcon getIcon()
    {
        return VbImage.ALIGN_LEFT.getIcon();
    }
    
    public AlignLeftActuator(ModificationObservable modificationObservable, 
    		TokenActuator undoRedoTokenActuator)
    {
        this.modificationObservable = modificationObservable;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    
    /**
     * Unbounded variant: passes null bounds, so no containment test runs.
     */
    public void align(List entities, Entity focusedEntity, View view, Object caller){
    	align(entities, focusedEntity, null, view, caller);
    }
    
    public void align(List entities, Entity focusedEntity, Rectangle bounds, View view, Object caller)
    {
    	// The copy keeps the original selection for the final notification before the list is
    	// reduced to top-level entities.
    	List trueEntities = new Vector(entities);
    	entities = GroupFacilitator.getHighestLevelEntities(entities);
    	focusedEntity = GroupFacilitator.getHighestLevelEntity(focusedEntity);
    	// A single entity goes to x 0. With several, a focused x of 40 puts every left edge at 40.
    	int newX = 0;
    	if (entities.size() > 1) {
    		newX = focusedEntity.getLocation().x;
    	}

        // Positions are captured before any entity moves, so undo restores the layout from before
        // the alignment.
        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        for(int i = 0; i < entities.size(); i++)
        {
            Entity entityToAlign = (Entity) entities.get(i);
            Point entityToAlignLocation = entityToAlign.getLocation();

            // The rectangle the entity would occupy at the target x, keeping its current y and
            // size, used for the containment test.
            Rectangle proposedControlBounds =	new Rectangle(new Point(newX, entityToAlign.getLocation().y), 
        			entityToAlign.getBounds().getSize());
            
            // When that rectangle leaves the bounds, newX becomes the value that puts the entity's
            // right edge on the bounds' right edge. For example, bounds x 0 and width 300 with an
            // entity width of 60 give 240.
            if(bounds != null && !bounds.contains(proposedControlBounds)){
            	newX = bounds.x+bounds.width-proposedControlBounds.width;
            }
            // The old x is kept so that a group gets the real offset, new minus old.
            int oldX = entityToAlignLocation.x;
            entityToAlign.setLocation(newX, entityToAlignLocation.y);
            if(entityToAlign instanceof Group){
            	((Group)entityToAlign).setGroupablesLocation(newX-oldX, 0);
            }
        }

        // The after-snapshot is taken once the loop ends, so one undo step covers the whole
        // alignment.
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);

        resetToken();
        modificationObservable.notifyChange(getEffectedEntities(trueEntities), view, caller, hint);
    }

}
