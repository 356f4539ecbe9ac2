/*
 * Pairs a drop target with a drop location, both untyped Objects fixed by the constructor and read
 * through getters.
 */
package com.callazo.green.builder.foundation.entities.controls;

public class DropLocation
{
    private Object dropTarget;
    private Object dropLocation;


    public DropLocation(Object dropTarget, Object dropLocation)
    {
        this.dropTarget = dropTarget;
        this.dropLocation = dropLocation;
    }


    public Object getDropLocation()
    {
        return dropLocation;
    }


    public Object getDropTarget()
    {
        return dropTarget;
    }

    
}
