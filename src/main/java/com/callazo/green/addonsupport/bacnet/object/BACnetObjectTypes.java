/*
 * Lists the standard BACnet object types, each with a numeric code, a hyphenated name and a short
 * abbreviation, exposed through the ObjectType interface. The static lookup maps a code back to
 * its constant through an array indexed by code. A nested holder class builds that array once,
 * when lookup first runs, and the JVM's class initialization keeps that build to one run even with
 * concurrent callers. Codes outside the array give null.
 */
package com.callazo.green.addonsupport.bacnet.object;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The BACnet standard object types.
 */
public enum BACnetObjectTypes implements ObjectType
{
    /**
     * Codes run from 0 to 62 with no gaps, so every slot of the lookup array is filled and each
     * code finds exactly one constant.
     */
    analogInput             ( 0, "analog-input", "AI"),
    analogOutput            ( 1, "analog-output", "AO"),
    analogValue             ( 2, "analog-value", "AV"),
    binaryInput             ( 3, "binary-input", "BI"),
    binaryOutput            ( 4, "binary-output", "BO"),
    binaryValue             ( 5, "binary-value", "BV"),
    calendar                ( 6, "calendar", "CAL"),
    command                 ( 7, "command", "CMD"),
    device                  ( 8, "device", "DEV"),
    eventEnrollment         ( 9, "event-enrollment", "EE"),
    file                    (10, "file", "FILE"),
    group                   (11, "group", "GRP"),
    loop                    (12, "loop", "LOOP"),
    multistateInput         (13, "multistate-input", "MSI"),
    multistateOutput        (14, "multistate-output", "MSO"),
    notificationClass       (15, "notification-class", "NC"),
    program                 (16, "program", "PRG"),
    schedule                (17, "schedule", "SCH"),
    average                 (18, "average", "AVG"),
    multistateValue         (19, "multistate-value", "MSV"),
    trendLog                (20, "trend-log", "TRN"),
    lifeSafetyPoint         (21, "life-safety-point", "LSP"),
    lifeSafetyZone          (22, "life-safety-zone", "LSZ"),
    accumulator             (23, "accumulator", "ACC"),
    pulseConverter          (24, "pulse-converter", "PUL"),
    eventLog                (25, "event-log", "EL"),
    globalGroup             (26, "global-group", "GG"),
    trendLogMultiple        (27, "trend-log-multiple", "TLM"),
    loadControl             (28, "load-control", "LC"),
    structuredView          (29, "structured-view", "SV"),
    accessDoor              (30, "access-door", "AD"),
    timer                   (31, "timer", "TM"),
    accessCredential        (32, "access-credential", "AC"),
    accessPoint             (33, "access-point", "AP"),
    accessRights            (34, "access-rights", "AR"),
    accessUser              (35, "access-user", "AU"),
    accessZone              (36, "access-zone", "AZ"),
    credentialDataInput     (37, "credential-data-input", "CDI"),
    networkSecurity         (38, "network-security", "NS"),
    bitstringValue          (39, "bitstring-value", "BSV"),
    characterstringValue    (40, "characterstring-value", "CSV"),
    datapatternValue        (41, "datapattern-value", "DPV"),
    dateValue               (42, "date-value", "DV"),
    datetimepatternValue    (43, "datetimepattern-value", "DTPV"),
    datetimeValue           (44, "datetime-value", "DTV"),
    integerValue            (45, "integer-value", "IV"),
    largeAnalogValue        (46, "large-analog-value", "LAV"),
    octetstringValue        (47, "octetstring-value", "OV"),
    positiveIntegerValue    (48, "positive-integer-value", "PIV"),
    timepatternValue        (49, "timepattern-value", "TPV"),
    timeValue               (50, "time-value", "TV"),
    notificationForwarder   (51, "notification-forwarder", "NF"),
    alertEnrollment         (52, "alert-enrollment", "AE"),
    channel                 (53, "channel", "CH"),
    lightingOutput          (54, "lighting-output", "LO"),
    binaryLightingOutput    (55, "binary-lighting-output", "blo"),
    networkPort             (56, "network-port", "NP"),
    elevatorGroup           (57, "elevator-group", "EG"),
    escalator               (58, "escalator", "ES"),
    lift                    (59, "lift", "LFT"),
    staging                 (60, "staging", "SG"),
    auditLog                (61, "audit-log", "AL"),
    auditReporter           (62, "audit-reporter", "AR"),
    ;

    /**
     * Takes an int so the literals above need no cast; every code here fits in a short.
     */
    BACnetObjectTypes(int num, String name, String shortName)
    {
        this.num = (short)num;
        this.name = name;
        this.shortName = shortName;
    }

    @Override
    public short getNumber()
    {
        return num;
    }

    @NotNull
    @Override
    public String getName()
    {
        return name;
    }

    @NotNull
    @Override
    public String getShortName()
    {
        return shortName;
    }

    private final short num;
    private final String name;
    private final String shortName;

    /**
     * Returns the constant whose code equals number, e.g. lookup((short) 8) gives device, while 63
     * or any negative number gives null; the first call also builds the cache.
     */
    @Nullable
    public static ObjectType lookup(short number)
    {
        return LazyCacheHolder.cache.lookup(number);
    }

    /**
     * Maps codes to constants through a plain array, so a lookup is one bounds check and one
     * index.
     */
    private static class LookupCache
    {
        /**
         * Sized from auditReporter's code, 62 + 1 = 63 slots, so auditReporter must keep the
         * highest code; a constant with a larger code would throw in this constructor and make the
         * holder's initialization fail.
         */
        ObjectType[] cache = new ObjectType[auditReporter.getNumber() + 1];

        LookupCache()
        {
            // Each constant writes its own slot; if two constants shared a code, the one declared
            // later would overwrite the earlier.
            for(BACnetObjectTypes type : BACnetObjectTypes.values())
            {
                cache[type.getNumber()] = type;
            }
        }

        ObjectType lookup(short num)
        {
            // Checks bounds before indexing so out-of-range codes yield null rather than an
            // ArrayIndexOutOfBoundsException.
            return (num < 0 || num >= cache.length) ? null : cache[num];
        }
    }

    /**
     * Not initialized until lookup first reads cache, so loading the enum alone does not build the
     * array; the JVM runs this class's initialization once, even under concurrent first calls.
     */
    private static class LazyCacheHolder
    {
        /**
         * Assigned once during the holder's initialization and only read afterwards, by lookup.
         */
        @SuppressWarnings({"WeakerAccess", "unused"})
        public static LookupCache cache = new LookupCache();
    }
}
