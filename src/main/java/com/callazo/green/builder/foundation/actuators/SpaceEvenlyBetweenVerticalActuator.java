/*
 * Spaces three or more top-level entities evenly along the y axis, leaving the topmost and
 * bottommost where they are and moving the ones between them. spaceEvenly finds the two outer
 * entities, sorts the rest, places them with equal gaps and can clamp each one to a bounding
 * rectangle. All the moves form one undo step between two snapshots from the inherited
 * undoRedoTokenActuator. ModificationObservable is then notified with a LocationChanged hint.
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
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

public class SpaceEvenlyBetweenVerticalActuator extends ActuatorAbstract
	{
	private ModificationObservable modificationObservable = null;
	private EntityModificationHint hint = null;

	
    @Override
    public String getTitleResourceKey()     { return "alignment.space-evenly-vertical"; }
    @Override
    public ImageIcon getIcon()              { return VbImage.ALIGN_BETWEEN_VERT_EVENLY.getIcon(); }

    private String descriptorKey = "event-descriptor.space-even-vertically";
	
	public SpaceEvenlyBetweenVerticalActuator( ModificationObservable modificationObservable,
			                                   TokenActuator undoRedoTokenActuator)
		{		
		this.modificationObservable = modificationObservable ;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
		}
	
	
	public void spaceEvenly( Interaction interaction, 
		                     Object whoActuatesUs )
		{
		spaceEvenly(interaction, null, whoActuatesUs);
		}
	
	public void spaceEvenly( Interaction interaction,
							 Rectangle boundsToStayWithin, 
							 Object whoActuatesUs )
		{
		List entities = interaction.getEntities();
		// Reduces the interaction's entities to the highest-level ones through GroupFacilitator.
		entities = GroupFacilitator.getHighestLevelEntities(entities);
		View view = interaction.getView();
		
		//return now if there is noting to do....
		if (entities.size() <= 2)
			{
			return;
			}
		
		
		Entity topMostEntity = null;
		Entity bottomMostEntity = null;
		
		// Starting at the int extremes lets the first entity set both. Because the comparisons are
		// strict, a tie keeps the earlier entity in list order.
		int topMostY = Integer.MAX_VALUE;
		int bottomMostY = Integer.MIN_VALUE;
		
		//Find the two furthest out (they wont be moved!)
		for( Object object : entities )
        		{
        		Entity entity = ((Entity) object);             
       			Rectangle entityBounds = entity.getBounds();
        		
        		// Top is judged by top edge and bottom by bottom edge, so one tall entity can be
        		// both; it then stays where it is and the others are spaced between their own two
        		// furthest out.
        		if(entityBounds.y < topMostY)
        			{
        			topMostY = entityBounds.y;
        			topMostEntity = entity;
        			}
        		if((entityBounds.y + entityBounds.height) > bottomMostY)
        			{
        			bottomMostY = entityBounds.y + entityBounds.height;
        			bottomMostEntity = entity;
        			}
       			}

        if(bottomMostEntity == topMostEntity)
        	{
        	// others is this same list, not a copy. After the removal, the recursive call runs the
        	// whole method again, so with three entities in all it stops at the size check and
        	// nothing moves.
        	final List others = entities;
        	others.remove(topMostEntity);
        	spaceEvenly(new Interaction()
        		{
        		public List getEntities() { return others; }
        		public View getView() { return view; }
        		}, boundsToStayWithin, whoActuatesUs);
        	return;
        	}

        // Taken before anything moves; together with the after-snapshot at the end it makes one
        // undo step.
        beforeState = undoRedoTokenActuator.takeSnapshot(view);
      
        entities.remove(topMostEntity);
        entities.remove(bottomMostEntity);
        
		// Free run between the top entity's bottom edge and the bottom entity's top edge. Top at y
		// 0 with height 30 and bottom at y 200 give 170.
		int heightToSpaceIn = bottomMostEntity.getLocation().y 
			- ( topMostEntity.getLocation().y + topMostEntity.getBounds().height ); 
                                                                     
			Entity[] orderedTopToBottomMovingEntities = new Entity[entities.size()]; 
			for(int index = 0; index < entities.size(); index++)
				{
				orderedTopToBottomMovingEntities[index] = (Entity)entities.get(index);
				}
			Arrays.sort(orderedTopToBottomMovingEntities, new YAxisLocationEntityComparator() );
	        //total height taken up by the entities being moved
			int totalHeightOfMovingObjects = 0;
			for(int index = 0; index  < orderedTopToBottomMovingEntities.length; index++)
				{
				totalHeightOfMovingObjects = totalHeightOfMovingObjects + orderedTopToBottomMovingEntities[index].getBounds().height;
				}
			
			// There is one more gap than moving entities. Three moving heights of 40 leave 50 over
			// four gaps, so each gap is 12 with remainder 2. Negative free space truncates toward
			// zero and gives a remainder of zero or less, so no extra pixels are added.
			int evenSpace = ( heightToSpaceIn - totalHeightOfMovingObjects ) / (orderedTopToBottomMovingEntities.length + 1);
			int remainderSpace = (heightToSpaceIn - totalHeightOfMovingObjects)%(orderedTopToBottomMovingEntities.length + 1);

			int startPlacingRemainderSpaceAt = Integer.MAX_VALUE;
			if(remainderSpace > 0)
				{
				// Each leftover pixel widens the gap before one of the last remainderSpace
				// entities. Here 3 - 2 = 1, so the second and third entities get one.
				startPlacingRemainderSpaceAt = orderedTopToBottomMovingEntities.length - remainderSpace; 
				}
			
			int yLocationToStartSpacingEvenly = topMostEntity.getLocation().y + topMostEntity.getBounds().height;
			for(int index = 0; index < orderedTopToBottomMovingEntities.length; index++)
				{
				Entity entityToMove = orderedTopToBottomMovingEntities[index];
				
				Rectangle entityToMoveBounds = entityToMove.getBounds();
				
				int oldY = entityToMoveBounds.y;
				
				if (index >= startPlacingRemainderSpaceAt && remainderSpace > 0 )
					{
					// Traced: the cursor is 30, newY 42 and the bottom 82. Then 83, newY 95,
					// bottom 135. Then 136, newY 148, bottom 188, leaving 12 before the bottom
					// entity, so the gaps are 12, 13, 13 and 12.
					yLocationToStartSpacingEvenly = yLocationToStartSpacingEvenly + 1;
					remainderSpace = remainderSpace - 1;
					}
				
				int newY = yLocationToStartSpacingEvenly + evenSpace;
                
                if(boundsToStayWithin != null)
                    {
                    Rectangle proposedBounds = new Rectangle(new Point( entityToMoveBounds.x, newY),
                                                             entityToMoveBounds.getSize());
                    
                    // A position outside the rectangle is snapped flush with the rectangle's top
                    // edge if the entity would start above it, and otherwise flush with its bottom
                    // edge.
                    if(!boundsToStayWithin.contains(proposedBounds))
                        {
                        boolean topSideIsDifference
                            = boundsToStayWithin.getLocation().y > proposedBounds.y;
                        newY = (topSideIsDifference ? boundsToStayWithin.getLocation().y
                                                    : (boundsToStayWithin.getLocation().y + boundsToStayWithin.getSize().height) - proposedBounds.height); 
                        }    
                    }
                
				// oldY was read before this move so that a Group can pass newY - oldY to its
				// members.
				entityToMove.setLocation(entityToMoveBounds.x, newY);
				
				// Call the group convenience method on the group if necessary.
				if(entityToMove instanceof Group)
					{
					((Group)entityToMove).setGroupablesLocation(0, newY - oldY);
					}
				
				// Read back after the move, so a clamped entity still decides where the next gap
				// starts.
				yLocationToStartSpacingEvenly = entityToMove.getLocation().y + entityToMove.getBounds().height;
				}
			
            afterState = undoRedoTokenActuator.takeSnapshot(view);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
            resetToken();
        	modificationObservable.notifyChange(getEffectedEntities(interaction.getEntities()), view, whoActuatesUs, hint);
		}
	

	/**
	 * Hands in the entities to space and their view; the case where one entity is both topmost and
	 * bottommost builds one for its recursive call.
	 */
	public interface Interaction
		{
		public List getEntities();
		
		View getView();
		}
	}
