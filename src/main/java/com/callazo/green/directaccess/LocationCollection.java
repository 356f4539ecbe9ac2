/*
 * A named source of locations, queried per add-on from a starting location.
 */
package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Location;

import java.util.Collection;

public interface LocationCollection {

    String getName ();

    Collection <Location> getLocations (String addonName, Location start);
}
