/*
 * Package-private contract for converting a BACnetDateTime into a CJTimeStamp.
 */
package com.callazo.green.addonsupport.bacnet.api.util;

import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.common.CJTimeStamp;

interface IDateTimeUtil {
    CJTimeStamp toCJTimeStamp(BACnetDateTime dt);
}
