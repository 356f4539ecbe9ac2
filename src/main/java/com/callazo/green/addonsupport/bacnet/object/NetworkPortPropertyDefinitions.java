package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetAddressBinding;
import com.callazo.green.addonsupport.bacnet.data.BACnetBDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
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
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.*;

/**
 * A collection of pre-defined property definitions for BACnet Network Port objects.
 * 
 * @see PropertyDefinition
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public final class NetworkPortPropertyDefinitions {
    // Prevent object from being instantiated
    private NetworkPortPropertyDefinitions() { }

    /**
     * Property definition for the BACnet property 'Object_Identifier'.
     * @see CommonPropertyDefinitions#objectIdentifier
     */
    @NotNull public final static PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = CommonPropertyDefinitions.objectIdentifier; 
    
    /**
     * Property definition for the BACnet property 'Object_Name'.
     * @see CommonPropertyDefinitions#objectName
     */
    @NotNull public final static PropertyDefinition<BACnetString>   objectName         = CommonPropertyDefinitions.objectName;
    
    /**
     * Property definition for the BACnet property 'Object_Type'.
     * @see CommonPropertyDefinitions#objectType
     */
    @NotNull public final static PropertyDefinition<BACnetObjectType> objectType       = CommonPropertyDefinitions.objectType;
    
    /**
     * Property definition for the BACnet property 'Description'.
     * @see CommonPropertyDefinitions#description
     */
    @NotNull public final static PropertyDefinition<BACnetString>   description        = CommonPropertyDefinitions.description;
    
    /**
     * Property definition for the BACnet property 'Status_Flags'.
     * @see CommonPropertyDefinitions#statusFlags
     */
    @NotNull public final static PropertyDefinition<BACnetStatusFlags> statusFlags     = CommonPropertyDefinitions.statusFlags;
    
    /**
     * Property definition for the BACnet property 'Reliability'.
     * @see CommonPropertyDefinitions#reliability
     */
    @NotNull public final static PropertyDefinition<BACnetReliability> reliability     = CommonPropertyDefinitions.reliability;
    
    /**
     * Property definition for the BACnet property 'Out_Of_Service'.
     * @see CommonPropertyDefinitions#outOfService
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>  outOfService       = CommonPropertyDefinitions.outOfService;
    
    /**
     * Property definition for the BACnet property 'Reference_Port'.
     * @see BACnetPropertyIdentifiers#referencePort
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  referencePort     = createDefinition(unsigned,     BACnetPropertyIdentifiers.referencePort);
    
    /**
     * Property definition for the BACnet property 'Changes_Pending'.
     * @see BACnetPropertyIdentifiers#changesPending
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>  changesPending     = createDefinition(bool,         BACnetPropertyIdentifiers.changesPending);
    
    /**
     * Property definition for the BACnet property 'Network_Interface_Name'.
     * @see BACnetPropertyIdentifiers#networkInterfaceName
     */
    @NotNull public final static PropertyDefinition<BACnetString>  networkInterfaceName= createDefinition(string,      BACnetPropertyIdentifiers.networkInterfaceName);
        
    /**
     * Property definition for the BACnet property 'Event_Detection_Enable'.
     * @see IntrinsicAlarmPropertyDefinitions#eventDetectionEnable
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean> eventDetectionEnable = IntrinsicAlarmPropertyDefinitions.eventDetectionEnable;

    /**
     * Property definition for the BACnet property 'Notification_Class'.
     * @see IntrinsicAlarmPropertyDefinitions#notificationClass
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned> notificationClass = IntrinsicAlarmPropertyDefinitions.notificationClass;

    /**
     * Property definition for the BACnet property 'Event_Enable'.
     * @see IntrinsicAlarmPropertyDefinitions#eventEnable
     */
    @NotNull public final static PropertyDefinition<BACnetBitString> eventEnable = IntrinsicAlarmPropertyDefinitions.eventEnable;

    /**
     * Property definition for the BACnet property 'Acked_Transitions'.
     * @see IntrinsicAlarmPropertyDefinitions#ackedTransitions
     */
    @NotNull public final static PropertyDefinition<BACnetBitString> ackedTransitions = IntrinsicAlarmPropertyDefinitions.ackedTransitions;

    /**
     * Property definition for the BACnet property 'Notify_Type'.
     * @see IntrinsicAlarmPropertyDefinitions#notifyType
     */
    @NotNull public final static PropertyDefinition<BACnetNotifyType> notifyType = IntrinsicAlarmPropertyDefinitions.notifyType;

    /**
     * Property definition for the BACnet property 'Event_Time_Stamps'.
     * @see IntrinsicAlarmPropertyDefinitions#eventTimeStamps
     */
    @NotNull public final static ArrayPropertyDefinition<BACnetTimeStamp> eventTimeStamps = IntrinsicAlarmPropertyDefinitions.eventTimeStamps;

    /**
     * Property definition for the BACnet property 'Event_Message_Texts'.
     * @see IntrinsicAlarmPropertyDefinitions#eventMessageTexts
     */
    @NotNull public final static ArrayPropertyDefinition<BACnetString> eventMessageTexts = IntrinsicAlarmPropertyDefinitions.eventMessageTexts;

    /**
     * Property definition for the BACnet property 'Event_Message_Texts_Config'.
     * @see IntrinsicAlarmPropertyDefinitions#eventMessageTextsConfig
     */
    @NotNull public final static ArrayPropertyDefinition<BACnetString> eventMessageTextsConfig = IntrinsicAlarmPropertyDefinitions.eventMessageTextsConfig;

    /**
     * Property definition for the BACnet property 'Event_State'.
     * @see IntrinsicAlarmPropertyDefinitions#eventState
     */
    @NotNull public final static PropertyDefinition<BACnetEventState> eventState           = IntrinsicAlarmPropertyDefinitions.eventState;

    /**
     * Property definition for the BACnet property 'Reliability_Evaluation_Inhibit'.
     * @see CommonPropertyDefinitions#reliabilityEvaluationInhibit
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>  reliabilityEvaluationInhibit = CommonPropertyDefinitions.reliabilityEvaluationInhibit;

    /**
     * Property definition for the BACnet property 'Property_List'.
     * @see CommonPropertyDefinitions#propertyList
     */
    @NotNull public final static ArrayPropertyDefinition<BACnetPropertyIdentifier> propertyList = CommonPropertyDefinitions.propertyList;

    /**
     * Property definition for the BACnet property 'Profile_Location'.
     * @see CommonPropertyDefinitions#profileLocation
     */
    @NotNull public final static PropertyDefinition<BACnetString>  profileLocation  = CommonPropertyDefinitions.profileLocation;

    /**
     * Property definition for the BACnet property 'Profile_Name'.
     * @see CommonPropertyDefinitions#profileName
     */
    @NotNull public final static PropertyDefinition<BACnetString>  profileName      = CommonPropertyDefinitions.profileName;

    /**
     * Property definition for the BACnet property 'Network_Number'.
     * @see BACnetPropertyIdentifiers#networkNumber
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  networkNumber     = createDefinition(unsigned,     BACnetPropertyIdentifiers.networkNumber);
    
    /**
     * Property definition for the BACnet property 'MAC_Address'.
     * @see BACnetPropertyIdentifiers#macAddress
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString>  macAddress     = createDefinition(octetString,  BACnetPropertyIdentifiers.macAddress);
    
    /**
     * Property definition for the BACnet property 'APDU_Length'.
     * @see BACnetPropertyIdentifiers#apduLength
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  apduLength        = createDefinition(unsigned,     BACnetPropertyIdentifiers.apduLength);
    
    /**
     * Property definition for the BACnet property 'BACnet_IP_Mode'.
     * @see BACnetPropertyIdentifiers#bacnetIpMode
     */
    @NotNull public final static PropertyDefinition<BACnetIPMode>  bacnetIpMode       = createDefinition(ipMode,       BACnetPropertyIdentifiers.bacnetIpMode);
    
    /**
     * Property definition for the BACnet property 'IP_Address'.
     * @see BACnetPropertyIdentifiers#ipAddress
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString>  ipAddress        = createDefinition(octetString,  BACnetPropertyIdentifiers.ipAddress);
    
    /**
     * Property definition for the BACnet property 'BACnet_IP_UDP_Port'.
     * @see BACnetPropertyIdentifiers#bacnetIpUdpPort
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  bacnetIpUdpPort   = createDefinition(unsigned,  BACnetPropertyIdentifiers.bacnetIpUdpPort);
    
    /**
     * Property definition for the BACnet property 'IP_Subnet_Mask'.
     * @see BACnetPropertyIdentifiers#ipSubnetMask
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString>  ipSubnetMask   = createDefinition(octetString,  BACnetPropertyIdentifiers.ipSubnetMask);
    
    /**
     * Property definition for the BACnet property 'IP_Default_Gateway'.
     * @see BACnetPropertyIdentifiers#ipDefaultGateway
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString>  ipDefaultGateway= createDefinition(octetString,  BACnetPropertyIdentifiers.ipDefaultGateway);
    
    /**
     * Property definition for the BACnet property 'BACnet_IP_Multicast_Address'.
     * @see BACnetPropertyIdentifiers#bacnetIpMulticastAddress
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString>  bacnetIpMulticastAddress= createDefinition(octetString,  BACnetPropertyIdentifiers.bacnetIpMulticastAddress);
    
    /**
     * Property definition for the BACnet property 'IP_DNS_Server'.
     * @see BACnetPropertyIdentifiers#ipDnsServer
     */
    @NotNull public final static ArrayPropertyDefinition<BACnetOctetString> ipDnsServer  = createArrayDefinition(octetString,  BACnetPropertyIdentifiers.ipDnsServer);
    
    /**
     * Property definition for the BACnet property 'IP_DHCP_Enable'.
     * @see BACnetPropertyIdentifiers#ipDhcpEnable
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>  ipDhcpEnable       = createDefinition(bool,         BACnetPropertyIdentifiers.ipDhcpEnable);
    
    /**
     * Property definition for the BACnet property 'IP_DHCP_Lease_Time'.
     * @see BACnetPropertyIdentifiers#ipDhcpLeaseTime
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  ipDhcpLeaseTime   = createDefinition(unsigned,     BACnetPropertyIdentifiers.ipDhcpLeaseTime);
    
    /**
     * Property definition for the BACnet property 'IP_DHCP_Lease_Time_Remaining'.
     * @see BACnetPropertyIdentifiers#ipDhcpLeaseTimeRemaining
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  ipDhcpLeaseTimeRemaining = createDefinition(unsigned, BACnetPropertyIdentifiers.ipDhcpLeaseTimeRemaining);
    
    /**
     * Property definition for the BACnet property 'IP_DHCP_Server'.
     * @see BACnetPropertyIdentifiers#ipDhcpServer
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString>  ipDhcpServer    = createDefinition(octetString,  BACnetPropertyIdentifiers.ipDhcpServer);
    
    /**
     * Property definition for the BACnet property 'BACnet_IP_NAT_Traversal'.
     * @see BACnetPropertyIdentifiers#bacnetIpNatTraversal
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>  bacnetIpNatTraversal= createDefinition(bool,        BACnetPropertyIdentifiers.bacnetIpNatTraversal);
    
    /**
     * Property definition for the BACnet property 'BACnet_IP_Global_Address'.
     * @see BACnetPropertyIdentifiers#bacnetIpGlobalAddress
     */
    @NotNull public final static PropertyDefinition<BACnetHostNPort> bacnetIpGlobalAddress    = createDefinition(hostNPort,     BACnetPropertyIdentifiers.bacnetIpGlobalAddress);
    
    /**
     * Property definition for the BACnet property 'BBMD_Broadcast_Distribution_Table'.
     * @see BACnetPropertyIdentifiers#bbmdBroadcastDistributionTable
     */
    @NotNull public final static PropertyDefinition<BACnetList<BACnetBDTEntry>> bbmdBroadcastDistributionTable    = createDefinition(listOf(bdtEntry),  BACnetPropertyIdentifiers.bbmdBroadcastDistributionTable);

    /**
     * Property definition for the BACnet property 'BBMD_Accept_FD_Registrations'.
     * @see BACnetPropertyIdentifiers#bbmdAcceptFdRegistrations
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean> bbmdAcceptFdRegistrations = createDefinition(bool,  BACnetPropertyIdentifiers.bbmdAcceptFdRegistrations);

    /**
     * Property definition for the BACnet property 'BBMD_Foreign_Device_Table'.
     * @see BACnetPropertyIdentifiers#bbmdForeignDeviceTable
     */
    @NotNull public final static PropertyDefinition<BACnetList<BACnetFDTEntry>> bbmdForeignDeviceTable = createDefinition(listOf(fdtEntry),     BACnetPropertyIdentifiers.bbmdForeignDeviceTable);
    
    /**
     * Property definition for the BACnet property 'FD_BBMD_Address'.
     * @see BACnetPropertyIdentifiers#fdBbmdAddress
     */
    @NotNull public final static PropertyDefinition<BACnetHostNPort>  fdBbmdAddress = createDefinition(hostNPort,  BACnetPropertyIdentifiers.fdBbmdAddress);

    /**
     * Property definition for the BACnet property 'FD_Subscription_Lifetime'.
     * @see BACnetPropertyIdentifiers#fdSubscriptionLifetime
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  fdSubscriptionLifetime = createDefinition(unsigned,  BACnetPropertyIdentifiers.fdSubscriptionLifetime);

    /**
     * Property definition for the BACnet property 'Routing_Table'.
     * @see BACnetPropertyIdentifiers#routingTable
     */
    @NotNull public final static PropertyDefinition<BACnetList<BACnetRouterEntry>>  routingTable = createDefinition(listOf(routerEntry),  BACnetPropertyIdentifiers.routingTable);
    
    /**
     * Property definition for the BACnet property 'Link_Speed'.
     * @see BACnetPropertyIdentifiers#linkSpeed
     */
    @NotNull public final static PropertyDefinition<BACnetReal>  linkSpeed = createDefinition(real,     BACnetPropertyIdentifiers.linkSpeed);

    /**
     * Property definition for the BACnet property 'Link_Speeds'.
     * @see BACnetPropertyIdentifiers#linkSpeeds
     */
    @NotNull public final static ArrayPropertyDefinition<BACnetReal>  linkSpeeds = createArrayDefinition(real,  BACnetPropertyIdentifiers.linkSpeeds);
    
    /**
     * Property definition for the BACnet property 'Max_Master'.
     * @see BACnetPropertyIdentifiers#maxMaster
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  maxMaster              = createDefinition(unsigned,     BACnetPropertyIdentifiers.maxMaster);
    
    /**
     * Property definition for the BACnet property 'Max_Info_Frames'.
     * @see BACnetPropertyIdentifiers#maxInfoFrames
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  maxInfoFrames          = createDefinition(unsigned,     BACnetPropertyIdentifiers.maxInfoFrames);
    
    /**
     * Property definition for the BACnet property 'Slave_Proxy_Enable'.
     * @see BACnetPropertyIdentifiers#slaveProxyEnable
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>  slaveProxyEnable       = createDefinition(bool,     BACnetPropertyIdentifiers.slaveProxyEnable);
    
    /**
     * Property definition for the BACnet property 'Auto_Slave_Discovery'.
     * @see BACnetPropertyIdentifiers#autoSlaveDiscovery
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>  autoSlaveDiscovery     = createDefinition(bool,     BACnetPropertyIdentifiers.autoSlaveDiscovery);
    
    /**
     * Property definition for the BACnet property 'Link_Speed_Autonegotiate'.
     * @see BACnetPropertyIdentifiers#linkSpeedAutonegotiate
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>  linkSpeedAutonegotiate = createDefinition(bool,     BACnetPropertyIdentifiers.linkSpeedAutonegotiate);
    
    /**
     * Property definition for the BACnet property 'Manual_Slave_Address_Binding'.
     * @see BACnetPropertyIdentifiers#manualSlaveAddressBinding
     */
    @NotNull public final static PropertyDefinition<BACnetList<BACnetAddressBinding>>  manualSlaveAddressBinding = createDefinition(listOf(addressBinding),     BACnetPropertyIdentifiers.manualSlaveAddressBinding);
    
    /**
     * Property definition for the BACnet property 'Slave_Address_Binding'.
     * @see BACnetPropertyIdentifiers#slaveAddressBinding
     */
    @NotNull public final static PropertyDefinition<BACnetList<BACnetAddressBinding>>  slaveAddressBinding       = createDefinition(listOf(addressBinding),     BACnetPropertyIdentifiers.slaveAddressBinding);
    
    /**
     * Property definition for the BACnet property 'IPv6_Prefix_Length'.
     * @see BACnetPropertyIdentifiers#ipv6PrefixLength
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  ipv6PrefixLength                        = createDefinition(unsigned,          BACnetPropertyIdentifiers.ipv6PrefixLength);
    
    /**
     * Property definition for the BACnet property 'BACnet_IPv6_UDP_Port'.
     * @see BACnetPropertyIdentifiers#bacnetIpv6UdpPort
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  bacnetIpv6UdpPort                       = createDefinition(unsigned,          BACnetPropertyIdentifiers.bacnetIpv6UdpPort);
    
    /**
     * Property definition for the BACnet property 'IPv6_Default_Gateway'.
     * @see BACnetPropertyIdentifiers#ipv6DefaultGateway
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString>  ipv6DefaultGateway                   = createDefinition(octetString,       BACnetPropertyIdentifiers.ipv6DefaultGateway);
    
    /**
     * Property definition for the BACnet property 'BACnet_IPv6_Multicast_Address'.
     * @see BACnetPropertyIdentifiers#bacnetIpv6MulticastAddress
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString>  bacnetIpv6MulticastAddress           = createDefinition(octetString,       BACnetPropertyIdentifiers.bacnetIpv6MulticastAddress);
    
    /**
     * Property definition for the BACnet property 'IPv6_DNS_Server'.
     * @see BACnetPropertyIdentifiers#ipv6DnsServer
     */
    @NotNull public final static ArrayPropertyDefinition<BACnetOctetString>  ipv6DnsServer                   = createArrayDefinition(octetString,  BACnetPropertyIdentifiers.ipv6DnsServer);
    
    /**
     * Property definition for the BACnet property 'IPv6_Auto_Addressing_Enable'.
     * @see BACnetPropertyIdentifiers#ipv6AutoAddressingEnable
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>       ipv6AutoAddressEnable               = createDefinition(bool,              BACnetPropertyIdentifiers.ipv6AutoAddressingEnable);
    
    /**
     * Property definition for the BACnet property 'IPv6_DHCP_Lease_Time'.
     * @see BACnetPropertyIdentifiers#ipv6DhcpLeaseTime
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  ipv6DhcpLeaseTime                       = createDefinition(unsigned ,         BACnetPropertyIdentifiers.ipv6DhcpLeaseTime);
    
    /**
     * Property definition for the BACnet property 'IPv6_DHCP_Lease_Time_Remaining'.
     * @see BACnetPropertyIdentifiers#ipv6DhcpLeaseTimeRemaining
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>  ipv6DhcpLeaseTimeRemaining              = createDefinition(unsigned ,         BACnetPropertyIdentifiers.ipv6DhcpLeaseTimeRemaining);
    
    /**
     * Property definition for the BACnet property 'IPv6_DHCP_Server'.
     * @see BACnetPropertyIdentifiers#ipv6DhcpServer
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString>  ipv6DhcpServer                       = createDefinition(octetString,       BACnetPropertyIdentifiers.ipv6DhcpServer);
    
    /**
     * Property definition for the BACnet property 'IPv6_Zone_Index'.
     * @see BACnetPropertyIdentifiers#ipv6ZoneIndex
     */
    @NotNull public final static PropertyDefinition<BACnetString>  ipv6ZoneIndex                              = createDefinition(string,            BACnetPropertyIdentifiers.ipv6ZoneIndex);
    
    /**
     * Property definition for the BACnet property 'Virtual_MAC_Address_Table'.
     * @see BACnetPropertyIdentifiers#virtualMacAddressTable
     */
    @NotNull public final static PropertyDefinition<BACnetList<BACnetVmacEntry>>  virtualMacAddressTable = createDefinition(listOf(vmacEntry),         BACnetPropertyIdentifiers.virtualMacAddressTable);
    
    /**
     * Property definition for the BACnet property 'IPv6_Address'.
     * @see BACnetPropertyIdentifiers#ipv6Address
     */
    @NotNull public final static PropertyDefinition<BACnetOctetString> ipv6Address                = createDefinition(octetString,       BACnetPropertyIdentifiers.ipv6Address);
    
    /**
     * Property definition for the BACnet property 'BACnet_IPv6_Mode'.
     * @see BACnetPropertyIdentifiers#bacnetIpv6Mode
     */
    @NotNull public final static PropertyDefinition<BACnetIPMode> ipv6Mode                   = createDefinition(ipMode,           BACnetPropertyIdentifiers.bacnetIpv6Mode);
}
