/*
 * Converts a root addressing tree to and from JSON text using Jackson. write walks sites, their
 * networks, devices and nested networks, then the geographic tree, emitting one object per node
 * tagged with a lowercase type name. read parses the same shape back, checking the version first
 * and then each node's type and required attributes as it descends, and throws ReaderException on
 * any mismatch. The export version given at construction decides whether dial flags or
 * device-instance fields are written. While reading, a Path stack shared by the recursive geo
 * reads tracks the enclosing areas, so each device found in the geo tree gets its location and is
 * also collected into a list handed to the root.
 */
package com.callazo.green.config.foundation.addressing.mobile;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.AddressingNodeType;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.EquipmentAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.GeoAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.NetworkAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.RootAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SiteAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.nodes.address.AddressType;
import com.callazo.green.config.foundation.addressing.common.nodes.port.Port;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddressingNodeJsonReaderWriter {
    /**
     * Highest version number that read accepts. It is the ordinal plus one, so VERSION_2 gives 2.
     * Files with a higher number are refused by checkVersion, while any lower or equal number is
     * read whatever version was passed to the constructor.
     */
    private static int MAX_VERSION = MobileExportVersion.VERSION_2.version();

    /**
     * JSON key names shared by write and read; changing one changes the file format in both
     * directions.
     */
    private static final String TYPE = "type";
    private static final String REFERENCE_NAME = "reference-name";
    private static final String DISPLAY_NAME = "display-name";
    private static final String VERSION = "version";
    private static final String EXPORT_TIME = "export-time";
    private static final String SITES = "sites";
    private static final String GEO = "geo";
    private static final String NUMBER = "number";
    private static final String NETWORKS = "networks";
    private static final String DEVICES = "devices";
    private static final String SERIAL_NUMBER = "serial-number";
    private static final String MODEL = "model";
    private static final String DEVICE_INSTANCE = "device-instance";
    private static final String ADDRESS = "address";
    private static final String PORTS = "ports";
    private static final String PORT = "port";
    private static final String VALUE = "value";
    private static final String MEDIA_TYPE = "media-type";
    private static final String SUBNET_MASK = "subnet-mask";
    private static final String DEFAULT_GATEWAY = "default-gateway";
    private static final String EQUIPMENT = "equipment";
    private static final String USE_DIAL = "use-dial";
    private static final String PATH = "path";
    private static final String EXPORTED_BY = "exported-by";
    private static final String CHILDREN = "children";
    private static final String DEVICE_PATH = "device";
    private static final String IS_DELETED = "deleted";
    private static final String LOCAL_NETWORK_ADDRESS_SET = "local-network-address-set";
    private static final String SUPPORTS_LOCAL_ADDRESSING = "supports-local-network-addressing";
    private static final String ADDRESS_BY_DEVICE_INSTANCE = "address-by-device-instance";

    /**
     * Used only when writing. It sets the version number written and which optional address fields
     * are emitted; read never consults it.
     */
    private final MobileExportVersion version;

    public AddressingNodeJsonReaderWriter(MobileExportVersion version) {
        this.version = version;
    }

    /**
     * Builds the whole document in memory and returns it as compact JSON text. Sites come before
     * geo nodes. Both arrays are always present and are empty when the root has none.
     */
    public String write(RootAddressingNode root) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();

        node.put(VERSION, version.version());
        node.put(DISPLAY_NAME, root.getSystemName());
        // The formatter has no time zone set, so the time is written in the JVM default zone, and
        // read parses it back the same way.
        node.put(EXPORT_TIME, getDateFormat().format(root.getExportTime()));
        node.put(EXPORTED_BY, root.getExportedBy());
        ArrayNode array = node.putArray(SITES);
        for (SiteAddressingNode site : root.getSites()) {
            writeSite(array, site);
        }
        array = node.putArray(GEO);
        for (GeoAddressingNode geoNode : root.getGeoNodes()) {
            writeGeoNode(array, geoNode);
        }

        return node.toString();
    }

    private void writeSite(ArrayNode parentArray, SiteAddressingNode site) {
        ObjectNode node = parentArray.addObject();
        // Type tags are the enum constant names in lower case, e.g. Site becomes "site";
        // verifyType compares against the same form when reading.
        node.put(TYPE, AddressingNodeType.Site.name().toLowerCase());
        node.put(REFERENCE_NAME, site.getReferenceName());
        node.put(DISPLAY_NAME, site.getDisplayName());
        node.put(NUMBER, site.getNumber());
        // The networks array is written even when empty. The cycle writeChildNetworks,
        // writeNetwork, writeDevice, writeChildNetworks lets devices carry their own sub-networks
        // to any depth.
        writeChildNetworks(node, site.getNetworks());
    }

    private void writeNetwork(ArrayNode parentArray, NetworkAddressingNode network) {
        ObjectNode node = parentArray.addObject();
        node.put(TYPE, AddressingNodeType.Network.name().toLowerCase());
        node.put(REFERENCE_NAME, network.getReferenceName());
        node.put(DISPLAY_NAME, network.getDisplayName());
        node.put(NUMBER, network.getNumber());
        node.put(MEDIA_TYPE, network.getMediaType().toString());
        // The port key is left out entirely when absent; readNetwork maps a missing key back to an
        // empty Optional.
        if (network.getPort().isPresent()) {
            node.put(PORT, network.getPort().get());
        }

        ArrayNode array = node.putArray(DEVICES);
        for (DeviceAddressingNode device : network.getDevices()) {
            writeDevice(array, device);
        }
    }

    private void writeDevice(ArrayNode parentArray, DeviceAddressingNode device) {
        ObjectNode node = parentArray.addObject();
        node.put(TYPE, AddressingNodeType.Device.name().toLowerCase());
        node.put(REFERENCE_NAME, device.getReferenceName());
        node.put(PATH, device.getFullPath());
        node.put(DISPLAY_NAME, device.getDisplayName());
        // A null serial number is written as an empty string; readSerialNumber turns blank strings
        // back into null, so null survives a round trip.
        if (device.getSerialNumber() != null) {
            node.put(SERIAL_NUMBER, device.getSerialNumber());
        } else {
            node.put(SERIAL_NUMBER, "");
        }
        node.put(MODEL, device.getModel());
        node.put(LOCAL_NETWORK_ADDRESS_SET, device.isLocalNetworkAddressSet());
        node.put(SUPPORTS_LOCAL_ADDRESSING, device.supportsLocalNetworkAddressing());
        node.put(IS_DELETED, device.isDeleted());

        // When the address value is the dynamic marker, the device is located by device instance
        // and no address object is written for it.
        boolean locateByDevInstance = DynamicBindingUtility.isDynamicAddressMarker(device.getAddress().getValue());
        // Only used by version 2 or greater
        if (isDynamicAddressingSupported()) {
            // Under a version with dynamic addressing, both keys are written for every device, so
            // a statically addressed device still carries its device instance next to its normal
            // address object.
            node.put(ADDRESS_BY_DEVICE_INSTANCE, locateByDevInstance);
            node.put(DEVICE_INSTANCE, device.getAddress().getDeviceInstance());
        }
        else if (locateByDevInstance){
            // A version without device-instance addressing cannot express such a device, so a
            // single one aborts the whole write and no JSON is returned.
            throw new RuntimeException("This version does not support devices that are addressed using the device instance.");
        }
        if (!locateByDevInstance) {
            writeDeviceAddress(node, device.getAddress());
        }
        // A ports array is written only for two or more ports; with one or none the key is absent,
        // and readArray then gives an empty list on reading.
        if (device.getPorts().size() > 1) {
            writeDevicePorts(node, device.getPorts());
        }

        writeOutEquipmentPaths(device, node);

        writeChildNetworks(node, device.getNetworks());
    }

    /**
     * In MobileExportVersion, VERSION_1 supports dial but not dynamic addressing and VERSION_2 the
     * reverse, so exactly one of these two checks holds for any version.
     */
    private boolean isDynamicAddressingSupported() {
        return version.isDynamicAddressingSupported();
    }

    private boolean isDialSupported() {
        return version.isDialAddressingSupported();
    }

    private void writeChildNetworks(ObjectNode node, List<NetworkAddressingNode> networks) {
        ArrayNode array = node.putArray(NETWORKS);
        for (NetworkAddressingNode network : networks) {
            writeNetwork(array, network);
        }
    }

    /**
     * Equipment is stored only as path strings, always as an array that may be empty;
     * readEquipmentPaths requires every element to be text.
     */
    private void writeOutEquipmentPaths(DeviceAddressingNode device, ObjectNode parent) {
        ArrayNode array = parent.putArray(EQUIPMENT);
        for (String path : device.getAttachedEquipmentPaths()) {
            array.add(path);
        }
    }

    private void writeDeviceAddress(ObjectNode parent, Address address) {
        ObjectNode node = parent.putObject(ADDRESS);
        node.put(TYPE, address.getType().name().toLowerCase());
        // The use-dial flag is written only for VERSION_1; when a VERSION_2 file omits it,
        // readAddress defaults it to false.
        if (isDialSupported()) {
            node.put(USE_DIAL, address.useDial());
        }
        node.put(VALUE, address.getValue());
        // Subnet mask and gateway keys are omitted when null, and readAddress treats both as
        // optional.
        if (address.getSubnetMask() != null) {
            node.put(SUBNET_MASK, address.getSubnetMask());
        }
        if (address.getDefaultGateway() != null) {
            node.put(DEFAULT_GATEWAY, address.getDefaultGateway());
        }
    }

    private void writeDevicePorts(ObjectNode device, Collection<Port> ports) {
        ArrayNode portsNode = device.putArray(PORTS);
        ports.forEach(port -> {
            ObjectNode portNode = portsNode.addObject();
            portNode.put(TYPE, AddressingNodeType.Port.name().toLowerCase());
            portNode.put(PORT, port.getPort());
            portNode.put(DISPLAY_NAME, port.getDisplayName());
        });
    }

    /**
     * Areas recurse into their children, while any other geo type records the path of its attached
     * device instead. A children array is written for every geo node and stays empty for
     * non-areas.
     */
    private void writeGeoNode(ArrayNode parentArray, GeoAddressingNode geoNode) {
        ObjectNode node = parentArray.addObject();

        node.put(TYPE, geoNode.getNodeType().name().toLowerCase());
        node.put(PATH, geoNode.getFullPath());
        node.put(DISPLAY_NAME, geoNode.getDisplayName());
        node.put(REFERENCE_NAME, geoNode.getReferenceName());

        ArrayNode array = node.putArray(CHILDREN);
        if (geoNode.getNodeType() == AddressingNodeType.Area) {
            for (GeoAddressingNode child : geoNode.getChildren()) {
                writeGeoNode(array, child);
            }
        } else {
            // This cast holds only while every non-area node here is an EquipmentAddressingNode;
            // any other subclass throws ClassCastException.
            EquipmentAddressingNode equipment = (EquipmentAddressingNode) geoNode;
            node.put(DEVICE_PATH, equipment.getFullAttachedDevicePath());
        }
    }


    /**
     * Checks run in a fixed order: version, then root attributes, then sites, then the geo tree,
     * and the first failure ends the read. The date parse can throw ParseException, which is why
     * the method declares Exception.
     */
    public RootAddressingNode read(InputStream input) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode node = objectMapper.readTree(input);

        checkVersion(node);
        String displayName = getRequiredString(node, DISPLAY_NAME);
        String exportDateString = getRequiredString(node, EXPORT_TIME);
        Date exportDate = getDateFormat().parse(exportDateString);
        String exportedBy = getRequiredString(node, EXPORTED_BY);

        List<AddedDeviceAddressingNode> addedDevices = new ArrayList<>();
        // Site devices are read as regular devices, so they need no path context.
        List<SiteAddressingNode> sites = readArray(node, SITES, this::readSite);
        Path path = new Path();
        // The root display name and the fixed reference name "geographic" seed the path. An added
        // device directly in the geo array therefore gets the reference path "geographic" and the
        // display path containing only the root display name.
        path.push(displayName, "geographic");
        // addedDevices is filled as a side effect of this walk, so it is complete only once this
        // call returns.
        List<GeoAddressingNode> geo = readArray(node, GEO, n -> readGeoNode(n, addedDevices, path));

        return new RootAddressingNode(displayName, exportDate, exportedBy, sites, geo, addedDevices);
    }

    /**
     * A missing version key is a format error. A present one passes if it is at most MAX_VERSION,
     * e.g. 1 or 2 pass and 3 fails.
     */
    private void checkVersion(JsonNode rootNode) throws ReaderException {
        JsonNode jsonNode = rootNode.get(VERSION);

        if (jsonNode == null) {
            throw new ReaderException("Invalid format.");
        }
        int version = jsonNode.asInt();
        if (version > MAX_VERSION) {
            throw new ReaderException("Invalid version " + version + ". Expected " + MAX_VERSION + ". Cannot read file.");
        }
    }

    private SiteAddressingNode readSite(JsonNode node) throws ReaderException {
        verifyType(node, AddressingNodeType.Site);
        String referenceName = getRequiredString(node, REFERENCE_NAME);
        String displayName = getRequiredString(node, DISPLAY_NAME);
        int number = getRequiredInt(node, NUMBER);
        List<NetworkAddressingNode> networks = readArray(node, NETWORKS, this::readNetwork);

        return new SiteAddressingNode(displayName, referenceName, number, networks);
    }

    private NetworkAddressingNode readNetwork(JsonNode node) throws ReaderException {
        verifyType(node, AddressingNodeType.Network);
        String referenceName = getRequiredString(node, REFERENCE_NAME);
        String displayName = getRequiredString(node, DISPLAY_NAME);
        String mediaTypeText = getRequiredString(node, MEDIA_TYPE);
        MediaType mediaType = MediaType.fromString(mediaTypeText);
        int number = getRequiredInt(node, NUMBER);
        // Devices under networks are regular devices, so reference name and path are required for
        // them.
        List<DeviceAddressingNode> devices = readArray(node, DEVICES, n -> readDevice(n, false));
        Optional<String> port;
        // A port that is present but not text makes getString throw. That case is handled like an
        // absent port rather than failing the read.
        try {
            port = Optional.ofNullable(getString(node, PORT));
        } catch (ReaderException ignore) {
            port = Optional.empty();
        }

        return new NetworkAddressingNode(displayName, referenceName, number, mediaType, devices, port);
    }

    // Reference name and path are only required for devices that are not added devices
    private DeviceAddressingNode readDevice(JsonNode node, boolean isAddedDevice) throws ReaderException {
        verifyType(node, AddressingNodeType.Device);
        String referenceName = getOptionallyRequiredString(node, REFERENCE_NAME, !isAddedDevice);
        String fullPath = getOptionallyRequiredString(node, PATH, !isAddedDevice);
        String displayName = getRequiredString(node, DISPLAY_NAME);
        String serialNumber = readSerialNumber(node);
        String model = getString(node, MODEL);
        boolean localNetworkAddressSet = getBoolean(node, LOCAL_NETWORK_ADDRESS_SET, false);
        boolean supportsLocalAddressing = getBoolean(node, SUPPORTS_LOCAL_ADDRESSING, false);
        // Version 1 files lack these two keys, so such devices default to address-based location
        // and Address.UNUSED_DEVICE_INSTANCE.
        boolean locateByDevInstance = getBoolean(node, ADDRESS_BY_DEVICE_INSTANCE, false);
        int deviceInstance = getInt(node, DEVICE_INSTANCE, Address.UNUSED_DEVICE_INSTANCE);
        boolean isDeleted = getBoolean(node, IS_DELETED, false);
        List<String> equipmentPaths = readEquipmentPaths(node);

        Address address;
        // writeDevice omits the address object for devices located by instance, so the address is
        // built from fixed value, mask and gateway strings plus the instance read above.
        if (locateByDevInstance){
            address = new Address(AddressType.DeviceInstance, false, deviceInstance,"dynamic",  "255.255.255.0", "0.0.0.0");
        }
        else {
            JsonNode addressNode = getRequiredNode(node, ADDRESS);
            // The device instance is passed on so a static address keeps the number written next
            // to it.
            address = readAddress(addressNode, deviceInstance);
        }
        List<NetworkAddressingNode> networks = readArray(node, NETWORKS, this::readNetwork);
        // Ports come back empty when the key is absent, as writeDevicePorts leaves it for devices
        // with fewer than two ports.
        List<Port> ports = readArray(node, PORTS, this::readPort);

        return new DeviceAddressingNode(displayName, referenceName, fullPath, serialNumber, supportsLocalAddressing,
                localNetworkAddressSet, model, isDeleted, address, ports, equipmentPaths, networks);
    }

    /**
     * Added devices skip type checking, reference name, path, flags, ports, equipment and child
     * networks; their location comes entirely from the current path of enclosing areas.
     */
    private AddedDeviceAddressingNode readAddedDevice(JsonNode node, Path path) throws ReaderException {
        String displayName = getRequiredString(node, DISPLAY_NAME);
        String serialNumber = readSerialNumber(node);
        String model = getString(node, MODEL);
        boolean locateByDevInstance = getBoolean(node, ADDRESS_BY_DEVICE_INSTANCE, false);
        int deviceInstance = getInt(node, DEVICE_INSTANCE, Address.UNUSED_DEVICE_INSTANCE);

        Address address;
        if (locateByDevInstance){
            address = new Address(AddressType.DeviceInstance, false, deviceInstance, "dynamic", "255.255.255.0", "0.0.0.0");
        }
        else {
            JsonNode addressNode = getRequiredNode(node, ADDRESS);
            address = readAddress(addressNode, deviceInstance);
        }

        // The path is sampled now, so it holds exactly the areas enclosing this device. For
        // example, inside an area with display name "Floor 1" and reference name "f1" under a root
        // named "Plant", it gives "geographic/f1" and the display list Plant, Floor 1.
        String fullReferenceNamePath = path.getFullReferenceNamePath();
        List<String> fullDisplayNamePath = path.getFullDisplayNamePath();
        return new AddedDeviceAddressingNode(displayName, fullDisplayNamePath, fullReferenceNamePath, serialNumber, model, address);
    }

    @Nullable
    private String readSerialNumber(JsonNode node) throws ReaderException {
        String serialNumber = getString(node, SERIAL_NUMBER);
        // Empty and whitespace-only serial numbers become null, matching writeDevice's
        // empty-string encoding of null.
        if (serialNumber != null && serialNumber.trim().equals("")){
            serialNumber = null;
        }

        return serialNumber;
    }

    private Port readPort(JsonNode device) throws ReaderException {
        verifyType(device, AddressingNodeType.Port);

        String portReference = getRequiredString(device, PORT);
        String displayName = getRequiredString(device, DISPLAY_NAME);

        return new Port(portReference, displayName);
    }

    private List<String> readEquipmentPaths(JsonNode parent) throws ReaderException {
        List<String> paths = new ArrayList<>();
        // A missing equipment key gives an empty list. A present key that is not an array raises
        // ClassCastException rather than ReaderException.
        ArrayNode array = (ArrayNode) parent.get(EQUIPMENT);
        if (array != null) {
            for (int index = 0; index < array.size(); index++) {
                JsonNode node = array.get(index);
                if (!node.isTextual()) throw new ReaderException("Expected equipment element '" + node + "' as text on " + array);
                paths.add(node.asText());
            }
        }
        return paths;
    }

    /**
     * Simple number and ethernet addresses are built from instance, value and type only, ignoring
     * any dial, mask or gateway keys. Other types read those three as optional, with use-dial
     * defaulting to false.
     */
    private Address readAddress(JsonNode node, int deviceInstance) throws ReaderException {
        String typeText = getRequiredString(node, TYPE);
        AddressType type = AddressType.find(typeText);
        String value = getRequiredString(node, VALUE);
        if (type == AddressType.SimpleNumber || type == AddressType.Ethernet) {
            return new Address(deviceInstance, value, type);
        } else {
            boolean useDial = getBoolean(node, USE_DIAL, false);
            String subnetMask = getString(node, SUBNET_MASK);
            String defaultGateway = getString(node, DEFAULT_GATEWAY);
            return new Address(type, useDial, deviceInstance, value, subnetMask, defaultGateway);
        }
    }

    /**
     * Geo nodes of type device are added devices and return early without path, reference name or
     * children; all other types must carry path, display name and reference name.
     */
    private GeoAddressingNode readGeoNode(JsonNode node, List<AddedDeviceAddressingNode> addedDevices, Path path) throws ReaderException {
        String typeText = getRequiredString(node, TYPE);
        AddressingNodeType type = AddressingNodeType.find(typeText);

        if (type == AddressingNodeType.Device) {
            AddedDeviceAddressingNode device = readAddedDevice(node, path);
            addedDevices.add(device);
            return device;
        }

        String fullPath = getRequiredString(node, PATH);
        String displayName = getRequiredString(node, DISPLAY_NAME);
        String referenceName = getRequiredString(node, REFERENCE_NAME);

        if (type == AddressingNodeType.Area) {
            // The push and pop must bracket the child read, so nested added devices see exactly
            // their enclosing areas and later siblings do not inherit this area.
            path.push(displayName, referenceName);
            List<GeoAddressingNode> geo = readArray(node, CHILDREN, n -> readGeoNode(n, addedDevices, path));
            GeoAddressingNode area = new GeoAddressingNode(type, displayName, referenceName, fullPath, geo);
            path.pop();
            return area;
        } else {
            // Any type that is neither area nor device is read as equipment and must carry the
            // path of its attached device.
            String devicePath = getRequiredString(node, DEVICE_PATH);
            return new EquipmentAddressingNode(displayName, referenceName, fullPath, devicePath);
        }
    }

    /**
     * A missing array yields an empty list, and null results from the converter are dropped. The
     * cast assumes the key holds an array; any other JSON kind raises ClassCastException.
     */
    private <T> List<T> readArray(JsonNode parent, String attribute, Converter<T> converter) throws ReaderException {
        List<T> list = new ArrayList<>();
        ArrayNode array = (ArrayNode) parent.get(attribute);
        if (array != null) {
            for (int index = 0; index < array.size(); index++) {
                JsonNode node = array.get(index);
                T item = converter.apply(node);
                if (item != null) list.add(item);
            }
        }
        return list;
    }

    /**
     * An absent key gives null. A present key that is not a string, including an explicit JSON
     * null, throws.
     */
    private String getString(JsonNode node, String attribute) throws ReaderException {
        JsonNode attributeNode = node.get(attribute);
        if (attributeNode == null) return null;
        if (!attributeNode.isTextual()) throw new ReaderException("Expected text attribute '" + attribute + "' on " + node);
        return attributeNode.asText();
    }

    private String getOptionallyRequiredString(JsonNode node, String attribute, boolean isRequired) throws ReaderException {
        if (isRequired) {
            return getRequiredString(node, attribute);
        } else {
            return getString(node, attribute);
        }
    }

    private String getRequiredString(JsonNode node, String attribute) throws ReaderException {
        JsonNode attributeNode = getRequiredNode(node, attribute);
        if (!attributeNode.isTextual()) throw new ReaderException("Expected attribute '" + attribute + "' as text on " + node);
        return attributeNode.asText();
    }

    private int getRequiredInt(JsonNode node, String attribute) throws ReaderException {
        JsonNode attributeNode = getRequiredNode(node, attribute);
        // isInt accepts only values Jackson parsed as int, so 3.0 or a number beyond int range
        // fails.
        if (!attributeNode.isInt()) throw new ReaderException("Expected attribute '" + attribute + "' as int on " + node);
        return attributeNode.asInt();
    }

    private int getInt(JsonNode node, String attribute, int defaultValue) throws ReaderException {
        JsonNode attributeNode = node.get(attribute);
        if (attributeNode == null){
            return defaultValue;
        }

        if (!attributeNode.isInt()) throw new ReaderException("Expected attribute '" + attribute + "' as integer on " + node);
        return attributeNode.asInt();
    }

    @NotNull
    private JsonNode getRequiredNode(JsonNode node, String attribute) throws ReaderException {
        JsonNode attributeNode = node.get(attribute);
        if (attributeNode == null) throw new ReaderException("Missing required attribute '" + attribute + "' on " + node);
        return attributeNode;
    }

    private boolean getBoolean(JsonNode node, String attribute, boolean defaultValue) throws ReaderException {
        JsonNode attributeNode = node.get(attribute);
        if (attributeNode == null){
            return defaultValue;
        }

        if (!attributeNode.isBoolean()) throw new ReaderException("Expected attribute '" + attribute + "' as boolean on " + node);
        return attributeNode.asBoolean();
    }

    private void verifyType(JsonNode node, AddressingNodeType expectedType) throws ReaderException {
        String type = getRequiredString(node, TYPE);
        // The match is case-sensitive against the lowercased enum name, so "site" passes and
        // "Site" fails.
        if (!expectedType.name().toLowerCase().equals(type)) {
            throw new ReaderException("Expected type " + expectedType + " but found " + type + " at " + node);
        }
    }

    private SimpleDateFormat getDateFormat() {
        // kk is the 1-24 hour field, so five minutes past midnight is written as 24:05:00 and
        // parses back to the same instant. A new formatter is built on every call.
        return new SimpleDateFormat("MM-dd-yyyy kk:mm:ss");
    }

    /**
     * Thrown for structural problems: missing or mistyped attributes, unexpected type tags, or a
     * version that is too new.
     */
    public static class ReaderException extends Exception {
        public ReaderException(String message) {
            super(message);
        }
    }

    /**
     * Lets readArray accept lambdas and method references that throw the checked ReaderException,
     * which java.util.function.Function does not allow.
     */
    private interface Converter<R> {
        R apply(JsonNode node) throws ReaderException;
    }

    /**
     * Stack of enclosing geo areas kept as two parallel lists, display names and reference names,
     * always pushed and popped together so their indexes stay aligned.
     */
    private static class Path {
        private final List<String> displayNameParts = new ArrayList<>();
        private final List<String> referenceNameParts = new ArrayList<>();

        public void push(String displayName, String nodeReferenceName) {
            displayNameParts.add(displayName);
            referenceNameParts.add(nodeReferenceName);
        }

        /**
         * Removes the last entry from both lists; on an empty path it throws
         * IndexOutOfBoundsException.
         */
        public void pop() {
            int index = displayNameParts.size() - 1;
            displayNameParts.remove(index);
            referenceNameParts.remove(index);
        }

        /**
         * Null parts are skipped here and in getFullReferenceNamePath, so a missing name drops out
         * of the path instead of appearing as null.
         */
        public List<String> getFullDisplayNamePath() {
            return displayNameParts.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        /**
         * Joins reference names with "/", e.g. "geographic", "b1", "f2" gives "geographic/b1/f2".
         */
        public String getFullReferenceNamePath() {
            return referenceNameParts.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("/"));
        }
    }
}
