/*
 * Abstracts the ownership check on a permission marker, letting the security checker factory
 * accept any implementation.
 */
package com.callazo.logicbuilder.foundation.microblock.security;

import com.callazo.green.common.foundation.permissions.Marker;

interface ManagerAbstraction
{
    boolean isOwner(Marker marker);
}
