/*
 * Models a BACnet network port object whose property values are each held in an encodable
 * instance. The constructor passes the instance number and object type to AbstractObject, sets the
 * name and description, then registers the port's properties through addRequiredProperty or
 * addOptionalProperty. Each getter fetches an encodable by its numeric property identifier through
 * getEncodableProperty and casts it to a concrete type, so for identifiers registered here the
 * getter only works once addAllProperties has run in the constructor.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBoolSet;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetHostNPort;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class NetworkPortObject extends AbstractObject {
    /**
     * The order of steps matters: super must first create objectName and description before they
     * are set, and addAllProperties comes last. Because addAllProperties is public and called from
     * the constructor, an override in a subclass would run before that subclass's own fields are
     * initialised.
     */
    public NetworkPortObject(int inst) {
        super(inst, BACnetObjectsSupported.NETWORK_PORT);
        // The concatenation adds no separator, so instance 5 is named "Network Port5".
        objectName.setValue("Network Port" + inst);
        description.setValue("Network Port Object");
        addAllProperties();
    }

    /*
    *   Registers the object's properties, keyed by BACnet property identifier,
    *   together with the encodable used for each value
    */
    public void addAllProperties() {
        // Each getter below casts to the class registered here for the same identifier, so
        // changing an encodable's class here also means changing that getter's cast, or the getter
        // throws ClassCastException. For example, 111 is registered as BACnetStatusFlags and read
        // back by getStatusFlags.
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum(-1, false));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        addRequiredProperty(113, new BACnetUnsigned());
        // 356 is the only optional entry among the identifiers registered from 111 through 357;
        // all the others here use addRequiredProperty.
        addOptionalProperty(356, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());
        // In the BACnet standard, event enable, acked transitions, event time stamps and event
        // message texts each carry one entry per event transition (to-offnormal, to-fault and
        // to-normal). That gives three in all, which is the 3 these constructors receive.
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1, false, 3));
        addRequiredProperty(72, new BACnetEnum());
        // Each array element is a choice between three types. They are a time on context tag 0, an
        // unsigned on tag 1 and a date-time on tag 2. The supplier builds a new
        // element each time, so array slots never share one instance.
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3,
                () -> new BACnetChoice(new Encodable[]{new BACnetTime(0, false), new BACnetUnsigned(1, false),
                        new BACnetDateTime(2, false)})));
        // Both text arrays take the same -1, false, 3 arguments as the time-stamp array, and their
        // supplier creates a new BACnetCharStr for each element.
        addRequiredProperty(351,
                new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addRequiredProperty(352,
                new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addRequiredProperty(353, new BACnetBoolean());
        addRequiredProperty(357, new BACnetBoolean());
        addRequiredProperty(427, new BACnetEnum());
        addRequiredProperty(482, new BACnetEnum());
        // 483 is optional, while 427, 482 and 425 around it are required.
        addOptionalProperty(483, new BACnetUnsigned());
        addRequiredProperty(425, new BACnetUnsigned());
        addRequiredProperty(426, new BACnetEnum());
        addRequiredProperty(416, new BACnetBoolean());
        addOptionalProperty(417, new BACnetEnum());
        // The MAC address and all the IPv4 values below (400, 411, 401, 409, 405) are held as raw
        // octet strings rather than as text.
        addOptionalProperty(423, new BACnetOctStr());
        addRequiredProperty(399, new BACnetUnsigned());
        addRequiredProperty(420, new BACnetReal());
        // Unlike the event arrays, the link-speed, DNS-server and IPv6 DNS-server arrays (421,
        // 406, 441) are built from a leading 1 and a supplier only.
        addOptionalProperty(421,
                new BACnetArray<>(1, () -> new BACnetReal()));
        addOptionalProperty(422, new BACnetBoolean());
        addOptionalProperty(424, new BACnetCharStr());
        addOptionalProperty(408, new BACnetEnum());
        addOptionalProperty(400, new BACnetOctStr());
        addOptionalProperty(412, new BACnetUnsigned());
        addOptionalProperty(411, new BACnetOctStr());
        addOptionalProperty(401, new BACnetOctStr());
        addOptionalProperty(409, new BACnetOctStr());
        addOptionalProperty(406,
                new BACnetArray<>(1, () -> new BACnetOctStr()));
        addOptionalProperty(402, new BACnetBoolean());
        addOptionalProperty(403, new BACnetUnsigned());
        addOptionalProperty(404, new BACnetUnsigned());
        addOptionalProperty(405, new BACnetOctStr());
        addOptionalProperty(410, new BACnetBoolean());
        // 407 and 418 each hold a single BACnetHostNPort value, while 414 nests one inside every
        // list entry.
        addOptionalProperty(407, new BACnetHostNPort());
        // Each broadcast distribution table entry is a sequence of a host-and-port on tag 0 and an
        // octet string on tag 1, which in the standard is the broadcast mask. Both members pass
        // true, where the event time-stamp choice passed false.
        addOptionalProperty(414, new BACnetList<>(
                () -> new BACnetSequence(new Encodable[]{new BACnetHostNPort(0, true), new BACnetOctStr(1, true)})));
        addOptionalProperty(413, new BACnetBoolean());
        // Each foreign device table entry pairs an octet string on tag 0 with unsigned values on
        // tags 1 and 2. In the standard these are the registrant's address, its time-to-live and
        // the seconds remaining. Only tag 0 passes false.
        addOptionalProperty(415, new BACnetList<>(
                () -> new BACnetSequence(new Encodable[]{new BACnetOctStr(0, false), new BACnetUnsigned(1, true),
                        new BACnetUnsigned(2, true)})));
        addOptionalProperty(418, new BACnetHostNPort());
        addOptionalProperty(419, new BACnetUnsigned());
        addOptionalProperty(435, new BACnetEnum());
        addOptionalProperty(436, new BACnetOctStr());
        addOptionalProperty(437, new BACnetUnsigned());
        addOptionalProperty(438, new BACnetUnsigned());
        addOptionalProperty(439, new BACnetOctStr());
        addOptionalProperty(440, new BACnetOctStr());
        addOptionalProperty(441,
                new BACnetArray<>(1, () -> new BACnetOctStr()));
        addOptionalProperty(442, new BACnetBoolean());
        addOptionalProperty(443,new BACnetUnsigned());
        addOptionalProperty(444,
                new BACnetUnsigned());
        addOptionalProperty(445,new BACnetOctStr());
        addOptionalProperty(446,new BACnetCharStr());
        addOptionalProperty(64,new BACnetUnsigned());
        addOptionalProperty(63,new BACnetUnsigned());
        // 172 and 169 are registered as lists of booleans, and their suppliers make a new
        // BACnetBoolean for each element.
        addOptionalProperty(172, new BACnetList<>(
                () -> new BACnetBoolean()));
        // 170 and 171 share one element shape: an object identifier followed by a nested sequence
        // of an unsigned and an octet string. In the standard this is a device identifier and its
        // address as network number plus MAC. Unlike the entries of 414 and 415, none of these
        // members is given a tag.
        addOptionalProperty(170, new BACnetList<>(
                () -> new BACnetSequence(new Encodable[]{new BACnetObjId(),
                        new BACnetSequence(new Encodable[]{new BACnetUnsigned(), new BACnetOctStr()})})));
        addOptionalProperty(169, new BACnetList<>(
                () -> new BACnetBoolean()));
        addOptionalProperty(171, new BACnetList<>(
                () -> new BACnetSequence(new Encodable[]{new BACnetObjId(),
                        new BACnetSequence(new Encodable[]{new BACnetUnsigned(), new BACnetOctStr()})})));
        // Each virtual MAC table entry is two untagged octet strings, in the standard the virtual
        // MAC address followed by the native one.
        addOptionalProperty(429, new BACnetList<>(
                () -> new BACnetSequence(new Encodable[]{new BACnetOctStr(),new BACnetOctStr()})));
        // Each routing table entry has four members on tags 0 to 3. In the standard these are the
        // network number, MAC address, status enumeration and performance index.
        addOptionalProperty(428, new BACnetList<>(
                () -> new BACnetSequence(new Encodable[]{new BACnetUnsigned(0, true), new BACnetOctStr(1,true),
                        new BACnetEnum(2,true), new BACnetUnsigned(3,true)})));
    }

    /**
     * The identifiers read by the first seven getters (75, 77, 28, 168, 485, 371, 486) are not
     * registered by addAllProperties, so their presence and types come from AbstractObject.
     */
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
    /**
     * The array and list getters return raw BACnetArray and BACnetList types, so any check on
     * element types falls to the caller.
     */
    public BACnetArray getPropertyList() {
        return (BACnetArray) getEncodableProperty(371);
    }
    public BACnetArray getTags() {
        return (BACnetArray) getEncodableProperty(486);
    }
    public BACnetStatusFlags getStatusFlags() {
        return (BACnetStatusFlags) getEncodableProperty(111);
    }
    public BACnetEnum getEventState() {
        return (BACnetEnum) getEncodableProperty(36);
    }
    public BACnetEnum getReliability() {
        return (BACnetEnum) getEncodableProperty(103);
    }
    public BACnetBoolean getOutOfService() {
        return (BACnetBoolean) getEncodableProperty(81);
    }
    public BACnetUnsigned getTimeDelay() {
        return (BACnetUnsigned) getEncodableProperty(113);
    }
    public BACnetUnsigned getTimeDelayNormal() {
        return (BACnetUnsigned) getEncodableProperty(356);
    }
    public BACnetUnsigned getNotificationClass() {
        return (BACnetUnsigned) getEncodableProperty(17);
    }
    public BACnetBoolSet getEventEnable() {
        return (BACnetBoolSet) getEncodableProperty(35);
    }
    public BACnetBoolSet getAckedTransitions() {
        return (BACnetBoolSet) getEncodableProperty(0);
    }
    public BACnetEnum getNotifyType() {
        return (BACnetEnum) getEncodableProperty(72);
    }
    /**
     * The elements are the BACnetChoice instances made by the supplier registered for 130, not
     * time values held directly.
     */
    public BACnetArray getEventTimeStamps() {
        return (BACnetArray) getEncodableProperty(130);
    }
    public BACnetArray getEventMessageTexts() {
        return (BACnetArray) getEncodableProperty(351);
    }
    public BACnetArray getEventMessageTextsConfig() {
        return (BACnetArray) getEncodableProperty(352);
    }
    public BACnetBoolean getEventDetectionEnable() {
        return (BACnetBoolean) getEncodableProperty(353);
    }
    public BACnetBoolean getReliabilityEvaluationInhibit() {
        return (BACnetBoolean) getEncodableProperty(357);
    }
    public BACnetEnum getNetworkType() {
        return (BACnetEnum) getEncodableProperty(427);
    }
    public BACnetEnum getProtocolLevel() {
        return (BACnetEnum) getEncodableProperty(482);
    }
    public BACnetUnsigned getReferencePort() {
        return (BACnetUnsigned) getEncodableProperty(483);
    }
    public BACnetUnsigned getNetworkNumber() {
        return (BACnetUnsigned) getEncodableProperty(425);
    }
    public BACnetEnum getNetworkNumberQuality() {
        return (BACnetEnum) getEncodableProperty(426);
    }
    public BACnetBoolean getChangesPending() {
        return (BACnetBoolean) getEncodableProperty(416);
    }
    public BACnetEnum getCommand() {
        return (BACnetEnum) getEncodableProperty(417);
    }
    public BACnetOctStr getMacAddress() {
        return (BACnetOctStr) getEncodableProperty(423);
    }
    public BACnetUnsigned getApduLength() {
        return (BACnetUnsigned) getEncodableProperty(399);
    }
    public BACnetReal getLinkSpeed() {
        return (BACnetReal) getEncodableProperty(420);
    }
    public BACnetArray getLinkSpeeds() {
        return (BACnetArray) getEncodableProperty(421);
    }
    public BACnetBoolean getLinkSpeedAutonegotiate() {
        return (BACnetBoolean) getEncodableProperty(422);
    }
    public BACnetCharStr getNetworkInterfaceName() {
        return (BACnetCharStr) getEncodableProperty(424);
    }
    public BACnetEnum getBacnetIpMode() {
        return (BACnetEnum) getEncodableProperty(408);
    }
    public BACnetOctStr getIpAddress() {
        return (BACnetOctStr) getEncodableProperty(400);
    }
    public BACnetUnsigned getBacnetIpUdpPort() {
        return (BACnetUnsigned) getEncodableProperty(412);
    }
    public BACnetOctStr getIpSubnetMask() {
        return (BACnetOctStr) getEncodableProperty(411);
    }
    public BACnetOctStr getIpDefaultGateway() {
        return (BACnetOctStr) getEncodableProperty(401);
    }
    public BACnetOctStr getBacnetIpMulticastAddress() {
        return (BACnetOctStr) getEncodableProperty(409);
    }
    public BACnetArray getIpDnsServer() {
        return (BACnetArray) getEncodableProperty(406);
    }
    public BACnetBoolean getIpDhcpEnable() {
        return (BACnetBoolean) getEncodableProperty(402);
    }
    public BACnetUnsigned getIpDhcpLeaseTime() {
        return (BACnetUnsigned) getEncodableProperty(403);
    }
    public BACnetUnsigned getIpDhcpLeaseTimeRemaining() {
        return (BACnetUnsigned) getEncodableProperty(404);
    }
    public BACnetOctStr getIpDhcpServer() {
        return (BACnetOctStr) getEncodableProperty(405);
    }
    public BACnetBoolean getBacnetIpNatTraversal() {
        return (BACnetBoolean) getEncodableProperty(410);
    }
    public BACnetHostNPort getBacnetIpGlobalAddress() {
        return (BACnetHostNPort) getEncodableProperty(407);
    }
    /**
     * Each element is a BACnetSequence from the 414 supplier, with the host-and-port first and the
     * octet string second.
     */
    public BACnetList getBbmdBroadcastDistributionTable() {
        return (BACnetList) getEncodableProperty(414);
    }
    public BACnetBoolean getBbmdAcceptFdRegistrations() {
        return (BACnetBoolean) getEncodableProperty(413);
    }
    public BACnetList getBbmdForeignDeviceTable() {
        return (BACnetList) getEncodableProperty(415);
    }
    public BACnetHostNPort getFdBbmdAddress() {
        return (BACnetHostNPort) getEncodableProperty(418);
    }
    public BACnetUnsigned getFdSubscriptionLifetime() {
        return (BACnetUnsigned) getEncodableProperty(419);
    }
    public BACnetEnum getBacnetIpv6Mode() {
        return (BACnetEnum) getEncodableProperty(435);
    }
    public BACnetOctStr getIpv6Address() {
        return (BACnetOctStr) getEncodableProperty(436);
    }
    public BACnetUnsigned getIpv6PrefixLength() {
        return (BACnetUnsigned) getEncodableProperty(437);
    }
    public BACnetUnsigned getBacnetIpv6UdpPort() {
        return (BACnetUnsigned) getEncodableProperty(438);
    }
    public BACnetOctStr getIpv6DefaultGateway() {
        return (BACnetOctStr) getEncodableProperty(439);
    }
    public BACnetOctStr getBacnetIpv6MulticastAddress() {
        return (BACnetOctStr) getEncodableProperty(440);
    }
    public BACnetArray getIpv6DnsServer() {
        return (BACnetArray) getEncodableProperty(441);
    }
    public BACnetBoolean getIpv6AutoAddressingEnable() {
        return (BACnetBoolean) getEncodableProperty(442);
    }
    public BACnetUnsigned getIpv6DhcpLeaseTime() {
        return (BACnetUnsigned) getEncodableProperty(443);
    }
    public BACnetUnsigned getIpv6DhcpLeaseTimeRemaining() {
        return (BACnetUnsigned) getEncodableProperty(444);
    }
    public BACnetOctStr getIpv6DhcpServer() {
        return (BACnetOctStr) getEncodableProperty(445);
    }
    public BACnetCharStr getIpv6ZoneIndex() {
        return (BACnetCharStr) getEncodableProperty(446);
    }
    public BACnetUnsigned getMaxMaster() {
        return (BACnetUnsigned) getEncodableProperty(64);
    }
    public BACnetUnsigned getMaxInfoFrames() {
        return (BACnetUnsigned) getEncodableProperty(63);
    }
    public BACnetList getSlaveProxyEnable() {
        return (BACnetList) getEncodableProperty(172);
    }
    public BACnetList getManualSlaveAddressBinding() {
        return (BACnetList) getEncodableProperty(170);
    }
    public BACnetList getAutoSlaveDiscovery() {
        return (BACnetList) getEncodableProperty(169);
    }
    public BACnetList getSlaveAddressBinding() {
        return (BACnetList) getEncodableProperty(171);
    }
    public BACnetList getVirtualMacAddressTable() {
        return (BACnetList) getEncodableProperty(429);
    }
    /**
     * The elements are four-member sequences in tag order 0 to 3, as registered for 428.
     */
    public BACnetList getRoutingTable() {
        return (BACnetList) getEncodableProperty(428);
    }
}
