/*
 * Holds a set of unsigned integer settings under numbered property identifiers and serves them
 * together with the object identifier, name, type and property list. encodeProperty answers reads
 * for all of them, while decodeProperty accepts network writes only for the name and three of the
 * numbers. decodePropertyRestore catches the refusal for the other numbers and decodes them
 * itself, so saved values can still be restored. ObjectHelper is rebuilt whenever the instance is
 * set and handles the property list and save and restore.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.Properties;

public class CollectorObject implements BACnetObjectEx, ISaveRestoreObject {

    private int instance;
    private String objectName = "";
    private ObjectHelper oh;
    /**
     * These defaults stay in effect until a write or a restore replaces them; each setting is
     * encoded as unsigned.
     */
    private int app_id = 0;
    private int app_instance = 1;
    private int update_time = 60;
    private int expire_time = 300;
    private int max_number_providers = 64;
    private int number_providers = 0;
    private int feedback_values = 8;
    private int input_values = 24;


    /**
     * Constructor
     *
     * @param instance object instance
     */
    public CollectorObject(int instance) {
        setInstance(instance);
    }

    public void setInstance(int instance) {
        this.instance = instance;
        // The helper receives the instance when it is built, so setInstance creates a new one to
        // keep the two in step.
        oh = new ObjectHelper(this, getShortName(), instance);
    }

    public void setObjectName(String name) {
        this.objectName = name;
    }

    public String getShortName() {
        return "COLLECTOR";
    }

    public int getObjectType() {
        return 771;
    }


    @Override
    public int getObjid() {
        return BACnet.makeObjid(this.getObjectType(), instance);
    }

    @Override
    public String getName() {
        return objectName;
    }

    @Override
    public int[] getAllPropids() {
        // Uses the overridable getters, so an override of either list also changes the combined
        // result.
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    // object-identifier, object-name, object-type, property-list
    private int[] requiredPropidArray =
            {BACnet.PROPID_OBJECT_IDENTIFIER,
                    BACnet.PROPID_OBJECT_NAME,
                    BACnet.PROPID_OBJECT_TYPE,
                    BACnet.PROPID_PROPERTY_LIST
            };

    @Override
    public int[] getRequiredPropids() {
        return requiredPropidArray;
    }

    /**
     * Each identifier here has a matching case in encodeProperty; only 4155, 4156 and 4603 are
     * also writable through decodeProperty.
     */
    private int[] optionalPropidArray =
            {4155,
                    4156,
                    4157,
                    4158,
                    4601,
                    4602,
                    4603,
                    4604
            };

    @Override
    public int[] getOptionalPropids() {
        return optionalPropidArray;
    }

    @Override
    public void loadProperties(Properties p) {
        objectName = p.getProperty(getShortName() + "." + instance + ".name", "");
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index)
            throws CommException {
        switch (propid) {
            case BACnet.PROPID_OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, getObjid());
                break;
            case BACnet.PROPID_OBJECT_NAME:
                p.encodeCharacterString(-1, objectName, (byte) 0);
                break;
            case BACnet.PROPID_OBJECT_TYPE:
                p.encodeEnumerated(-1, getObjectType());
                break;
            case BACnet.PROPID_PROPERTY_LIST:
                // Returns so that ObjectHelper handles the index and the not-an-array check below
                // is skipped.
                oh.encodePropertyListProperty(p, index);
                return;
            case 4155:
                p.encodeUnsigned(-1, app_id);
                break;
            case 4156:
                p.encodeUnsigned(-1, app_instance);
                break;
            case 4157:
                p.encodeUnsigned(-1, update_time);
                break;
            case 4158:
                p.encodeUnsigned(-1, expire_time);
                break;
            case 4601:
                p.encodeUnsigned(-1, max_number_providers);
                break;
            case 4602:
                p.encodeUnsigned(-1, number_providers);
                break;
            case 4603:
                // 4603 maps to input_values and 4604 to feedback_values, the reverse of the order
                // in which the fields are declared.
                p.encodeUnsigned(-1, input_values);
                break;
            case 4604:
                p.encodeUnsigned(-1, feedback_values);
                break;
            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
        }
        // A scalar property read with any index other than -1 fails here, after the value has been
        // encoded.
        if (index != -1) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, getObjid(), propid, index, -1);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority)
            throws CommException {
        switch (propid) {
            case BACnet.PROPID_OBJECT_NAME:
                objectName = p.decodeCharacterString(-1);
                break;
            case 4155:
                app_id = p.decodeUnsigned(-1);
                break;
            case 4156:
                app_instance = p.decodeUnsigned(-1);
                break;
            case 4603:
                input_values = p.decodeUnsigned(-1);
                break;
            default:
                // Identifiers such as 4157 are supported but read-only, so they get
                // write-access-denied; the throw comes before anything is read from the packet,
                // which decodePropertyRestore depends on.
                if (oh.propertySupported(propid))
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, getObjid(), propid, index, -1);
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
        }
        if (index != -1) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, getObjid(), propid, index, -1);
        }

    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index)
            throws CommException {
        // This object has no list properties, so both list-element services always fail.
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
        // Only the three identity properties have a text form; the numbered settings show as
        // unknown.
        switch (propid) {
            case BACnet.PROPID_OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(getObjid());
            case BACnet.PROPID_OBJECT_NAME:
                return objectName;
            case BACnet.PROPID_OBJECT_TYPE:
                return BACnetDebug.tsObjType(getObjectType());
            default:
                return "(unknown property)";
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
            // Name, 4155, 4156 and 4603 are restored here directly; the other settings reach the
            // catch block with their value still unread.
            decodeProperty(pkt, pid, -1, -1);
        } catch (CommException e) {
            switch (pid) {
                // Identity properties are skipped because getObjid and getObjectType compute them
                // from the type code and the instance.
                case BACnet.PROPID_OBJECT_TYPE:
                case BACnet.PROPID_OBJECT_IDENTIFIER:
                    break;
                case 4157:
                    update_time = pkt.decodeUnsigned(-1);
                    break;
                case 4158:
                    expire_time = pkt.decodeUnsigned(-1);
                    break;
                case 4601:
                    max_number_providers = pkt.decodeUnsigned(-1);
                    break;
                case 4602:
                    number_providers = pkt.decodeUnsigned(-1);
                    break;
                case 4604:
                    feedback_values = pkt.decodeUnsigned(-1);
                    break;
                default:
                    // Anything else, property-list for example, is reported and skipped without
                    // rethrowing, so the restore continues.
                    System.out.println("Property " + pid + " is not restored at this time.");
            }
        }
    }
}
