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

public class CenterHorizontalActuator extends ActuatorAbstract
{
	private ModificationObservable modificationObservable;
	private EntityModificationHint hint;

	public String getTitleResourceKey()
	{
		return "alignment.align-horizontal-center";
	}

    private String descriptorKey = "event-descriptor.center-horizontal";

	public ImageIcon getIcon()
	{
		return VbImage.CENTER_HORIZON.getIcon();
	}

	public CenterHorizontalActuator(
		ModificationObservable modificationObservable,
		TokenActuator undoRedoTokenActuator)
	{
		this.modificationObservable = modificationObservable;
		// Every notification from this actuator carries only LocationChanged.
		hint = new EntityModificationHint();
		hint.addHint(Hint.LocationChanged);
		this.undoRedoTokenActuator = undoRedoTokenActuator;
	}

	/**
	 * Center align each of the given entities' center X values to the center page's X.
	 *
	 * @param entities entities whose bounds are to be set
	 * @param view view from which the center of the page is taken to be
	 */
	public void center(List entities, Entity focusedEntity, View view, Object caller)
	{
		// With a null bounds the entities are never clamped.
		center(entities, focusedEntity, null, view, caller);
	}

	/**
	 * Align each of the given entities' center X's.
	 *
	 * @param entities entities whose bounds are to be set
	 * @param focusedEntity if more than 1 entity is given, this entity's center line
	 *                             will be the one to align to.
	 */
	public void center(List entities, Entity focusedEntity, Rectangle bounds, View view, Object caller)
	{
		// The caller's list is copied before it is collapsed to top-level entities, so the
		// notification still names every entity originally passed in.
		List trueEntities = new Vector(entities);
    entities = GroupFacilitator.getHighestLevelEntities(entities);
	  focusedEntity = GroupFacilitator.getHighestLevelEntity(focusedEntity);

    // One entity, or none, is centred on the page. Example: a page 800 wide gives a centre line of
    // 400.
    int centerLine = view.getPageSize().width / 2;
		// With more than one entity, the focused entity's centre is used instead, so focusedEntity
		// must be non-null in that case.
		if (entities.size() > 1)
			centerLine = focusedEntity.getLocation().x + focusedEntity.getBounds().width / 2;

    beforeState = undoRedoTokenActuator.takeSnapshot(view);

		for (Object object : entities)
		{
			Entity selectedEntity = (Entity) object;
      int width = selectedEntity.getBounds().width;
      int desiredX = width/2;
      Point where = selectedEntity.getLocation();
      int deltaX = where.x;
      // Example: centre line 400, width 100, x 50 gives a delta of 400 - 50 - 50 = 300, so the new
      // x is 350 and the entity's centre sits on 400.
      deltaX = centerLine - desiredX - deltaX;

	    int newX =  where.x + deltaX;

      if (bounds != null)
      {
        Rectangle proposed = new Rectangle(new Point(newX, selectedEntity.getLocation().y), selectedEntity.getBounds().getSize());

        // An entity that would leave bounds is pinned to the nearer edge. Example: bounds x 0 and
        // width 300, proposed x 350 and width 100 give a new x of 200 and a delta of 150.
        if (!bounds.contains(proposed))
        {
          boolean leftSide;
			    leftSide = bounds.getLocation().x > proposed.x;
			    newX = leftSide?
				    bounds.getLocation().x:
				    (bounds.getLocation().x + bounds.getSize().width - proposed.width);
          // The delta is recomputed after clamping so group members move by the same amount as the
          // group.
          deltaX = newX - where.x;
        }
      }
			selectedEntity.setLocation(newX, where.y);
        // A group's own location change does not move its members, so they are shifted by the same
        // horizontal delta.
        if (selectedEntity instanceof Group)
				((Group) selectedEntity).setGroupablesLocation(deltaX, 0);
		}
		afterState = undoRedoTokenActuator.takeSnapshot(view);
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
		resetToken();

		modificationObservable.notifyChange(getEffectedEntities(trueEntities), view, caller, hint);
	}

}
