/*
 * Callback that receives a changed object, property id, new value and written-property flags.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.IBACnetObject;

public interface IObjectChangeListener {
        public void onChange(IBACnetObject object, int propertyId, Object value, boolean[] writtenPropids);
}
