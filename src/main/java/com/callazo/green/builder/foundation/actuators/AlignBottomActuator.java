/*
 * Moves the selected entities so that their bottom edges share one y value, then records the
 * change for undo and notifies observers. Both align methods first reduce the selection to its
 * top-level entities and pick a target bottom line. They then shift each entity, passing the
 * vertical offset on to groups, and do all the moves between two view snapshots. The snapshot pair
 * goes to the undo token actuator before the modification observable is told. When more than one
 * top-level entity remains, the focused entity's bottom edge is the target.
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

public class AlignBottomActuator extends ActuatorAbstract
{
    private ModificationObservable modificationObservable;
    /**
     * Built once in the constructor with only the LocationChanged hint. The same instance goes to
     * both the undo record and the change notification.
     */
    private EntityModificationHint hint;

    @Override
    public String getTitleResourceKey()
    {
        return "alignment.align-bottom";
    }

    /**
     * Resource key for the undo description, passed to actuate on every alignment.
     */
    private String descriptorKey = "event-descriptor.align-bottom";
    
    @Override
    public ImageIcon getIcon()
    {
        return VbImage.ALIGN_BOTTOM.getIcon();
    }
    
    public AlignBottomActuator(ModificationObservable modificationObservable, 
    		TokenActuator undoRedoTokenActuator)
    {
        this.modificationObservable = modificationObservable;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }


    /**
     * Unbounded variant: passes null bounds, so the containment test in the full method never
     * runs.
     */
    public void align(List entities, Entity focusedEntity, View view, Object caller)
    {
		align(entities, focusedEntity, null, view, caller);
	}
    
    public void align(List entities, Entity focusedEntity, Rectangle bounds, View view, Object caller)
    {
    	// The caller's list is copied before it is reduced to top-level entities, so the change
    	// notification covers the entities originally passed in.
    	List trueEntities = new Vector(entities);
    	entities = GroupFacilitator.getHighestLevelEntities(entities);
    	focusedEntity = GroupFacilitator.getHighestLevelEntity(focusedEntity);
    	
        // With one entity, its bottom goes to the page bottom: a page height of 600 and an entity
        // height of 50 give y 550. With several, the focused entity's bottom is used: y 100 plus
        // height 40 gives a line at 140.
        int alignToThisY = view.getPageSize().height;
        if (entities.size() > 1) {
        	alignToThisY = focusedEntity.getLocation().y + focusedEntity.getBounds().height;
        }

        // The snapshot must come before any move, so that the undo record holds the original
        // positions.
        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        for (Object object : entities) {
            Entity entityToAlign = (Entity) object;
            Rectangle entityToAlignBounds = entityToAlign.getBounds();
            // This is the top y that puts this entity's bottom on the target line: 140 minus a
            // height of 25 gives 115.
            int newYLocation = alignToThisY - entityToAlignBounds.height;
	       	 // Only the new top-left point is tested against the bounds, not the whole rectangle.
	       	 // If that point falls outside, the entity is placed at the top of the bounds instead.
	       	 if(bounds != null &&  !bounds.contains(new Point(entityToAlign.getLocation().x, newYLocation))){
	      		 newYLocation = bounds.y;
	       	 }
	       	// Read before setLocation, so the offset handed to a group is the real move, e.g. 115
	       	// minus 80 gives 35.
	       	int oldYLocation = entityToAlign.getLocation().y;
            entityToAlign.setLocation(entityToAlign.getLocation().x, newYLocation);
            if(entityToAlign instanceof Group){
            	((Group)entityToAlign).setGroupablesLocation(0, newYLocation-oldYLocation);
            }
        }

        // Taken only after every entity has moved, so one actuate call records the whole alignment
        // as a single before/after pair.
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);

        // Called once the pair is recorded and before observers are notified, in the same order as
        // the other actuators here.
        resetToken();
        modificationObservable.notifyChange(getEffectedEntities(trueEntities), view, caller, hint);
        
    }
    
    /**
     * Same steps as align, except the computed top y is only raised to bounds.y when it would lie
     * above it. Bounds must not be null here, because its y is read with no check.
     */
    public void boundedAlign(List entities, Entity focusedEntity, Rectangle bounds, View view, Object caller)
    {
    	List trueEntities = new Vector(entities);
    	entities = GroupFacilitator.getHighestLevelEntities(entities);
    	focusedEntity = GroupFacilitator.getHighestLevelEntity(focusedEntity);
    	
        int alignToThisY = view.getPageSize().height;
        if (entities.size() > 1) {
        	alignToThisY = focusedEntity.getLocation().y + focusedEntity.getBounds().height;
        }

        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        for (Object object : entities) {
            Entity entityToAlign = (Entity) object;
            Rectangle entityToAlignBounds = entityToAlign.getBounds();
            int newYLocation = alignToThisY - entityToAlignBounds.height;
	       	 // A y of 115 against a bounds.y of 130 becomes 130. No lower limit is checked.
	       	 if(newYLocation < bounds.y){
	      		 newYLocation = bounds.y;
	       	 }
	       	int oldYLocation = entityToAlign.getLocation().y;
            entityToAlign.setLocation(entityToAlign.getLocation().x, newYLocation);
            if(entityToAlign instanceof Group){
            	((Group)entityToAlign).setGroupablesLocation(0, newYLocation-oldYLocation);
            }
        }

        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);

        resetToken();
        modificationObservable.notifyChange(getEffectedEntities(trueEntities), view, caller, hint);
        
    }
}
