package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.HexFormat;
import java.util.Properties;

/**
 * Handler of the simulated device for private-transfer service 21: writes property groups of the
 * controller's program. Each value written is kept in the device's properties, where service 20
 * ({@link ptConsumer_20}) reads it: "g5.&lt;set&gt;.&lt;path&gt;#&lt;id&gt;" holding the hex of
 * the encoded value.
 * <p>
 * Request: [0] set number, [1] the groups, each its path ([0] numbers or [1] name), [2] the
 * properties as [0] id and [1] value, and optionally [3] its children; then optionally [5] how
 * the request joins others. Children and joining are not kept. Answer: [0] the groups that
 * failed, none here, as every group and property is taken.
 */
public class ptConsumer_21 implements IPTServiceConsumer {

    private static final CJTrace trace = new CJTrace(ptConsumer_21.class);

    private final BACnetProtocol myProtocol;
    private final Properties deviceProperties;

    /**
     * @param protocol the stack of the simulated device
     * @param deviceProperties the simulated device's properties, which hold the property groups;
     *                         null for a store of this handler's own
     */
    public ptConsumer_21(BACnetProtocol protocol, Properties deviceProperties) {
        this.myProtocol = protocol;
        this.deviceProperties = deviceProperties != null ? deviceProperties : new Properties();
    }

    @Override
    public int getServiceNumber() { return SERVICE_NUM_G5_WRITE_PROPERTY; }

    @Override
    public boolean useDeadList() { return false; }

    @Override
    public void process(BACnetPacket p) {
        // Without a protocol nothing is stored and no answer is sent.
        if (myProtocol == null)
            return;
        try {
            int set = p.decodeUnsigned(0);
            p.decodeOpen(1);
            while (!p.isClose(1)) {
                // The key is built by ptConsumer_20's methods, so service 20 reads back exactly
                // what is written here.
                String group = ptConsumer_20.groupKey(set, ptConsumer_20.decodePath(p.getAsnBuffer()));
                p.decodeOpen(2);
                while (!p.isClose(2)) {
                    p.decodeOpen(0);
                    String id = ptConsumer_20.decodeId(p.getAsnBuffer());
                    p.decodeClose(0);
                    // The raw bytes inside [1] are kept undecoded; writing the same id again
                    // replaces them.
                    byte[] value = p.getAsnBuffer().getContextData(1);
                    // For example, set 3, path "b:1.2" and id "n:85" are stored under
                    // "g5.3.b:1.2#n:85".
                    deviceProperties.setProperty(group + "#" + id, HexFormat.of().formatHex(value));
                }
                p.decodeClose(2);
                // Children [3] and joining [5] are skipped, not stored.
                if (p.isOpen(3))
                    p.skipContext(3);
            }
            p.decodeClose(1);
            if (p.isOpen(5))
                p.skipContext(5);

            // Properties are stored while parsing, so a failure part way keeps the earlier ones
            // and sends no answer.
            BACnetPacket response = p.createResponsePacket();
            response.resetWritePointers();
            response.setServiceChoice(p.receivedServiceChoice);
            response.encodeUnsigned(0, myProtocol.getDevice().getPrivateVendorIdentifier());
            response.encodeUnsigned(1, getServiceNumber());
            response.encodeOpen(2);
            // An empty [0]: no group failed.
            response.encodeOpen(0);
            response.encodeClose(0);
            response.encodeClose(2);
            myProtocol.getAppLayer().confirmed_response(response, 0x30);
        } catch (CommException ex) {
            if (trace.general) trace.error("Private transfer 21 could not be answered", ex);
        }
    }
}
