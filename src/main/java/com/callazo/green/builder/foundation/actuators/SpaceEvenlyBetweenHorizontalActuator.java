/*
 * Spaces three or more top-level entities evenly along the x axis, leaving the leftmost and
 * rightmost where they are and moving the ones between them. spaceEvenly finds the two outer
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
import java.util.Vector;

import javax.swing.ImageIcon;

public class SpaceEvenlyBetweenHorizontalActuator extends ActuatorAbstract
	{
	private ModificationObservable modificationObservable = null;
	private EntityModificationHint hint = null;

    @Override
    public String getTitleResourceKey()     { return "alignment.space-evenly-horizontal"; }
    @Override
    public ImageIcon getIcon()              { return VbImage.ALIGN_BETWEEN_HORIZON_EVENLY.getIcon(); }
    
    private String descriptorKey = "event-descriptor.space-even-horizontally";

	public SpaceEvenlyBetweenHorizontalActuator( ModificationObservable modificationObservable,
												 TokenActuator undoRedoTokenActuator)
		{		
		this.modificationObservable = modificationObservable ;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
		}
	
	public void spaceEvenly(Interaction interaction, Object whoActuatesUs)
		{
		spaceEvenly(interaction, null, whoActuatesUs);
		}

	public void spaceEvenly(Interaction interaction, Rectangle boundsToStayWithin, Object whoActuatesUs)
		{
		// Copies the interaction's list into a new Vector, which GroupFacilitator then reduces to
		// the highest-level entities.
		List entities = new Vector<Entity>(interaction.getEntities());

		entities = GroupFacilitator.getHighestLevelEntities(entities);
		View view = interaction.getView();
		
		//return now, less than or equal to 2 selected takes care of an empty list as well. 
		if (entities.size() <= 2)
			{
			return;
			}

		Entity furthestRightEntity = null;
		Entity furthestLeftEntity = null;
		
		// Starting at the int extremes lets the first entity set both. Because the comparisons are
		// strict, a tie keeps the earlier entity in list order.
		int furthestRightX = Integer.MIN_VALUE;
		int furthestLeftX = Integer.MAX_VALUE;
		
		//Find the two furthest out (they wont be moved!)
		for( Object object : entities )
        		{
        		Entity entity = ((Entity) object);             
        		Rectangle entityBounds = entity.getBounds();
        		
        		if(entityBounds.x < furthestLeftX)
        			{
        			furthestLeftX = entityBounds.x;
        			furthestLeftEntity = entity;
        			}
        		if((entityBounds.x + entityBounds.width) > furthestRightX)
        			{
        			furthestRightX = entityBounds.x + entityBounds.width;
        			furthestRightEntity = entity;
        			}
       			}
        // An entity reaching furthest both ways stays where it is, and the others are spaced
        // between their own two furthest out.
        if(furthestRightEntity == furthestLeftEntity)
        	{
        	// others is this same list, not a copy. After the removal, the recursive call runs the
        	// whole method again, so with three entities in all it stops at the size check and
        	// nothing moves.
        	final List others = entities;
        	others.remove(furthestLeftEntity);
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
       
        entities.remove(furthestLeftEntity);
        entities.remove(furthestRightEntity);
        
		// Free run between the left entity's right edge and the right entity's left edge. Left at
		// x 0 with width 10 and right at x 100 give 90.
		int widthToSpaceIn = furthestRightEntity.getLocation().x 
				- ( furthestLeftEntity.getLocation().x + furthestLeftEntity.getBounds().width ); 
                                                                     
			Entity[] orderedLeftToRightMovingEntities = new Entity[entities.size()]; 
			for(int index = 0; index < entities.size(); index++)
				{
				orderedLeftToRightMovingEntities[index] = (Entity)entities.get(index);
				}
			Arrays.sort(orderedLeftToRightMovingEntities, new XAxisLocationEntityComparator() );
	        //total width taken up by the entities being moved
			int totalWidthOfMovingObjects = 0;
			for(int index = 0; index  < orderedLeftToRightMovingEntities.length; index++)
				{
				totalWidthOfMovingObjects = totalWidthOfMovingObjects + orderedLeftToRightMovingEntities[index].getBounds().width;
				}
			
			// There is one more gap than moving entities. With 90 wide and widths 20 and 23, 47 is
			// left, so 47 / 3 = 15 with remainder 2. Negative free space truncates toward zero and
			// gives a remainder of zero or less, so no extra pixels are added.
			int evenSpace = ( widthToSpaceIn - totalWidthOfMovingObjects ) / (orderedLeftToRightMovingEntities.length + 1);
			int remainderSpace = (widthToSpaceIn - totalWidthOfMovingObjects)%(orderedLeftToRightMovingEntities.length + 1);
			
			int startPlacingRemainderSpaceAt = Integer.MAX_VALUE;
			if(remainderSpace > 0)
				{
				// Each leftover pixel widens the gap before one of the last remainderSpace
				// entities. Here 2 - 2 = 0, so both moving entities get one.
				startPlacingRemainderSpaceAt = orderedLeftToRightMovingEntities.length - remainderSpace; 
				}
			
			int xLocationToStartSpacingEvenly = furthestLeftEntity.getLocation().x + furthestLeftEntity.getBounds().width;
			for(int index = 0; index < orderedLeftToRightMovingEntities.length; index++)
				{
				Entity entityToMove = orderedLeftToRightMovingEntities[index];
				
				Rectangle entityToMoveBounds = entityToMove.getBounds();
				
				int oldX = entityToMoveBounds.x;
				
				if (index >= startPlacingRemainderSpaceAt && remainderSpace > 0 )
					{
					// Traced: the cursor 10 becomes 11, newX is 26 and the right edge 46. Then the
					// cursor is 47, newX 62 and the right edge 85, leaving 15 before the right
					// entity at 100, so the gaps are 16, 16 and 15.
					xLocationToStartSpacingEvenly = xLocationToStartSpacingEvenly + 1;
					remainderSpace = remainderSpace - 1;
					}
				
				int newX = xLocationToStartSpacingEvenly + evenSpace;

                if(boundsToStayWithin != null)
                    {
                    Rectangle proposedBounds = new Rectangle(new Point( newX, entityToMoveBounds.y),
                            entityToMoveBounds.getSize());
                    
                    // A position outside the rectangle is snapped flush with the rectangle's left
                    // edge if the entity would start left of it, and otherwise flush with its
                    // right edge.
                    if(!boundsToStayWithin.contains(proposedBounds))
                        {
                        boolean leftSideIsDifference
                            = boundsToStayWithin.getLocation().x > proposedBounds.x;
                        newX = (leftSideIsDifference ? boundsToStayWithin.getLocation().x
                            : (boundsToStayWithin.getLocation().x + boundsToStayWithin.getSize().width) - proposedBounds.width); 
                        }    
                    }        
                
				// oldX was read before this move so that a Group can pass newX - oldX to its
				// members.
				entityToMove.setLocation(newX, entityToMoveBounds.y);
				
				// Call the group convenience method on the group if necessary.
				if(entityToMove instanceof Group)
					{
					((Group)entityToMove).setGroupablesLocation(newX - oldX, 0);
					}
				
				// Read back after the move, so a clamped entity still decides where the next gap
				// starts.
				xLocationToStartSpacingEvenly = entityToMove.getLocation().x + entityToMove.getBounds().width;   
				}
			

			afterState = undoRedoTokenActuator.takeSnapshot(view);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
            resetToken();
        	// Notifies with the interaction's own list rather than the reduced list used for
        	// moving.
        	modificationObservable.notifyChange(getEffectedEntities(interaction.getEntities()), view, whoActuatesUs, hint);
		}
	

	public interface Interaction
		{
		public List getEntities();
		
		View getView();
		}
	}
