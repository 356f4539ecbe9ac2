/*
 * Publishes a fixed catalogue of typed property definitions for a BACnet Network Port object, with
 * one public static final constant per property. Each constant pairs a property identifier with
 * the type used for its value. Six of them are shared with BACnetObjectDefinition. Every other
 * constant is built once, at class initialization: createDefinition covers single values and
 * lists, and createArrayDefinition covers arrays. The class has no methods and no mutable state,
 * so callers only read fields. The generic parameter on each field fixes the Java value type a
 * caller gets back, so changing the type argument without changing the declared type will not
 * compile.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetAddressBinding;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetFDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostNPort;
import com.callazo.green.addonsupport.bacnet.data.BACnetIPMode;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetRouterEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.BACnetVmacEntry;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.addressBinding;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.bdtEntry;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.bitString;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.bool;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createArrayDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.enumerated;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.fdtEntry;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.listOf;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.octetString;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.real;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.routerEntry;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.string;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.timeStamp;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.unsigned;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.vmacEntry;

/**
 * Because forRemoval is true, compilers report every use of this class as a removal warning rather
 * than an ordinary deprecation warning.
 */
@Deprecated(since = "1.10", forRemoval = true)
public final class NetworkPortObjectDefinition {

    /**
     * The constructor is private and empty, so the class cannot be instantiated and serves only as
     * a namespace for its static fields.
     */
    private NetworkPortObjectDefinition() {
    }

    /**
     * This field reuses BACnetObjectDefinition's field instead of building a new one, so both
     * names hold the same reference and compare equal with ==; the same holds for objectName,
     * objectType, description, propertyList and profileName.
     */
    public static final @NotNull PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = BACnetObjectDefinition.objectIdentifier;
    public static final @NotNull PropertyDefinition<BACnetString> objectName = BACnetObjectDefinition.objectName;
    public static final @NotNull PropertyDefinition<BACnetObjectType> objectType = BACnetObjectDefinition.objectType;
    public static final @NotNull PropertyDefinition<BACnetString> description = BACnetObjectDefinition.description;
    /**
     * The type argument is qualified because an unqualified statusFlags here would name this very
     * field, which shadows any static import of the same name; reliability, notifyType and
     * eventState are written the same way for the same reason.
     */
    public static final @NotNull PropertyDefinition<BACnetStatusFlags> statusFlags = createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);
    public static final @NotNull PropertyDefinition<BACnetReliability> reliability = createDefinition(BACnetPropertyTypes.reliability, BACnetPropertyIdentifiers.reliability);
    public static final @NotNull PropertyDefinition<BACnetBoolean> outOfService = createDefinition(bool, BACnetPropertyIdentifiers.outOfService);
    /**
     * networkType, protocolLevel and command use the generic enumerated type, so their values
     * arrive as plain BACnetEnumerated numbers and the caller must interpret each number.
     * Reliability and eventState, by contrast, have dedicated types.
     */
    public static final @NotNull PropertyDefinition<BACnetEnumerated> networkType = createDefinition(enumerated, BACnetPropertyIdentifiers.networkType);
    public static final @NotNull PropertyDefinition<BACnetEnumerated> protocolLevel = createDefinition(enumerated, BACnetPropertyIdentifiers.protocolLevel);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> referencePort = createDefinition(unsigned, BACnetPropertyIdentifiers.referencePort);
    public static final @NotNull PropertyDefinition<BACnetBoolean> changesPending = createDefinition(bool, BACnetPropertyIdentifiers.changesPending);
    public static final @NotNull PropertyDefinition<BACnetEnumerated> command = createDefinition(enumerated, BACnetPropertyIdentifiers.command);
    public static final @NotNull PropertyDefinition<BACnetString> networkInterfaceName = createDefinition(string, BACnetPropertyIdentifiers.networkInterfaceName);
    public static final @NotNull PropertyDefinition<BACnetBoolean> eventDetectionEnable = createDefinition(bool, BACnetPropertyIdentifiers.eventDetectionEnable);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> notificationClass = createDefinition(unsigned, BACnetPropertyIdentifiers.notificationClass);
    /**
     * eventEnable and ackedTransitions are bit strings, so each flag is one bit position within a
     * single BACnetBitString value rather than a separate property.
     */
    public static final @NotNull PropertyDefinition<BACnetBitString> eventEnable = createDefinition(bitString, BACnetPropertyIdentifiers.eventEnable);
    public static final @NotNull PropertyDefinition<BACnetBitString> ackedTransitions = createDefinition(bitString, BACnetPropertyIdentifiers.ackedTransitions);
    public static final @NotNull PropertyDefinition<BACnetNotifyType> notifyType = createDefinition(BACnetPropertyTypes.notifyType, BACnetPropertyIdentifiers.notifyType);
    /**
     * createArrayDefinition takes the element type and yields a definition whose value is a
     * BACnetArray of that element, as the declared type shows. eventMessageTexts and
     * eventMessageTextsConfig below reuse the string element type the same way.
     */
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetTimeStamp>> eventTimeStamps = createArrayDefinition(timeStamp, BACnetPropertyIdentifiers.eventTimeStamps);
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetString>> eventMessageTexts = createArrayDefinition(string, BACnetPropertyIdentifiers.eventMessageTexts);
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetString>> eventMessageTextsConfig = createArrayDefinition(string, BACnetPropertyIdentifiers.eventMessageTextsConfig);
    public static final @NotNull PropertyDefinition<BACnetEventState> eventState = createDefinition(BACnetPropertyTypes.eventState, BACnetPropertyIdentifiers.eventState);
    public static final @NotNull PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit = createDefinition(bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetPropertyIdentifier>> propertyList = BACnetObjectDefinition.propertyList;
    /**
     * profileLocation sits between the shared propertyList and profileName, but unlike them it is
     * built locally with createDefinition.
     */
    public static final @NotNull PropertyDefinition<BACnetString> profileLocation = createDefinition(string, BACnetPropertyIdentifiers.profileLocation);
    public static final @NotNull PropertyDefinition<BACnetString> profileName = BACnetObjectDefinition.profileName;
    public static final @NotNull PropertyDefinition<BACnetUnsigned> networkNumber = createDefinition(unsigned, BACnetPropertyIdentifiers.networkNumber);
    public static final @NotNull PropertyDefinition<BACnetEnumerated> networkNumberQuality = createDefinition(enumerated, BACnetPropertyIdentifiers.networkNumberQuality);
    /**
     * MAC, IP address, subnet mask, gateway, multicast and DHCP server fields are all
     * BACnetOctetString, so callers receive raw bytes and must do any textual formatting
     * themselves.
     */
    public static final @NotNull PropertyDefinition<BACnetOctetString> macAddress = createDefinition(octetString, BACnetPropertyIdentifiers.macAddress);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> apduLength = createDefinition(unsigned, BACnetPropertyIdentifiers.apduLength);
    /**
     * bacnetIpMode and ipv6Mode share the dedicated ipMode type, so both decode to BACnetIPMode
     * rather than a bare enumerated value.
     */
    public static final @NotNull PropertyDefinition<BACnetIPMode> bacnetIpMode = createDefinition(BACnetPropertyTypes.ipMode, BACnetPropertyIdentifiers.bacnetIpMode);
    public static final @NotNull PropertyDefinition<BACnetOctetString> ipAddress = createDefinition(octetString, BACnetPropertyIdentifiers.ipAddress);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> bacnetIpUdpPort = createDefinition(unsigned, BACnetPropertyIdentifiers.bacnetIpUdpPort);
    public static final @NotNull PropertyDefinition<BACnetOctetString> ipSubnetMask = createDefinition(octetString, BACnetPropertyIdentifiers.ipSubnetMask);
    public static final @NotNull PropertyDefinition<BACnetOctetString> ipDefaultGateway = createDefinition(octetString, BACnetPropertyIdentifiers.ipDefaultGateway);
    public static final @NotNull PropertyDefinition<BACnetOctetString> bacnetIpMulticastAddress = createDefinition(octetString, BACnetPropertyIdentifiers.bacnetIpMulticastAddress);
    /**
     * Unlike the single-address fields around it, DNS servers come as an array of octet strings,
     * one element per server address. ipv6DnsServer has the same shape.
     */
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetOctetString>> ipDnsServer = createArrayDefinition(octetString, BACnetPropertyIdentifiers.ipDnsServer);
    public static final @NotNull PropertyDefinition<BACnetBoolean> ipDhcpEnable = createDefinition(bool, BACnetPropertyIdentifiers.ipDhcpEnable);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> ipDhcpLeaseTime = createDefinition(unsigned, BACnetPropertyIdentifiers.ipDhcpLeaseTime);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> ipDhcpLeaseTimeRemaining = createDefinition(unsigned, BACnetPropertyIdentifiers.ipDhcpLeaseTimeRemaining);
    public static final @NotNull PropertyDefinition<BACnetOctetString> ipDhcpServer = createDefinition(octetString, BACnetPropertyIdentifiers.ipDhcpServer);
    public static final @NotNull PropertyDefinition<BACnetBoolean> bacnetIpNatTraversal = createDefinition(bool, BACnetPropertyIdentifiers.bacnetIpNatTraversal);
    /**
     * bacnetIpGlobalAddress and fdBbmdAddress use the hostNPort type, so their values are
     * BACnetHostNPort rather than the raw octet strings used for the other addresses here.
     */
    public static final @NotNull PropertyDefinition<BACnetHostNPort> bacnetIpGlobalAddress = createDefinition(BACnetPropertyTypes.hostNPort, BACnetPropertyIdentifiers.bacnetIpGlobalAddress);
    /**
     * listOf(bdtEntry) turns the entry type into a list type, which createDefinition then binds,
     * giving BACnetList<BACnetBDTEntry>. The broadcast distribution, foreign device, routing,
     * slave address binding and virtual MAC tables all use this list form, while array-valued
     * fields use createArrayDefinition, so BACnetList and BACnetArray field types are not
     * interchangeable.
     */
    public static final @NotNull PropertyDefinition<BACnetList<BACnetBDTEntry>> bbmdBroadcastDistributionTable = createDefinition(listOf(bdtEntry), BACnetPropertyIdentifiers.bbmdBroadcastDistributionTable);
    public static final @NotNull PropertyDefinition<BACnetBoolean> bbmdAcceptFdRegistrations = createDefinition(bool, BACnetPropertyIdentifiers.bbmdAcceptFdRegistrations);
    public static final @NotNull PropertyDefinition<BACnetList<BACnetFDTEntry>> bbmdForeignDeviceTable = createDefinition(listOf(fdtEntry), BACnetPropertyIdentifiers.bbmdForeignDeviceTable);
    public static final @NotNull PropertyDefinition<BACnetHostNPort> fdBbmdAddress = createDefinition(BACnetPropertyTypes.hostNPort, BACnetPropertyIdentifiers.fdBbmdAddress);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> fdSubscriptionLifetime = createDefinition(unsigned, BACnetPropertyIdentifiers.fdSubscriptionLifetime);
    public static final @NotNull PropertyDefinition<BACnetList<BACnetRouterEntry>> routingTable = createDefinition(listOf(routerEntry), BACnetPropertyIdentifiers.routingTable);
    /**
     * linkSpeed is a single BACnetReal, while linkSpeeds on the next line is an array built with
     * createArrayDefinition from the same real element type.
     */
    public static final @NotNull PropertyDefinition<BACnetReal> linkSpeed = createDefinition(real, BACnetPropertyIdentifiers.linkSpeed);
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetReal>> linkSpeeds = createArrayDefinition(real, BACnetPropertyIdentifiers.linkSpeeds);
    /**
     * maxMaster and maxInfoFrames are plain unsigned values; nothing in this class bounds their
     * range, so any limit must be enforced by the code that reads or writes them.
     */
    public static final @NotNull PropertyDefinition<BACnetUnsigned> maxMaster = createDefinition(unsigned, BACnetPropertyIdentifiers.maxMaster);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> maxInfoFrames = createDefinition(unsigned, BACnetPropertyIdentifiers.maxInfoFrames);
    public static final @NotNull PropertyDefinition<BACnetBoolean> slaveProxyEnable = createDefinition(bool, BACnetPropertyIdentifiers.slaveProxyEnable);
    public static final @NotNull PropertyDefinition<BACnetBoolean> autoSlaveDiscovery = createDefinition(bool, BACnetPropertyIdentifiers.autoSlaveDiscovery);
    public static final @NotNull PropertyDefinition<BACnetBoolean> linkSpeedAutonegotiate = createDefinition(bool, BACnetPropertyIdentifiers.linkSpeedAutonegotiate);
    /**
     * manualSlaveAddressBinding and slaveAddressBinding share the value type
     * listOf(addressBinding) and differ only in the identifier each binds.
     */
    public static final @NotNull PropertyDefinition<BACnetList<BACnetAddressBinding>> manualSlaveAddressBinding = createDefinition(listOf(addressBinding), BACnetPropertyIdentifiers.manualSlaveAddressBinding);
    public static final @NotNull PropertyDefinition<BACnetList<BACnetAddressBinding>> slaveAddressBinding = createDefinition(listOf(addressBinding), BACnetPropertyIdentifiers.slaveAddressBinding);
    /**
     * The IPv6 group from here on mirrors the IPv4 group above: ports, gateway, multicast address,
     * DNS servers, DHCP lease times and DHCP server use the same unsigned and octetString types as
     * their IPv4 counterparts.
     */
    public static final @NotNull PropertyDefinition<BACnetUnsigned> ipv6PrefixLength = createDefinition(unsigned, BACnetPropertyIdentifiers.ipv6PrefixLength);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> bacnetIpv6UdpPort = createDefinition(unsigned, BACnetPropertyIdentifiers.bacnetIpv6UdpPort);
    public static final @NotNull PropertyDefinition<BACnetOctetString> ipv6DefaultGateway = createDefinition(octetString, BACnetPropertyIdentifiers.ipv6DefaultGateway);
    public static final @NotNull PropertyDefinition<BACnetOctetString> bacnetIpv6MulticastAddress = createDefinition(octetString, BACnetPropertyIdentifiers.bacnetIpv6MulticastAddress);
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetOctetString>> ipv6DnsServer = createArrayDefinition(octetString, BACnetPropertyIdentifiers.ipv6DnsServer);
    /**
     * The field is named ipv6AutoAddressEnable but binds
     * BACnetPropertyIdentifiers.ipv6AutoAddressingEnable, so a search by either name alone finds
     * only one side of the pairing.
     */
    public static final @NotNull PropertyDefinition<BACnetBoolean> ipv6AutoAddressEnable = createDefinition(bool, BACnetPropertyIdentifiers.ipv6AutoAddressingEnable);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> ipv6DhcpLeaseTime = createDefinition(unsigned, BACnetPropertyIdentifiers.ipv6DhcpLeaseTime);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> ipv6DhcpLeaseTimeRemaining = createDefinition(unsigned, BACnetPropertyIdentifiers.ipv6DhcpLeaseTimeRemaining);
    public static final @NotNull PropertyDefinition<BACnetOctetString> ipv6DhcpServer = createDefinition(octetString, BACnetPropertyIdentifiers.ipv6DhcpServer);
    public static final @NotNull PropertyDefinition<BACnetString> ipv6ZoneIndex = createDefinition(string, BACnetPropertyIdentifiers.ipv6ZoneIndex);
    /**
     * The virtual MAC table is built with listOf(vmacEntry), the same list form as the other
     * tables, so its value is a BACnetList of BACnetVmacEntry.
     */
    public static final @NotNull PropertyDefinition<BACnetList<BACnetVmacEntry>> virtualMacAddressTable = createDefinition(listOf(vmacEntry), BACnetPropertyIdentifiers.virtualMacAddressTable);
    public static final @NotNull PropertyDefinition<BACnetOctetString> ipv6Address = createDefinition(octetString, BACnetPropertyIdentifiers.ipv6Address);
    /**
     * Likewise, ipv6Mode binds the identifier bacnetIpv6Mode, and like bacnetIpMode it decodes
     * through the shared ipMode type.
     */
    public static final @NotNull PropertyDefinition<BACnetIPMode> ipv6Mode = createDefinition(BACnetPropertyTypes.ipMode, BACnetPropertyIdentifiers.bacnetIpv6Mode);
}
