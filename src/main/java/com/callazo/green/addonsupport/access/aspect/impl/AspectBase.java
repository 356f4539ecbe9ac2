package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for generic aspects.
 *
 */
public abstract class AspectBase implements Aspect
{
	protected final Context context;
	protected final LocationBase location;

	/**
	 * Leaves context and location null; an instance built this way is only fit for calling
	 * makeAspect.
	 */
	protected AspectBase()
	{
		context = null;
		location = null;
	}

	protected AspectBase(Context context, LocationBase location)
	{
		this.context = context;
		this.location = location;
	}

	@Override
	@NotNull
	public Location getLocation()
	{
		return location;
	}

	/**
	 * Checks if current user has access to the given CoreNode.
	 * @param node the node to check
	 * @return true if user has access to the node, false otherwise.
	 */
	protected boolean isVisible(CoreNode node)
	{
		// each tree is guarded by its own functional privilege
		if (node.isInTree(1))
			return node.hasFuncPriv(1);
		// Tree checks run in this order and the first matching tree decides. Tree 8 is guarded by
		// privilege 3, not 8.
		if (node.isInTree(2))
			return node.hasFuncPriv(2);
		if (node.isInTree(8))
			return node.hasFuncPriv(3);
		if (node.isInTree(4))
			return node.hasFuncPriv(4);

		// A node in none of the checked trees is never visible.
		return false;
	}

	/**
	 * Returns a new instance of this AspectBase for the given EquipmentImpl.
	 * <p>Called only for implementations of Aspect that implement
	 * Equipment; the implementation returned must
	 * also derive from AspectBase and implement Equipment.
	 * <p>This default implementation simply throws an UnsupportedOperationException.
	 *
	 * @param impl the impl for the EquipmentImpl.
	 * @return instance of this AspectBase for the EquipmentImpl.
	 */
	public AspectBase cloneFor(EquipmentImpl impl)
	{
		throw new UnsupportedOperationException();
	}


	/**
	 * Returns an Aspect that exists by the given context at the given location,
	 * or null if there is no such aspect.
	 *
	 * @param context      the current user context
	 * @param fromLocation the location of the Aspect
	 * @return if the implementation can return an Aspect for the current Object at the given
	 * location, return that else return null.
	 */
	public abstract AspectBase makeAspect(Context context, LocationBase fromLocation);


	// The following methods provide support for deferring field data access. They are NOT part of the API.

	public void deferAccess()
	{
		// override this method for implementations that defer access to the field
	}

	/**
	 * Returns true when nothing is deferred, so callers may read the aspect at once.
	 */
	public boolean testDeferIsReady()
	{
		// override this method for implementations that defer access to the field
		return true;
	}
}
