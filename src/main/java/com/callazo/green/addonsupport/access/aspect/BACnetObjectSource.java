package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.bacnet.BACnetObject;
import java.util.List;

/**
 * A location that is backed by a BACnet object.
 */
public interface BACnetObjectSource extends Aspect {
    /**
     * A List, so one location can be backed by several BACnet objects.
     */
    List<BACnetObject> getObjects();
}
