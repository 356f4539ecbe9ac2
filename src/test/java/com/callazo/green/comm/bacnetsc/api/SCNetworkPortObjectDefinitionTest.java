package com.callazo.green.comm.bacnetsc.api;

import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.impl.property.EncodingContext;
import com.callazo.green.comm.bacnetsc.api.SCNetworkPortObjectDefinition.BACnetSCConnectionPeer;
import com.callazo.green.comm.bacnetsc.api.SCNetworkPortObjectDefinition.SCConnectionPeerPropertyType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * BACnet/SC network port values on the wire: a hub connection peer is a choice of no URI (tag 0)
 * or a URI string (tag 1).
 */
class SCNetworkPortObjectDefinitionTest {

    @Test
    void aPeerWithNoUriIsEncodedAndDecodedBack() throws Exception {
        EncodingContext encoder = new EncodingContext();
        encoder.forContext(3).encode(SCConnectionPeerPropertyType.instance, new BACnetSCConnectionPeer());
        byte[] bytes = encoder.asBytes();

        DecodingContext decoder = new DecodingContext(bytes, 0, bytes.length);
        BACnetSCConnectionPeer peer = decoder.forContext(3).decode(SCConnectionPeerPropertyType.instance);

        assertTrue(peer.getValue().isEmpty());
    }
}
