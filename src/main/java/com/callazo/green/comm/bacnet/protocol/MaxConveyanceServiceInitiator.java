package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJTrace;

public class MaxConveyanceServiceInitiator {
	
	private static final CJTrace trace = new CJTrace(MaxConveyanceServiceInitiator.class);
	private final static int	ASHRAE_VENDOR_ID = 0;

	private final static int ASHRAE_MAX_CONVEY_SERVICE_NUMBER = 0;
	private final BACnetClientHelper helper;

	public MaxConveyanceServiceInitiator(BACnetClientHelper helper)
	{
		this.helper = helper;
	}

    /**
     * Anything below 16 would leave a negative payload size after the 14 octets of framing are
     * taken off.
     */
    private void assertValid(int desired_apdu_size) throws IllegalArgumentException {
        if(desired_apdu_size<16) {
            throw new IllegalArgumentException("Desired APDU Size input to constructBuffer is invalid value: " + desired_apdu_size);
        }
    }
    
    private ASNBuffer constructBuffer(int desired_apdu_size) throws CommException {
        assertValid(desired_apdu_size);
        // the request framing around the vendor specific data takes 14 octets
        int size_excluding_tags = desired_apdu_size-14;
        // Above 263 the octet-string length no longer fits the short tag form, so up to two more
        // octets go to the length and are taken from the payload.
        if(desired_apdu_size>263) {
            size_excluding_tags -= 2; // because we're adding up to two extra octets as necessary for the length of the Vendor Specific Data.
        }

        byte value[] = new byte[size_excluding_tags];
        for(int i=0; i<size_excluding_tags; i++) {
            value[i] = (byte)0;
        }

        ASNBuffer buffer = new ASNBuffer(size_excluding_tags); 
        buffer.encodeOctetString(-1, value, value.length);
        return buffer;
    }

    /**
     * Find the next APDU value one less than the APDU passed in.
     * 
     * @param startingAPDU is the previously tried max size APDU
     * @return the next lower max size APDU
     */
    private int findNextApduToTry(int startingAPDU) {
        // Assumes the array is in ascending order; returns the next smaller entry, or 0 once the
        // smallest is reached, and 0 ends the probe loop.
        for(int i=BACnet.maxResponseTranslationArray.length - 1; i>0; i--) {
            if(startingAPDU>=BACnet.maxResponseTranslationArray[i]) {
                return BACnet.maxResponseTranslationArray[i-1];
            }
        }
        return 0;
    }

    private boolean aLocalNetwork(int testNetwork) {
    	return helper.isLocalNetwork(testNetwork);
    }
	// TODO: REVIEW answering the APDU size that you sent so you know that you really understand this
    // e.g. if you receive octet of vendor specific data and you know that's five octets long please
    // answer back with the exact same five octets, "going clean"
    // 
	public int updateBindingWithMaxConveyanceInformation(final BACnetAddressBinding addrBinding) throws CommException {

	    if(trace.detail) {
	    	trace.info("max conveyance: " + BACnetDebug.tsObjid(addrBinding.devid));
	    }

        int currentNetwork = addrBinding.getAddress().getNetwork();
        // Local networks need no probing; the binding's own max APDU is returned unchanged.
        if(aLocalNetwork(currentNetwork)) {
        	if(trace.detail) {
	    		trace.info("Network " + currentNetwork + " is considered LOCAL.  No max-conveyance calculation needed.");
        	}
        	return addrBinding.getMaxApdu();
        }

		int currentAPDUSize = Math.min(helper.getDevice().getMaxApdu(), addrBinding.getMaxApdu());

	    if(trace.detail) {
	    	trace.info("max conveyance: Starting: " + currentNetwork + " - " + currentAPDUSize);
        }

		// -1 means no conveyance has been recorded for this network yet, so the probe runs once
		// per network and later bindings reuse the result.
		int existingSize = helper.getDevice().getAddressBindingTable().getMaxConveyanceForNetwork(currentNetwork);
		if(existingSize == -1) {
			// we need to determine the max-conveyance
		    currentAPDUSize = determineMaxConveyance(addrBinding.devid, currentAPDUSize);
		    helper.getDevice().getAddressBindingTable().addNetworkToMaxConveyanceMap(currentNetwork, currentAPDUSize);
		    addrBinding.setMaxApdu(currentAPDUSize);
		}
		else {
		    // The cached network limit caps this device's size but never raises it.
		    currentAPDUSize = Math.min(existingSize, currentAPDUSize);
			addrBinding.setMaxApdu(currentAPDUSize);
		}

	    if(trace.detail) {
            trace.info("Max Conveyance: Finished: " + currentNetwork + " - " + currentAPDUSize);
        }

        if(trace.detail) {
            trace.info("Finished max conveyance for: " + BACnet.intToDisplayString(addrBinding.getDevid()) + " with " + addrBinding.getMaxApdu());
        }

		return addrBinding.getMaxApdu();
	}
	
    private int determineMaxConveyance(int devid, int currentAPDUSize) throws CommException {
        boolean done = false;
        final int startingAPDUSize = currentAPDUSize;

        //Create APDU to allow passing segment_supported and maxApdu to send function
        BACnetPacket p = new BACnetPacket(devid,devid);
        helper.setPacketAddressing(p,devid,true);
        // 3 is set as the segmentation-supported value on the probe request.
        p.setSegSupported(BACnet.NO_SEGMENTATION);

        // Sends an unsupported vendor-specific request padded to each candidate size, from largest
        // to smallest; a reply or any non-size-related error stops the search.
        while((currentAPDUSize != 0) && !done) {
        	// TODO: REVIEW that there is a potential trap with resetting these pointers with regard to
        	// segmented responses, but we should not care because a segmented response is a two-segment response
        	// and supporting that is overkill for the purpose of detecting conveyance.
            p.resetWritePointers();
            
            // TODO: REVIEW optimize buffer construction by using a constant buffer that is appropriate
                // and appending that to the APDU.
            ASNBuffer buffer = constructBuffer(currentAPDUSize);
    
            // 18 is the service choice used for the probe.
            p.setServiceChoice(BACnet.CONFIRMED_PRIVATE_TRANSFER);
    
            p.encodeUnsigned(0, ASHRAE_VENDOR_ID);
            p.encodeUnsigned(1, ASHRAE_MAX_CONVEY_SERVICE_NUMBER);
            p.encodeOpen(2);
            p.putBuffer(buffer);
            p.encodeClose(2);        
    
            try {
                helper.confirmedRequestHelper(p, false); // will throw timeout exception
                // we should not get here because this service is not supported
                if(trace.general) {
                	trace.info("Received valid response.  Stopping test.");
                }
                done = true;
            }
            //How long is the formal timeout?
            // TODO: REVIEW the timeout is configurable
    		// TODO: REVIEW if the timeout occurs, we should probably try the same size again.
            catch(CommNoResponseException e) {
                // this is the case that we were searching for.  A timeout.
                if(trace.general) {
                	trace.info("No Response.  Trying the next APDU Size.");
                }
                currentAPDUSize = findNextApduToTry(currentAPDUSize);
            }
            catch (RejectMessageToNetworkException e) {
                if(trace.general) {
                	trace.info("Reject Message To Network Exception: " + e.getMessage() + " received.  Continuing.");
                }
                currentAPDUSize = findNextApduToTry(currentAPDUSize);
            }
            catch (BACnetAbortException e) {
                // Sometimes APDU_TOO_LONG errors occur at the network layer, and sometimes at the application layer.
                // Keep going if it's application-layer.
                if(e.getErrorCode() == BACnetAbortException.ABORT_APDU_TOO_LONG.getEquivalentErrorCode()) {
                    if(trace.general) {
                    	trace.info("Exception: " + e.getMessage() + " received.  Continuing.");
                    }
                    currentAPDUSize = findNextApduToTry(currentAPDUSize);
                }
                else {
                    done = true;
                }
            }
            catch (CommException ex) {
                // this is weird-ish e.g. a bad address descriptor, and not failing to get a response
                // so we should not continue.
                if(trace.on) {
                    trace.error("Exception: " + ex.getMessage() + " received. Stopping Max conveyance Test.");
                }
                done = true;
            }
        }

        // If every size failed, falls back to 480 (or the starting size if smaller) rather than returning 0.
        if(currentAPDUSize == 0) {
            if(trace.on) {
                trace.error("Max conveyance could not be determined.  Defaulting to " + Math.min(480, startingAPDUSize) + ".");
            }
            currentAPDUSize = Math.min(480, startingAPDUSize);
        }

        return currentAPDUSize;
    }
}
