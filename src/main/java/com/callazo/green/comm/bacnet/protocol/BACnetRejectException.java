package com.callazo.green.comm.bacnet.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * This exception is thrown when a reject message is received from the remote device.
 */
public class BACnetRejectException extends BACnetException {
    /**
     * An enumeration of the possible reasons for a reject.
     */
    public static class RejectReason
    {
        /**
         * Registry keyed by the short reason code (autoboxed to Short), filled by every
         * createRejectReason call, including the unknown codes that getRejectReason first meets at
         * runtime.
         */
        private static Map valuesList = new HashMap();
        private short value;
        private String desc;
        private int errorNumber;
        private int equivalentErrorCode;
        private RejectReason(short value, String desc, int errorNumber, int equivalentErrorCode)
        {
            this.value = value;
            this.desc = desc;
            this.errorNumber = errorNumber;
            this.equivalentErrorCode = equivalentErrorCode;
        }
        /**
         * Registers the new reason under its code and replaces any earlier entry with the same
         * code, so the last creation wins for later lookups.
         */
        public static RejectReason createRejectReason(short value, String desc, int errorNumber, int equivalentErrorCode)
        {
            RejectReason reason = new RejectReason(value, desc, errorNumber, equivalentErrorCode);
            valuesList.put(value, reason);
            return reason;
        }
        public String toString()
        {
            return desc;
        }
        public int getErrorNumber()
        {
            return errorNumber;
        }
        public short getValue()
        {
            return value;
        }
        public int getEquivalentErrorCode()
        {
            return equivalentErrorCode;
        }
        /**
         * Never returns null: an unregistered code is built on the spot with error number 4000 and
         * the "other" error code, then stored, so each new code seen adds one entry for good.
         */
        public static RejectReason getRejectReason(short reason)
        {
            // The key must be a Short; a lookup with an int would autobox to Integer and never
            // match.
            RejectReason rejectReason =  (RejectReason)valuesList.get(reason);
            if(rejectReason==null)
            {
                String msg = "Reject, Unknown reason ("+reason+")";
                // Lookup-then-create is not synchronized, so two threads meeting the same new code
                // may each build one; the map is a plain HashMap.
                rejectReason = createRejectReason(reason, msg, 4000, BACnetErrorException.ERROR_REJECT_OTHER.getValue());
            }
            return rejectReason;
        }
    }

    /**
     * Other reason.
     */
    public static final RejectReason REJECT_OTHER = RejectReason.createRejectReason((short) 0, "Reject, Other", 4000, BACnetErrorException.ERROR_REJECT_OTHER.getValue());

    /**
     * Buffer overflow reason.
     */
    public static final RejectReason REJECT_BUFFER_OVERFLOW = RejectReason.createRejectReason((short) 1, "Reject, buffer overflow", 4000, BACnetErrorException.ERROR_REJECT_BUFFER_OVERFLOW.getValue());

    /**
     * Inconsistent parameters reason.
     */
    public static final RejectReason REJECT_INCONSISTENT_PARAMETERS = RejectReason.createRejectReason((short) 2, "Reject, inconsistent parameters", 4000, BACnetErrorException.ERROR_REJECT_INCONSISTENT_PARAMETERS.getValue());

    /**
     * Invalid parameter data type reason.
     */
    public static final RejectReason REJECT_INVALID_PARAMETER_DATA_TYPE = RejectReason.createRejectReason((short) 3, "Reject, invalid parameter data type", 4000, BACnetErrorException.ERROR_REJECT_INVALID_PARAMETER_DATA_TYPE.getValue());

    /**
     * Invalid tag reason.
     */
    public static final RejectReason REJECT_INVALID_TAG = RejectReason.createRejectReason((short) 4, "Reject, invalid tag", 4000, BACnetErrorException.ERROR_REJECT_INVALID_TAG.getValue());

    /**
     * Missing required parameter reason.
     */
    public static final RejectReason REJECT_MISSING_REQUIRED_PARAMETER = RejectReason.createRejectReason((short) 5, "Reject, missing required parameter", 4000, BACnetErrorException.ERROR_REJECT_MISSING_REQUIRED_PARAMETER.getValue());

    /**
     * Parameter out of range reason.
     */
    public static final RejectReason REJECT_PARAMETER_OUT_OF_RANGE = RejectReason.createRejectReason((short) 6, "Reject, parameter out of range", 4000, BACnetErrorException.ERROR_REJECT_PARAMETER_OUT_OF_RANGE.getValue());

    /**
     * Too many arguments reason.
     */
    public static final RejectReason REJECT_TOO_MANY_ARGUMENTS = RejectReason.createRejectReason((short) 7, "Reject, too many arguments", 4000, BACnetErrorException.ERROR_REJECT_TOO_MANY_ARGUMENTS.getValue());

    /**
     * Undefined enumeration reason.
     */
    public static final RejectReason REJECT_UNDEFINED_ENUMERATION = RejectReason.createRejectReason((short) 8, "Reject, undefined enumeration", 4000, BACnetErrorException.ERROR_REJECT_UNDEFINED_ENUMERATION.getValue());

    /**
     * Unrecognized service reason.
     */
    public static final RejectReason REJECT_UNRECOGNIZED_SERVICE = RejectReason.createRejectReason((short) 9, "Reject, unrecognized service", 4007, BACnetErrorException.ERROR_REJECT_UNRECOGNIZED_SERVICE.getValue());

    /**
     * Stays -1 only until a constructor runs; both constructors overwrite it from the given
     * reason.
     */
    private short reason = -1;

    /**
     * This optional additional data will vary with each message type and will
     * take an Object.
     */
    private Optional<Object> optionalAdditionalData = Optional.empty();

    /**
     * Constructs a BACnetRejectException with the specified reject reason and
     * message text.
     *
     * @param rejectReason  The reason for the reject
     * @param message  A message describing this exception
     */
    public BACnetRejectException(RejectReason rejectReason, String message) {
        // The -1 arguments mean no object, property or index is added to the detail text.
        super(rejectReason.getErrorNumber(), getDetailText(rejectReason, message, -1, -1, -1));
        reason = rejectReason.getValue();
    }
    public BACnetRejectException(RejectReason rejectReason, int objtypeInst, int propId, int index) {
        super(rejectReason.getErrorNumber(), getDetailText(rejectReason, null, objtypeInst, propId, index));
        reason = rejectReason.getValue();
    }
    /**
     * Returns the reason code for the reject.
     *
     * @return  The reason code for the reject.
     */
    @Override
    public int getReason() {
        // Masks to 16 bits so a negative short reads as unsigned, e.g. (short)-1 gives 65535.
        return (int) reason & 0xffff;
    }
    public int getErrorCode()
    {
         // Goes through the registry by code, so an instance whose reason was never registered
         // gets the "other" equivalent code and adds that entry.
         return getRejectReason(reason).getEquivalentErrorCode();
    }
    /**
     * Returns the reason code for the reject message as a 32 bit number.
     *
     * @return  The reason code for the reject message as a 32 bit number.
     */
    public int getResolvedReason() {
        // Packs the reject class into the upper 16 bits and the equivalent error code into the
        // lower; an error code over 0xffff would spill into the class bits.
        return (BACnetErrorException.ERROR_REJECT.getValue() << 16) +
               getErrorCode();
    }

    /**
     * Returns the RejectReason for the given reason code.
     *
     * @param reason
     *            the reason
     * @return the reject reason
     */
    public static RejectReason getRejectReason(short reason) {
        return RejectReason.getRejectReason(reason);
    }

    /**
     * This optional additional data will vary with each message type and
     * will take an Object.
     * <p>
     * @return  The optional additional data.
     */
    public Optional<Object> getOptionalAdditionalData() {
        return optionalAdditionalData;
    }

    /**
     * This optional additional data will vary with each message type and
     * will take an Object.
     * <p>
     * @param additionalData  The optional additional data.
     */
    public void setOptionalAdditionalData(Object additionalData) {
        // Wrapping an Optional would nest it, so such input is ignored and the old value is kept;
        // a null argument makes Optional.of throw NullPointerException.
        if (!(additionalData instanceof Optional))
            optionalAdditionalData = Optional.of(additionalData);
    }
    /**
     * Each of objtypeInst, propId and index is left out when it is -1, and msg is left out when
     * null, e.g. reason "Reject, invalid tag" with propId 85 gives "Reject, invalid tag
     * propid=85".
     */
    private static String getDetailText(RejectReason reason, String msg, int objtypeInst, int propId, int index)
    {
        String mymsg = "";
        if(msg != null)
            mymsg = "; "+msg;
        String result = reason.toString() + mymsg;
        if(objtypeInst != -1)
            result += " objid="+(BACnet.intToString(objtypeInst));
        if(propId != -1)
            result += " propid="+(propId);
        if(index != -1)
            result += " index="+(index);
        return result;
    }
}
