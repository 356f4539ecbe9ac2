/*
 * Holds the state of a two-valued BACnet point and converts it to and from packet encodings by
 * property identifier: encodeProperty serves reads, decodeProperty applies writes, and
 * decodePropertyRestore reuses decodeProperty but decodes itself the properties that a network
 * write refuses. Subclasses supply the object type and short name, and may replace the
 * present-value rule and the property lists. encodeProperty, getProperty and the listener
 * notifications all go through the overridable getPresentValue, so a subclass override takes
 * effect everywhere. Present-value and lock changes are pushed to the registered listeners through
 * OnChange. ObjectHelper, built in the constructor, handles the property list and save and
 * restore.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.objects.structures.EventStateValues;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * BACnet Binary Object base class
 */

public abstract class BinaryObject implements BACnetObjectEx, ISaveRestoreObject, IChangeListenerProvider {
    private int instance;
    private String objectName = "";
    private String desc = "";
    private ObjectHelper oh;

    /**
     * Four flags, handed as a whole to encodeBitString and to listeners; index 2 is kept equal to
     * locked by decodeProperty, and only decodePropertyRestore replaces the whole array.
     */
    private boolean[] status_flags = {false, false, false, false};
    private EventStateValues event_state = EventStateValues.NORMAL;
    private int polarity = 0; //BACNET_POLARITY_NORMAL = 0;
    private boolean out_of_service = false;

    /**
     * While locked is true, getPresentValue reports locked_value and ignores present_value;
     * present_value still accepts writes, so its value shows again once the lock is cleared.
     */
    private int present_value = 0; //BACNET_BINARY_INACTIVE = 0; // default is BACNET_BINARY_INACTIVE;
    private int locked_value = 0; // default is BACNET_BINARY_INACTIVE;
    private boolean locked = false;


    /**
     * Constructor
     *
     * @param instance object instance
     */
    public BinaryObject(int instance) {
        this.instance = instance;
        // getShortName is a virtual call made while the subclass is still being constructed,
        // before its field initializers run, so an override must not depend on subclass fields;
        // the subclasses return string literals, which meets this.
        oh = new ObjectHelper(this, getShortName(), instance);
    }

    public void setObjectName(String name) {
        this.objectName = name;
    }

    public void setDescription(String val) {
        this.desc = val;
    }

    public abstract int getObjectType();

    public int getInstance() {
        return instance;
    }

    public boolean getLocked() {
        return locked;
    }

    public Integer getLockedValue() {
        return locked_value;
    }

    /**
     * Example: present_value 0, locked true and locked_value 1 give 1; clearing locked gives 0
     * again.
     */
    public Integer getPresentValue() {
        if (locked)
            return locked_value;
        return present_value;
    }

    @Override
    public int getObjid() {
        // Built from the subclass's type code and the instance on each call rather than stored.
        return BACnet.makeObjid(this.getObjectType(), instance);
    }

    @Override
    public String getName() {
        return objectName;
    }

    @Override
    public int[] getAllPropids() {
        // Calls the overridable getters, so a subclass that replaces getRequiredPropids or
        // getOptionalPropids changes this combined list too.
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    // object-identifier, object-name, object-type, property-list, present-value,
    // status-flags, event-state, out-of-service, polarity
    private int[] requiredPropidArray =
            {BACnet.PROPID_OBJECT_IDENTIFIER,
                    BACnet.PROPID_OBJECT_NAME,
                    BACnet.PROPID_OBJECT_TYPE,
                    BACnet.PROPID_PROPERTY_LIST,
                    BACnet.PROPID_PRESENT_VALUE,
                    BACnet.PROPID_STATUS_FLAGS,
                    BACnet.PROPID_EVENT_STATE,
                    BACnet.PROPID_OUT_OF_SERVICE,
                    BACnet.PROPID_POLARITY
            };

    @Override
    public int[] getRequiredPropids() {
        return requiredPropidArray;
    }

    // description, locked flag, locked value
    private int[] optionalPropidArray =
            {BACnet.PROPID_DESCRIPTION,
                    BACnet.PROPID_LOCKED,
                    BACnet.PROPID_LOCKED_VALUE
            };

    @Override
    public int[] getOptionalPropids() {
        return optionalPropidArray;
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index)
            throws CommException {
        switch (propid) {
            case BACnet.PROPID_DESCRIPTION:
                p.encodeCharacterString(-1, desc, (byte) 0);
                break;
            case BACnet.PROPID_EVENT_STATE:
                p.encodeEnumerated(-1, event_state.ordinal());
                break;
            case BACnet.PROPID_OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, getObjid());
                break;
            case BACnet.PROPID_OBJECT_NAME:
                p.encodeCharacterString(-1, objectName, (byte) 0);
                break;
            case BACnet.PROPID_OBJECT_TYPE:
                p.encodeEnumerated(-1, getObjectType());
                break;
            case BACnet.PROPID_OUT_OF_SERVICE:
                p.encodeBoolean(-1, out_of_service);
                break;
            case BACnet.PROPID_POLARITY:
                p.encodeEnumerated(-1, polarity);
                break;
            case BACnet.PROPID_PRESENT_VALUE:
                // Goes through getPresentValue, so a locked object reports locked_value and a
                // subclass override decides the value sent.
                p.encodeEnumerated(-1, getPresentValue());
                break;
            case BACnet.PROPID_STATUS_FLAGS:
                p.getAsnBuffer().encodeBitString(-1, status_flags);
                break;
            case BACnet.PROPID_LOCKED_VALUE:
                p.encodeEnumerated(-1, locked_value);
                break;
            case BACnet.PROPID_LOCKED:
                p.encodeBoolean(-1, locked);
                break;
            case BACnet.PROPID_PROPERTY_LIST:
                // Returns at once because property-list is the one array property here;
                // ObjectHelper handles the index, and the not-an-array check below is skipped.
                oh.encodePropertyListProperty(p, index);
                return;
            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
        }

        // Every scalar property reaches this check after encoding, so a read with any index other
        // than -1 fails with property-is-not-an-array.
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, getObjid(), propid, index, -1);
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority)
            throws CommException {
        // Only object-name, present-value, locked and locked-value are writable; any other
        // supported property is refused as write-access-denied, and an unsupported one as
        // unknown-property.
        switch (propid) {
            case BACnet.PROPID_OBJECT_NAME:
                objectName = p.decodeCharacterString(-1);
                break;
            case BACnet.PROPID_PRESENT_VALUE:
                int new_value = p.decodeEnumerated(-1);
                // A write of the value already held changes nothing and calls no listener.
                if (new_value != present_value) {
                    present_value = new_value;
                    if (priority != 9) // writes at priority 9 do not notify listeners
                        OnChange(BACnet.PROPID_PRESENT_VALUE, getPresentValue(), status_flags);
                }
                break;
            case BACnet.PROPID_LOCKED:
                locked = p.decodeBoolean(-1);
                // Listeners are notified on every lock write, even when the flag does not change,
                // because the reported present value may switch between present_value and
                // locked_value.
                status_flags[2] = locked;
                OnChange(BACnet.PROPID_PRESENT_VALUE, getPresentValue(), status_flags);
                break;
            case BACnet.PROPID_LOCKED_VALUE:
                locked_value = p.decodeEnumerated(-1);
                // A new locked_value changes the reported value only while the object is locked,
                // so listeners are told only in that case.
                if (locked) // is overridden
                    OnChange(BACnet.PROPID_PRESENT_VALUE, getPresentValue(), status_flags);
                break;
            default:
                // The exception is thrown before anything is read from the packet, so
                // decodePropertyRestore can catch it and still decode the value itself.
                if (oh.propertySupported(propid))
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, getObjid(), propid, index, -1);
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
        }
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, getObjid(), propid, index, -1);
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index)
            throws CommException {
        // This class has no list properties, so both list-element services always fail.
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, getObjid(), propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index)
            throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, getObjid(), propid, index, -1);
    }

    @Override
    public String tsProperty(int propid, int index) {
        // Text form for debugging; unlike encodeProperty it never throws and returns a placeholder
        // for unsupported properties.
        switch (propid) {
            case BACnet.PROPID_DESCRIPTION:
                return desc;
            case BACnet.PROPID_EVENT_STATE:
                return BACnetDebug.tsEventState(event_state.ordinal());
            case BACnet.PROPID_OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(getObjid());
            case BACnet.PROPID_OBJECT_NAME:
                return objectName;
            case BACnet.PROPID_OBJECT_TYPE:
                return BACnetDebug.tsObjType(getObjectType());
            case BACnet.PROPID_OUT_OF_SERVICE:
                return Boolean.toString(out_of_service);
            case BACnet.PROPID_POLARITY:
                // Any polarity value other than 0 is shown as reversed.
                return polarity == 0 ? "normal" : "reversed";
            case BACnet.PROPID_PRESENT_VALUE:
                return "" + getPresentValue();
            case BACnet.PROPID_STATUS_FLAGS:
                return Arrays.toString(status_flags);
            case BACnet.PROPID_LOCKED:
                return "" + locked;
            case BACnet.PROPID_LOCKED_VALUE:
                return "" + locked_value;
            default:
                return "(unknown property)";
        }
    }

    public abstract String getShortName();

    @Override
    public void loadProperties(Properties p) {
        // The key is built from the short name, the instance and "name", for example BO.3.name for
        // a binary output with instance 3; if the key is missing, the name becomes empty.
        objectName = p.getProperty(getShortName() + "." + instance + ".name", "");
    }

    /**
     * Only present-value and status-flags can be read this way; status-flags returns the object's
     * own array, not a copy.
     */
    public Object getProperty(int property) throws CJException {
        switch (property) {
            case BACnet.PROPID_PRESENT_VALUE:
                return getPresentValue();
            case BACnet.PROPID_STATUS_FLAGS:
                return status_flags;
            default:
                throw new CJException("Monitoring is not support for property: " + BACnetDebug.tsPropid(property) + " (" + property + ")");
        }
    }

    @Override
    public void saveObject(Properties props) {
        oh.saveObjectHelper(props);
    }

    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        try {
            // Priority -1 is not 9, so restoring a present value that differs from the current one
            // notifies listeners. Writable properties finish here; read-only ones raise
            // write-access-denied and land in the catch block.
            decodeProperty(pkt, pid, -1, -1);
        } catch (CommException e) {
            // Fallback for properties that decodeProperty refuses; object-type, object-identifier
            // and priority-array are skipped without reading a value.
            switch (pid) {
                case BACnet.PROPID_DESCRIPTION:
                    desc = pkt.decodeCharacterString(-1);
                    break;
                case BACnet.PROPID_EVENT_STATE:
                    int val = pkt.decodeEnumerated(-1);
                    // The stored number is used as an ordinal of EventStateValues, the same form
                    // encodeProperty writes with event_state.ordinal(); a number outside the
                    // enum's range throws ArrayIndexOutOfBoundsException.
                    event_state = EventStateValues.values()[val];
                    break;
                case BACnet.PROPID_OBJECT_TYPE:
                case BACnet.PROPID_OBJECT_IDENTIFIER:
                case BACnet.PROPID_PRIORITY_ARRAY:
                    break;
                case BACnet.PROPID_STATUS_FLAGS:
                    status_flags = pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                    break;
                case BACnet.PROPID_OUT_OF_SERVICE:
                    out_of_service = pkt.decodeBoolean(-1);
                    break;
                case BACnet.PROPID_POLARITY:
                    polarity = pkt.decodeEnumerated(-1);
                    break;
                default:
                    // Other properties are only reported on standard output, and the caught
                    // exception is not rethrown, so the restore carries on.
                    System.out.println("Property " + pid + " not able to restore at this time.");
            }
        }
    }

    /**** IChangeListenerProvider ***/
    private List<IObjectChangeListener> listeners = new ArrayList<IObjectChangeListener>();

    @Override
    public void registerListener(IObjectChangeListener listener) {
        // A listener that is already present is not added a second time.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // A new listener gets the current value at once; OnChange loops over every listener,
            // so those already registered receive the same notification again.
            OnChange(BACnet.PROPID_PRESENT_VALUE, getPresentValue(), status_flags);
        }
    }

    @Override
    public void unregisterListener(IObjectChangeListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * Calls the listeners in registration order on the calling thread and passes them the
     * status-flag array by reference.
     */
    protected void OnChange(int propid, Object value, boolean[] sf) {
        for (IObjectChangeListener l : listeners)
            l.onChange(this, propid, value, sf);
    }

    @Override
    public String toString() {
        return this.objectName;
    }
}
