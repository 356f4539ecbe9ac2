/*
 * Sends one private transfer of a given number. The caller passes a RequestEncoder that writes the
 * request parameters and a PrivateTransferCallback that decodes the response, hands samples to a
 * TrendSampleConsumer and returns a value, which comes back wrapped in a ReadResult.
 */
package com.callazo.purple.driver.api.trend;

import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;

public interface TrendRequest {
    public <T> ReadResult<T> initiatePrivateTransfer(int  cptNumber,
                                                     RequestEncoder requestEncoder,
                                                     PrivateTransferCallback<T> callback);

    interface RequestEncoder {
        public void encode(ServiceEncoder encoder) throws EncodeDecodeException;
    }

    interface PrivateTransferCallback<T> {
        public T processResponse(ServiceDecoder responseData,
                                 TrendSampleConsumer consumer) throws EncodeDecodeException;
    }
}
