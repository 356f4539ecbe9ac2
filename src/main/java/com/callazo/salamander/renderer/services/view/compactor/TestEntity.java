/*
 * A ViewEntity that only stores the name, extents, position and delete flag given to it.
 * setLocation and setPosition do nothing, so its extents never change after construction, and the
 * type, reference name and page size all read as null.
 */
package com.callazo.salamander.renderer.services.view.compactor;

import com.callazo.salamander.api.view.ViewEntity;

import java.awt.Dimension;
import java.awt.Rectangle;

public class TestEntity implements ViewEntity
{
    private Rectangle extents;
    private int position;
    private String name;
    private boolean markForDelete;

    public TestEntity(String name, Rectangle extents, int position)
    {
        this.extents = extents;
        this.position = position;
        this.name = name;
    }

    @Override
    public Rectangle getExtents()
    {
        return extents;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean isMarkForDelete()
    {
        return markForDelete;
    }

    @Override
    public void markForDelete(boolean markForDelete)
    {
        this.markForDelete = markForDelete;
    }

	public int getEntityPosition()
	{
		return position;
	}

	public String getReferenceName()
	{
		return null;
	}

	@Override
	public String getType()
	{
		return null;
	}

	public void setIsMoveable(boolean b) {

	}

	/**
	 * Always reports not movable, and setIsMoveable ignores its argument.
	 */
	public boolean isMovable() {
		return false;
	}

	@Override
    public void setLocation(int x, int y)
    {
    }

    @Override
    public void setPosition(int x, int y)
    {
    }

    public Dimension getPageSize()
    {
        return null;
    }
}
