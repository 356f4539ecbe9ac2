/*
 * Groups several entities so they can be selected, painted and moved as one entity. setGroupables
 * filters and stores the members, marks each one with this group, and rebuilds a shared bounding
 * rectangle. That rectangle gates point and rectangle selection and also supplies the location and
 * handle points. Moving goes through setGroupablesLocation, which offsets free controls, recurses
 * into nested groups and then rebuilds the bounds. Traits are held by a separate trait director,
 * not by the members.
 */
package com.callazo.green.builder.foundation.entities;

import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.EntityTraitDirector;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.PointUtility;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BasicGroup implements Group {
	// current version of the group structure
	static public String GROUP_CURRENT_VERSION = "2.5.009";
	// oldest file format version the group has to be compatible with
	static public String GROUP_MINIMUM_VERSION_REQUIRED = "2.5";

	/**
	 * Builds a new helper on each call from the two static version strings.
	 */
	public VersionHelper getVersion() {
		return new VersionHelper(GROUP_CURRENT_VERSION, GROUP_MINIMUM_VERSION_REQUIRED);
	}

	public String getName() {
		return "group";
	}

	private boolean editMode = false;

	public int getLastKnownIndexPosition() {
		return -1;
	}

	public void setLastKnownIndexPosition(int index) {
		// intentionally empty
	}

	public boolean editMode() {
		return editMode;
	}

	/**
	 * Members in insertion order. getGroupables hands out this same list, so changes made through
	 * it do not show in the bounds until resetBounds runs.
	 */
	private List entities = new ArrayList();
	private String referenceName;
	private boolean isLocked;
	/**
	 * The enclosing group when this group is itself nested; null means ungrouped, which is what
	 * isGrouped checks.
	 */
	private Group group;

	public void renderPreview(View view) {
		// intentionally empty
	}

	public int size() {
		return entities.size();
	}

	public Image getPreview() {
		return null;
	}

	public Traits getTraits() {
		return Traits.DEFAULT_EMPTY_TRAITS;
	}

	protected EntityTraitDirector entityTraitDirector = new EntityTraitDirector();

	public Trait getTrait(Class traitClass) {
		return entityTraitDirector.getTrait(traitClass);
	}

	public Trait[] getAssignedTraits() {
		return entityTraitDirector.getTraits();
	}

	public Trait setTrait(Class traitClass, Trait trait, View view) {
		return entityTraitDirector.addTrait(traitClass, trait, view);
	}

	public Trait setTraitWithoutRenderingPreview(Class traitClass, Trait trait, View view) {
		return setTrait(traitClass, trait, view);
	}

	public Trait removeTrait(Class traitClass) {
		return entityTraitDirector.removeTrait(traitClass);
	}

	public void setAssignedTraits(Trait[] traits) {
		entityTraitDirector.setTraits(traits);
	}

	/**
	 * Smallest rectangle around all members, rebuilt by resetBounds; the selection, location and
	 * handle methods all read it.
	 */
	private SmallestRectangle bounds = new SmallestRectangle();

	/**
	 * Every element must be an Entity. Old members are dropped first, and the filtered list is
	 * stored only when it holds at least two items, so passing a single item leaves the group
	 * empty with reset bounds.
	 */
	public void setGroupables(List groupables) {
		entities.clear();

		List filteredList = filterGroupables(groupables);
		if (filteredList != null && filteredList.size() > 1) {
			entities.addAll(filteredList);
			for (Object groupable : filteredList) {
				Entity groupableEntity = (Entity) groupable;
				groupableEntity.setGroup(this);
			}
		}

		resetBounds();
	}

	/**
	 * Non-control items pass through as they are; a control passes only when
	 * ContainerFacility.getHighestLevelControl returns that same control. The input list itself is
	 * left untouched.
	 */
	public List filterGroupables(List groupableList) {
		List filteredList = new ArrayList();

		for (Object groupable : groupableList) {
			if (!(groupable instanceof Control)) {
				filteredList.add(groupable);
				continue;
			}

			Control control = (Control) groupable;
			Control topLevelControl = ContainerFacility.getHighestLevelControl(control);
			if (control == topLevelControl) {
				filteredList.add(groupable);
			}
		}
		return filteredList;
	}

	/**
	 * Bounds start from a reset state and grow to cover each member's bounds in turn.
	 */
	public void resetBounds() {
		bounds.reset();
		if (entities == null) {
			return;
		}
		for (Object entityObject : entities) {
			Entity tempEntity = (Entity) entityObject;
			bounds.sizeToAccomodate(tempEntity.getBounds());
		}
	}

	public List getGroupables() {
		return entities;
	}

	public String getId() {
		return referenceName;
	}

	public void setId(String id) {
		this.referenceName = id;
	}

	public boolean shouldShowEditor(Point p) {
		return canBeSelected(p);
	}

	/**
	 * Two-stage test: a cheap check against the group's bounds, then a search that stops at the
	 * first member accepting the point. A point inside the bounds but in a gap between members
	 * returns false.
	 */
	public boolean canBeSelected(Point p) {
		Rectangle boundaries = bounds.getRectangle();
		if (boundaries == null) {
			return false;
		}
		if (boundaries.contains(p)) {
			boolean result = false;
			for (Iterator iterator = entities.iterator(); iterator.hasNext() && !result; ) {
				Entity tempEntity = (Entity) iterator.next();
				result = tempEntity.canBeSelected(p);
			}
			return result;
		}
		return false;
	}

	/**
	 * Same two stages as the point version, using intersection with the group's bounds instead of
	 * containment.
	 */
	public boolean canBeSelected(Rectangle testRect) {
		Rectangle boundaries = bounds.getRectangle();
		if (boundaries == null) {
			return false;
		}
		if (boundaries.intersects(testRect)) {
			boolean result = false;
			for (Iterator iterator = entities.iterator(); iterator.hasNext() && !result; ) {
				Entity tempEntity = (Entity) iterator.next();
				result = tempEntity.canBeSelected(testRect);
			}
			return result;
		}
		return false;
	}

	public void paint(Graphics2D graphic) {
		for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
			Entity tempEntity = (Entity) iterator.next();
			tempEntity.paint(graphic);
		}
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean locked) {
		isLocked = locked;
	}

	/**
	 * Example: a free control at (10, 20) with offsets (5, -3) moves to (15, 17). Controls inside
	 * a container are not moved here, and nested groups apply the same offsets to their own
	 * members.
	 */
	public void setGroupablesLocation(int xOffset, int yOffset) {
		for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
			Entity tempEntity = (Entity) iterator.next();

			if (tempEntity instanceof Control && !((Control) tempEntity).isInsideContainer()) {
				Point entityLocation = tempEntity.getLocation();
				int newX = entityLocation.x + xOffset;
				int newY = entityLocation.y + yOffset;
				tempEntity.setLocation(newX, newY);
			}

			if (tempEntity instanceof Group) {
				Group groupChild = (Group) tempEntity;
				groupChild.setGroupablesLocation(xOffset, yOffset);
			}
		}
		// Rebuilt after moving so that selection and handles use the new positions.
		resetBounds();
	}

	/**
	 * Only moves the bounds rectangle; the members keep their positions.
	 */
	public void setLocation(int x, int y) {
		bounds.setLocation(x, y);
	}

	public Point getLocation() {
		Rectangle boundaries = bounds.getRectangle();
		if (boundaries == null) {
			return null;
		}
		return boundaries.getLocation();
	}

	public Rectangle getBounds() {
		return bounds.getRectangle();
	}

	public Point[] getHandlePoints() {
		Rectangle boundary = bounds.getRectangle();
		return PointUtility.getRectanglePoints(boundary);
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public boolean isGrouped() {
		return (getGroup() != null);
	}

	/**
	 * Returns a new list holding direct member groups only; groups nested deeper are not
	 * collected.
	 */
	public List getGroupChildren() {
		List groupList = new Vector();
		for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
			Groupable child = (Groupable) iterator.next();
			if (child instanceof Group) {
				groupList.add(child);
			}
		}
		return groupList;
	}

	/**
	 * The replacement is appended at the end rather than taking the old entity's place in the
	 * order.
	 */
	public void swapEntityReference(Entity oldEntity, Entity newEntity) {
		entities.remove(oldEntity);
		entities.add(newEntity);
	}
}
