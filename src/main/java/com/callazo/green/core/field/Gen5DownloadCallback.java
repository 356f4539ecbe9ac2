/*
 * Handles the completion of a Gen5 write request by decoding the device's reply and passing each
 * finding to a write response processor. serviceCompleted calls the processor in a fixed order:
 * initialize first, then either requestFailed or the decoded results, then responseProcessed, and
 * complete last. The reply buffer holds per-group property errors under tag 0 or a whole-write
 * error under tag 1, then an optional par stamp under tag 2. The updateSyncParStamp flag is read
 * only when responseProcessed is called, so the setter affects responses that arrive after it
 * runs.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroup;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.field.gen5.DefaultGen5WriteResponseProcessor;
import com.callazo.green.core.field.gen5.Gen5WriteResponseProcessor;

public class Gen5DownloadCallback implements CJServiceCallback {
    private final Gen5WriteResponseProcessor responseProcessor;
    /**
     * Not final, because setUpdateSyncParStamp can change it after construction.
     */
    private boolean updateSyncParStamp;

    public Gen5DownloadCallback(Gen5PropertyGroupSet gen5PropertyGroupSet, boolean updateSyncParStamp) {
        this.responseProcessor = new DefaultGen5WriteResponseProcessor(gen5PropertyGroupSet);
        this.updateSyncParStamp = updateSyncParStamp;
    }

    public Gen5DownloadCallback(Gen5WriteResponseProcessor responseProcessor, boolean updateSyncParStamp) {
        this.responseProcessor = responseProcessor;
        this.updateSyncParStamp = updateSyncParStamp;
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        responseProcessor.initialize(originalRequest);
        try {
            // A failed transport request carries no reply buffer, so only its failure is reported.
            if (originalRequest.failed()) {
                responseProcessor.requestFailed(originalRequest.getResultFailure());
            } else {
                // establish a buffer for the response packet
                BACnetContainer container = (BACnetContainer) originalRequest.getArgs();
                ASNBuffer buffer = (ASNBuffer) container.getBuffer();

                // all the errors for each object and property
                if (buffer.isContext(0)) {
                    buffer.decodeOpen(0);
                    // Each pass consumes one group entry; the loop ends at the closing tag 0 or
                    // when the buffer runs out.
                    while (buffer.hasMore() && !buffer.isClose(0)) {
                        processGroupError(buffer);
                    }
                    buffer.decodeClose(0);

                } else if (buffer.isContext(1)) {
                    // A tag 1 error applies to the whole write rather than to a single group.
                    int errorCode = buffer.decodeError(1);
                    BACnetErrorException exception = new BACnetErrorException(errorCode);
                    responseProcessor.writeFailed(exception);
                }

                // Checked after either branch, so a par stamp is processed for error replies as
                // well as for per-property results.
                if (buffer.isContext(2)) {
                    long par_stamp = buffer.decodeUnsignedAsLong(2);
                    responseProcessor.processParstamp(par_stamp);
                }

                // Also reached after writeFailed, so the processor sees responseProcessed in both
                // reply cases.
                responseProcessor.responseProcessed(updateSyncParStamp);
            }

        }
        catch (CommException e) {
            // A decode failure partway through the buffer is reported as a request failure, after
            // any groups that were already passed on.
            responseProcessor.requestFailed(e);
        }
        catch ( CoreDataSession.ZombieException ignore ) {
            // swallowed; the response is not processed any further
        }
        catch ( RuntimeException e ) {
            responseProcessor.internalError(e);
        }

        // Runs after each of the caught outcomes, as well as after a normal decode.
        responseProcessor.complete();
    }

    /**
     * Decode an error result which applies to an entire property group.
     *
     * @param buffer buffer containing the data
     */
    private void processGroupError(ASNBuffer buffer) throws CommException {
        Gen5PropertyGroupPath propertyGroupPath = new Gen5PropertyGroupPath();
        propertyGroupPath.decodePath(buffer);

        // A new group built from the decoded path, not one looked up in the group set; it gains
        // only the properties that failed.
        Gen5PropertyGroup failedPropertyGroup = new Gen5PropertyGroup(propertyGroupPath);

        // Called before the group's properties are decoded, so at this point the processor
        // receives a group with no properties yet.
        responseProcessor.groupFailed(failedPropertyGroup);

        // A group entry holds either a list of property errors under tag 1 or a single tag 2 error
        // that covers the whole group.
        if (buffer.isContext(1)) {
            buffer.decodeOpen(1);
            while (!buffer.isClose(1)) {
                processPropertyError(failedPropertyGroup, buffer);
            }
            buffer.decodeClose(1);
        } else {
            int errorCode = buffer.decodeError(2);
            BACnetErrorException exception = new BACnetErrorException(errorCode);

            responseProcessor.groupNotFound(failedPropertyGroup, exception);
        }
    }

    /**
     * Decode the content of the error result which applies to an individual property.
     *
     * @param buffer buffer containing the data
     */
    private void processPropertyError(Gen5PropertyGroup failedPropertyGroup, ASNBuffer buffer) throws CommException {
        Gen5Property prop = new Gen5Property();
        prop.decodeId(buffer);
        failedPropertyGroup.putGen5Property(prop);

        // Each property entry is an id followed directly by a tag 2 error, with no value.
        int errorCode = buffer.decodeError(2);
        BACnetErrorException exception = new BACnetErrorException(errorCode);

        responseProcessor.propertyWriteFailed(failedPropertyGroup, prop, exception);
    }

    public void setUpdateSyncParStamp(boolean updateSyncParStamp) {
        this.updateSyncParStamp = updateSyncParStamp;
    }
}
