/*
 * Default manager abstraction, used by the factory's no-argument constructor, that passes the
 * ownership check on to the static Manager.isOwner.
 */
package com.callazo.logicbuilder.foundation.microblock.security;

import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;

public class RealManager implements ManagerAbstraction
{
    public boolean isOwner(Marker marker)
    {
        return Manager.isOwner(marker);
    }
}
