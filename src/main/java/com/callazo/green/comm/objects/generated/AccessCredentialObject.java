/*
 * Models a BACnet Access Credential object. The constructor passes the instance number and object
 * type to AbstractObject and sets a default name and description. It then registers each
 * credential property under its decimal identifier with an empty holder whose class fixes the
 * value's shape. Each registration in this class uses addRequiredProperty. The typed getters fetch
 * those holders by the same identifiers written in hex and cast them back, so 0x006f in
 * getStatusFlags is the 111 registered for status flags.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetInt;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class AccessCredentialObject extends AbstractObject {

    /**
     * The name is joined to the instance with no separator, so instance 7 gives "Access
     * Credential7". objectName and description are inherited fields that must already hold objects
     * once super returns, because setValue is called on them before addAllProperties runs.
     */
    public AccessCredentialObject(int instance) {
        super(instance, BACnetObjectsSupported.ACCESS_CREDENTIAL);

        // Create default values
        this.objectName.setValue("Access Credential" + instance);
        this.description.setValue("Access Credential Object");

        // Add all specified properties
        addAllProperties();
    }

    /**
     * Each call pairs a decimal property identifier with a fresh holder. The getters below look
     * these up by the same numbers in hex, so renumbering a property here must be mirrored in its
     * getter or the lookup misses the holder.
     */
    public void addAllProperties() {
        // 323 is read back by getGlobalIdentifier as 0x0143, since 1*256 + 4*16 + 3 = 323.
        addRequiredProperty(323, new BACnetUnsigned());
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(103, new BACnetEnum());        // reliability
        addRequiredProperty(264, new BACnetEnum());        // credential-status
        // The list takes a supplier rather than an element. The lambda builds a new BACnetEnum on
        // each call, so elements created from it never share one object.
        addRequiredProperty(303, new BACnetList<BACnetEnum>(() -> new BACnetEnum()));                  // reason-for-disable
        // Each array element is built by the lambda as a sequence of a format enum and a nested
        // sequence of format type, vendor ID and vendor format. The first constructor arguments
        // number the members in order: 0 and 1 at the outer level, and 0, 1, 2 inside the nested
        // sequence.
        addRequiredProperty(257, new BACnetArray<>(1, () -> new BACnetSequence(              // authentication-factors
                new BACnetEnum(0, false),                                       // CHOICE format
                new BACnetSequence(1, false,                  // CHOICE factor
                        new BACnetEnum(0, true),                              // format type
                        new BACnetUnsigned(1, true),                  // vendor ID
                        new BACnetOctStr(2, true))                       // vendor format
        )));
        addRequiredProperty(254, new BACnetDateTime());       // activation-time
        addRequiredProperty(270, new BACnetDateTime());       // expiration-time
        addRequiredProperty(263, new BACnetEnum());        // credential-disable
        addRequiredProperty(267, new BACnetInt());            // days-remaining
        addRequiredProperty(319, new BACnetInt());            // uses-remaining
        addRequiredProperty(244, new BACnetUnsigned());       // absentee-limit
        // Built the same way as last-access-point at 276: two object identifiers, each constructed
        // with -1 and false. Both are therefore read back through getters typed as plain
        // BACnetSequence.
        addRequiredProperty(262, new BACnetSequence(                                      // belongs-to
                new BACnetObjId(-1, false),
                new BACnetObjId(-1, false)));
        // Each element pairs a sequence of two object identifiers, numbered 0, with an enable flag
        // numbered 1. The lambda gives every element its own nested holders.
        addRequiredProperty(256, new BACnetArray<>(1, () -> new BACnetSequence(              // assigned-access-rights
                new BACnetSequence(0, false,                                                  // assigned-access-reference
                        new BACnetObjId(),
                        new BACnetObjId()),
                new BACnetBoolean(1, false))));               // enable-disable
        addRequiredProperty(276, new BACnetSequence(                                      // last-access-point
                new BACnetObjId(-1, false),
                new BACnetObjId(-1, false)));
        addRequiredProperty(275, new BACnetEnum());        // last-access-event
        addRequiredProperty(281, new BACnetDateTime());       // last-use-time
        addRequiredProperty(308, new BACnetBoolean());        // trace-flag
        addRequiredProperty(306, new BACnetUnsigned());       // threat-authority
        addRequiredProperty(271, new BACnetBoolean());        // extended-time
        addRequiredProperty(364, new BACnetList<BACnetEnum>(() -> new BACnetEnum()));                 // authorization-exemptions
        addRequiredProperty(357, new BACnetBoolean());        // reliability-evaluation-inhibit
    }

    /**
     * 0x004b (75) is not registered in addAllProperties, so what this returns depends on what
     * AbstractObject stores under it. A holder of another class under that identifier makes the
     * cast throw ClassCastException.
     */
    public BACnetObjId getObjectIdentifier() {
        return (BACnetObjId)getEncodableProperty(0x004b);
    }

    public BACnetCharStr getObjectName() {
        return (BACnetCharStr)getEncodableProperty(0x004d);
    }

    public BACnetCharStr getDescription() {
        return (BACnetCharStr)getEncodableProperty(0x001c);
    }

    public BACnetCharStr getProfileName() {
        return (BACnetCharStr)getEncodableProperty(0x00a8);
    }

    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr)getEncodableProperty(0x01e5);
    }

    /**
     * The result is the raw BACnetArray type, so any element type is not visible to callers.
     */
    public BACnetArray getPropertyList() {
        return (BACnetArray)getEncodableProperty(0x0173);
    }

    public BACnetArray getTags() {
        return (BACnetArray)getEncodableProperty(0x01e6);
    }

    @SuppressWarnings("unchecked")
    public BACnetUnsigned getGlobalIdentifier() {
        return (BACnetUnsigned) getEncodableProperty(0x0143);
    }

    @SuppressWarnings("unchecked")
    public BACnetStatusFlags getStatusFlags() {
        return (BACnetStatusFlags) getEncodableProperty(0x006f);
    }

    @SuppressWarnings("unchecked")
    public BACnetEnum getReliability() {
        return (BACnetEnum) getEncodableProperty(0x0067);
    }

    @SuppressWarnings("unchecked")
    public BACnetEnum getCredentialStatus() {
        return (BACnetEnum) getEncodableProperty(0x0108);
    }

    /**
     * 0x012f is 303. The raw BACnetList return hides the BACnetEnum element type given at
     * registration, so callers must cast elements themselves.
     */
    @SuppressWarnings("unchecked")
    public BACnetList getReasonForDisable() {
        return (BACnetList) getEncodableProperty(0x012f);
    }

    /**
     * 0x0101 is 257. Each element of the returned array is one of the nested sequences built by
     * the lambda in addAllProperties.
     */
    @SuppressWarnings("unchecked")
    public BACnetArray getAuthenticationFactors() {
        return (BACnetArray) getEncodableProperty(0x0101);
    }

    @SuppressWarnings("unchecked")
    public BACnetDateTime getActivationTime() {
        return (BACnetDateTime) getEncodableProperty(0x00fe);
    }

    @SuppressWarnings("unchecked")
    public BACnetDateTime getExpirationTime() {
        return (BACnetDateTime) getEncodableProperty(0x010e);
    }

    @SuppressWarnings("unchecked")
    public BACnetEnum getCredentialDisable() {
        return (BACnetEnum) getEncodableProperty(0x0107);
    }

    @SuppressWarnings("unchecked")
    public BACnetInt getDaysRemaining() {
        return (BACnetInt) getEncodableProperty(0x010b);
    }

    @SuppressWarnings("unchecked")
    public BACnetInt getUsesRemaining() {
        return (BACnetInt) getEncodableProperty(0x013f);
    }

    @SuppressWarnings("unchecked")
    public BACnetUnsigned getAbsenteeLimit() {
        return (BACnetUnsigned) getEncodableProperty(0x00f4);
    }

    /**
     * 0x0106 is 262, the two-identifier sequence registered as belongs-to.
     */
    @SuppressWarnings("unchecked")
    public BACnetSequence getBelongsTo() {
        return (BACnetSequence) getEncodableProperty(0x0106);
    }

    @SuppressWarnings("unchecked")
    public BACnetArray getAssignedAccessRights() {
        return (BACnetArray) getEncodableProperty(0x0100);
    }

    @SuppressWarnings("unchecked")
    public BACnetSequence getLastAccessPoint() {
        // 0x0114 is 276, which has the same two-identifier shape as belongs-to.
        return (BACnetSequence) getEncodableProperty(0x0114);
    }

    @SuppressWarnings("unchecked")
    public BACnetEnum getLastAccessEvent() {
        return (BACnetEnum) getEncodableProperty(0x0113);
    }

    @SuppressWarnings("unchecked")
    public BACnetDateTime getLastUseTime() {
        return (BACnetDateTime) getEncodableProperty(0x0119);
    }

    @SuppressWarnings("unchecked")
    public BACnetBoolean getTraceFlag() {
        return (BACnetBoolean) getEncodableProperty(0x0134);
    }

    @SuppressWarnings("unchecked")
    public BACnetUnsigned getThreatAuthority() {
        return (BACnetUnsigned) getEncodableProperty(0x0132);
    }

    /**
     * 0x010f is 271, the boolean registered with the extended-time comment, despite the longer
     * getter name.
     */
    @SuppressWarnings("unchecked")
    public BACnetBoolean getExtendedTimeEnable() {
        return (BACnetBoolean) getEncodableProperty(0x010f);
    }

    @SuppressWarnings("unchecked")
    public BACnetList getAuthorizationExemptions() {
        return (BACnetList) getEncodableProperty(0x016c);
    }

    /**
     * 0x0165 is 357, the last registration in addAllProperties.
     */
    @SuppressWarnings("unchecked")
    public BACnetBoolean getReliabilityEvaluationInhibit() {
        return (BACnetBoolean) getEncodableProperty(0x0165);
    }

}
