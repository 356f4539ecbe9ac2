package com.callazo.green.ccn.discovery.fixup;

import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;

/**
 * Class to determine if the cached CCN element number of a BACnet device is different than the actual element number
 * read from the device.
 */
public class CcnElementMismatch {

    /**
     * Both element numbers are read once in the constructor; later changes on the device are not
     * seen by this object.
     */
    private CcnCoreNodeAdapter coreNodeAdapter = new CcnCoreNodeAdapter();
    private final int oldElement;
    private final int currentElement;

    public CcnElementMismatch(CoreBACnetHWDevice integrator)throws CJException {
        currentElement = coreNodeAdapter.getElementNumber(integrator);
        oldElement = coreNodeAdapter.getCachedElementNumber(integrator);
    }

    /**
     * True when the cached element number differs from the one read from the device.
     */
    public boolean isMismatched()
    {
        return oldElement!=currentElement;
    }

    /**
     * gets the CCN address for the old element number
     * @return the ccn address used to be on the device
     */

    public CcnAddress getCachedAddress()
    {
        // Built with the same first argument as getRealAddress, so the two addresses differ only
        // by element number.
        return new CcnAddress(0, oldElement);
    }

    /**
     * gets the CCN address for the current element number
     * @return the ccn address currently on the device
     */
    public CcnAddress getRealAddress()
    {
        return new CcnAddress(0, currentElement);
    }
}
