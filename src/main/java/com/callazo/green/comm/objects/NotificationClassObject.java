package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.objects.structures.BACnetDestination;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Notification-class object. Only the object name, ack-required and recipient-list can be written.
 * Notification-class and priority change only through restore.
 */
public class NotificationClassObject implements BACnetObjectEx, ISaveRestoreObject {
    private ObjectHelper oh;
	private int objectId;
    private int instance;
	private String objectName = "";
    private String desc="Notification Class";
    /**
     * The three entries are read as unsigned 0 to 255 via & 0xFF. A stored byte of -1 reads back
     * as 255.
     */
    private byte []priority = {0,0,0}; // per transitioning state
    private boolean[] ack_required = {false,false,false};
    private int notification_class=1;
    private ArrayList<BACnetDestination> recipient_list=null;

    public void loadProperties(Properties p) {
        objectName = p.getProperty("NC." + this.instance + ".name", "");
    }

    // object-identifier, object-name, object-type, property-list,
    // notification-class, priority, ack-required, recipient-list
    private int requiredPropidArray[] = {	75, 77, 79, 371,
    										17, 86, 1, 102};
    // description
	private int optionalPropidArray[] = { 28 };

	public NotificationClassObject(int instance) {
        this.instance = instance;
		objectId = BACnet.makeObjid(BACnet.OBJTYPE_NOTIFICATION_CLASS, instance);
        oh = new ObjectHelper(this, "NC", instance);
	}

	public void setObjectName(String name) {
		objectName = name;
	}

	public int getObjid() {
		return objectId;
	}

	public String getName() {
		return objectName;
	}

	/**
	 * Gets a list of properties to return when reading all properties that exist.
	 * This list should be all inclusive of the values returned from getRequiredPropids()
	 * and getOptionalPropids()
	 *
	 * @return int array of the properties to return when reading all properties that exist.
	 */
	public int[] getAllPropids() {
		return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
	}

	/**
	 * Get a list of required property ids that must be supported by this object
	 *
	 * @return int array of properties that are required.
	 */
	public int[] getRequiredPropids() {
		return requiredPropidArray;
	}

	/**
	 * Returns a list of optional properties that this object supports. These are only
	 * returned when specifically requested by the client. This may be entirely empty.
	 * All optional properties must be implemented and readable, but don't need to be
	 * writable.
	 *
	 * @return int array of properties that are optional.
	 */
	public int[] getOptionalPropids() {
		return optionalPropidArray;
	}

	/**
	 * Encode a BACnet property value
	 *
	 * @param p       packet to append to
	 * @param propid  the property ID to encode
	 * @param index   the index of the item in a list to encode
	 * @throws CommException
	 */
	public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
		switch (propid) {
			case BACnet.PROPID_OBJECT_IDENTIFIER: { // object-identifier
				p.encodeObjectId(-1, objectId);
				break;
			}
			case BACnet.PROPID_OBJECT_NAME: { // object-name
				p.encodeCharacterString(-1, objectName, (byte)0);
				break;
			}
			case BACnet.PROPID_OBJECT_TYPE: { // object-type
				p.encodeEnumerated(-1, 15);
				break;
			}
            case BACnet.PROPID_DESCRIPTION: { // description
                p.encodeCharacterString(-1, desc, (byte)0);
                break;
            }
            case BACnet.PROPID_NOTIFICATION_CLASS: { // notification-class
                p.encodeUnsigned(-1,notification_class);
                break;
            }
            case 1: { // ack-required
                p.getAsnBuffer().encodeBitString(-1, ack_required);
                break;
            }
            case BACnet.PROPID_PRIORITY: { // priority
                // Index -1 encodes all three priorities and index 0 reports the fixed count of 3.
                // Indexes 1 to 3 encode one entry, so index 1 gives priority[0].
                if(index == -1) {
                    p.encodeUnsigned(-1,priority[0] & 0xFF);
                    p.encodeUnsigned(-1,priority[1] & 0xFF);
                    p.encodeUnsigned(-1,priority[2] & 0xFF);
                }
                else if(index == 0) {
                    p.encodeUnsigned(-1,3);
                }
                else if(index > 3) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, objectId, propid, index, -1);
                }
                else {
                    p.encodeUnsigned(-1,priority[index-1] & 0xFF);
                }
                break;
            }
            case BACnet.PROPID_RECIPIENT_LIST: { // recipient-list
                encodeRecipientList(p, recipient_list);
                break;
            }
            case BACnet.PROPID_PROPERTY_LIST: { // property-list
                oh.encodePropertyListProperty(p, index);
                // Returns here so that the trailing non-array check does not reject an indexed
                // read of property-list.
                return;
            }
			default: {
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objectId, propid, index, -1);
			}
		}
		// Priority is the only array handled in this switch. For anything else the value is
		// already in the packet when this throws.
		if (index != -1 && propid != BACnet.PROPID_PRIORITY) {
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objectId, propid, index, -1);
		}
	}

	public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
		switch (propid) {
			case BACnet.PROPID_OBJECT_NAME: { // object-name
				objectName = p.decodeCharacterString(-1);
				break;
			}
            case 1: { // ack-required
                // The stored array takes the decoded length, which may differ from three.
                // getAckRequred indexes into it directly.
                ack_required  = p.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                break;
            }
            case BACnet.PROPID_RECIPIENT_LIST: { // recipient-list
                recipient_list = decodeRecipientList(p);
                break;
            }
			default: {
	            if (oh.propertySupported(propid))
	            	throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, objectId, propid, index, -1);
	            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "", -1, objectId, propid, index, -1);
			}
		}
		// No writable property here is an array. The field has already been assigned when an
		// indexed write is rejected.
		if (index != -1) {
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objectId, propid, index, -1);
		}
	}

	public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);
	}

	public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);
	}
    private ArrayList<BACnetDestination> decodeRecipientList(BACnetPacket packet) throws CommException {
        ArrayList<BACnetDestination> darray = new ArrayList<BACnetDestination>();
        ASNBuffer buf = (ASNBuffer) packet.getBuffer();
        // Destinations are read until the buffer ends or any closing tag is reached, so decoding
        // stops at the enclosing property's closing tag.
        while(buf.hasMore() && !buf.isClose(-1)) {
            BACnetDestination d = BACnetDestination.decode(buf);
            darray.add(d);
        }
        return darray;
    }
    private void encodeRecipientList(BACnetPacket p, ArrayList<BACnetDestination> rl) throws CommException {
        // A null or empty list writes no bytes, which encodes an empty recipient list.
        if( rl == null || rl.size() == 0)
            return;
        for(BACnetDestination d : rl) {
            byte[] data = d.encode().getData();
            p.getBuffer().writeBytes(data,0,data.length);
        }
    }
    /**
     * Returns a copy, so callers cannot change the stored list. An empty list is returned while no
     * recipient list has been written.
     */
    public List<BACnetDestination> getRecipientList() {
        if (recipient_list == null)
            return new ArrayList<BACnetDestination>();
        return new ArrayList<BACnetDestination>(recipient_list);
    }

	public String tsProperty(int propid, int index) {
		switch (propid) {
			case BACnet.PROPID_OBJECT_IDENTIFIER: {
				return BACnetDebug.tsObjid(objectId);
			}
			case BACnet.PROPID_OBJECT_NAME: {
				return objectName;
			}
			case BACnet.PROPID_OBJECT_TYPE: {
				return "notification-class";
			}
			case BACnet.PROPID_DESCRIPTION: {
				return desc;
			}
            case BACnet.PROPID_NOTIFICATION_CLASS: {
                return Integer.toString(notification_class);
            }
            case 1:
                return ""+ack_required;
            case BACnet.PROPID_PRIORITY:
                return BACnetDebug.tsByteArray(priority,-1);
            case BACnet.PROPID_RECIPIENT_LIST:
                return ""+recipient_list;
			default: {
				return "(unknown property)";
			}
		}
	}
    /**
     * state selects one of the three transitioning-state entries, from 0 to 2.
     */
    public int getPriority(int state) {
        return priority[state] & 0xFF;
    }
    public boolean getAckRequred(int state) {
        return ack_required[state];
    }
    /**
     * Save object.
     * @param props An empty property set passed into this object in which this object should save all
     *              of its properties.
     */
    public void saveObject(Properties props) {
        oh.saveObjectHelper(props);
    }

    /**
     * Restore object.
     * @param props A set of properties that this object must restore itself from.
     */
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
         try {
             decodeProperty(pkt, pid, -1, -1);
         } catch (CommException e) {
             switch (pid) {
                 case BACnet.PROPID_DESCRIPTION: // description
                     desc = pkt.decodeCharacterString(-1);
                     break;
                 case BACnet.PROPID_NOTIFICATION_CLASS: // notification-class
                     notification_class= pkt.decodeUnsigned(-1);
                     break;
                 case BACnet.PROPID_PRIORITY: // priority
                     // The three priorities are expected in order. Only the low 8 bits are kept,
                     // so a value of 300 is stored as 44.
                     priority[0] = (byte)pkt.decodeUnsigned(-1);
                     priority[1] = (byte)pkt.decodeUnsigned(-1);
                     priority[2] = (byte)pkt.decodeUnsigned(-1);
                     break;
                 case BACnet.PROPID_OBJECT_IDENTIFIER:
                 case BACnet.PROPID_OBJECT_TYPE:
                     // ignore these ones
                     break;
                 default:
                     // this might not be the wisest thing to do. We are just bulling
                     // along. May need to go to a full yield.
                     System.out.println("Property " + pid + " not processed at this time." + e.getMessage());
             }
         }
    }

}
