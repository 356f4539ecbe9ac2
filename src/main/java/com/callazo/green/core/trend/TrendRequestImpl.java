/*
 * Adapts a BACnet device and a trend sample consumer to the driver API's TrendRequest, so driver
 * code can run a confirmed private transfer against that device. Each initiatePrivateTransfer call
 * builds a one-shot inner initiator. That initiator lets the caller's RequestEncoder write the
 * request parameters and passes the reply decoder, together with the consumer held here, to the
 * caller's PrivateTransferCallback. It returns whatever ReadResult the device produces.
 */
package com.callazo.green.core.trend;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.ConfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.StandardBACnetServiceInitiators;
import com.callazo.purple.driver.api.trend.TrendRequest;
import com.callazo.purple.driver.api.trend.TrendSampleConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrendRequestImpl implements TrendRequest {

    private final BACnetDevice device;
    private final TrendSampleConsumer trendSampleConsumer;

    public TrendRequestImpl(BACnetDevice device, TrendSampleConsumer trendSampleConsumer){
        this.device = device;
        this.trendSampleConsumer = trendSampleConsumer;
    }

    public <T> ReadResult<T> initiatePrivateTransfer(int serviceNumber, RequestEncoder requestEncoder, PrivateTransferCallback<T> privateTransferCallback){
        OurInitiator<T> ourInitiator = new OurInitiator<>(device, serviceNumber, requestEncoder, privateTransferCallback);
        return ourInitiator.doIt();
    }

    /**
     * Inner, not static, so parseResponse can reach the outer trendSampleConsumer; the device is
     * still passed in explicitly.
     */
    private class OurInitiator<T> implements ConfirmedPrivateTransferInitiator<T>{

        private final int serviceNumber;
        private final RequestEncoder requestEncoder;
        private final PrivateTransferCallback<T> callback;
        private final BACnetDevice device;

        private OurInitiator(BACnetDevice device, int serviceNumber, RequestEncoder requestEncoder, PrivateTransferCallback<T> callback) {
            this.serviceNumber = serviceNumber;
            this.requestEncoder = requestEncoder;
            this.callback = callback;
            this.device = device;
        }

        @Override
        @Nullable
        public T parseResponse(@NotNull ServiceDecoder response) throws EncodeDecodeException {
            // Whatever the callback returns becomes the result value, and it may be null.
            return callback.processResponse(response, trendSampleConsumer);
        }

        @Override
        public int getPrivateTransferNumber() {
            return serviceNumber;
        }

        @Override
        public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
            requestEncoder.encode(request);
        }

        public ReadResult<T> doIt(){
            // This initiator supplies the transfer number, the parameter encoding and the response
            // parsing, and the device carries out the exchange.
            BACnetConfirmedServiceInitiator<T> serviceInitiator = StandardBACnetServiceInitiators.privateTransfer(this);
            return device.invoke(serviceInitiator);
        }

    }
}
