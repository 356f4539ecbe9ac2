package com.callazo.green.core.pmt;

import com.callazo.green.common.foundation.pmt.N2PointType;
import com.callazo.green.core.data.CoreExpressionException;

/**
 * Interface for a BACnetProperty mapping element into N2.
 * <br>
 * <br> Each element corresponds to either a single point address, or a particular point type/address mapping.
 * <br>
 */

public interface IN2Mapping extends Comparable {
    /**
     * Retrieves the BACnetProperty object associated to this model.
     * @return BACnet model
     */
    IBACnetProperty getBACnetProperty();

    /**
     * Returns whether or not this is an N2 enabled BACnetProperty
     * @return boolean value of the N2 enable tag for this mapping
     */
    Boolean isEnabled();

    /**
     * Retrieves the point type of this N2 mapping
     * @return N2 point type
     */
    N2PointType getPointType();

    /**
     * Retrieves the associated point number of this N2 mapping
     * @return N2 point number
     */
    int getPointAddress();

    /**
     * Sets this N2 mapping to either enabled or disabled
     * @param isEnabled whether or not this N2 mapping is an N2 enabled mapping
     */
    void setEnabled(Boolean isEnabled) throws CoreExpressionException;

    /**
     * Associates this N2 mapping with a N2 point type
     * @param pointType the associated N2 point type for this mapping
     */
    void setN2PointType(N2PointType pointType) throws CoreExpressionException;

    /**
     * Sets the associated N2 point address
     * @param pointAddress the associated address for this N2 mapping
     */
    void setPointAddress(int pointAddress) throws CoreExpressionException;
}
