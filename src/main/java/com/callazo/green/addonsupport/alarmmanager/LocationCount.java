/*
 * Immutable pairing of a location with an integer count, whose equals and hashCode use both
 * values.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;

public record LocationCount(Location location, int count)
{
}
