/*
 * Converts a J5 controller's driver settings into the FW/EX driver layout during a downgrade. The
 * base class's hooks come in prepare/restore pairs. Each prepare method reads the J5 node through
 * eval paths into instance fields, reshaping values such as hex MAC addresses, hex IP strings and
 * enum codes. Its restore partner writes those fields into the FW/EX node through setValue, so a
 * restore has to run on the same instance after its prepare. Lookup and parse failures are caught
 * and logged at trace or error level, leaving defaults or earlier values in place so the rest of
 * the conversion goes on.
 */
package com.callazo.green.core.gen5.driverupgrade;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the J5-side values between the prepare and restore hooks of
 * FwexJ5DriverUpgradeDowngradeBase, so one instance serves one J5-to-FW/EX conversion at a time.
 */
public class J5ToFwexDriverDowngradeHandler extends FwexJ5DriverUpgradeDowngradeBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(J5ToFwexDriverDowngradeHandler.class);
    /**
     * Recipient type code that means the recipient is given by network address rather than by
     * device; other codes get a different layout on restore.
     */
    private static final String RECIPIENT_TYPE_ADDRESS = "1";
    /**
     * Network numbers "0" and "65535" make restore write a fixed all-zero address and skip the
     * length; any other network number makes it copy the MAC address and its length.
     */
    private static final String LOCAL_BROADCAST_NETWORK = "0";
    private static final String GLOBAL_BROADCAST_NETWORK = "65535";
    public static final String UTC_TIME_SYNC_RECIPIENTS = "utc_time_sync_recipients";
    public static final String UTC_TIME_SYNCHRONIZATION_RECIPIENTS = "utc_time_synchronization_recipients";
    public static final String RESTART_NOTIFICATION_RECIPIENTS = "restart_notification_recipients";
    /**
     * Used to check and split the J5 hex IP strings for DNS servers and firewall ranges into the
     * four numeric octets the FW/EX node stores.
     */
    private final OctetConverter octetConverter = new OctetConverter();
    /**
     * Fetched once at construction and handed to the base class through getPropertyMappings.
     */
    private final Map<String, String> propertyMappings;
    /**
     * Defaults apply when the matching J5 property can't be read: throttling is not disabled,
     * schedule editing is enabled and both MS/TP ports use 76800.
     */
    private String covThrottlingDisabled = "false";
    private String touchScreenScheduleEditEnabled = "true";
    /**
     * The MAC fields stay null unless their hex source parses; restore passes whatever is held to
     * setValue.
     */
    private String macAddressPortS1Arcnet, macAddressPortS2, mstpPortS1BaudRate = "76800", mstpPortS2BaudRate = "76800";
    private String ntpServer1, ntpServer2;
    private String dnsHexIpAddress1, dnsHexIpAddress2;

    /**
     * Each list is rebuilt by its prepare method and read, in order, by its restore method.
     */
    private List<WhitelistEntry> whitelistEntries;
    private List<NotificationClassMember> ncMembers;
    private List<Recipient> timeSyncRecipients;
    /**
     * Stays null when the J5 node has no integrator, which makes restoreModbusGlobalSettings do
     * nothing.
     */
    private ModbusGlobalSettings modbusGlobalSettings;
    private List<Recipient> utcTimeSyncRecipients;
    private List<Recipient> restartNotificationRecipients;

    public J5ToFwexDriverDowngradeHandler() {
        propertyMappings = FwexJ5PropertyMappings.getJ5toFwexMappings();
    }

    @Override
    Map<String, String> getPropertyMappings() {
        return propertyMappings;
    }

    @Override
    void prepareOtherDriverProperties(CoreEquipmentNode j5DriverNode) {
        // COV throttling
        try {
            String covThrottlingEnabled = j5DriverNode.eval("device/cov_throttling");
            // The J5 property says whether throttling is enabled, while FW/EX stores the opposite
            // flag. "false" becomes "true"; "true" or any other value becomes "false".
            covThrottlingDisabled = Boolean.toString("false".equals(covThrottlingEnabled));

            // touchscreen schedule edit enabled
            // only Model 5 controllers have this property
            Optional<CoreNode> optionalTouchScreenScheduleEditNode = getOptionalCoreNode(j5DriverNode, "internal/enable_tsschededit");
            // When the node is absent the field keeps its "true" default.
            optionalTouchScreenScheduleEditNode.ifPresent(node -> touchScreenScheduleEditEnabled = node.getValueString());

            // MAC address of Port S1 ARCNET and Port S2, need to convert from Hex
            String macAddressPortS1ArcnetInHex = j5DriverNode.eval("npo/arcnet_5/mac_address");
            // The J5 value is hex and FW/EX wants decimal, so "7F" becomes "127". An empty or
            // non-hex string throws NumberFormatException, which the outer catch handles. Every
            // step after the failing one in this try is then skipped, so the later MAC and baud
            // fields keep their defaults.
            macAddressPortS1Arcnet = "" + Integer.parseInt(macAddressPortS1ArcnetInHex, 16);

            String macAddressPortS2InHex = j5DriverNode.eval("npo/mstp_3/mac_address");
            macAddressPortS2 = "" + Integer.parseInt(macAddressPortS2InHex, 16);

            // The link speed is parsed as a float and truncated, so "76800.0" gives "76800" and
            // "38400.9" gives "38400".
            mstpPortS1BaudRate = "" + Float.valueOf(j5DriverNode.eval("npo/mstp_2/link_speed")).intValue();
            mstpPortS2BaudRate = "" + Float.valueOf(j5DriverNode.eval("npo/mstp_3/link_speed")).intValue();

        } catch (Exception exc) {
            // A failure here still lets the NTP and DNS steps below run, because they sit outside
            // this try.
            LOGGER.trace("Driver downgrade - failed to eval path under {} - {}", j5DriverNode.getPath(), exc.getMessage());
        }

        // NTP server settings
        // FW/EX controllers support ONLY two NTP servers
        prepareNtpServerSettings(j5DriverNode);

        prepareDnsServerSettings(j5DriverNode);
    }

    @Override
    void restoreOtherDriverProperties(CoreEquipmentNode fwexDriverNode) {
        // Fields written here come from prepareOtherDriverProperties. Any that weren't read there
        // keep their field initializers.
        setValue(fwexDriverNode, "syspars_tail/fcovthrottlingdisabled", covThrottlingDisabled);

        setValue(fwexDriverNode, "syspars_tail/fenabletouchscreenscheduleedit", touchScreenScheduleEditEnabled);
        setValue(fwexDriverNode, "syspars_tail/bparportmacaddrs1arcnet", macAddressPortS1Arcnet);
        setValue(fwexDriverNode, "drv/bparportmacaddrs2", macAddressPortS2);
        setValue(fwexDriverNode, "drv/ulportbaud", mstpPortS1BaudRate);
        setValue(fwexDriverNode, "drv/ulportbaud2", mstpPortS2BaudRate);

        restoreNtpServerSettings(fwexDriverNode);

        restoreDnsServerSettings(fwexDriverNode);
    }

    // Example:
    //<gbh7gxrtj_xyrxo id="internal">
    //  <4i8udvev3_gruo id="ntp">
    //    <4i8udvev3_gree id="ntp_servers">
    //      <uu8s9ia5_grf id="ntp_20f03849149330360h57205ca520400">
    //        <uu8s9ia5_preg id="ntp_server">"10.5.0.200"</uu8s9ia5_preg>
    //      </uu8s9ia5_grf>
    //      <uu8s9ia5_grf id="ntp_20f03849149330360h57205ca520500">
    //        <uu8s9ia5_preg id="ntp_server">"10.5.0.201"</uu8s9ia5_preg>
    //      </uu8s9ia5_grf>
    //    </4i8udvev3_gree>
    //  </4i8udvev3_gruo>
    //</gbh7gxrtj_xyrxo>
    private void prepareNtpServerSettings(CoreEquipmentNode j5DriverNode) {
        // Only the first two sorted children are used and any further servers are dropped. The
        // fields are never cleared here, so an empty list leaves ntpServer1 and ntpServer2 as they
        // were, null on a fresh instance.
        try {
            CoreNode ntpServersNode = j5DriverNode.evalToNode("internal/ntp/ntp_servers");
            List<CoreNode> ntpServers = ntpServersNode.getSortedChildren();
            if (ntpServers.size() > 0) {
                // Each child's ntp_server value is stored as returned by eval. A failure on the
                // first child skips the second as well.
                ntpServer1 = ntpServers.get(0).eval("ntp_server");
            }

            if (ntpServers.size() > 1) {
                ntpServer2 = ntpServers.get(1).eval("ntp_server");
            }
        } catch (CoreExpressionException exc) {
            LOGGER.trace("Driver downgrade - failed to eval path under {} - {}", j5DriverNode.getPath(), exc.getMessage());
        }
    }

    // Example:
    //<hepo6y4h6_gco id="sntp">
    //  <hepo6y4h6_geln id="sntppars">
    //    <gjvw2ped6_boao id="acntpmanualntp1">
    //      <gjvw2ped6_boma id="acntpmanserver1">10.5.0.200</gjvw2ped6_boma>
    private void restoreNtpServerSettings(CoreEquipmentNode fwexDriverNode) {
        // A null or empty server leaves the FW/EX manual server value untouched instead of
        // overwriting it with nothing.
        if (ntpServer1 != null && !ntpServer1.isEmpty()) {
            setValue(fwexDriverNode, "sntp/sntppars/acntpmanserver1", ntpServer1);
        }
        if (ntpServer2 != null && !ntpServer2.isEmpty()) {
            setValue(fwexDriverNode, "sntp/sntppars/acntpmanserver2", ntpServer2);
        }
    }

    // Example:
    //<vdxj4qylv_cux id="network">
    //  <vdxj4qylv_fbzcux id="ipv4">
    //    <vdxj4qylv_bvuw id="ip_dns_server">
    //      <vdxj4qylv_rvix id="member">
    //        <vdxj4qylv_xyro id="name_server">c0a800010h0h0h0h0d</vdxj4qylv_xyro>
    //      </vdxj4qylv_rvix>
    //      <vdxj4qylv_rvix id="member2">
    //        <vdxj4qylv_xyro id="name_server">c0a800020h0h0h0h0e</vdxj4qylv_xyro>
    //      </vdxj4qylv_rvix>
    private void prepareDnsServerSettings(CoreEquipmentNode j5DriverNode) {
        // Same pattern as NTP: the first two sorted DNS members are kept as raw hex strings, and
        // conversion to octets waits until restore.
        try {
            CoreNode ipDnsServersNode = j5DriverNode.evalToNode("network/ipv4/ip_dns_server");
            List<CoreNode> ipDnsServers = ipDnsServersNode.getSortedChildren();
            if (ipDnsServers.size() > 0) {
                dnsHexIpAddress1 = ipDnsServers.get(0).eval("name_server");
            }

            if (ipDnsServers.size() > 1) {
                dnsHexIpAddress2 = ipDnsServers.get(1).eval("name_server");
            }
        } catch (CoreExpressionException exc) {
            LOGGER.trace("Driver downgrade - failed to eval path under {} - {} ", j5DriverNode.getPath(), exc.getMessage());
        }
    }

    // Example:
    //    <ruu59r3up_bda id="ipnext">
    //      <gjvw2ped6_boad id="uldnsipaddress1">
    //        <gjvw2ped6_date id="uldnsipaddress13">192</gjvw2ped6_date>
    //        <gjvw2ped6_date id="uldnsipaddress14">168</gjvw2ped6_date>
    //        <gjvw2ped6_date id="uldnsipaddress11">0</gjvw2ped6_date>
    //        <gjvw2ped6_date id="uldnsipaddress12">1</gjvw2ped6_date>
    private void restoreDnsServerSettings(CoreEquipmentNode fwexDriverNode) {
        // The catch covers Exception, so a missing drv/ipnext node or a conversion error in either
        // address abandons both DNS writes.
        try {
            CoreNode ipnextNode = fwexDriverNode.evalToNode("drv/ipnext");

            // The null check must come before isIPUsed, because the field stays null when the J5
            // node had fewer DNS members. Only addresses that isIPUsed accepts are written.
            if (dnsHexIpAddress1 != null && octetConverter.isIPUsed(dnsHexIpAddress1)) {
                int[] dnsIpBytes = octetConverter.hexIpStringToOctets(dnsHexIpAddress1);
                // Octets 0..3 of the converted address go to suffixes 1..4 of uldnsipaddress1x,
                // and of uldnsipaddress2x for the second server below.
                setValue(ipnextNode, "uldnsipaddress11", String.valueOf(dnsIpBytes[0]));
                setValue(ipnextNode, "uldnsipaddress12", String.valueOf(dnsIpBytes[1]));
                setValue(ipnextNode, "uldnsipaddress13", String.valueOf(dnsIpBytes[2]));
                setValue(ipnextNode, "uldnsipaddress14", String.valueOf(dnsIpBytes[3]));
            }

            if (dnsHexIpAddress2 != null && octetConverter.isIPUsed(dnsHexIpAddress2)) {
                int[] dnsIpBytes = octetConverter.hexIpStringToOctets(dnsHexIpAddress2);
                setValue(ipnextNode, "uldnsipaddress21", String.valueOf(dnsIpBytes[0]));
                setValue(ipnextNode, "uldnsipaddress22", String.valueOf(dnsIpBytes[1]));
                setValue(ipnextNode, "uldnsipaddress23", String.valueOf(dnsIpBytes[2]));
                setValue(ipnextNode, "uldnsipaddress24", String.valueOf(dnsIpBytes[3]));
            }
        } catch (Exception exc) {
            LOGGER.trace("Driver downgrade - failed to restore DNS server settings for {} - {}", fwexDriverNode.getPath(), exc.getMessage());
        }
    }

    @Override
    void prepareBacnetFirewallProperties(CoreEquipmentNode j5DriverNode) {
        // The list is replaced on every call, so entries from an earlier J5 node never leak into
        // this one.
        whitelistEntries = new ArrayList<>();

        try {
            CoreNode whitelistNode = j5DriverNode.evalToNode("bacnet_firewall/whitelist");
            List<CoreNode> childNodes = whitelistNode.getSortedChildren();
            for (CoreNode child : childNodes) {
                try {
                    String isActive = child.eval("ip_active");
                    // Inactive entries are skipped entirely, so the stored isActive is always
                    // "true". A failure on one child skips only that child.
                    if ("true".equals(isActive)) {
                        // Only active white list entries are saved in the FW/EX controller, in the order
                        // they appear in the J5 controller
                        String ipBegin = child.eval("ip_begin");
                        String ipEnd = child.eval("ip_end");

                        WhitelistEntry entry = new WhitelistEntry();
                        entry.isActive = isActive;
                        // An empty J5 begin or end address is replaced by a fixed eight-character
                        // hex placeholder, which keeps hexIpStringToOctets from getting an empty
                        // string at restore.
                        entry.ipBegin = "".equals(ipBegin) ? "00000000" : ipBegin;
                        entry.ipEnd = "".equals(ipEnd) ? "00000000" : ipEnd;

                        whitelistEntries.add(entry);
                    }
                } catch (CoreExpressionException exc) {
                    LOGGER.trace("Driver downgrade - failed to eval properties of {} - {}", child.getReferenceName(), exc.getMessage());
                }
            }
        } catch (CoreExpressionException exc) {
            LOGGER.trace("Driver downgrade - failed to eval bacnet_firewall/whitelist under {} - {}", j5DriverNode.getPath(), exc.getMessage());
        }
    }

    @Override
    void restoreBacnetFirewallProperties(CoreEquipmentNode fwexDriverNode) {
        // Requires prepareBacnetFirewallProperties first, so that whitelistEntries is non-null.
        // The position in the list picks the FW/EX slot: three entries fill whitelist_range1, 2
        // and 3.
        for (int i = 0; i < whitelistEntries.size(); i++) {
            WhitelistEntry entry = whitelistEntries.get(i);
            try {
                // Both addresses are converted before the range node is looked up. A conversion
                // failure or a missing whitelist_rangeN node is caught for that entry alone, so
                // nothing is written for it and the loop goes on.
                int[] ipBeginBytes = octetConverter.hexIpStringToOctets(entry.ipBegin);
                int[] ipEndBytes = octetConverter.hexIpStringToOctets(entry.ipEnd);

                CoreNode bacnetFirewallNode = fwexDriverNode.evalToNode("bacnet_firewall/whitelist_range" + (i + 1));
                setValue(bacnetFirewallNode, "factive", entry.isActive);

                // Begin and end octets 0..3 map to suffixes 1..4 of ulipbegin and ulipend.
                setValue(bacnetFirewallNode, "ulipbegin1", String.valueOf(ipBeginBytes[0]));
                setValue(bacnetFirewallNode, "ulipbegin2", String.valueOf(ipBeginBytes[1]));
                setValue(bacnetFirewallNode, "ulipbegin3", String.valueOf(ipBeginBytes[2]));
                setValue(bacnetFirewallNode, "ulipbegin4", String.valueOf(ipBeginBytes[3]));

                setValue(bacnetFirewallNode, "ulipend1", String.valueOf(ipEndBytes[0]));
                setValue(bacnetFirewallNode, "ulipend2", String.valueOf(ipEndBytes[1]));
                setValue(bacnetFirewallNode, "ulipend3", String.valueOf(ipEndBytes[2]));
                setValue(bacnetFirewallNode, "ulipend4", String.valueOf(ipEndBytes[3]));
            } catch (Exception exc) {
                LOGGER.trace("Driver downgrade - failed to eval bacnet_firewall/whitelist_range" + (i + 1) + " under {} - {}", fwexDriverNode.getPath(), exc.getMessage());
            }
        }
    }

    @Override
    void prepareNotificationClassProperties(CoreEquipmentNode j5DriverNode) {
        // Only nc1's recipient list is read. Each member is copied field by field, and a member
        // whose evals fail is logged and left out.
        ncMembers = new ArrayList<>();

        // Only NC1 is migrated
        try {
            List<CoreNode> recipientList = j5DriverNode.evalToNode("ncs/nc1/recipient_list").getSortedChildren
                    ();
            for (CoreNode memberNode : recipientList) {
                try {
                    NotificationClassMember ncMember = new NotificationClassMember();
                    ncMember.fromTime = memberNode.eval("from_time");
                    ncMember.toTime = memberNode.eval("to_time");
                    ncMember.issueConfirmedNotifications = memberNode.eval("issue_confirmed");
                    ncMember.processIdentifier = memberNode.eval("process_identifier");
                    ncMember.validMon = memberNode.eval("valid_mon");
                    ncMember.validTue = memberNode.eval("valid_tue");
                    ncMember.validWed = memberNode.eval("valid_wed");
                    ncMember.validThu = memberNode.eval("valid_thu");
                    ncMember.validFri = memberNode.eval("valid_fri");
                    ncMember.validSat = memberNode.eval("valid_sat");
                    ncMember.validSun = memberNode.eval("valid_sun");

                    NotificationClassMember.Transitions transitions = new NotificationClassMember.Transitions();
                    transitions.toOffNormal = memberNode.eval("transitions/to_offnormal");
                    transitions.toFault = memberNode.eval("transitions/to_fault");
                    transitions.toNormal = memberNode.eval("transitions/to_normal");
                    ncMember.transitions = transitions;

                    // note: for recipient type 'none' or 'device', save mac address as 00 so we don't need to keep
                    // track of the address length
                    ncMember.recipientType = memberNode.eval("recipient/recipient_type");
                    ncMember.deviceInstance = memberNode.eval("recipient/recipient_device");
                    ncMember.networkNumber = memberNode.eval("recipient/recipient_address/network_number");
                    // Only address-type recipients ("1") keep their real MAC. All others store
                    // "00", so restore computes a length of 2/2 = 1 for them.
                    ncMember.macAddress = RECIPIENT_TYPE_ADDRESS.equals(ncMember.recipientType) ? memberNode.eval("recipient/recipient_address/mac_address") : "00";

                    ncMembers.add(ncMember);
                } catch (Exception exc) {
                    LOGGER.trace("Driver downgrade - failed to eval properties of nc1 recipient member - {}", exc.getMessage());
                }
            }
        } catch (CoreExpressionException exc) {
            LOGGER.trace("Driver downgrade - failed to eval ncs/nc1/recipient_list under {} - {}", j5DriverNode.getPath(), exc.getMessage());
        }
    }

    @Override
    void restoreNotificationClassRecipients(CoreEquipmentNode fwexDriverNode) {
        try {
            CoreNode recipientList = fwexDriverNode.evalToNode("ncs/nc1/recipient_list");
            // Requires prepareNotificationClassProperties first. Members are written in the J5
            // sorted order.
            for (int i = 0; i < ncMembers.size(); i++) {
                NotificationClassMember ncMember = ncMembers.get(i);
                try {
                    CoreNode memberNode;

                    // present FW/EX controller has one member in nc1, use it
                    if (i == 0) {
                        // The first member reuses the existing "member" child, and later ones are
                        // created as member2, member3 and so on. For three J5 members this gives
                        // member, member2 and member3.
                        memberNode = recipientList.getChild("member");
                    } else {
                        memberNode = recipientList.createNewChild("member" + (i + 1));
                    }

                    setValue(memberNode, "fromtime", ncMember.fromTime);
                    setValue(memberNode, "totime", ncMember.toTime);
                    setValue(memberNode, "issueconfirmednotifications", ncMember.issueConfirmedNotifications);
                    setValue(memberNode, "processidentifier", ncMember.processIdentifier);

                    setValue(memberNode, "validdays/monday", ncMember.validMon);
                    setValue(memberNode, "validdays/tuesday", ncMember.validTue);
                    setValue(memberNode, "validdays/wednesday", ncMember.validWed);
                    setValue(memberNode, "validdays/thursday", ncMember.validThu);
                    setValue(memberNode, "validdays/friday", ncMember.validFri);
                    setValue(memberNode, "validdays/saturday", ncMember.validSat);
                    setValue(memberNode, "validdays/sunday", ncMember.validSun);

                    setValue(memberNode, "transitions/to_offnormal", ncMember.transitions.toOffNormal);
                    setValue(memberNode, "transitions/to_fault", ncMember.transitions.toFault);
                    setValue(memberNode, "transitions/to_normal", ncMember.transitions.toNormal);

                    // For every type the device, address, length and network fields are all
                    // written, unlike restoreRecipients, which chooses fields by type.
                    setValue(memberNode, "recipient", ncMember.recipientType);
                    setValue(memberNode, "recipient/device", ncMember.deviceInstance);
                    setValue(memberNode, "recipient/address/addr", ncMember.macAddress);
                    // The address length is the hex character count halved: "00" gives "1" and a
                    // 12-character MAC gives "6".
                    setValue(memberNode, "recipient/address/len", "" + ncMember.macAddress.length() / 2);
                    setValue(memberNode, "recipient/address/net", ncMember.networkNumber);
                } catch (CoreNotFoundException exc) {
                    LOGGER.trace("Driver downgrade - failed to add notification class member - {}", exc.getMessage());
                }
            }
        } catch (CoreExpressionException exc) {
            LOGGER.trace("Driver downgrade - failed to eval ncs/nc1/recipient_list under {} - {}", fwexDriverNode.getPath(), exc.getMessage());
        }
    }

    /**
     * Reads device/<recipientPath> under the J5 node and appends to the caller's list, so callers
     * pass a fresh list. A failing member is logged at error level and skipped; a missing list
     * node leaves the list empty.
     */
    private void prepareRecipients(String recipientPath, List<Recipient> recipients, CoreEquipmentNode j5DriverNode) {
        try {
            List<CoreNode> recipientList = j5DriverNode.evalToNode("device/" + recipientPath).getSortedChildren();
            for (CoreNode memberNode : recipientList) {
                try {
                    Recipient recipient = new Recipient();

                    recipient.recipientType = memberNode.eval("recipient_type");
                    recipient.deviceInstance = memberNode.eval("recipient_device");
                    recipient.macAddress = memberNode.eval("recipient_address/mac_address");
                    recipient.networkNumber = memberNode.eval("recipient_address/network_number");
                    recipients.add(recipient);
                } catch (CoreExpressionException ex) {
                    LOGGER.error("Failed to eval properties of " + recipientPath + ".", ex);
                }
            }
        } catch (CoreExpressionException exc) {
            LOGGER.error("Failed to eval 'device/" + recipientPath + "'.", exc);
        }
    }

    /**
     * Utility function to restore a recipient list under the FW/EX driver node
     *
     * @param recipientPath   path to find recipients under fwexDriverNode
     * @param recipients      list of Recipients to restore
     * @param fwexDriverNode  fwex driver node
     */
    private void restoreRecipients(String recipientPath, List<Recipient> recipients, CoreEquipmentNode fwexDriverNode) {
        try {
            // The J5 and FW/EX list names can differ, as for UTC sync, so the caller supplies the
            // FW/EX path separately.
            CoreNode recipientListNode = fwexDriverNode.evalToNode("device/" + recipientPath);
            for (int i = 0; i < recipients.size(); i++) {
                try {
                    Recipient recipient = recipients.get(i);
                    // Member names follow list position: index 0 becomes "member" and index 1
                    // becomes "member2".
                    CoreNode memberNode = recipientListNode.createNewChild(i == 0 ? "member" : "member" + (i + 1));
                    // The recipient type is written to path ".", the member node's own value,
                    // before the type-specific fields. A type other than "0" or "1" gets only this
                    // value.
                    setValue(memberNode, ".", recipient.recipientType);

                    // A device-type recipient keeps its device instance and gets a one-byte "00"
                    // address on network "0".
                    if ("0".equals(recipient.recipientType)) {
                        setValue(memberNode, "device", recipient.deviceInstance);
                        setValue(memberNode, "address/addr", "00");
                        setValue(memberNode, "address/net", LOCAL_BROADCAST_NETWORK);
                    } else if (RECIPIENT_TYPE_ADDRESS.equals(recipient.recipientType)) {
                        // An address-type recipient gets the fixed device value "8:-1", and its
                        // network number is copied as is.
                        setValue(memberNode, "device", "8:-1");
                        setValue(memberNode, "address/net", recipient.networkNumber);

                        // update len if the network number is other than 0 or 65535
                        if (LOCAL_BROADCAST_NETWORK.equals(recipient.networkNumber) ||
                                GLOBAL_BROADCAST_NETWORK.equals(recipient.networkNumber)) {
                            // For network "0" or "65535" a fixed 14-character zero address is
                            // written and address/len is left as it is.
                            setValue(memberNode, "address/addr", "00000000000000");
                        } else {
                            // the address length is taken from the mac address; any length other than 1, 6 or 7
                            // falls back to 1
                            int len = recipient.macAddress.length() / 2;
                            if (len != 1 && len != 6 && len != 7) {
                                len = 1;
                            }
                            setValue(memberNode, "address/addr", recipient.macAddress);
                            setValue(memberNode, "address/len", "" + len);
                        }
                    }
                } catch (CoreNotFoundException exc) {
                    LOGGER.error("Failed to add " + recipientPath + ".", exc);
                }
            }
        } catch (CoreExpressionException exc) {
            LOGGER.error("Failed to eval 'device/" + recipientPath + "'.", exc);
        }
    }

    /**
     * Deletes every child under device/<path> on the FW/EX node. The two catches separate a
     * missing path from a failed deletion in the log.
     */
    private void removeExistingChildren(String path, CoreEquipmentNode fwexDriverNode) {
        try {
            CoreNode recipientListNode = fwexDriverNode.evalToNode("device/" + path);
            for (CoreNode child : recipientListNode.getChildren()) {
                child.delete();
            }
        } catch (CoreExpressionException exc) {
            LOGGER.error("Failed to delete existing children for 'device/" + path + "'.", exc);
        } catch (CoreDatabaseException exc) {
            LOGGER.error("Failed to delete existing children from 'device/" + path + "'.", exc);
        }
    }

    @Override
    void prepareUTCTimeSyncRecipients(CoreEquipmentNode j5DriverNode) {
        utcTimeSyncRecipients = new ArrayList<>();
        // The J5 list is named utc_time_synchronization_recipients and the FW/EX one
        // utc_time_sync_recipients, so prepare and restore use different constants.
        prepareRecipients(UTC_TIME_SYNCHRONIZATION_RECIPIENTS, utcTimeSyncRecipients, j5DriverNode);
    }

    @Override
    void restoreUTCTimeSyncRecipients(CoreEquipmentNode fwexDriverNode) {
        restoreRecipients(UTC_TIME_SYNC_RECIPIENTS, utcTimeSyncRecipients, fwexDriverNode);
    }

    @Override
    void prepareRestartNotificationRecipients(CoreEquipmentNode j5DriverNode) {
        restartNotificationRecipients = new ArrayList<>();
        prepareRecipients(RESTART_NOTIFICATION_RECIPIENTS, restartNotificationRecipients, j5DriverNode);
    }

    @Override
    void restoreRestartNotificationRecipients(CoreEquipmentNode fwexDriverNode) {
        // The FW/EX list is cleared before new members are created, so it ends up holding only the
        // migrated restart recipients.
        removeExistingChildren(RESTART_NOTIFICATION_RECIPIENTS, fwexDriverNode);
        restoreRecipients(RESTART_NOTIFICATION_RECIPIENTS, restartNotificationRecipients, fwexDriverNode);
    }

    @Override
    void prepareTimeSyncRecipients(CoreEquipmentNode j5DriverNode) {
        // Same reading as prepareRecipients for device/time_synchronization_recipients, but
        // failures are logged at trace level and the result goes into timeSyncRecipients.
        timeSyncRecipients = new ArrayList<>();

        try {
            List<CoreNode> recipientList = j5DriverNode.evalToNode("device/time_synchronization_recipients").getSortedChildren();
            for (CoreNode memberNode : recipientList) {
                try {
                    Recipient timeSyncRecipient = new Recipient();
                    timeSyncRecipient.recipientType = memberNode.eval("recipient_type");
                    timeSyncRecipient.deviceInstance = memberNode.eval("recipient_device");
                    timeSyncRecipient.macAddress = memberNode.eval("recipient_address/mac_address");
                    timeSyncRecipient.networkNumber = memberNode.eval("recipient_address/network_number");

                    timeSyncRecipients.add(timeSyncRecipient);
                } catch (CoreExpressionException exc) {
                    LOGGER.trace("Driver downgrade - failed to eval properties of time sync recipient - {}", exc.getMessage());
                }
            }
        } catch (CoreExpressionException exc) {
            LOGGER.trace("Driver downgrade - failed to eval device/time_sync_recipients under {} - {}", j5DriverNode.getPath(), exc.getMessage());
        }
    }

    @Override
    void restoreTimeSyncRecipients(CoreEquipmentNode fwexDriverNode) {
        try {
            // Writes to device/time_sync_recipients with the same member naming and type rules as
            // restoreRecipients, logging at trace level instead.
            CoreNode recipientListNode = fwexDriverNode.evalToNode("device/time_sync_recipients");
            for (int i = 0; i < timeSyncRecipients.size(); i++) {
                try {
                    Recipient timeSyncRecipient = timeSyncRecipients.get(i);

                    CoreNode memberNode = recipientListNode.createNewChild(i == 0 ? "member" : "member" + (i + 1));
                    setValue(memberNode, ".", timeSyncRecipient.recipientType);

                    if ("0".equals(timeSyncRecipient.recipientType)) {
                        setValue(memberNode, "device", timeSyncRecipient.deviceInstance);
                        setValue(memberNode, "address/addr", "00");
                        setValue(memberNode, "address/net", LOCAL_BROADCAST_NETWORK);
                    } else if (RECIPIENT_TYPE_ADDRESS.equals(timeSyncRecipient.recipientType)) {
                        setValue(memberNode, "device", "8:-1");
                        setValue(memberNode, "address/net", timeSyncRecipient.networkNumber);

                        // update len if the network number is other than 0 or 65535
                        if (LOCAL_BROADCAST_NETWORK.equals(timeSyncRecipient.networkNumber) ||
                                GLOBAL_BROADCAST_NETWORK.equals(timeSyncRecipient.networkNumber)) {
                            // A network number of "0" or "65535" gets the fixed zero address and
                            // no length.
                            setValue(memberNode, "address/addr", "00000000000000");
                        } else {
                            // the address length is taken from the mac address; any length other than 1, 6 or 7
                            // falls back to 1
                            int len = timeSyncRecipient.macAddress.length() / 2;
                            if (len != 1 && len != 6 && len != 7) {
                                len = 1;
                            }
                            setValue(memberNode, "address/addr", timeSyncRecipient.macAddress);
                            setValue(memberNode, "address/len", "" + len);
                        }
                    }
                } catch (CoreNotFoundException exc) {
                    LOGGER.trace("Driver downgrade - failed to add time sync recipient - {}", exc.getMessage());
                }
            }
        } catch (CoreExpressionException exc) {
            LOGGER.trace("Driver downgrade - failed to eval device/time_synchronization_recipients under {} - {}", fwexDriverNode.getPath(), exc.getMessage());
        }
    }

    @Override
    void prepareModbusGlobalSettings(CoreEquipmentNode j5DriverNode) {
        // Without an integrator the settings are set to null rather than left from an earlier
        // call, so restore skips Modbus entirely.
        if (!hasIntegrator(j5DriverNode)) {
            modbusGlobalSettings = null;
            return;
        }
        modbusGlobalSettings = new ModbusGlobalSettings();

        // A failed eval anywhere in this try abandons the remaining reads. The object stays
        // non-null, so restore still writes whatever fields were filled, plus any fields still at
        // their initial values.
        try {
            modbusGlobalSettings.modbusPrefixPortAssociation = j5DriverNode.eval("integrator/ppds/modbus/ppd_config/modbus_prefix_port_association");

            String portS2Enabled = j5DriverNode.eval("integrator/ppds/modbus/ports/serial/port_s2/enabled");
            // Port S2 disabled ("false") becomes "0"; any other value becomes "2".
            modbusGlobalSettings.portS2Enabled = "false".equals(portS2Enabled) ? "0" : "2";

            String portS1Encoding, portS2Encoding;
            // fall back to the port-level serial encoding when the device templates don't have it
            try{
                portS1Encoding = j5DriverNode.eval("integrator/ppds/modbus/device_templates/port_s1/ppd_device/serial_encoding");
                portS2Encoding = j5DriverNode.eval("integrator/ppds/modbus/device_templates/port_s2/ppd_device/serial_encoding");
            }catch (CoreExpressionException ignored){
                portS1Encoding = j5DriverNode.eval("integrator/ppds/modbus/ports/serial/port_s1/ppd_port/serial_encoding");
                portS2Encoding = j5DriverNode.eval("integrator/ppds/modbus/ports/serial/port_s2/ppd_port/serial_encoding");
            }

            // Only "rtu" maps to "true", so any other encoding string becomes "false".
            modbusGlobalSettings.portS1SerialEncoding = "rtu".equals(portS1Encoding) ? "true" : "false";
            modbusGlobalSettings.portS2SerialEncoding = "rtu".equals(portS2Encoding) ? "true" : "false";

            String portS1DataBits = j5DriverNode.eval("integrator/ppds/modbus/ports/serial/port_s1/ppd_port/data_bits");
            String portS2DataBits = j5DriverNode.eval("integrator/ppds/modbus/ports/serial/port_s2/ppd_port/data_bits");

            // map 7 to true and any other value (8) to false (options are 7/8)
            modbusGlobalSettings.portS1DataBits = "7".equals(portS1DataBits) ? "true" : "false";
            modbusGlobalSettings.portS2DataBits = "7".equals(portS2DataBits) ? "true" : "false";

            String portS1Parity = j5DriverNode.eval("integrator/ppds/modbus/ports/serial/port_s1/ppd_port/parity");
            String portS2Parity = j5DriverNode.eval("integrator/ppds/modbus/ports/serial/port_s2/ppd_port/parity");

            // map 0 to 0, 2 to 1 and any other value to 2
            modbusGlobalSettings.portS1Parity = "0".equals(portS1Parity) ? "0" : (("2".equals(portS1Parity)) ? "1" : "2");
            modbusGlobalSettings.portS2Parity = "0".equals(portS2Parity) ? "0" : (("2".equals(portS2Parity)) ? "1" : "2");

            String portS1StopBits = j5DriverNode.eval("integrator/ppds/modbus/ports/serial/port_s1/ppd_port/stop_bits");
            String portS2StopBits = j5DriverNode.eval("integrator/ppds/modbus/ports/serial/port_s2/ppd_port/stop_bits");

            // map 3 to true and any other value (4) to false (options are 3/4)
            modbusGlobalSettings.portS1StopBits = "3".equals(portS1StopBits) ? "true" : "false";
            modbusGlobalSettings.portS2StopBits = "3".equals(portS2StopBits) ? "true" : "false";

            String portS1Endianness = j5DriverNode.eval("integrator/ppds/modbus/device_templates/port_s1/ppd_device/endianness");
            String portS2Endianness = j5DriverNode.eval("integrator/ppds/modbus/device_templates/port_s2/ppd_device/endianness");
            String mtcpIpEndianness = j5DriverNode.eval("integrator/ppds/modbus/device_templates/ip/ppd_device/endianness");

            // map "BigEndian" to true and other values to false
            modbusGlobalSettings.portS1Endianness = "BigEndian".equals(portS1Endianness) ? "true" : "false";
            modbusGlobalSettings.portS2Endianness = "BigEndian".equals(portS2Endianness) ? "true" : "false";
            modbusGlobalSettings.mtcpIpEndianness = "BigEndian".equals(mtcpIpEndianness) ? "true" : "false";

            CoreNode ipTableNode = j5DriverNode.evalToNode("integrator/ppds/modbus/ppd_config/ip_address_table");
            List<CoreNode> ipRowNodes = ipTableNode.getSortedChildren();
            // Rows are copied in sorted order as raw strings; the index and address are checked
            // only at restore.
            for (CoreNode rowNode : ipRowNodes) {
                ModbusGlobalSettings.IPTableRow ipTableRow = new ModbusGlobalSettings.IPTableRow();

                ipTableRow.index = rowNode.eval("index");
                ipTableRow.ipAddress = rowNode.eval("ip_address");

                modbusGlobalSettings.ipTableRows.add(ipTableRow);
            }
        } catch (CoreExpressionException exc) {
            LOGGER.trace("Driver downgrade - failed to eval modbus settings property - {}", exc.getMessage());
        }
    }

    @Override
    void restoreModbusGlobalSettings(CoreEquipmentNode fwexDriverNode) {
        if (modbusGlobalSettings == null) {
            return;
        }

        try {
            // Whether the controller sends the modbus prefix along with TCP data packets.
            // "1" to support on port S1, "0" to not support on port S1
            String isModbusPrefixSupportedOnPortS1 = "Port S1".equals(modbusGlobalSettings.modbusPrefixPortAssociation) ? "1" : "0";
            // "1" to support on port S2, "0" to not support on port S2
            String isModbusPrefixSupportedOnPortS2 = "Port S2".equals(modbusGlobalSettings.modbusPrefixPortAssociation) ? "1" : "0";
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/modbus_pars/usportsignature", isModbusPrefixSupportedOnPortS1);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/modbus_pars_2/usportsignature", isModbusPrefixSupportedOnPortS2);
            // The port S2 enable code goes to commpars_2/ulport, while the Modbus flags go to
            // modbus_pars and modbus_pars_2 and the serial framing to commpars and commpars_2.
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/commpars_2/ulport", modbusGlobalSettings.portS2Enabled);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/modbus_pars/fmode", modbusGlobalSettings.portS1SerialEncoding);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/modbus_pars_2/fmode", modbusGlobalSettings.portS2SerialEncoding);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/commpars/bdatabits", modbusGlobalSettings.portS1DataBits);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/commpars_2/bdatabits", modbusGlobalSettings.portS2DataBits);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/commpars/bparity", modbusGlobalSettings.portS1Parity);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/commpars_2/bparity", modbusGlobalSettings.portS2Parity);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/commpars/bstopbits", modbusGlobalSettings.portS1StopBits);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/commpars_2/bstopbits", modbusGlobalSettings.portS2StopBits);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/modbus_pars/freversewords", modbusGlobalSettings.portS1Endianness);
            setValue(fwexDriverNode, "comms/ipd_modbus_pars/modbus_pars_2/freversewords", modbusGlobalSettings.portS2Endianness);
            setValue(fwexDriverNode, "comms/ipd_mtcpip_pars/freversewords", modbusGlobalSettings.mtcpIpEndianness);

            CoreNode ipAddressTableNode = fwexDriverNode.evalToNode("comms/ipd_mtcpip_pars/ipd_lmtcpip_table");
            for (int i = 0; i < modbusGlobalSettings.ipTableRows.size(); i++) {
                ModbusGlobalSettings.IPTableRow ipTableRow = modbusGlobalSettings.ipTableRows.get(i);
                // J5 indexes are 1-based and FW/EX records are 0-based, so index "1" goes to rec0
                // and "60" to rec59. A non-numeric index throws NumberFormatException, which this
                // catch does not handle.
                int index = Integer.parseInt(ipTableRow.index) - 1;
                // The dot is escaped because split takes a regex, and an unescaped "." would match
                // every character and leave no octets.
                String[] ipOctets = ipTableRow.ipAddress.split("\\.");
                // Rows outside rec0..rec59 or without exactly four octets are skipped: index "61"
                // or address "10.0.0" writes nothing.
                if (index < 0 || index > 59 || ipOctets.length != 4) {
                    continue;
                }

                CoreNode memberNode = ipAddressTableNode.evalToNode("rec" + index);
                // The octets are written as the split strings, without numeric parsing or range
                // checks.
                setValue(memberNode, "ulipoctet1", ipOctets[0]);
                setValue(memberNode, "ulipoctet2", ipOctets[1]);
                setValue(memberNode, "ulipoctet3", ipOctets[2]);
                setValue(memberNode, "ulipoctet4", ipOctets[3]);
            }
        } catch (CoreExpressionException exc) {
            LOGGER.trace("Driver downgrade - failed to set modbus global settings for {} - {}", fwexDriverNode.getPath(), exc.getMessage());
        }
    }
}
