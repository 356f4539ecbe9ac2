package com.callazo.green.addonsupport.bacnet.api.util;

import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;

/**
 * Utility class that provides methods for date/timestamps conversions
 */
public abstract class DateTimeUtil {

    /**
     * Creates a CJTimeStamp from a BACnetDateTime
     * @param dt the date/time to be converted
     * @return a CJTimeStamp
     */
    public static CJTimeStamp toCJTimeStamp(BACnetDateTime dt) {
        // Date and time are converted separately from their rule forms and then joined. A null dt,
        // or a null date or time inside it, throws NullPointerException.
        CJDateContent dateContent = DateUtil.toCJDateContent(dt.getDate().getDateRule());
        CJTimeContent timeContent = DateUtil.toCJTimeContent(dt.getTime().getTimeRule());
        return new CJTimeStamp(dateContent, timeContent);
    }
}
