package com.callazo.green.common.foundation;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of reusable objects (for example the buttons of a bread crumb trail that is built again
 * often): getObject hands out the next free object, creating one when all are in use, and reset
 * makes all of them free again.
 */
public class PoolManager
{
    /**
     * Creates the objects of the pool.
     */
    public interface PoolInteraction
    {
        Object instantiateNewObject(Object[] args);
    }

    private final PoolInteraction interaction;
    private final List<Object> objects = new ArrayList<Object>();
    /**
     * Objects below this index are handed out; those at or above it are free.
     */
    private int inUse;

    public PoolManager(PoolInteraction interaction)
    {
        this.interaction = interaction;
    }

    /**
     * @param args handed to the interaction when a new object must be created
     */
    public Object getObject(Object[] args)
    {
        // An object is created only when all are handed out. Otherwise args is ignored, and the
        // object keeps the state of its last use.
        if (inUse == objects.size())
            objects.add(interaction.instantiateNewObject(args));
        return objects.get(inUse++);
    }

    /**
     * Makes every object of the pool free again.
     */
    public void reset()
    {
        // No object is dropped; the next getObject calls hand them out again in the same order.
        inUse = 0;
    }

    public int getObjectsInUse()
    {
        return inUse;
    }
}
