/*
 * Creates a new helper instance on every call and keeps no cache or state of its own, so each
 * caller gets an unshared object. Only the visitable wrapper takes an argument, the location it
 * will dispatch on.
 */
package com.callazo.green.addonsupport.access.impl.helper;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.impl.helper.descendant.DescendantHelper;
import com.callazo.green.addonsupport.access.impl.helper.display.DisplayPathHelper;
import com.callazo.green.addonsupport.access.impl.helper.visitor.GenericLocationVisitable;
import com.callazo.green.addonsupport.access.location.impl.virtual.locator.VirtualLocationLookupStringFormatter;
import com.callazo.green.addonsupport.access.location.impl.virtual.path.PathNodeFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.path.VirtualNodePathHelper;

/**
 * Creates the helper ("utility") classes used for working with locations.
 */
public class LocationUtilityFactory {

    public GenericLocationVisitable createVisitable(Location location) {
        return new GenericLocationVisitable(location);
    }

    public DescendantHelper createDescendantHelper() {
        return new DescendantHelper();
    }

    public DisplayPathHelper createDisplayPathHelper() {
        return new DisplayPathHelper();
    }

    public VirtualNodePathHelper createVirtualNodePathHelper() {
        // The virtual node path helper is the only one given a collaborator, a fresh
        // PathNodeFactory on each call.
        return new VirtualNodePathHelper(new PathNodeFactory());
    }

    public VirtualLocationLookupStringFormatter createVirtualLocationLookupStringFormatter() {
        return new VirtualLocationLookupStringFormatter();
    }
}
