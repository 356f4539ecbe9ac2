/*
 * Adapts a builder Entity to the ViewEntity interface by forwarding bounds, location, naming and
 * page size to the wrapped entity and its owning View. Its own state is just a position index
 * given at construction, a delete flag and a moveable flag.
 */
package com.callazo.green.builder.foundation.equipmentbuilder;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.salamander.api.view.ViewEntity;

import java.awt.Dimension;
import java.awt.Rectangle;

public class HeadlessEntity implements ViewEntity
{
	private View view;
	private Entity entity;
	/**
	 * Fixed at construction and never changed here.
	 */
	private int entityPosition;
	private boolean markForDelete;
	private boolean isMoveable;

	public HeadlessEntity(View view, Entity entity, int entityPosition)
	{
		this.view = view;
		this.entity = entity;
		this.entityPosition = entityPosition;
	}

	public Entity getRealEntity()
	{
		return entity;
	}

	public Rectangle getExtents()
	{
		return entity.getBounds();
	}

	public void setPosition(int x, int y)
	{
		entity.setLocation(x, y);
	}

	public int getEntityPosition()
	{
		return entityPosition;
	}

	public String getType()
	{
		// Strips the package from the class name, so "a.b.ImageControl" gives "ImageControl". A
		// name with no dot gives lastIndexOf -1 and substring(0), which is the whole name.
		String name = entity.getClass().getName();
		int index = name.lastIndexOf(".");
		return name.substring(index + 1);
	}

	public String getName()
	{
		// Image controls report their image file path in place of the entity name.
		if(entity instanceof ImageControl)
			return ((ImageControl)entity).getImageFilePath();
		else
			return entity.getName();
	}

	public String getReferenceName()
	{
		return entity.getId();
	}

	public boolean isMarkForDelete()
	{
		return markForDelete;
	}

	public void markForDelete(boolean markForDelete)
	{
		// Stores the flag and then removes the entity from the view, whatever value the flag
		// holds.
		this.markForDelete = markForDelete;
		view.remove(entity);
	}

	public void setIsMoveable(boolean isMoveable)
	{
		// Only recorded here; setLocation and setPosition move the entity whatever this flag says.
		this.isMoveable = isMoveable;
	}

	public boolean isMovable()
	{
		return isMoveable;
	}

	public void setLocation(int x, int y)
	{
		entity.setLocation(x, y);
	}

	public Dimension getPageSize()
	{
		return view.getPageSize();
	}
}
