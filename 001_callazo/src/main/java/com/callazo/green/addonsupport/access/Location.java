package com.callazo.green.addonsupport.access;

/**
 * A location in one of the system trees (geographic, network or groups): an area, a piece of
 * equipment, a microblock, a device... It is reached through a {@link SystemAccess} and gives
 * its {@link Aspect}s.
 */
public interface Location {
}
