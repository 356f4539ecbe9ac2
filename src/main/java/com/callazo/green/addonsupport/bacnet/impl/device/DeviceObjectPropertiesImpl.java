/*
 * Exposes a BACnet device object's standard properties through the add-on API. It pairs a local
 * property store (defaultProperties) with a protocol-layer device (backingDevice). Each
 * constructor fills both fields and then registers every property with the parent class via
 * setupProperties, giving it a getter that reads the local store or queries the backing device.
 * Public getters return the parent's hosted value when one exists and otherwise fall back to those
 * same getters. Public setters write to the parent at a fixed priority and then update the local
 * store, so the fallback stays in step. Address bindings, object list, and supported object types
 * and services are rebuilt from the backing device on each internal read.
 */
package com.callazo.green.addonsupport.bacnet.impl.device;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.object.DeviceObjectDefinition;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddressBinding;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.object.BACnetObjectPropertiesImpl;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.object.CommonPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceProperties;
import com.callazo.green.comm.bacnet.protocol.BACnetMinDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.IBACnetDeviceProperties;
import com.callazo.green.comm.connection.NonActiveDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Virtual BACnet device object properties.
 */
public class DeviceObjectPropertiesImpl extends BACnetObjectPropertiesImpl implements DeviceObjectProperties {

    // Public vendor ID used for the non-active device
    private static final int ALC_VENDORID = 24;

    /**
     * Local store of fallback values: the *Default getters read it and the setters write it, so it
     * answers for any property the parent does not host.
     */
    private final IBACnetDeviceProperties defaultProperties;
    /**
     * Protocol-layer device that supplies the live values: address bindings, local object ids,
     * supported object types and services, and object counts.
     */
    private final BACnetDevice backingDevice;

    /**
     * Instance number and name shared by the parent object, the local store and the
     * NonActiveDevice, so all three describe the same device.
     */
    private static final int NonActive_Instance = 0;

    private static final String nonActive_Name = "non-active-device";

    /**
     * Creates the properties of a non-active device.
     */
    public DeviceObjectPropertiesImpl() {

        // Device type with instance 0 and the fixed name; these must match the values given to
        // defaultProperties and the NonActiveDevice just below.
        super(BACnetObjectTypes.device, NonActive_Instance, nonActive_Name);

        this.defaultProperties = new BACnetDeviceProperties(NonActive_Instance, nonActive_Name, ALC_VENDORID);
        // The binding table gets the same instance 0 and null as its second argument; the live
        // address-binding property is built from whatever this table returns.
        backingDevice = new NonActiveDevice(NonActive_Instance, nonActive_Name, new AddressBindingTable(NonActive_Instance, null));

        // Setup back end values
        setupProperties();
    }

    /**
     * Creates the properties of a device backed by a minimal device spec.
     */
    public DeviceObjectPropertiesImpl(int instance, @NotNull String name, int vendorID) {
        // The parent is registered with the caller's instance and name; the same pair goes to
        // defaultProperties, so fallback values describe this object.
        super(BACnetObjectTypes.device, instance, name);

        this.defaultProperties = new BACnetDeviceProperties(instance, name, vendorID);
        // The backing device sees this object's values only through ConversionProperties wrapped
        // around this, not through defaultProperties directly.
        final IBACnetDeviceProperties conversionProperties = new ConversionProperties(this);
        // Unlike the non-active case, this binding table is built from the single CONFIG_AS_ROUTER
        // flag rather than an instance number.
        backingDevice = new BACnetMinDeviceSpec(instance, conversionProperties, new AddressBindingTable(CONFIG_AS_ROUTER));

        // Setup back end values
        setupProperties();
    }

    /**
     * Passed to the AddressBindingTable in the second constructor; being static, it is already set
     * when the constructor runs, even though it is declared after it.
     */
    private final static boolean CONFIG_AS_ROUTER = true;


    /**
     * Must run after defaultProperties and backingDevice are assigned, because the segmentation
     * check below reads defaultProperties through the hosted-property fallback. Each registered
     * supplier also dereferences those fields when it is called.
     */
    private void setupProperties() {

        // Required properties.
        requiredProperty(DeviceObjectDefinition.apduTimeout, this::getApduTimeoutDefault);
        requiredProperty(DeviceObjectDefinition.applicationSoftwareVersion, this::getApplicationSoftwareVersionDefault);
        requiredProperty(DeviceObjectDefinition.databaseRevision, this::getDatabaseRevisionDefault);
        // Address bindings, object list, object types and services use *Internal suppliers, so
        // every read reflects the backing device's current state rather than a stored copy.
        requiredProperty(DeviceObjectDefinition.deviceAddressBinding, this::getDeviceAddressBindingInternal);
        requiredProperty(DeviceObjectDefinition.firmwareRevision, this::getFirmwareRevisionDefault);
        requiredProperty(DeviceObjectDefinition.maxAPDULengthAccepted, this::getApduLengthAcceptedDefault);
        requiredProperty(DeviceObjectDefinition.modelName, this::getModelNameDefault);
        requiredProperty(DeviceObjectDefinition.numberOfAPDURetries, this::getApduRetriesDefault);
        // Object list is the only property registered as an array property, so array-index reads
        // can apply to it.
        requiredArrayProperty(DeviceObjectDefinition.objectList, this::getObjectListInternal);
        requiredProperty(DeviceObjectDefinition.protocolObjectTypesSupported, this::getObjectTypesSupportedInternal);
        requiredProperty(DeviceObjectDefinition.protocolRevision, this::getProtocolRevisionDefault);
        requiredProperty(DeviceObjectDefinition.protocolServiceSupported, this::getServiceSupportedInternal);
        requiredProperty(DeviceObjectDefinition.protocolVersion, this::getProtocolVersionDefault);
        // Segmentation support is registered before the check below reads it, so that read can
        // find a hosted value if the parent reports one; otherwise it falls back to
        // defaultProperties.
        requiredProperty(DeviceObjectDefinition.segmentationSupported, this::getSegmentationSupportedDefault);
        requiredProperty(DeviceObjectDefinition.systemStatus, this::getSystemStatusDefault);
        requiredProperty(DeviceObjectDefinition.vendorIdentifier, this::getVendorIdentifierDefault);
        requiredProperty(DeviceObjectDefinition.vendorName, this::getVendorNameDefault);

        // Standard optional properties
        optionalProperty(CommonPropertyDefinitions.description, this::getDescriptionDefault);

        // Make these optional if Segmentation Supported is not None
        if (getSegmentationSupported().asInt() != 3) { // None
            // Both segment properties are registered only when segmentation is supported, so a
            // device reporting value 3 never exposes max segments accepted or APDU segment
            // timeout.
            optionalProperty(DeviceObjectDefinition.maxSegmentsAccepted, this::getMaxSegmentsAcceptedDefault);
            optionalProperty(DeviceObjectDefinition.apduSegmentTimeout, this::getApduSegmentTimeoutDefault);
        }

        // Optional properties
        optionalProperty(DeviceObjectDefinition.serialNumber, this::getSerialNumberDefault);
    }

    // BACnetExposeXXX methods switch individual properties between read-only and writable exposure.
    void setBACnetExposeApduTimeout(boolean expose) {
        // Re-registers the property on each call: true attaches setApduTimeoutDefault as the
        // writer, and false re-registers it read-only. The setter writes defaultProperties, not a
        // separate store.
        if (expose)
            requiredWritableProperty(DeviceObjectDefinition.apduTimeout, this::getApduTimeoutDefault, this::setApduTimeoutDefault);
        else
            requiredProperty(DeviceObjectDefinition.apduTimeout, this::getApduTimeoutDefault);
    }

    /**
     * Same pattern as above for the APDU retry count: writes through the network land in
     * defaultProperties via setApduRetriesDefault.
     */
    void setBACnetExposeNumberOfApduRetries(boolean expose) {
        if (expose)
            requiredWritableProperty(DeviceObjectDefinition.numberOfAPDURetries, this::getApduRetriesDefault, this::setApduRetriesDefault);
        else
            requiredProperty(DeviceObjectDefinition.numberOfAPDURetries, this::getApduRetriesDefault);
    }

    /**
     * Toggles network writability of the description; a network write goes through
     * setDescriptionDefault into the local store.
     */
    void setBACnetExposeDescription(boolean expose) {
        if (expose)
            optionalWritableProperty(CommonPropertyDefinitions.description, this::getDescriptionDefault, this::setDescriptionDefault);
        else
            optionalProperty(CommonPropertyDefinitions.description, this::getDescriptionDefault);
    }

    /**
     * Registering this property here adds it even if setupProperties skipped it because
     * segmentation is not supported.
     */
    void setBACnetExposeApduSegmentTimeout(boolean expose) {
        if (expose)
            optionalWritableProperty(DeviceObjectDefinition.apduSegmentTimeout, this::getApduSegmentTimeoutDefault, this::setApduSegmentTimeoutDefault);
        else
            optionalProperty(DeviceObjectDefinition.apduSegmentTimeout, this::getApduSegmentTimeoutDefault);
    }

    @Deprecated
    public BACnetDevice getDevice() {
        // Gives callers the raw backing device: the NonActiveDevice or BACnetMinDeviceSpec chosen
        // by the constructor.
        return backingDevice;
    }

    // Default values (held in the local device properties)

    @NotNull
    private BACnetUnsigned getApduTimeoutDefault() {
        // Each *Default getter wraps the current local-store value in a new BACnet data object on
        // every call, so later setter changes show up on the next read.
        return new BACnetUnsigned(defaultProperties.getApduTimeout());
    }

    private void setApduTimeoutDefault(BACnetUnsigned timeout) {
        // Unwraps to a plain int before storing; the *Default setters are also the writers
        // attached by the expose toggles.
        defaultProperties.setApduTimeout(timeout.asInt());
    }

    @NotNull
    private BACnetUnsigned getApduSegmentTimeoutDefault() {
        return new BACnetUnsigned(defaultProperties.getApduSegmentTimeout());
    }

    private void setApduSegmentTimeoutDefault(BACnetUnsigned timeout) {
        defaultProperties.setApduSegmentTimeout(timeout.asInt());
    }

    @NotNull
    private BACnetUnsigned getDatabaseRevisionDefault() {
        return new BACnetUnsigned(defaultProperties.getDatabaseRevision());
    }

    @NotNull
    private BACnetString getFirmwareRevisionDefault() {
        return new BACnetString(defaultProperties.getFirmwareRevision());
    }

    @NotNull
    private BACnetUnsigned getApduLengthAcceptedDefault() {
        return new BACnetUnsigned(defaultProperties.getMaxApdu());
    }

    @NotNull
    private BACnetString getModelNameDefault() {
        return new BACnetString(defaultProperties.getModelName());
    }

    @NotNull
    private BACnetUnsigned getApduRetriesDefault() {
        return new BACnetUnsigned(defaultProperties.getNumberOfApduRetries());
    }

    private void setApduRetriesDefault(BACnetUnsigned retries) {
        defaultProperties.setNumberOfApduRetries(retries.asInt());
    }

    @NotNull
    private BACnetString getApplicationSoftwareVersionDefault() {
        return new BACnetString(defaultProperties.getSoftwareVersion());
    }

    @NotNull
    private BACnetString getDescriptionDefault() {
        return new BACnetString(defaultProperties.getDescription());
    }

    private void setDescriptionDefault(BACnetString desc) {
        // Stores the raw string value from the BACnet string.
        defaultProperties.setDesc(desc.getValue());
    }

    @NotNull
    private BACnetEnumerated getSystemStatusDefault() {
        // Device status is returned as an enumerated value taken directly from the local store's
        // int.
        return new BACnetEnumerated(defaultProperties.getDeviceStatus());
    }

    @NotNull
    private BACnetUnsigned getVendorIdentifierDefault() {
        return new BACnetUnsigned(defaultProperties.getPublicVendorIdentifier());
    }

    @NotNull
    private BACnetString getVendorNameDefault() {
        return new BACnetString(defaultProperties.getVendorName());
    }

    @NotNull
    private BACnetUnsigned getProtocolVersionDefault() {
        return new BACnetUnsigned(defaultProperties.getProtocolVersion());
    }

    @NotNull
    private BACnetEnumerated getSegmentationSupportedDefault() {
        // Returns the enumerated value that setupProperties compares with 3 when deciding whether
        // to register the segment properties.
        return new BACnetEnumerated(defaultProperties.getSegmentationSupported());
    }

    @NotNull
    private BACnetUnsigned getProtocolRevisionDefault() {
        return new BACnetUnsigned(defaultProperties.getProtocolRevision());
    }

    @NotNull
    private BACnetUnsigned getMaxSegmentsAcceptedDefault() {
        return new BACnetUnsigned(defaultProperties.getMaxSegments());
    }

    @NotNull
    private BACnetString getSerialNumberDefault() {
        return new BACnetString(defaultProperties.getSerialNumber());
    }


    // Internal values (queried from the backing device)

    @NotNull
    private BACnetList<BACnetAddressBinding> getDeviceAddressBindingInternal() {
        // A new list is built on each call; an empty binding table yields an empty BACnetList.
        List<BACnetAddressBinding> newbindinglist = new ArrayList<>();
        // Protocol-layer bindings use a different BACnetAddressBinding class, which is why the
        // fully qualified name is needed here.
        List<com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding> bindings = backingDevice.getAddressBindingTable().getAddressBindings();
        for (com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding binding : bindings) {
            // Each protocol binding becomes an API binding: its device id becomes an object
            // identifier, and its network number and MAC bytes become a BACnetAddress.
            BACnetAddressBinding newBinding = new BACnetAddressBinding(
                    new BACnetObjectIdentifier(binding.getDevid()),
                    new BACnetAddress(
                            new BACnetUnsigned(binding.getAddress().getNetwork()),
                            new BACnetOctetString(binding.getAddress().getMacAddress())
                    )
            );
            newbindinglist.add(newBinding);
        }

        return new BACnetList<>(newbindinglist);
    }

    @NotNull
    private BACnetArray<BACnetObjectIdentifier> getObjectListInternal() {
        List<BACnetObjectIdentifier> objectList = new ArrayList<>();
        // Object ids come from the backing device as packed ints; each becomes one identifier, in
        // the same order.
        List<Integer> objectIds = backingDevice.getLocalObjectIdsInts();
        for (Integer oid : objectIds) {
            objectList.add(new BACnetObjectIdentifier(oid.intValue()));
        }

        return new BACnetArray<>(objectList);
    }

    @NotNull
    private BACnetBitString getObjectTypesSupportedInternal() {
        // The backing device reports support as a string of flag characters; see
        // convertStringToBitString for the mapping.
        String objectsSupported = backingDevice.getObjectsSupported();
        return convertStringToBitString(objectsSupported);
    }

    @NotNull
    private BACnetBitString getServiceSupportedInternal() {
        String serviceSupported = backingDevice.getServicesSupported();
        return convertStringToBitString(serviceSupported);
    }

    // Get methods that return the hosted value from the parent class (getPropertyValue) or else the default value

    private <T extends BACnetAny> T getHostedPropertyHelper(PropertyDefinition<T> definition, Supplier<T> defaultGetter) {
        // The parent value wins only when the parent hosts the property and the read succeeds.
        // Either BACnetException type falls through to the supplier, so callers never see these
        // exceptions.
        try {
            if (hasHostedProperty(definition.getIdentifier())) {
                return getPropertyValue(definition);
            }
        } catch (BACnetException ignored) {
        } catch (com.callazo.green.comm.bacnet.protocol.BACnetException ignored) {
        }
        // Reached when the property is not hosted or the hosted read threw. For the *Internal
        // suppliers, this means a live query of the backing device.
        return defaultGetter.get();
    }

    @NotNull
    @Override
    public BACnetUnsigned getApduTimeout() {
        // Every public getter below follows this pattern: hosted value first, then the same
        // supplier that setupProperties registered for that property.
        return getHostedPropertyHelper(DeviceObjectDefinition.apduTimeout, this::getApduTimeoutDefault);
    }

    @NotNull
    @Override
    public BACnetUnsigned getApduSegmentTimeout() {
        return getHostedPropertyHelper(DeviceObjectDefinition.apduSegmentTimeout, this::getApduSegmentTimeoutDefault);
    }

    @NotNull
    @Override
    public BACnetString getApplicationSoftwareVersion() {
        return getHostedPropertyHelper(DeviceObjectDefinition.applicationSoftwareVersion, this::getApplicationSoftwareVersionDefault);
    }

    @NotNull
    @Override
    public BACnetUnsigned getDatabaseRevision() {
        return getHostedPropertyHelper(DeviceObjectDefinition.databaseRevision, this::getDatabaseRevisionDefault);
    }

    @NotNull
    @Override
    public BACnetString getFirmwareRevision() {
        return getHostedPropertyHelper(DeviceObjectDefinition.firmwareRevision, this::getFirmwareRevisionDefault);
    }

    @NotNull
    @Override
    public BACnetUnsigned getApduLengthAccepted() {
        return getHostedPropertyHelper(DeviceObjectDefinition.maxAPDULengthAccepted, this::getApduLengthAcceptedDefault);
    }

    @NotNull
    @Override
    public BACnetString getModelName() {
        return getHostedPropertyHelper(DeviceObjectDefinition.modelName, this::getModelNameDefault);
    }

    @NotNull
    @Override
    public BACnetUnsigned getApduRetries() {
        return getHostedPropertyHelper(DeviceObjectDefinition.numberOfAPDURetries, this::getApduRetriesDefault);
    }

    @NotNull
    @Override
    public BACnetArray<BACnetObjectIdentifier> getObjectList() {
        // If the parent does not host the object list, this returns the backing device's current
        // local ids rather than a cached list.
        return getHostedPropertyHelper(DeviceObjectDefinition.objectList, this::getObjectListInternal);
    }

    @NotNull
    @Override
    public BACnetBitString getObjectTypesSupported() {
        return getHostedPropertyHelper(DeviceObjectDefinition.protocolObjectTypesSupported, this::getObjectTypesSupportedInternal);
    }

    @NotNull
    @Override
    public BACnetUnsigned getProtocolRevision() {
        return getHostedPropertyHelper(DeviceObjectDefinition.protocolRevision, this::getProtocolRevisionDefault);
    }

    @NotNull
    @Override
    public BACnetBitString getServiceSupported() {
        return getHostedPropertyHelper(DeviceObjectDefinition.protocolServiceSupported, this::getServiceSupportedInternal);
    }

    @NotNull
    @Override
    public BACnetUnsigned getProtocolVersion() {
        return getHostedPropertyHelper(DeviceObjectDefinition.protocolVersion, this::getProtocolVersionDefault);
    }

    @NotNull
    @Override
    public BACnetEnumerated getSegmentationSupported() {
        // This is the getter setupProperties calls during construction, so it needs
        // defaultProperties to be assigned by then.
        return getHostedPropertyHelper(DeviceObjectDefinition.segmentationSupported, this::getSegmentationSupportedDefault);
    }

    @NotNull
    @Override
    public BACnetEnumerated getSystemStatus() {
        return getHostedPropertyHelper(DeviceObjectDefinition.systemStatus, this::getSystemStatusDefault);
    }

    @NotNull
    @Override
    public BACnetUnsigned getVendorIdentifier() {
        return getHostedPropertyHelper(DeviceObjectDefinition.vendorIdentifier, this::getVendorIdentifierDefault);
    }

    @NotNull
    @Override
    public BACnetString getVendorName() {
        return getHostedPropertyHelper(DeviceObjectDefinition.vendorName, this::getVendorNameDefault);
    }

    @NotNull
    @Override
    public BACnetString getDescription() {
        return getHostedPropertyHelper(DeviceObjectDefinition.description, this::getDescriptionDefault);
    }

    @NotNull
    @Override
    public BACnetUnsigned getMaxSegmentsAccepted() {
        return getHostedPropertyHelper(DeviceObjectDefinition.maxSegmentsAccepted, this::getMaxSegmentsAcceptedDefault);
    }

    @NotNull
    @Override
    public BACnetList<BACnetAddressBinding> getDeviceAddressBinding() {
        // Without a hosted value, the list is rebuilt from the backing device's binding table on
        // each call.
        return getHostedPropertyHelper(DeviceObjectDefinition.deviceAddressBinding, this::getDeviceAddressBindingInternal);
    }

    @NotNull
    @Override
    public BACnetString getSerialNumber() {
        return getHostedPropertyHelper(DeviceObjectDefinition.serialNumber, this::getSerialNumberDefault);
    }

    /**
     * Priority used for every hosted write made by setHostedPropertyHelper; nothing in this class
     * reassigns it.
     */
    private int priority = 1;

    /**
     * Writes the value into the parent at the current priority. A BACnetException is dropped here,
     * so the caller goes on to update the local store either way.
     */
    private <T extends BACnetAny> void setHostedPropertyHelper(PropertyDefinition<T> definition, T value) {
        try {
            setPropertyValue(definition, value, priority);
        } catch (BACnetException e) {
        }
    }

    @Override
    public void setApduTimeout(BACnetUnsigned timeout) {
        // Each public setter writes the hosted value first and then the local store. Getters
        // return the new value whether or not the parent hosts the property.
        setHostedPropertyHelper(DeviceObjectDefinition.apduTimeout, timeout);
        setApduTimeoutDefault(timeout);
    }

    @Override
    public void setApduRetries(BACnetUnsigned retries) {
        setHostedPropertyHelper(DeviceObjectDefinition.numberOfAPDURetries, retries);
        setApduRetriesDefault(retries);
    }

    @Override
    public void setDescription(BACnetString desc) {
        setHostedPropertyHelper(DeviceObjectDefinition.description, desc);
        setDescriptionDefault(desc);
    }

    @Override
    public void setVendorName(BACnetString vendorName) {
        setHostedPropertyHelper(DeviceObjectDefinition.vendorName, vendorName);
        // Setters without a private *Default writer update defaultProperties directly, unwrapping
        // the BACnet value to the store's plain type.
        defaultProperties.setVendorName(vendorName.getValue());
    }

    @Override
    public void setSegmentationSupported(BACnetEnumerated supported) {
        setHostedPropertyHelper(DeviceObjectDefinition.segmentationSupported, supported);
        // Changing segmentation support here does not add or remove the segment properties; that
        // choice was made once in setupProperties and by setBACnetExposeApduSegmentTimeout.
        defaultProperties.setSegmentationSupported(supported.asInt());
    }

    @Override
    public void setProtocolRevision(BACnetUnsigned revision) {
        setHostedPropertyHelper(DeviceObjectDefinition.protocolRevision, revision);
        defaultProperties.setProtocolRevision(revision.asInt());
    }

    @Override
    public void setModelName(BACnetString modelName) {
        setHostedPropertyHelper(DeviceObjectDefinition.modelName, modelName);
        defaultProperties.setModelName(modelName.getValue());
    }

    @Override
    public void setFirmwareRevision(BACnetString firmwareRevision) {
        setHostedPropertyHelper(DeviceObjectDefinition.firmwareRevision, firmwareRevision);
        defaultProperties.setFirmwareRevision(firmwareRevision.getValue());
    }

    @Override
    public void setDatabaseRevision(BACnetUnsigned revision) {
        setHostedPropertyHelper(DeviceObjectDefinition.databaseRevision, revision);
        defaultProperties.setDatabaseRevision(revision.asInt());
    }

    @Override
    public void setApduLengthAccepted(BACnetUnsigned apduLength) {
        setHostedPropertyHelper(DeviceObjectDefinition.maxAPDULengthAccepted, apduLength);
        // The local store takes a short. For example, 1476 is stored as is, but a value above
        // 32767 makes asShort throw after the hosted write has already happened.
        defaultProperties.setMaxAPDU(asShort(apduLength));
    }

    @Override
    public void setApplicationSoftwareVersion(BACnetString version) {
        setHostedPropertyHelper(DeviceObjectDefinition.applicationSoftwareVersion, version);
        defaultProperties.setSoftwareVersion(version.getValue());
    }

    @Override
    public void setApduSegmentTimeout(BACnetUnsigned timeout) {
        setHostedPropertyHelper(DeviceObjectDefinition.apduSegmentTimeout, timeout);
        defaultProperties.setApduSegmentTimeout(timeout.asInt());
    }

    @Override
    public void setMaxSegmentsAccepted(BACnetUnsigned segments) {
        setHostedPropertyHelper(DeviceObjectDefinition.maxSegmentsAccepted, segments);
        // Stored through setMaxSegmentsAccepted, while getMaxSegmentsAcceptedDefault reads
        // getMaxSegments from the same store.
        defaultProperties.setMaxSegmentsAccepted(segments.asInt());
    }

    @Override
    public void setSerialNumber(BACnetString serialNumber) {
        setHostedPropertyHelper(DeviceObjectDefinition.serialNumber, serialNumber);
        defaultProperties.setSerialNumber(serialNumber.getValue());
    }


    @Override
    public int getLocalObjectsCount() {
        // Object counts always come straight from the backing device; the parent's hosted values
        // play no part.
        return backingDevice.getLocalObjectsCount();
    }

    @Override
    public int getLocalObjectsTypeCount(BACnetObjectTypes objectType) {
        // The enum is converted to its BACnet type number before the lookup.
        return backingDevice.getLocalObjectsTypeCount(objectType.getNumber());
    }

    // Helper methods

    private BACnetBitString convertStringToBitString(String source) {
        // One bit per character, in order. For example, "1011" gives true, false, true, true, and
        // an empty string gives an empty bit string.
        boolean[] bools = new boolean[source.length()];
        int i = 0;
        for (char c : source.toCharArray()) {
            // Only the character '1' sets a bit; '0' and any other character leave it false.
            bools[i++] = (c == '1');
        }
        return new BACnetBitString(bools);
    }

    private short asShort(BACnetUnsigned unsigned) {
        int i = unsigned.asInt();
        // Only the upper bound is checked; for example, 40000 throws, while 1024 is cast
        // unchanged.
        if (i > Short.MAX_VALUE)
            throw new UnsupportedOperationException("Cannot get " + unsigned + " as a short (it doesn't fit!)");

        return (short) i;
    }

}
