/*
 * Combines the location interface with visitor support, the type VisitHelper walks.
 */
package com.callazo.green.addonsupport.access.impl.helper.visitor;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.impl.Visitable;

public interface VisitableLocation extends Location, Visitable {
}
