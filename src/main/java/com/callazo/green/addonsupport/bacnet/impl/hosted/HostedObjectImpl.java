/*
 * Presents a hosted object's property set to the BACnet protocol layer. Property ids come from the
 * required and optional maps held by BACnetObjectPropertiesImpl, and each access fetches a hosted
 * property from the shared HostContext. Reads encode the current value into the packet's ASN
 * buffer. Writes decode a value, or a relinquish null, and pass it on with a priority.
 * AddListElement and RemoveListElement read the whole value, change a copy, and write it back at
 * priority 16. Encode and decode failures are turned into BACnet error, reject or abort exceptions
 * that can be returned over the network.
 */
package com.callazo.green.addonsupport.bacnet.impl.hosted;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.BACnetExceptionFactory;
import com.callazo.green.addonsupport.bacnet.impl.object.BACnetObjectPropertiesImpl;
import com.callazo.green.addonsupport.bacnet.impl.object.PropertyAccessSpecification;
import com.callazo.green.addonsupport.bacnet.impl.property.ArrayPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.BACnetHostDecoder;
import com.callazo.green.addonsupport.bacnet.impl.property.BACnetHostEncoder;
import com.callazo.green.addonsupport.bacnet.impl.property.BACnetHostedProperty;
import com.callazo.green.addonsupport.bacnet.impl.property.ListPropertyType;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.commbase.api.CommException;

import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class HostedObjectImpl implements IBACnetObjectAccessor, IBACnetObject {

    /**
     * Tag type the decoder reports for an encoded null. On a commandable property this means
     * relinquish rather than write.
     */
    private static final int TAG_TYPE_NULL = 0;

    /**
     * Source of the object identifier, type and name, and of the required and optional property
     * maps keyed by property id.
     */
    private final BACnetObjectPropertiesImpl properties;
    /**
     * Passed to every getHostedProperty call, which yields the live property object that is read
     * or written.
     */
    private final HostContext hostContext;

    /*===========================================================================================================*/
    /*
     *  constructor
     */
    public HostedObjectImpl(BACnetObjectPropertiesImpl properties, HostContext hostContext) {
        this.properties = properties;
        this.hostContext = hostContext;
        // check for valid instance number
        BACnetObjectType objectType = properties.getObjectType();
        // The check below uses a local copy of the instance, so the substitution for devices never
        // changes the stored identifier.
        int instance = properties.getObjectIdentifier().getInstance();

        // Only device objects may carry -1. Any other type with -1, for example an analog input,
        // fails the range check below.
        if (instance == -1 && objectType.getTypeNumber() == BACnetObjectTypes.device.getNumber()) {
            instance = 4194303; // unassigned device instance is treated as the maximum instance number
        }


        // The accepted range is 0 to 4194303 inclusive. Anything outside it rejects construction
        // before the object can be used.
        if (instance < 0 || instance > 4194303) throw new IllegalArgumentException("Instance number out of range.");
    }

    /*===========================================================================================================*/
    /*
     *  IBACnetObject interface implementation
     */


    public int getObjid() {
        BACnetObjectType objectType = properties.getObjectType();
        int instance = properties.getObjectIdentifier().getInstance();
        // Packs the type number and the stored instance into one integer. A device still holding
        // -1 is packed with -1, not with the 4194303 used by the constructor check.
        return new BACnetObjectIdentifier(objectType.getTypeNumber(), instance).getObjectId();
    }

    public String getName() {
        return properties.getObjectName().getValue();
    }

    public boolean supportsProperty(int propid) {

        // Both id arrays are rebuilt from the maps on every call, and each is scanned linearly.
        // The cost grows with the property count.
        for (int property : getRequiredPropids()) {
            if (propid == property)
                return true;
        }

        for (int property : getProprietaryAndOptionalPropids()) {
            if (property == propid)
                return true;
        }

        return false;
    }

    public int[] getAllPropids() {
        // Required ids come first, followed by every optional id, including ids that
        // getOptionalPropids would filter out.
        return BACnet.concatArrays(getRequiredPropids(), getProprietaryAndOptionalPropids());
    }

    public int[] getRequiredPropids() {
        return getIdArray(properties.getRequired());
    }

    public int[] getOptionalPropids() {
        // Boxes the optional ids so they can be streamed, then keeps only those for which
        // isAshraeReserved returns true.
        List<Integer> filteredList = Arrays.stream(ArrayUtils.toObject(properties.getOptional().keys()))
                .filter(aValue -> BACnetPropertyIdentifiers.isAshraeReserved(aValue))
                .collect(Collectors.toList());

        // Copies the filtered boxed list back into a primitive array, keeping the stream's order.
        int[] filteredPropertyIds = new int[filteredList.size()];
        int i = 0;
        for (int property : filteredList) {
            filteredPropertyIds[i++] = property;
        }

        return filteredPropertyIds;
    }

    public int[] getProprietaryAndOptionalPropids() {
        return getIdArray(properties.getOptional());
    }

    /**
     * Looks in the required map first, so it wins when an id appears in both maps. An id found in
     * neither raises unknown-property, which is how reads and writes of unsupported properties are
     * rejected.
     */
    private PropertyAccessSpecification<? extends BACnetAny> getPropertyAccessSpecification(int propid) throws BACnetErrorException {
        // first search in required list
        PropertyAccessSpecification<? extends BACnetAny> property = properties.getRequired().get(propid);
        // if not found, then look in optional
        if (property == null)
            property = properties.getOptional().get(propid);

        if (property == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "Property id not found");

        return property;
    }

    private <T extends BACnetAny> BACnetArray<T> toBACnetArray(BACnetAny value) throws BACnetErrorException {
        if (value instanceof BACnetArray) {
            @SuppressWarnings("unchecked")
            BACnetArray<T> array = (BACnetArray<T>) value;
            return array;
        }
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_OTHER, "Property is not a BACnetArray type");
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {

        // The hosted property and the encode type both come from the spec returned by forIndex, so
        // they refer to the same index selection.
        PropertyAccessSpecification<? extends BACnetAny> propertyAccess = getPropertyAccessSpecification(propid).forIndex(index);
        @SuppressWarnings("unchecked")
        BACnetHostedProperty<BACnetAny> property = (BACnetHostedProperty<BACnetAny>) propertyAccess.getHostedProperty(hostContext);

        // The value is read before any bytes are written. Exceptions from readValue propagate
        // unchanged, since only EncodeDecodeException is caught.
        BACnetAny value = property.readValue();

        BACnetHostEncoder encoder = new BACnetHostEncoder(p.getAsnBuffer());
        try {
            // The unchecked cast lets the encoder pair the wildcard-typed PropertyType with a
            // BACnetAny value.
            encoder.encode((PropertyType<BACnetAny>) propertyAccess.getType(), value);
        } catch (EncodeDecodeException e) {

            // The property/other class and code are used only when the cause is not already a
            // BACnet or addon-support exception.
            convertEncodeDecodeExceptionToBACnetException(e, BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_OTHER, "Encode exception");

        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        PropertyAccessSpecification<? extends BACnetAny> propertyAccess = getPropertyAccessSpecification(propid).forIndex(index);
        @SuppressWarnings("unchecked")
        BACnetHostedProperty<BACnetAny> property = (BACnetHostedProperty<BACnetAny>) propertyAccess.getHostedProperty(hostContext);

        final BACnetHostDecoder decoder = new BACnetHostDecoder(p.getAsnBuffer());

        // Any priority outside 1 to 16, for example 0 or 17, is treated as 16, the lowest BACnet
        // priority.
        if (priority < 1 || priority > 16)
            priority = 16;

        try {
            // Only commandable properties treat a leading null tag as a relinquish. On other
            // properties a null goes through decode like any other value.
            if (propertyAccess.isCommandable() && decoder.getNextTagType() == TAG_TYPE_NULL) {// relinquish

                // Consumes the null tag before relinquishing at the chosen priority. Nothing else
                // is decoded.
                decoder.nil();
                property.relinquishValue(priority);
                return;

            } else {// value to be decoded

                // Decodes with the type narrowed by forIndex, so an indexed write decodes a single
                // element type.
                final BACnetAny newValue = decoder.decode(propertyAccess.getType());
                property.writeValue(newValue, priority);
                return;
            }
        } catch (EncodeDecodeException e) {

            // Here the error class and code are taken from the EncodeDecodeException itself. They
            // apply only when its cause is not already a BACnet exception.
            convertEncodeDecodeExceptionToBACnetException(e, BACnetErrorException.getErrorClassEnum(e.getErrorClass().getId()), BACnetErrorException.getErrorCodeEnum(e.getErrorCode().getId()), "Decode exception");

        } catch (BACnetErrorException e) {
            // a write property request reports ERROR_NO_SPACE_TO_WRITE_PROPERTY instead of ERROR_NO_SPACE_TO_ADD_LIST_ELEMENT
            int errorReason = e.getReason();
            // Mirrors decodeAddListElement. The same exception object has its reason changed and
            // is rethrown, so its stack trace is kept.
            if (BACnetErrorException.getErrorCodeEnum(errorReason) == BACnetErrorException.ERROR_NO_SPACE_TO_ADD_LIST_ELEMENT) {
                e.updateReason(BACnetErrorException.ERROR_NO_SPACE_TO_WRITE_PROPERTY);
            }
            throw e;

        } catch (Exception e) {
            // Any other exception raised in the try block, runtime ones included, becomes
            // property/other and loses its own message.
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_OTHER, "Decoder exception");
        }

    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        try {
            // Shares its logic with remove. Only the space error is rewritten, the reverse of the
            // mapping in decodeProperty.
            decodeUpdateListElement(p, propid, index, UpdateListAction.ADD);
        } catch (BACnetErrorException e) {
            // an add list element request reports ERROR_NO_SPACE_TO_ADD_LIST_ELEMENT instead of ERROR_NO_SPACE_TO_WRITE_PROPERTY
            int errorReason = e.getReason();
            if (BACnetErrorException.getErrorCodeEnum(errorReason) == BACnetErrorException.ERROR_NO_SPACE_TO_WRITE_PROPERTY) {
                e.updateReason(BACnetErrorException.ERROR_NO_SPACE_TO_ADD_LIST_ELEMENT);
            }
            throw e;
        }
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        // Errors from a remove pass through unchanged.
        decodeUpdateListElement(p, propid, index, UpdateListAction.REMOVE);
    }

    private void decodeUpdateListElement(BACnetPacket p, int propid, int index, UpdateListAction action) throws CommException {

        // Unlike read and write, the spec is not narrowed with forIndex. The index is interpreted
        // here against the full definition type, and the result is written back at priority 16.
        PropertyAccessSpecification<? extends BACnetAny> propertyAccess = getPropertyAccessSpecification(propid);
        PropertyDefinition<? extends BACnetAny> propertyDefinition = propertyAccess.getDefinition();
        @SuppressWarnings("unchecked")
        BACnetHostedProperty<BACnetAny> property = (BACnetHostedProperty<BACnetAny>) propertyAccess.getHostedProperty(hostContext);

        // The whole current value is read, a changed copy is built, and the copy is written back
        // as a read-modify-write.
        BACnetAny originalValue = property.readValue();

        PropertyType<? extends BACnetAny> propertyType = propertyDefinition.getType();
        BACnetHostDecoder decoder = new BACnetHostDecoder(p.getAsnBuffer());
        BACnetAny newValue;

        // Decode - operate on different data types differently
        if ((propertyType instanceof ListPropertyType) && (index == -1)) {

            // A plain list is accepted only with index -1. A list given an index falls to the
            // final branch and gets not-an-array.
            newValue = updateListElement(originalValue, ((ListPropertyType<?>) propertyType).getBaseType(), decoder, action);

        } else if (propertyType instanceof ArrayPropertyType) {

            // Need to check what base data type is - if not list then throw an exception
            PropertyType<? extends BACnetAny> baseType = ((ArrayPropertyType<?>) propertyType).getBaseType();

            // An array whose elements are not lists, for example an array of unsigned values, is
            // rejected with services/property-is-not-a-list.
            if (!(baseType instanceof ListPropertyType)) {
                throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "Data type of the elements must be a List");
            }

            // Index 0 addresses the array length and -1 means no index, so neither can select a
            // list. The upper bound is checked later against the actual size.
            if (index == 0 || index == -1) // 0 and -1 are invalid
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "index 0 is not allowed");

            newValue = updateListElementInArray(originalValue, index, (ListPropertyType<?>) baseType, decoder, action);

        } else {

            // For a property that is neither a list nor an array, giving an index reports
            // not-an-array. Without an index it reports not-a-list.
            if (index != -1)
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "property must be Array of Lists to include index.");

            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "wrong property type for AddListElement");
        }

        // Update the new value in the property
        property.writeValue(newValue, 16);
    }

    /**
     * Decodes elements until the closing tag, then applies them to a new list. The original list
     * object is left untouched.
     */
    private <T extends BACnetAny> BACnetList<T> updateListElement(BACnetAny originalValue, PropertyType<T> baseType, BACnetHostDecoder decoder, UpdateListAction action) throws BACnetException {

        // Obtain the current value of the list
        if (!(originalValue instanceof BACnetList<?>)) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "Property is not a list");
        }

        // The unchecked cast assumes the stored elements match baseType. This matters for the
        // equality checks below.
        BACnetList<T> list = (BACnetList<T>) originalValue;

        // Decode the list of elements passed to update
        List<T> chgdElements = new ArrayList<>();
        // 1-based position of the element being decoded. It travels as additional data in errors,
        // so a failure on the third element reports 3.
        int firstFailedElement = 1;
        try {
            // An empty request decodes nothing, and the list is rewritten with the same contents.
            while (!decoder.isClose()) {
                T element = decoder.decode(baseType);
                chgdElements.add(element);
                firstFailedElement++;
            }
        } catch (EncodeDecodeException e) {
            convertEncodeDecodeExceptionToBACnetException(e, BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATA_ENCODING, "Decode exception", firstFailedElement);
        } catch (Exception e) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_OTHER, "Decoder exception", firstFailedElement);
        }

        // Add or remove elements from the list
        List<T> elements = new ArrayList<>(list);

        // Removal is all-or-nothing. Every element is checked first, so if the second of three is
        // missing, the update fails with position 2 and nothing is removed.
        if (action == UpdateListAction.REMOVE) {
            firstFailedElement = 1;
            for (T element : chgdElements) {
                if (!elements.contains(element)) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_LIST_ELEMENT_NOT_FOUND, "List element not found", firstFailedElement);
                }
                firstFailedElement++;
            }
            // Each requested element removes one equals-matching occurrence. A duplicate in the
            // request is skipped by the contains check.
            for (T element : chgdElements) {
                if (elements.contains(element)) {
                    elements.remove(element);
                }
            }
        } else {
            // Elements already present, including repeats within the same request, are skipped, so
            // adding an existing element succeeds with no change.
            for (T element : chgdElements) {
                if (!elements.contains(element)) {
                    elements.add(element);
                }
            }
        }

        // Existing order is kept, and new elements are appended in request order.
        return new BACnetList<>(elements);
    }


    private void convertEncodeDecodeExceptionToBACnetException(EncodeDecodeException e, BACnetErrorException.ErrorClass eclass, BACnetErrorException.ErrorCode ecode, String emsg) throws BACnetException {
        // Passes Optional.empty() as the additional data, so errors built here carry an empty
        // Optional instead of an element position.
        convertEncodeDecodeExceptionToBACnetException(e, eclass, ecode, emsg, Optional.empty());
    }

    /**
     * Converts the exception and cause into a BACnet exception that can be returned over the network
     * <p>
     * If the cause is null then an abort exception will be thrown
     * If the cause is a BACnet exception it will be thrown directly
     * If the cause is an addon-support exception it will be converted to the appropriate BACnet exception
     * If the cause is unhandled then a new exception constructed from the parameters will be thrown
     *
     * @param e          Encode Decode exception
     * @param additional Additional information to add to any exception thrown
     * @throws BACnetException Thrown BACnet exception
     */
    private void convertEncodeDecodeExceptionToBACnetException(EncodeDecodeException e, BACnetErrorException.ErrorClass eclass, BACnetErrorException.ErrorCode ecode, String emsg, Object additional) throws BACnetException {
        // The error and reject branches run before the general BACnetException branch. Only those
        // two receive the additional data.
        if (e.getCause() == null) {
            throw new BACnetAbortException(BACnetAbortException.ABORT_OTHER, e.getMessage());
        }
        if (e.getCause() instanceof BACnetErrorException) {
            ((BACnetErrorException) e.getCause()).setOptionalAdditionalData(additional);
            throw (BACnetErrorException) e.getCause();
        }
        if (e.getCause() instanceof BACnetRejectException) {
            ((BACnetRejectException) e.getCause()).setOptionalAdditionalData(additional);
            throw (BACnetRejectException) e.getCause();
        }
        if (e.getCause() instanceof BACnetException) {
            // Other protocol exceptions are rethrown without the additional data.
            throw (BACnetException) e.getCause();
        }
        if (e.getCause() instanceof com.callazo.green.addonsupport.bacnet.BACnetException) {
            // This is the addon-support BACnetException, a different class from the protocol one.
            // The factory translates it and attaches the additional data.
            throw BACnetExceptionFactory.convertException((com.callazo.green.addonsupport.bacnet.BACnetException) e.getCause(), additional);
        }
        // The fallback uses the class, code and message chosen by the caller.
        throw new BACnetErrorException(eclass, ecode, emsg, additional);
    }

    @SuppressWarnings("unchecked")
    private <T extends BACnetAny> BACnetAny updateListElementInArray(BACnetAny originalValue, int index, ListPropertyType<T> listPropertyType, BACnetHostDecoder decoder, UpdateListAction action) throws BACnetException {

        // Obtain the current value of the array
        if (!(originalValue instanceof BACnetArray<?>)) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_INVALID_DATATYPE,
                    "Property is not a BACnetArray type");
        }

        // BACnet array indexes are 1-based, so valid values run from 1 to size. For a size-3
        // array, 1 to 3 pass and 4 fails.
        BACnetArray<T> array = (BACnetArray<T>) originalValue;

        // Check if the index is valid
        if (!(index > 0 && index <= array.size()))
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                    "Invalid array index");


        // Obtain the elements of the array
        BACnetAny[] elements = new BACnetAny[array.size()];
        // Copies the elements into a new array so the original BACnetArray is not modified. Only
        // the addressed slot is replaced.
        for (int i = 0; i < array.size(); i++) {
            elements[i] = array.get(i);
        }

        //Update List Element
        PropertyType<T> baseOfListType = listPropertyType.getBaseType();
        // Converts the 1-based index to 0-based. updateListElement raises not-a-list if that
        // element is not a BACnetList.
        elements[index - 1] = updateListElement(elements[index - 1], baseOfListType, decoder, action);

        return new BACnetArray<>(Arrays.asList(elements));
    }

    @Override
    public String tsProperty(int propid, int index) {

        try {
            // The spec is not narrowed with forIndex here. The index is applied to the value that
            // was read.
            PropertyAccessSpecification<? extends BACnetAny> propertyAccess = getPropertyAccessSpecification(propid);
            @SuppressWarnings("unchecked")
            BACnetHostedProperty<BACnetAny> property = (BACnetHostedProperty<BACnetAny>) propertyAccess.getHostedProperty(hostContext);
            BACnetAny value = property.readValue();

            // Index -1, or a non-array value, returns the whole value's string.
            if ((value instanceof BACnetArray) && (index != -1)) {

                // For a 4-element array, index 0 yields a BACnetUnsigned of 4, the array length.
                if (index == 0)
                    value = new BACnetUnsigned(((BACnetArray<?>) value).size());
                else {
                    if (index > ((BACnetArray<?>) value).size())
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                                "Invalid array index");
                    // Converts the 1-based index: index 2 returns the element at position 1.
                    value = ((BACnetArray<BACnetAny>) value).get(index - 1);

                }
            }

            return value.toString();
        } catch (BACnetErrorException e) {
            // An unknown property or out-of-range index returns null instead of throwing. Other
            // exceptions still propagate.
            return null;
        }
    }

    @Override
    @NotNull
    public IBACnetObject getIBACnetObject() {
        return this; // we implement IBACnetObject
    }

    /*===========================================================================================================*/
    /*
     *  Utility methods
     */

    @NotNull
    public BACnetObjectIdentifier getObjectId() {
        return properties.getObjectIdentifier();
    }

    @NotNull
    public BACnetObjectType getObjectType() {
        return properties.getObjectType();
    }

    @NotNull
    public BACnetString getObjectName() {
        return properties.getObjectName();
    }

    @NotNull
    public BACnetArray<BACnetEnumerated> getPropertyList() {
        // Required ids are listed before optional ones. Unlike getOptionalPropids, every optional
        // id is included without filtering.
        List<BACnetEnumerated> ids = new ArrayList<>();
        for (int id : properties.getRequired().keys()) {
            ids.add(new BACnetEnumerated(id));
        }
        for (int id : properties.getOptional().keys()) {
            ids.add(new BACnetEnumerated(id));
        }
        return new BACnetArray<>(ids);
    }

    /*===========================================================================================================*/

    // these methods are for internal use only

    @NotNull
    private int[] getIdArray(TIntObjectHashMap<PropertyAccessSpecification<? extends BACnetAny>> propertyList) {
        return propertyList.keys();
    }

    /**
     * Chooses whether decoded elements are merged into a list or removed from it in
     * updateListElement.
     */
    private enum UpdateListAction {
        ADD, REMOVE
    }
}
