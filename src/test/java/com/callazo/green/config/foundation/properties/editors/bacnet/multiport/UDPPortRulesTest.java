/*
 * Checks the UDP port field's accepted values, error codes and messages, then the clash checks
 * PortValidator runs between two networks of one router. The validate method returns null for an
 * accepted text and otherwise an error that carries a code and a message.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.IntegerEditorField.IntegerErrorCode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A router network's UDP port: 0, the BACnet band 47808-47823 or the dynamic band 49152-65535;
 * two IP networks on one router may not share a port, and MS/TP and ARCNET share a physical port.
 */
class UDPPortRulesTest {

    /**
     * The label given here is the one that the required-field message in the blank test begins
     * with.
     */
    private final UDPPortNumberField field = new UDPPortNumberField(true, "UDP Port");

    @Test
    void udpPortIsZeroOrInTheBACnetOrDynamicBand() {
        // Zero and both edges of each band must pass, and the value is passed as the assertion
        // message so a failure names it.
        for (String ok : new String[]{"0", "47808", "47823", "49152", "65535"}) {
            assertNull(field.validate(ok), ok);
        }
        // 47807 is one below the BACnet band and reports too low, while 48000 (in the gap between
        // bands) and 65536 (past the dynamic band) both report too high.
        assertEquals(IntegerErrorCode.OutOfRangeTooLow, field.validate("47807").getErrorCode());
        assertEquals(IntegerErrorCode.OutOfRangeTooHigh, field.validate("48000").getErrorCode());
        assertEquals(IntegerErrorCode.OutOfRangeTooHigh, field.validate("65536").getErrorCode());
        // Any out-of-range value gets this one message naming all three allowed choices.
        EditorFieldError error = field.validate("47900");
        assertEquals("Value must either be 0 or be between 47808 and 47823 or 49152 and 65535.", error.getMessage());
    }

    @Test
    void blankAndNonNumbersAreRefusedWithTheirOwnCodes() {
        // Whitespace alone counts as blank, null gets the required-field message built from the
        // label, and a non-decimal text gets NotANumber.
        assertEquals(IntegerErrorCode.Blank, field.validate("  ").getErrorCode());
        assertEquals("UDP Port is a required field.", field.validate(null).getMessage());
        assertEquals(IntegerErrorCode.NotANumber, field.validate("0xBAC0").getErrorCode());
    }

    @Test
    void portClashesBetweenNetworksOfOneRouter() {
        // A clash needs two IP networks with an equal nonzero port, so port 0 never clashes and
        // two MS/TP networks are not compared by UDP port.
        PortValidator v = new PortValidator();
        assertTrue(v.hasSameUDPPort(MediaType.BACNET_IP, "47808", MediaType.BACNET_IP, "47808"));
        assertFalse(v.hasSameUDPPort(MediaType.BACNET_IP, "47808", MediaType.BACNET_IP, "47809"));
        assertFalse(v.hasSameUDPPort(MediaType.BACNET_IP, "0", MediaType.BACNET_IP, "0"));
        assertFalse(v.hasSameUDPPort(MediaType.MS_TP, "1", MediaType.MS_TP, "1"));
        // The physical-port check is true for ARCNET and MS/TP on the same port but false when
        // both networks are MS/TP.
        assertTrue(v.hasMediaTypeWithSamePhysicalPortAndSamePort(MediaType.ARCNET, "2", MediaType.MS_TP, "2"));
        assertFalse(v.hasMediaTypeWithSamePhysicalPortAndSamePort(MediaType.MS_TP, "2", MediaType.MS_TP, "2"));
    }
}
