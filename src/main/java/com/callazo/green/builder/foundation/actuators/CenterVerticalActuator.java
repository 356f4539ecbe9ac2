/*
 * Moves the selected entities vertically so their middles line up on one horizontal line, and can
 * keep them inside a bounding rectangle. The move is recorded as a single undo step. Selected
 * members of groups are replaced by their top-level group, so whole groups move. With one
 * top-level item, the line is the page's vertical middle; with several, it is the focused entity's
 * middle. After the moves, the before and after snapshots go to the token actuator, and the
 * modification observable is told which entities changed.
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

public class CenterVerticalActuator extends ActuatorAbstract {

	private ModificationObservable modificationObservable;
	/**
	 * Only LocationChanged is flagged; the hint is built once in the constructor and reused by
	 * every call.
	 */
	private EntityModificationHint hint;

	@Override
	public String getTitleResourceKey() {
		return "alignment.align-vertical-center";
	}

	private String descriptorKey = "event-descriptor.center-vertical";

	@Override
	public ImageIcon getIcon(){
		return VbImage.CENTER_VERTICAL.getIcon();
	}

	public CenterVerticalActuator(final ModificationObservable modificationObservable, final TokenActuator undoRedoTokenActuator){
		this.modificationObservable = modificationObservable;
		hint = new EntityModificationHint();
		hint.addHint(Hint.LocationChanged);
		this.undoRedoTokenActuator = undoRedoTokenActuator;
	}

	/**
	 * Centers with no bounding rectangle, so no clamping is applied.
	 */
	public void center(final List entities, final Entity focusedEntity, final View view, final Object caller) {
		center(entities, focusedEntity, null, view, caller);
	}

	public void center(List entities, final Entity focusedEntity, final Rectangle bounds, final View view, final Object caller) {
		// Copied before the list is replaced by top-level entities, so the change notice names the
		// entities the user actually selected.
		final List trueEntities = new Vector(entities);

		entities = GroupFacilitator.getHighestLevelEntities(entities);	// The user only ever centers groups or uncontained elements, not just elements in groups.

		final Entity focusedEntityAtTopLevel = GroupFacilitator.getHighestLevelEntity(focusedEntity);

		// Default line: a page height of 800 gives 400, so an entity 100 high gets y = 400 - 50 =
		// 350.
		int centerPoint = view.getPageSize().height / 2;

		// If more than one thing is selected, use the focusedEntity as the center point as is.
		if(entities.size() > 1){
			// Several items align on the focused item's middle, so the focused item's own y stays
			// the same unless clamped: (y + h/2) - h/2 = y.
			final Point entityLocation = focusedEntityAtTopLevel.getLocation();
			final Rectangle entityBounds = focusedEntityAtTopLevel.getBounds();
			centerPoint = entityLocation.y + entityBounds.height / 2;
		}

		// Taken before any entity moves and paired with the snapshot after the loop, so all the
		// moves undo together.
		beforeState = undoRedoTokenActuator.takeSnapshot(view);

        Entity entityToAlign;
        int entityToAlignMiddle;
        int entityToAlignNewY;
        Point entityToAlignLocation;

		for (Object object : entities) {
			entityToAlign = (Entity) object;

			entityToAlignMiddle = entityToAlign.getBounds().height / 2;
			entityToAlignNewY = centerPoint - entityToAlignMiddle;
			entityToAlignLocation = entityToAlign.getLocation();

			if (bounds != null) {
				final Point proposedLoc = new Point(entityToAlign.getLocation().x, entityToAlignNewY);
				final Rectangle proposedBounds = new Rectangle(proposedLoc, entityToAlign.getBounds().getSize());
				if (!bounds.contains(proposedBounds)) {
					// When the entity falls outside the bounds and its proposed top is above the
					// bounds' top, it snaps to that top; otherwise its bottom snaps to the bounds'
					// bottom. For example, bounds y 0 and height 500 with an entity 100 high give
					// y 400.
					final boolean topSideIsDifference = bounds.getLocation().y > proposedBounds.y;
					entityToAlignNewY = (topSideIsDifference) ? bounds.getLocation().y
							: bounds.getLocation().y + bounds.getSize().height - proposedBounds.height;
				}
			}

			final int oldY = entityToAlignLocation.y;
			entityToAlign.setLocation(entityToAlignLocation.x, entityToAlignNewY);

			// A group's members are shifted by the same vertical delta as the group, with a
			// horizontal offset of 0.
			if (entityToAlign instanceof Group) {
				((Group) entityToAlign).setGroupablesLocation(0, entityToAlignNewY - oldY);
			}
		}

		afterState = undoRedoTokenActuator.takeSnapshot(view);
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
		resetToken();

		// Mark the view as modified and refresh it.
		modificationObservable.notifyChange(getEffectedEntities(trueEntities), view, caller, hint);
	}
}
