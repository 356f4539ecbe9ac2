/*
 * Base object that keeps every property as an Encodable in two insertion-ordered maps, required
 * and optional, and serves reads and writes by looking up the propid and delegating to that value.
 * The constructor registers the identifier, name, type, property list, description, profile and
 * tag properties; subclasses add theirs through addRequiredProperty and addOptionalProperty, which
 * also append the id to the property list unless isIncludedInPropertyList excludes it. Writes go
 * through the boolean decodeProperty, which checks writability unless forced, and restore forces
 * it. Saving and restoring of persisted properties are handed to an ObjectHelper built around this
 * object.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.objects.primitives.BACnetAny;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.commbase.api.CommException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class AbstractObject implements BACnetObjectEx, ISaveRestoreObject {
    /**
     * type and instance together give the object identifier and the prefix used by loadProperties
     * and toString.
     */
    protected BACnetObjectsSupported type;
    protected ObjectHelper oh;
    protected int instance;

    /**
     * These field initializers run before the constructor body, so the constructor can put these
     * instances into the maps; the getters below reach the same instances through the maps.
     */
    protected BACnetObjId objectIdentifier = new BACnetObjId();
    protected BACnetCharStr objectName = new BACnetCharStr(-1, true);
    protected BACnetCharStr description = new BACnetCharStr(-1, true);
    /**
     * Grows by one entry for each listed id as properties are added.
     */
    protected BACnetArray<BACnetEnum> propertyList = new BACnetArray<BACnetEnum>(-1, false, 0, BACnetEnum::new);
    private Map<Integer, Encodable> requiredProperties = new LinkedHashMap<Integer, Encodable>();
    private Map<Integer, Encodable> optionalProperties = new LinkedHashMap<Integer, Encodable>();


    /*
     * This constructor will set values within the object and add those elements to the required / optional property maps.
     * Also add the Property IDs to the property list when applicable.
     *
     */
    public AbstractObject(int instance, BACnetObjectsSupported type) {
        this.instance = instance;
        this.type = type;

        // objectType and the two profile strings are held only in the maps; getProfileName and
        // getProfileLocation reach them by propid.
        BACnetEnum objectType = new BACnetEnum(-1, false);
        BACnetCharStr profileName = new BACnetCharStr();
        BACnetCharStr profileLocation = new BACnetCharStr();

        // Required properties
        objectIdentifier.setValue(BACnet.makeObjid(type.getObjectType(), instance));
        objectType.setValue(type.getObjectType());

        oh = new ObjectHelper(this, type.getShortName(), instance);

        // Propids 75, 77, 79 and 371 are stored, but isIncludedInPropertyList keeps them out of
        // the property list itself.
        addRequiredProperty(75, objectIdentifier);
        addRequiredProperty(77, objectName);
        addRequiredProperty(79, objectType);
        addRequiredProperty(371, propertyList);

        // Optional properties
        addOptionalProperty(28, description);
        addOptionalProperty(168, profileName);
        addOptionalProperty(485, profileLocation);

        // Each tag element is created by this factory as a two-member sequence: a character string
        // and an any value.
        addOptionalProperty(486, new BACnetArray<BACnetSequence>(-1, true, 1, () -> new BACnetSequence(-1, true, new Encodable[]{
                new BACnetCharStr(0, true),
                new BACnetAny(-1, true),
        })));
    }

    /**
     * Registers the properties of the object type beyond the common ones the constructor adds;
     * the object classes override it and call it from their constructors.
     */
    public void addAllProperties() {
    }

    public BACnetObjId getObjectIdentifier() {
        return (BACnetObjId) getEncodableProperty(75);
    }

    public BACnetCharStr getObjectName() {
        return (BACnetCharStr) getEncodableProperty(77);
    }

    public BACnetCharStr getDescription() {
        return (BACnetCharStr) getEncodableProperty(28);
    }

    public BACnetCharStr getProfileName() {
        return (BACnetCharStr) getEncodableProperty(168);
    }

    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr) getEncodableProperty(485);
    }

    public BACnetArray getPropertyList() {
        return (BACnetArray) getEncodableProperty(371);
    }

    public BACnetArray getTags() {
        return (BACnetArray) getEncodableProperty(486);
    }

    /**
     * A repeated id replaces the map entry but appends another property list item, so each id
     * should be added once.
     */
    public void addRequiredProperty(int id, Encodable property) {
        requiredProperties.put(id, property);
        if (isIncludedInPropertyList(id)) {
            propertyList.createItem().setValue(id);
        }
    }

    /**
     * Subclasses may override this to hide further ids from the property list; the map entry is
     * kept either way.
     */
    protected boolean isIncludedInPropertyList(int id) {
        return id != 77 &&
                id != 79 &&
                id != 75 &&
                id != 371;
    }

    public void addOptionalProperty(int id, Encodable property) {
        optionalProperties.put(id, property);
        if (isIncludedInPropertyList(id)) {
            propertyList.createItem().setValue(id);
        }
    }

    /**
     * Required properties take precedence when an id is in both maps; null means the object has no
     * such property.
     */
    public Encodable getEncodableProperty(int propid) {
        Encodable encodable = requiredProperties.get(propid);
        if (encodable == null) {
            encodable = optionalProperties.get(propid);
        }
        return encodable;
    }

    @Override
    public void saveObject(Properties props) {
        oh.saveObjectHelper(props);
    }

    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }

    /**
     * Restores one saved value as a whole property (index -1) with forceWrite, so read-only
     * properties can be restored too.
     */
    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        try {
            decodeProperty(pkt, pid, -1, true);
        }
        catch (CommException e) {
            // Failures for the identifier, type and priority array are dropped silently;
            // write-access-denied is logged as read-only, other BACnet errors pass without output,
            // and any other CommException is logged with its message. Nothing is rethrown.
            switch (pid) {
                case BACnet.PROPID_OBJECT_IDENTIFIER:
                case BACnet.PROPID_OBJECT_TYPE:
                case BACnet.PROPID_PRIORITY_ARRAY:
                    // restore failures for these properties are ignored
                    break;
                default:
                    if (e instanceof BACnetErrorException) {
                        int errorCode = ((BACnetErrorException) e).getErrorCode();
                        if (errorCode == BACnetErrorException.ERROR_WRITE_ACCESS_DENIED.getValue()) {
                            // this just occurred because this property is not writable.
                            System.out.println(objectIdentifier + " Property " + pid + " not restored - read-only.");
                        }
                    }
                    else {
                        System.out.println(objectIdentifier + " Property " + pid + " not able to be restored. " + e.getMessage());
                    }
            }
        }
    }

    @Override
    public void loadProperties(Properties p) {
        // For short name X and instance 3 the key is X.3.name; a missing or empty value leaves the
        // current name.
        String propertyName = type.getShortName() + '.' + instance + '.' + "name";
        String propertyValue = p.getProperty(propertyName, "");
        if (!propertyValue.isEmpty()) {
            objectName.setValue(propertyValue);
        }
    }

    @Override
    public int getObjid() {
        return objectIdentifier.getValue();
    }

    @Override
    public String getName() {
        return objectName.getValue();
    }

    /**
     * Required ids come first, then optional ones, each in the order they were added.
     */
    @Override
    public int[] getAllPropids() {
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    @Override
    public int[] getRequiredPropids() {
        return listToArray(requiredProperties.keySet());
    }

    @Override
    public int[] getOptionalPropids() {
        return listToArray(optionalProperties.keySet());
    }

    /**
     * Unboxes the set into an int array in iteration order, so LinkedHashMap keys keep their
     * insertion order.
     */
    private int[] listToArray(Set<Integer> ints) {
        int[] propids = new int[ints.size()];
        int i = 0;
        for (Integer s : ints) {
            propids[i] = s;
            i++;
        }
        return propids;
    }

    /**
     * Encodes the whole value for index -1 or one array element otherwise; an unknown propid or an
     * index on a non-array value raises a BACnet property error.
     */
    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {

        try {
            Encodable encodable = getEncodableProperty(propid);

            if (encodable == null) {
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                        null, -1, objectIdentifier.getValue(), propid, index, -1);
            }

            if (index != -1) {
                if (encodable instanceof BACnetArray) {
                    ((BACnetArray) encodable).encodeIndex(index, p.getAsnBuffer());
                } else {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                            null, -1, objectIdentifier.getValue(), propid, index, -1);
                }
            } else {
                encodable.encodeProperty(p.getAsnBuffer());
            }

        } catch (Throwable e) {
            // Every failure is printed before being rethrown; Java's precise rethrow allows this
            // Throwable catch because the try block can only throw CommException or unchecked
            // exceptions.
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Network writes never force: priority is ignored and read-only values are refused.
     */
    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        decodeProperty(p,propid, index, false);
    }

    /**
     * Checks run in order: unknown property, writability unless forceWrite, then the array index;
     * the value changes only after all pass.
     */
    public void decodeProperty(BACnetPacket p, int propid, int index, boolean forceWrite) throws CommException {
        Encodable encodable = getEncodableProperty(propid);

        if (encodable == null) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                    null, -1, objectIdentifier.getValue(), propid, index, -1);
        }

        if (!encodable.isWritable() && !forceWrite) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                    null, -1, objectIdentifier.getValue(), propid, index, -1);
        }

        if (index != -1) {
            if (encodable instanceof BACnetArray) {
                ((BACnetArray) encodable).decodeIndex(index, p.getAsnBuffer());
            } else {
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                        null, -1, objectIdentifier.getValue(), propid, index, -1);
            }
        } else {
            encodable.decodeProperty(p.getAsnBuffer());
        }
    }

    /**
     * Properties here are not lists, so add-list-element and remove-list-element requests are
     * always refused with a services error.
     */
    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, objectIdentifier.getValue(), propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, objectIdentifier.getValue(), propid, index, -1);
    }

    @Override
    public String tsProperty(int propid, int index) {
        switch (propid) {
            case BACnet.PROPID_DESCRIPTION: return description.getValue();
            case BACnet.PROPID_OBJECT_IDENTIFIER: return BACnetDebug.tsObjid(objectIdentifier.getValue());
            case BACnet.PROPID_OBJECT_NAME: return objectName.getValue();
            case BACnet.PROPID_OBJECT_TYPE: return type.getShortName();
            // Other ids show the Encodable's string form, or null when the object has no such
            // property.
            default: return "(unknown property):" + getEncodableProperty(propid);
        }
    }

    @Override
    public String toString() {
        // For example short name X and instance 3 give X:3.
        return type.getShortName() + ":" + instance;
    }
}
