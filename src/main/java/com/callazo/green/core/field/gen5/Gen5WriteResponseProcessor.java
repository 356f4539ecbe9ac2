/*
 * Declares the callbacks a write-response handler receives: setup with the service request,
 * failures at the request, write, group or property level, a parstamp value, whether the response
 * changed anything, and completion.
 */
package com.callazo.green.core.field.gen5;

import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroup;

public interface Gen5WriteResponseProcessor {

        void initialize(CJServiceRequest req);

        void writeFailed(BACnetErrorException ex);

        void requestFailed(CJException ex);

        void internalError(RuntimeException ex);

        void groupFailed(Gen5PropertyGroup writeGroup);

        void groupNotFound(Gen5PropertyGroup writeGroup, BACnetErrorException ex);

        void propertyWriteFailed(Gen5PropertyGroup writeGroup, Gen5Property writeProperty, BACnetErrorException ex);

        void processParstamp(long parstamp);

        void responseProcessed(boolean changed);

        void complete();

}
