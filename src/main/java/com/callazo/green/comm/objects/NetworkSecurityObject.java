/*
 * Models a BACnet network-security object that keeps its property values in fields, appends them
 * to packets on read and parses a few writable ones back from packets. encodeProperty and
 * decodeProperty dispatch on the property id. For key-sets and network-access-security-policies,
 * index -1 means the whole array, 0 its count and n the nth element, counted from 1. Save and
 * restore are handed to an ObjectHelper under the "NS" prefix. decodePropertyRestore reuses the
 * write path and, when that throws, sets read-only fields directly, so stored values can reach
 * properties a client cannot write.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class NetworkSecurityObject implements BACnetObjectEx, ISaveRestoreObject {
    private ObjectHelper oh;
	private int objectId;
    private int instance;
	private String objectName = "";
    private String desc="Network Security";
    private String profileName = "xxx";
    /**
     * Replaced only as a pair: restore decodes exactly two sets, and reads of index 0 report a
     * count of 2 whatever this list holds.
     */
    private List<BACnetSecurityKeySet> keySets = new ArrayList<BACnetSecurityKeySet>();
    /**
     * Encoded for last-key-server until a write or restore puts a decoded binding here.
     */
    private BACnetAddressBinding lastKeyServer = new BACnetAddressBinding(new BACnetAddress(-1, new byte[]{0}));
    private List<Integer> supportedSecurityAlgorithms = new ArrayList<Integer>();
    private boolean doNotHide;
    private int baseDeviceSecurityPolicy;
    private int distributionKeyRevision;
    /**
     * Array property. A write to index 0 resizes it and a write to index n replaces one entry.
     */
    private List<NetworkSecurityPolicy> networkAccessSecurityPolicies = new ArrayList<NetworkSecurityPolicy>();
    private int packetReorderTime;
    private int securityPduTimeout;
    private int securityTimeWindow;
    private int updateKeySetTimeout;
    // object-identifier, object-name, object-type, property-list, key-sets, last-key-server,
    // supported-security-algorithms, do-not-hide, base-device-security-policy, distribution-key-revision,
    // network-access-security-policies, packet-reorder-time, security-pdu-timeout, security-time-window,
    // update-key-set-timeout
    private int requiredPropidArray[] = {	75, 77, 79, 371,
    										330, 331, 336,
                                            329, 327, 328,
                                            332, 333,
                                            334, 335, 337};
    // description, profile-name
	private int optionalPropidArray[] = { 28, 168 };

	/**
	 * The identifier packs the network-security object type with the instance number. ObjectHelper
	 * gets the "NS" prefix, which loadProperties also uses for its key.
	 */
	public NetworkSecurityObject(int instance) {
        this.instance = instance;
		objectId = BACnet.makeObjid(BACnet.OBJTYPE_NETWORK_SECURITY, instance);
        oh = new ObjectHelper(this, "NS", instance);
	}

	public void saveObject(Properties props) {
        oh.saveObjectHelper(props);
	}

	public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
	}

	/**
	 * The normal write path runs first, so properties it accepts are restored the same way a
	 * client write would set them. Only when it throws a CommException (read-only or unknown id)
	 * does the switch below decode the value straight into the field.
	 */
	public void decodePropertyRestore(BACnetPacket pkt,int pid) throws CommException {
		  try {
	            decodeProperty(pkt, pid, -1, -1);
	        } catch (CommException e) {
	            switch (pid) {
	                case BACnet.PROPID_DESCRIPTION: // description
	                    desc = pkt.decodeCharacterString(-1);
	                    break;
	                case BACnet.PROPID_PROFILE_NAME: // profile-name
	                    profileName = pkt.decodeCharacterString(-1);
	                    break;
	                case BACnet.PROPID_DO_NOT_HIDE: // do-not-hide
	                    doNotHide = pkt.decodeBoolean(-1);
	                    break;
	                case BACnet.PROPID_KEY_SETS: // key-sets
	                	// Both sets are decoded before keySets is cleared, so a failure in either
	                	// one leaves the existing sets in place.
	                	BACnetSecurityKeySet key1 = new BACnetSecurityKeySet();
	                	key1.decode(pkt);
	                	BACnetSecurityKeySet key2 = new BACnetSecurityKeySet();
	                	key2.decode(pkt);
	                	keySets.clear();
	                	keySets.add(key1);
	                	keySets.add(key2);
	                	break;
	                case BACnet.PROPID_SUPPORTED_SECURITY_ALGORITHMS: // supported-security-algorithms
	               		// Unsigned values are read until the packet runs out and go in at
	               		// positions 0, 1, 2 … in the order they were decoded.
	               		int j = 0;
	                	while (pkt.hasMore()) {
	                		int value = pkt.decodeUnsigned(-1);
	                		supportedSecurityAlgorithms.add(j++, value);
	                	}
	                	break;
	                case BACnet.PROPID_DISTRIBUTION_KEY_REVISION: // distribution-key-revision
	               		distributionKeyRevision = pkt.decodeUnsigned(-1);
	                	break;
	                case BACnet.PROPID_UPDATE_KEY_SET_TIMEOUT: // update-key-set-timeout
	               		updateKeySetTimeout = pkt.decodeUnsigned(-1);
	                	break;
	                // These come from the constructor or loadProperties, or object-name was
	                // already handled by decodeProperty, so stored copies are skipped.
	                case BACnet.PROPID_OBJECT_IDENTIFIER:
	                case BACnet.PROPID_OBJECT_NAME:
	                case BACnet.PROPID_OBJECT_TYPE:
	                    // ignore these ones
	                    break;
	                // Unhandled ids are only printed to standard output, and restoring the
	                // remaining properties goes on.
	                default:
	                    // this might not be the wisest thing to do. We are just bulling
	                    // along. May need to go to a full yield.
	                    System.out.println("Property " + pid + " not processed at this time." + e.getMessage());
	            }
	        }
		

	}

	public void loadProperties(Properties p1) {
        // For instance 5 the key is "NS.5.name". The name is empty if the key is absent.
        objectName = p1.getProperty("NS." + this.instance + ".name", "");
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
		// The required ids come first and the optional ids follow, in that order.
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
				p.encodeEnumerated(-1, 38);
				break;
			}
			case BACnet.PROPID_DESCRIPTION: { // description
				p.encodeCharacterString(-1, desc, (byte)0);
				break;
			}
            case BACnet.PROPID_PROFILE_NAME: { // profile-name
                p.encodeCharacterString(-1, profileName, (byte)0);
                break;
            }
            case BACnet.PROPID_DO_NOT_HIDE: { // do-not-hide
                p.encodeBoolean(-1, doNotHide);
                break;
            }
            case BACnet.PROPID_KEY_SETS: { // key-sets
            	// Index 0 asks for the array size and gets the constant 2. Any other index,
            	// including -1, goes to encodeKeySets.
            	if (index == 0 ) {
            		p.encodeUnsigned(-1, 2);
            	} else
            		encodeKeySets(p, index);
            	break;
            }
            case BACnet.PROPID_LAST_KEY_SERVER: { // last-key-server
            	p.encodeAddressBinding(-1,lastKeyServer);
            	break;
            }
            case BACnet.PROPID_SUPPORTED_SECURITY_ALGORITHMS: { // supported-security-algorithms
            	// Each algorithm is appended as a plain unsigned value with no count in front. An
            	// index here is rejected by the check after the switch.
            	for (int algorm : supportedSecurityAlgorithms) {
            		p.encodeUnsigned(-1, algorm);
            	}
            	break;
            }
            case BACnet.PROPID_BASE_DEVICE_SECURITY_POLICY: { // base-device-security-policy
            	p.encodeEnumerated(-1, baseDeviceSecurityPolicy);
            	break;
            }
            case BACnet.PROPID_DISTRIBUTION_KEY_REVISION: { // distribution-key-revision
               		p.encodeUnsigned(-1, distributionKeyRevision);
                	break;
            }
            case BACnet.PROPID_NETWORK_ACCESS_SECURITY_POLICIES: { // network-access-security-policies
            	// Unlike key-sets, the size reported for index 0 is the list's real length.
            	if (index == 0 ) {
            		p.encodeUnsigned(-1, networkAccessSecurityPolicies.size());
            	} else
                	encodeNetworkSecurityPolicies(p, index);
                break;
            }
            case BACnet.PROPID_SECURITY_PDU_TIMEOUT: { // security-pdu-timeout
            	p.encodeUnsigned(-1, securityPduTimeout);
            	break;
            }
            case BACnet.PROPID_SECURITY_TIME_WINDOW: { // security-time-window
            	p.encodeUnsigned(-1, securityTimeWindow);
            	break;
            }
            case BACnet.PROPID_UPDATE_KEY_SET_TIMEOUT: { // update-key-set-timeout
               	p.encodeUnsigned(-1, updateKeySetTimeout);
                break;
            }
            case BACnet.PROPID_PACKET_REORDER_TIME: { // packet-reorder-time
            	p.encodeUnsigned(-1, packetReorderTime);
            	break;
            }
            case BACnet.PROPID_PROPERTY_LIST: { // property-list
                // Property-list does its own index handling in ObjectHelper, which is why it is
                // exempt from the array check below.
                oh.encodePropertyListProperty(p, index);
                break;
            }
			default: {
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objectId, propid, index, -1);
			}
		}
		// Only the three array-valued properties accept an index other than -1. Any other property
		// read with an index gets property-is-not-an-array.
		if (index != -1 && propid != BACnet.PROPID_KEY_SETS && propid != BACnet.PROPID_NETWORK_ACCESS_SECURITY_POLICIES && propid != BACnet.PROPID_PROPERTY_LIST) {
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objectId, propid, index, -1);
		}
	}

	/**
	 * Index -1 encodes every policy in order. Index n encodes only the entry at position n-1, so
	 * for three policies index 2 writes the second. An index past the end writes nothing and
	 * raises no error.
	 */
	private void encodeNetworkSecurityPolicies(BACnetPacket p, int index) throws CommException {
		int j = 0;
		for (NetworkSecurityPolicy nsp : networkAccessSecurityPolicies) {
			if (j == (index - 1) || index == -1)
				nsp.encode(p);
			j++;
		}
	}

	/**
	 * Uses the same selection as encodeNetworkSecurityPolicies: -1 selects all sets and n selects
	 * the nth. For the two-set list, index 3 matches no element.
	 */
	private void encodeKeySets(BACnetPacket p, int index) throws CommException {
		int j = 0;
		for (BACnetSecurityKeySet key : keySets) {
			if (j == (index - 1) || index == -1)
				key.encode(p);
			j++;
		}
	}

	/**
	 * Only object-name, base-device-security-policy, network-access-security-policies,
	 * last-key-server, packet-reorder-time, security-pdu-timeout and security-time-window are
	 * writable here. Every other id throws.
	 */
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
		switch (propid) {
			case BACnet.PROPID_OBJECT_NAME: { // object-name
				objectName = p.decodeCharacterString(-1);
				break;
			}
			case BACnet.PROPID_BASE_DEVICE_SECURITY_POLICY: { // base-device-security-policy
				baseDeviceSecurityPolicy = p.decodeEnumerated(-1);
				break;
			}
			case BACnet.PROPID_NETWORK_ACCESS_SECURITY_POLICIES: { // network-access-security-policies
				// Writing a count rebuilds the list with that many default policies (port 0, level
				// 0) and drops the old entries. Writing 2 leaves two (0,0) policies.
				if (index == 0 ) {
					int size = p.decodeUnsigned(-1);
					networkAccessSecurityPolicies.clear();
					for (int i=0; i < size; i++)
						networkAccessSecurityPolicies.add(new NetworkSecurityPolicy());
				} else
					networkAccessSecurityPolicies = decodeNetworkSecurityPolicies(p, index);
				break;
			}
			case BACnet.PROPID_LAST_KEY_SERVER: { // last-key-server
				lastKeyServer = p.decodeAddressBinding(-1);
				break;
			}
			case BACnet.PROPID_PACKET_REORDER_TIME: { // packet-reorder-time
				packetReorderTime = p.decodeUnsigned(-1);
				break;
			}
			case BACnet.PROPID_SECURITY_PDU_TIMEOUT: { // security-pdu-timeout
				securityPduTimeout = p.decodeUnsigned(-1);
				break;
			}
			case BACnet.PROPID_SECURITY_TIME_WINDOW: { // security-time-window
				securityTimeWindow = p.decodeUnsigned(-1);
				break;
			}
			default: {
	            // An id this object lists but cannot write gets write-access-denied. An id it does
	            // not list at all gets unknown-property.
	            if (oh.propertySupported(propid))
	            	throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, objectId, propid, index, -1);
	            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "", -1, objectId, propid, index, -1);
			}
		}
		// Network-access-security-policies is the only writable array, so any index on the other
		// writable properties is refused after the value has been decoded.
		if (index != -1 && propid != BACnet.PROPID_NETWORK_ACCESS_SECURITY_POLICIES) {
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objectId, propid, index, -1);
		}
	}

	/**
	 * Builds a new list rather than changing the field, and the caller assigns it.
	 */
	private List<NetworkSecurityPolicy> decodeNetworkSecurityPolicies(BACnetPacket p, int index) throws CommException {
		List<NetworkSecurityPolicy> newlist = new ArrayList<NetworkSecurityPolicy>();
		NetworkSecurityPolicy me;
		if (index == -1) {
			// A whole-array write decodes policies until the packet is exhausted, so the array
			// length follows however many entries were sent.
			while (p.hasMore()) {
				me = new NetworkSecurityPolicy();
				me.decode(p);
				newlist.add(me);
			}
		} else {
			// Checks the 1-based index against the current length: with three policies, index 3 is
			// accepted and index 4 gets invalid-array-index. The property id reported is 332, the
			// id listed for network-access-security-policies in requiredPropidArray.
			if (networkAccessSecurityPolicies.size() < index) {
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "", -1, objectId, 332, index, -1);
			}
			// A copy of the current list is taken, so only the entry at position index-1 changes
			// and the others keep their values.
			newlist = new ArrayList<NetworkSecurityPolicy>(networkAccessSecurityPolicies);
			me = new NetworkSecurityPolicy();
			me.decode(p);
			newlist.set(index - 1, me);
		}
		return newlist;
	}

	public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
		// No property of this object is a list, so add-list-element is refused for every id.
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);
	}

	public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
		// Refused for every id for the same reason as decodeAddListElement.
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);
	}

	/**
	 * Produces debug text only for identifier, name, type and description. Every other id gives
	 * "(unknown property)".
	 */
	public String tsProperty(int propid, int index) {
		switch (propid) {
			case BACnet.PROPID_OBJECT_IDENTIFIER: {
				return BACnetDebug.tsObjid(objectId);
			}
			case BACnet.PROPID_OBJECT_NAME: {
				return objectName;
			}
			case BACnet.PROPID_OBJECT_TYPE: {
				return "network-security";
			}
			case BACnet.PROPID_DESCRIPTION: {
				return desc;
			}
			default: {
				return "(unknown property)";
			}
		}
	}
	
	/**
	 * One key set: a revision, activation and expiration times, and the key identifiers, written
	 * inside context tags 0 to 3.
	 */
	private class BACnetSecurityKeySet {
		private int keyRevision;
		private BACnetDateTime activationTime = new BACnetDateTime();
		private BACnetDateTime expirationTime = new BACnetDateTime();
		private List<BACnetKeyIdentifier> keyIds = new ArrayList<BACnetKeyIdentifier>();
		
		public BACnetSecurityKeySet() {
		}
		
		public BACnetSecurityKeySet(int kr, BACnetDateTime activation, BACnetDateTime expiration, List<BACnetKeyIdentifier> keys) {
			keyRevision = kr;
			activationTime = activation;
			expirationTime = expiration;
			keyIds = new ArrayList<BACnetKeyIdentifier>(keys);
		}
		
		public void decode(BACnetPacket p) throws CommException {
			keyRevision = p.decodeUnsigned(0);
			p.decodeOpen(1);
			activationTime.decodeProperty(p.getAsnBuffer());
			p.decodeClose(1);
			p.decodeOpen(2);
			expirationTime.decodeProperty(p.getAsnBuffer());
			p.decodeClose(2);
			p.decodeOpen(3);
			// Key identifiers are read until closing tag 3 or the end of the packet. They are
			// appended to keyIds without clearing it first, and restore always decodes into a
			// newly built set.
			while (p.hasMore()  && !p.isClose(3)) {
				BACnetKeyIdentifier id = new BACnetKeyIdentifier();
				id.decode(p);
				keyIds.add(id);
			}
			p.decodeClose(3);
		}
		
		/**
		 * Writes the tags in the same order decode reads them, so a set that is encoded and then
		 * decoded comes back with the same values.
		 */
		public void encode(BACnetPacket p) throws CommException {
			p.encodeUnsigned(0,keyRevision);
			p.encodeOpen(1);
			activationTime.encodeProperty(p.getAsnBuffer());
			p.encodeClose(1);
			p.encodeOpen(2);
			expirationTime.encodeProperty(p.getAsnBuffer());
			p.encodeClose(2);
			p.encodeOpen(3);
			for (BACnetKeyIdentifier id : keyIds) {
				id.encode(p);
			}
			p.encodeClose(3);
		}
		
		/**
		 * Holds one algorithm and key id pair, written as context tags 0 and 1 inside the key
		 * set's tag 3.
		 */
		private class BACnetKeyIdentifier {
			private int algorithm;
			private int keyid;
			
			public BACnetKeyIdentifier() {
			}
			
			public BACnetKeyIdentifier(int a, int k) {
				algorithm = a;
				keyid = k;
			}
			
			public void encode(BACnetPacket p) throws CommException {
				p.encodeUnsigned(0, algorithm);
				p.encodeUnsigned(1, keyid);
			}
			
			public void decode(BACnetPacket p) throws CommException {
				algorithm = p.decodeUnsigned(0);
				keyid = p.decodeUnsigned(1);
			}
		}
	}
	
	/**
	 * One access-policy entry: an unsigned port id under context tag 0 and an enumerated security
	 * level under tag 1. The no-argument form gives the (0,0) default used when a count write
	 * resizes the array.
	 */
	private class NetworkSecurityPolicy {
		private int portId;
		private int securityLevel;
		
		public NetworkSecurityPolicy() {
			this(0,0);
		}
		
		public NetworkSecurityPolicy(int portId, int securityLevel) {
			this.portId = portId;
			this.securityLevel = securityLevel;
		}
		
		public int getPortId() {
			return portId;
		}
		
		public int getSecurityLevel() {
			return securityLevel;
		}
		
		public void encode(BACnetPacket p) throws CommException {
			p.encodeUnsigned(0,getPortId());
			p.encodeEnumerated(1,getSecurityLevel());
		}
		
		public void decode(BACnetPacket p) throws CommException {
			portId = p.decodeUnsigned(0);
			securityLevel = p.decodeEnumerated(1);
			
		}
	}
}
