/*
 * Carries driver settings from a Fwex driver node over to a J5 driver node in two phases. Each
 * prepare method reads values from the Fwex tree into fields of this handler, and the matching
 * restore method later writes those fields into the J5 tree. The fields are the only link between
 * the phases, so each restore depends on its prepare having run first on the same instance. Values
 * are converted on the way: decimal MACs become hex, IP octets become hex strings, and Fwex flags
 * become J5 enumerated strings. List settings become new child records under a J5 list node marked
 * as needing writing. Expression, lookup and data-value failures are caught and logged, so one
 * missing path skips only that setting or record.
 */
package com.callazo.green.core.gen5.driverupgrade;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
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
 * Migrates driver properties from Fwex to J5 during a driver upgrade.
 */
public class FwexToJ5DriverUpgradeHandler extends FwexJ5DriverUpgradeDowngradeBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(FwexToJ5DriverUpgradeHandler.class);
    /**
     * Recipient type value checked in prepareNotificationClassProperties; only a member whose type
     * equals it has address/addr read as its MAC, and every other member gets an empty MAC.
     */
    private static final String RECIPIENT_TYPE_ADDRESS = "1";
    /**
     * Name of the Fwex list read for UTC time sync recipients; the J5 side is written under the
     * differently named UTC_TIME_SYNCHRONIZATION_RECIPIENTS.
     */
    public static final String UTC_TIME_SYNC_RECIPIENTS = "utc_time_sync_recipients";
    /**
     * J5 list under device/, and also the base name of each restored child:
     * utc_time_synchronization_recipients, then utc_time_synchronization_recipients2, and so on.
     */
    public static final String UTC_TIME_SYNCHRONIZATION_RECIPIENTS = "utc_time_synchronization_recipients";
    /**
     * Unlike the UTC pair, one name serves as both the Fwex source list and the J5 target list.
     */
    public static final String RESTART_NOTIFICATION_RECIPIENTS = "restart_notification_recipients";

    /**
     * Used by the DNS, firewall and Modbus code to turn four octet strings into a hex IP string
     * and to test whether an address counts as used.
     */
    private final OctetConverter octetConverter = new OctetConverter();
    /**
     * Fetched once in the constructor and returned unchanged by getPropertyMappings.
     */
    private final Map<String, String> propertyMappings;

    /**
     * These defaults remain when the Fwex read fails before reaching the matching value.
     */
    private String covThrottlingEnabled = "true";
    private String touchScreenScheduleEditEnabled = "true";
    /**
     * Hex MAC strings; they stay null until prepareOtherDriverProperties gets that far, and
     * restore passes them to setValue in either case.
     */
    private String macAddressPortS1ArcnetInHex;
    private String macAddressPortS2InHex;
    /**
     * Stay empty unless the matching Fwex auto-baud flag reads exactly "false"; an empty Optional
     * makes restore leave the J5 link speed untouched.
     */
    private Optional<String> optionalMstpPortS1BaudRate = Optional.empty();
    private Optional<String> optionalMstpPortS2BaudRate = Optional.empty();
    /**
     * Raw Fwex NTP server strings; a null or empty value means that slot is skipped on restore.
     */
    private String ntpServer1;
    private String ntpServer2;
    /**
     * Hex forms of the two DNS addresses built by prepareDnsServerSettings; null when that step
     * failed before assigning them.
     */
    private String dnsHexIpAddress1;
    private String dnsHexIpAddress2;
    /**
     * Each list, and the Modbus settings object, is created afresh in its prepare method, and the
     * matching restore iterates it, so restore cannot run before prepare.
     */
    private List<WhitelistEntry> whitelistEntries;
    private List<NotificationClassMember> ncMembers;
    private List<Recipient> timeSyncRecipients;
    private ModbusGlobalSettings modbusGlobalSettings;
    private List<Recipient> utcTimeSyncRecipients;
    private List<Recipient> restartNotificationRecipients;

    public FwexToJ5DriverUpgradeHandler() {
        propertyMappings = FwexJ5PropertyMappings.getFwexToJ5Mappings();
    }

    @Override
    Map<String, String> getPropertyMappings() {
        return propertyMappings;
    }

    /**
     * Reads the scalar settings in one try block, so a failed eval or an unparsable number stops
     * at that step and every later value in the block keeps its default or previous value. NTP and
     * DNS preparation run after the block in all cases, each with its own error handling.
     */
    @Override
    void prepareOtherDriverProperties(CoreEquipmentNode fwexDriverNode) {
        try {
            // Fwex stores COV throttling as "disabled", J5 as "enabled", so the value is inverted
            String covThrottlingDisabled = fwexDriverNode.eval("syspars_tail/fcovthrottlingdisabled");
            // Example: a Fwex value of "false" gives "true"; "true", null or any other string
            // gives "false".
            covThrottlingEnabled = Boolean.toString("false".equals(covThrottlingDisabled));

            // Fwex S1 arcnet MAC property is in decimal and J5 is in hex
            String macAddressPortS1Arcnet = fwexDriverNode.eval("syspars_tail/bparportmacaddrs1arcnet");
            // Long.parseLong throws NumberFormatException on a null or non-numeric value; it is
            // caught below like a failed eval.
            macAddressPortS1ArcnetInHex = CJIO.toHex(Long.parseLong(macAddressPortS1Arcnet), 2);

            // Fwex S2 MAC property is in decimal and J5 is in hex
            String macAddressPortS2 = fwexDriverNode.eval("drv/bparportmacaddrs2");
            // Same decimal-to-hex step as port S1; a failure here also skips the baud rate and
            // touch-screen reads that follow.
            macAddressPortS2InHex = CJIO.toHex(Long.parseLong(macAddressPortS2), 2);

            // Handle mstp port settings
            // If Fwex bmstpautobaud is false, its property ulportbaud is migrated
            String mstpPortS1AutoBaud = fwexDriverNode.eval("drv/bmstpautobaud");
            // Only the exact string "false" triggers migration; "true", null or anything else
            // keeps the Optional empty.
            if ("false".equals(mstpPortS1AutoBaud)) {
                // ofNullable turns a null eval result into an empty Optional instead of throwing.
                optionalMstpPortS1BaudRate = Optional.ofNullable(fwexDriverNode.eval("drv/ulportbaud"));
            }

            // Handle mstp port 2 settings
            // If Fwex bmstpautobaud2 is false, its property ulportbaud2 is migrated
            String mstpPortS2AutoBaud = fwexDriverNode.eval("drv/bmstpautobaud2");
            if ("false".equals(mstpPortS2AutoBaud)) {
                optionalMstpPortS2BaudRate = Optional.ofNullable(fwexDriverNode.eval("drv/ulportbaud2"));
            }

            // Read last in the block, so any earlier failure leaves the default "true" in place.
            touchScreenScheduleEditEnabled = fwexDriverNode.eval("syspars_tail/fenabletouchscreenscheduleedit");

        } catch (CoreExpressionException | NumberFormatException e) {
            LOGGER.trace("Driver upgrade - failed to eval path under {} - {}", fwexDriverNode.getPath(), e.getMessage());
        }
        // Called outside the try, so NTP and DNS values are still gathered when an earlier read
        // failed.
        prepareNtpServerSettings(fwexDriverNode);
        prepareDnsServerSettings(fwexDriverNode);
    }

    /**
     * Writes the values gathered by prepareOtherDriverProperties: COV throttling and both MACs
     * unconditionally, baud rates only when present, and the touch-screen flag only when the J5
     * property exists.
     */
    @Override
    void restoreOtherDriverProperties(CoreEquipmentNode j5DriverNode) {
        setValue(j5DriverNode, "device/cov_throttling", covThrottlingEnabled);
        setValue(j5DriverNode, "npo/arcnet_5/mac_address", macAddressPortS1ArcnetInHex);
        setValue(j5DriverNode, "npo/mstp_3/mac_address", macAddressPortS2InHex);

        optionalMstpPortS1BaudRate.ifPresent(baudRate -> setValue(j5DriverNode, "npo/mstp_2/link_speed", baudRate));
        optionalMstpPortS2BaudRate.ifPresent(baudRate -> setValue(j5DriverNode, "npo/mstp_3/link_speed", baudRate));

        // Only set when the J5 driver has this property
        if(getOptionalCoreNode(j5DriverNode, "internal/enable_tsschededit").isPresent()) {
            setValue(j5DriverNode, "internal/enable_tsschededit", touchScreenScheduleEditEnabled);
        }

        restoreNtpServerSettings(j5DriverNode);
        restoreDnsServerSettings(j5DriverNode);
    }

    /**
     * Both reads share one try: if the first path fails, neither field is set; if only the second
     * fails, ntpServer1 is kept.
     */
    private void prepareNtpServerSettings(CoreEquipmentNode fwexDriverNode) {
        try {
            ntpServer1 = fwexDriverNode.eval("sntp/sntppars/acntpmanserver1");
            ntpServer2 = fwexDriverNode.eval("sntp/sntppars/acntpmanserver2");
        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver Upgrade - failed to eval path under {} - {}", fwexDriverNode.getPath(), e.getMessage());
        }
    }

    /**
     * Ids are packed so the J5 list has no gap. With ntpServer1 empty and ntpServer2 set, the
     * second server becomes child ntp_servers with PGID 1. With both set, they become ntp_servers
     * (PGID 1) and ntp_servers2 (PGID 2). If ntp_servers itself cannot be evaluated, nothing is
     * added.
     */
    private void restoreNtpServerSettings(CoreEquipmentNode j5DriverNode) {
        try {
            CoreNode ntpServersNode = j5DriverNode.evalToNode("internal/ntp/ntp_servers");
            ntpServersNode.setParNeedsWriting(true); // mark ntp_servers dirty

            int id = 1;

            if (ntpServer1 != null && !ntpServer1.isEmpty()) {
                addNtpServerToJ5(ntpServersNode, id, ntpServer1);
                id++;
            }

            if (ntpServer2 != null && !ntpServer2.isEmpty()) {
                addNtpServerToJ5(ntpServersNode, id, ntpServer2);
            }

        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver Upgrade - failed to eval path under {} - {}", j5DriverNode.getPath(), e.getMessage());
        }
    }

    /**
     * The first record takes the bare name ntp_servers and later ones append the id, so id 2 gives
     * ntp_servers2; the id also becomes the PGID. A failure on one record is logged and does not
     * stop the other.
     */
    private void addNtpServerToJ5(CoreNode ntpServersNode, int id, String ntpServerValue) {
        try {
            CoreNode ntpServer1Node = ntpServersNode.createNewChild(id == 1 ? "ntp_servers" : "ntp_servers" + id);
            ntpServer1Node.setParNeedsWriting(true); // mark ntp_servers record dirty
            ntpServer1Node.setAttribute(CoreNode.PGID, String.valueOf(id));
            setValue(ntpServer1Node, "ntp_server", ntpServerValue);
        } catch (CoreNotFoundException | CJDataValueException e) {
            LOGGER.trace("Driver upgrade - failed to restore NTP server settings under {} - {}", ntpServersNode.getPath(), e.getMessage());
        }
    }

    /**
     * Reads two groups of four octets under drv/ipnext and converts each group to a hex IP string.
     * The catch takes any exception, including one thrown inside octetsToHexIP: a failure before
     * the first assignment leaves both fields unset, and a failure between the assignments leaves
     * only the second unset.
     */
    private void prepareDnsServerSettings(CoreEquipmentNode fwexDriverNode) {
        try {
            CoreNode ipnextNode = fwexDriverNode.evalToNode("drv/ipnext");

            String dnsIpAddress11 = ipnextNode.eval("uldnsipaddress11");
            String dnsIpAddress12 = ipnextNode.eval("uldnsipaddress12");
            String dnsIpAddress13 = ipnextNode.eval("uldnsipaddress13");
            String dnsIpAddress14 = ipnextNode.eval("uldnsipaddress14");

            String dnsIpAddress21 = ipnextNode.eval("uldnsipaddress21");
            String dnsIpAddress22 = ipnextNode.eval("uldnsipaddress22");
            String dnsIpAddress23 = ipnextNode.eval("uldnsipaddress23");
            String dnsIpAddress24 = ipnextNode.eval("uldnsipaddress24");

            dnsHexIpAddress1 = octetConverter.octetsToHexIP(dnsIpAddress11, dnsIpAddress12, dnsIpAddress13, dnsIpAddress14);
            dnsHexIpAddress2 = octetConverter.octetsToHexIP(dnsIpAddress21, dnsIpAddress22, dnsIpAddress23, dnsIpAddress24);

        } catch (Exception e) {
            LOGGER.trace("Driver upgrade - failed to prepare dns server settings under {} - {}", fwexDriverNode.getPath(), e.getMessage());
        }

    }

    /**
     * Writes only addresses the converter reports as used, packing ids as the NTP restore does. A
     * used second address with an unused first becomes ip_dns_server with PGID 1.
     */
    private void restoreDnsServerSettings(CoreEquipmentNode j5DriverNode) {
        try {
            CoreNode ipDnsServersNode = j5DriverNode.evalToNode("network/ipv4/ip_dns_server");
            ipDnsServersNode.setParNeedsWriting(true); // mark ip_dns_server dirty
            int id = 1;

            if (dnsHexIpAddress1 != null && octetConverter.isIPUsed(dnsHexIpAddress1)) {
                addDnsServerToJ5(ipDnsServersNode, id, dnsHexIpAddress1);
                id++;
            }

            if (dnsHexIpAddress2 != null && octetConverter.isIPUsed(dnsHexIpAddress2)) {
                addDnsServerToJ5(ipDnsServersNode, id, dnsHexIpAddress2);
            }

        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver upgrade - failed to eval path under {} - '{}'", j5DriverNode.getPath(), e.getMessage());
        }
    }

    /**
     * Naming follows the NTP helper, ip_dns_server then ip_dns_server2; the hex string from
     * prepareDnsServerSettings goes into name_server unchanged.
     */
    private void addDnsServerToJ5(CoreNode ipDnsServersNode, int id, String dnsServerHexIpAddress) {
        try {
            CoreNode dnsServerNode = ipDnsServersNode.createNewChild(id == 1 ? "ip_dns_server" : "ip_dns_server" + id);
            dnsServerNode.setParNeedsWriting(true); // mark ip_dns_server record dirty
            dnsServerNode.setAttribute(CoreNode.PGID, String.valueOf(id));
            setValue(dnsServerNode, "name_server", dnsServerHexIpAddress);
        } catch (CoreNotFoundException | CJDataValueException e) {
            LOGGER.trace("Driver upgrade - failed to restore DNS server settings under {} - {}", ipDnsServersNode.getPath(), e.getMessage());
        }

    }

    /**
     * Scans, in sorted order, only children whose reference name starts with whitelist_range. The
     * list is reset before the lookup, so a failed bacnet_firewall eval leaves it empty rather
     * than null, and restore then adds no records. An exception inside one child is logged and
     * skips only that child.
     */
    @Override
    void prepareBacnetFirewallProperties(CoreEquipmentNode fwexDriverNode) {
        whitelistEntries = new ArrayList<>();

        try {
            CoreNode bacnetFirewallNode = fwexDriverNode.evalToNode("bacnet_firewall");
            List<CoreNode> childNodes = bacnetFirewallNode.getSortedChildren();

            for (CoreNode child : childNodes) {
                if (child.getReferenceName().startsWith("whitelist_range")) {
                    try {
                        String isActive = child.eval("fActive");
                        String ipBegin1 = child.eval("ulIPBegin1");
                        String ipBegin2 = child.eval("ulIPBegin2");
                        String ipBegin3 = child.eval("ulIPBegin3");
                        String ipBegin4 = child.eval("ulIPBegin4");

                        String ulIPEnd1 = child.eval("ulIPEnd1");
                        String ulIPEnd2 = child.eval("ulIPEnd2");
                        String ulIPEnd3 = child.eval("ulIPEnd3");
                        String ulIPEnd4 = child.eval("ulIPEnd4");

                        String hexIPBeginString = octetConverter.octetsToHexIP(ipBegin1, ipBegin2, ipBegin3, ipBegin4);
                        String hexIPEndString = octetConverter.octetsToHexIP(ulIPEnd1, ulIPEnd2, ulIPEnd3, ulIPEnd4);

                        boolean ipBeginUsed = octetConverter.isIPUsed(hexIPBeginString);
                        boolean ipEndUsed = octetConverter.isIPUsed(hexIPEndString);

                        // Only active entries with at least one used IP address are migrated
                        if ("true".equals(isActive) && (ipBeginUsed || ipEndUsed)) {
                            WhitelistEntry entry = new WhitelistEntry();
                            // May be null when the Fwex child has no PGID; restore then
                            // substitutes the zero-based list index.
                            entry.pgId = child.getAttribute(CoreNode.PGID);
                            entry.isActive = isActive;
                            entry.ipBegin = hexIPBeginString;
                            // The end is kept only when it is used and differs from the begin. A
                            // range whose begin and end are the same hex string is stored with
                            // ipEnd "", and so is a range whose end is unused.
                            if (ipEndUsed && !hexIPEndString.equals(hexIPBeginString)) {
                                entry.ipEnd = hexIPEndString;
                            } else {
                                entry.ipEnd = "";
                            }
                            whitelistEntries.add(entry);
                        }
                    } catch (Exception e) {
                        LOGGER.trace("Driver upgrade - failed to eval properties of {} - {}", child.getReferenceName(), e.getMessage());
                    }
                }
            }
        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver upgrade - failed to eval bacnet_firewall under {} - {}", fwexDriverNode.getPath(), e.getMessage());
        }
    }

    /**
     * Copies the J5 enable_firewall value into confirm_settings before adding records. This relies
     * on prepareBacnetFirewallProperties having run, because whitelistEntries is only created
     * there. If either firewall path fails to evaluate, no whitelist records are added.
     */
    @Override
    void restoreBacnetFirewallProperties(CoreEquipmentNode j5DriverNode) {
        try {
            String firewallEnabled = j5DriverNode.eval("bacnet_firewall/enable_firewall");
            setValue(j5DriverNode, "bacnet_firewall/confirm_settings", firewallEnabled);
            CoreNode whitelistNode = j5DriverNode.evalToNode("bacnet_firewall/whitelist");
            whitelistNode.setParNeedsWriting(true); // mark whitelist dirty

            for (int i = 0; i < whitelistEntries.size(); i++) {
                WhitelistEntry entry = whitelistEntries.get(i);
                try {
                    // Names follow list position, not the source PGID: the first entry is
                    // whitelist, the second whitelist2, the third whitelist3.
                    CoreNode whitelistChild = whitelistNode.createNewChild(i == 0 ? "whitelist" : "whitelist" + (i + 1));
                    whitelistChild.setParNeedsWriting(true); // mark whitelistChild dirty
                    // Example: a third entry with no source PGID gets PGID "2", the zero-based
                    // index, while its child name ends in 3.
                    whitelistChild.setAttribute(CoreNode.PGID, (entry.pgId == null ? String.valueOf(i) : entry.pgId));
                    setValue(whitelistChild, "ip_active", entry.isActive);
                    setValue(whitelistChild, "ip_begin", entry.ipBegin);
                    setValue(whitelistChild, "ip_end", entry.ipEnd);
                } catch (CoreNotFoundException | CJDataValueException e) {
                    LOGGER.trace("Driver upgrade - failed to add whitelist entry {}", e.getMessage());
                }
            }
        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver upgrade - failed to eval bacnet_firewall/whitelist under {} - {}", j5DriverNode.getPath(), e.getMessage());
        }
    }

    /**
     * Reads notification class nc1 only. Each member becomes one NotificationClassMember. Any
     * exception while reading a member, such as a missing validDays, transitions or recipient
     * node, drops that whole member, and the loop moves on to the next.
     */
    @Override
    void prepareNotificationClassProperties(CoreEquipmentNode fwexDriverNode) {
        ncMembers = new ArrayList<>();

        try {
            List<CoreNode> recipientList = fwexDriverNode.evalToNode("ncs/nc1/recipient_list").getSortedChildren();
            for(CoreNode memberNode : recipientList) {
                try {
                    NotificationClassMember ncMember = new NotificationClassMember();
                    ncMember.pgId = memberNode.getAttribute(CoreNode.PGID);
                    ncMember.fromTime = memberNode.eval("fromtime");
                    ncMember.toTime = memberNode.eval("totime");
                    ncMember.issueConfirmedNotifications = memberNode.eval("issueconfirmednotifications");
                    ncMember.processIdentifier = memberNode.eval("processidentifier");

                    CoreNode validDaysNode = memberNode.evalToNode("validDays");
                    ncMember.validMon = validDaysNode.eval("monday");
                    ncMember.validTue = validDaysNode.eval("tuesday");
                    ncMember.validWed = validDaysNode.eval("wednesday");
                    ncMember.validThu = validDaysNode.eval("thursday");
                    ncMember.validFri = validDaysNode.eval("friday");
                    ncMember.validSat = validDaysNode.eval("saturday");
                    ncMember.validSun = validDaysNode.eval("sunday");

                    CoreNode transitionsNode = memberNode.evalToNode("transitions");
                    NotificationClassMember.Transitions transitions = new NotificationClassMember.Transitions();
                    transitions.toOffNormal = transitionsNode.eval("to_offnormal");
                    transitions.toFault = transitionsNode.eval("to_fault");
                    transitions.toNormal = transitionsNode.eval("to_normal");
                    ncMember.transitions = transitions;

                    CoreNode recipientNode = memberNode.evalToNode("recipient");
                    // The recipient node's own value is the recipient type, which decides below
                    // whether the MAC is read.
                    ncMember.recipientType = recipientNode.getValueString();
                    ncMember.deviceInstance = recipientNode.eval("device");
                    ncMember.networkNumber = recipientNode.eval("address/net");
                    // Example: type "1" reads address/addr, and any other type stores an empty
                    // MAC. The network number is read for every type.
                    ncMember.macAddress = RECIPIENT_TYPE_ADDRESS.equals(ncMember.recipientType) ? recipientNode.eval("address/addr") : "";

                    ncMembers.add(ncMember);
                } catch (Exception e) {
                    LOGGER.trace("Driver upgrade - failed to eval properties of nc1 recipient member {}", e.getMessage());
               }
            }
        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver upgrade - failed to eval ncs/nc1/recipient_list under {} - {}", fwexDriverNode.getPath(), e.getMessage());
        }
    }

    /**
     * Writes each prepared member, in order, under the J5 nc1 list. Names are member1, member2 and
     * so on, one-based even for the first entry, unlike the other lists here. A write failure
     * skips the rest of that member's fields, but later members are still added.
     */
    @Override
    void restoreNotificationClassRecipients(CoreEquipmentNode j5DriverNode) {
        try {
            CoreNode recipientListNode = j5DriverNode.evalToNode("ncs/nc1/recipient_list");
            recipientListNode.setParNeedsWriting(true); // mark recipient_list dirty

            for (int i = 0; i < ncMembers.size(); i++) {
                NotificationClassMember ncMember = ncMembers.get(i);
                try {
                    CoreNode memberNode = recipientListNode.createNewChild("member" + (i + 1));
                    memberNode.setParNeedsWriting(true); // mark member dirty

                    // Example: member1 with no source PGID gets PGID "0".
                    memberNode.setAttribute(CoreNode.PGID, (ncMember.pgId == null ? String.valueOf(i) : ncMember.pgId));
                    setValue(memberNode, "from_time", ncMember.fromTime);
                    setValue(memberNode, "to_time", ncMember.toTime);
                    setValue(memberNode, "issue_confirmed", ncMember.issueConfirmedNotifications);
                    setValue(memberNode, "process_identifier", ncMember.processIdentifier);
                    setValue(memberNode, "valid_mon", ncMember.validMon);
                    setValue(memberNode, "valid_tue", ncMember.validTue);
                    setValue(memberNode, "valid_wed", ncMember.validWed);
                    setValue(memberNode, "valid_thu", ncMember.validThu);
                    setValue(memberNode, "valid_fri", ncMember.validFri);
                    setValue(memberNode, "valid_sat", ncMember.validSat);
                    setValue(memberNode, "valid_sun", ncMember.validSun);

                    setValue(memberNode, "transitions/to_offnormal", ncMember.transitions.toOffNormal);
                    setValue(memberNode, "transitions/to_fault", ncMember.transitions.toFault);
                    setValue(memberNode, "transitions/to_normal", ncMember.transitions.toNormal);

                    setValue(memberNode, "recipient/recipient_type", ncMember.recipientType);
                    setValue(memberNode, "recipient/recipient_device", ncMember.deviceInstance);
                    setValue(memberNode, "recipient/recipient_address/mac_address", ncMember.macAddress);
                    setValue(memberNode, "recipient/recipient_address/network_number", ncMember.networkNumber);

                } catch (CJDataValueException | CoreNotFoundException e) {
                    LOGGER.trace("Driver upgrade - failed to add notification class member - {}", e.getMessage());
                }
            }
        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver upgrade - failed to eval ncs/nc1/recipient_list under {} - {}", j5DriverNode.getPath(), e.getMessage());
        }
    }

    /**
     * Shared reader for the device-level recipient lists named by recipientsPath. It appends to
     * the caller's list, so the caller passes a freshly created one. Unlike the notification class
     * reader, address/addr is read for every recipient type. A member that fails is logged at
     * error level and skipped.
     */
    private void prepareRecipients(String recipientsPath, List<Recipient> recipients, CoreEquipmentNode fwexDriverNode) {
        try {
            List<CoreNode> recipientList = fwexDriverNode.evalToNode("device/" + recipientsPath).getSortedChildren();
            for(CoreNode memberNode : recipientList) {
                try {
                    Recipient recipient = new Recipient();
                    recipient.pgId = memberNode.getAttribute(CoreNode.PGID);

                    recipient.recipientType = memberNode.getValueString();
                    recipient.deviceInstance = memberNode.eval("device");
                    recipient.macAddress = memberNode.eval("address/addr");
                    recipient.networkNumber = memberNode.eval("address/net");

                    recipients.add(recipient);
                } catch (CoreExpressionException e) {
                    LOGGER.error("Failed to eval properties of " + recipientsPath + ".", e);
                }
            }
        } catch (CoreExpressionException e) {
            LOGGER.error("Failed to eval 'device/" + recipientsPath  + "'.", e);
        }
    }

    /**
     * Adds one child per recipient under device/recipientPath, naming the first recipientPath and
     * later ones recipientPath2, recipientPath3 and so on. recipient_type is always written. UI
     * type and address fields are filled only for the two types tested below, so a recipient of
     * any other type keeps only its type.
     */
    private void restoreRecipients(String recipientPath, List<Recipient> recipients, CoreEquipmentNode j5DriverNode){
        try{
            CoreNode recipientListNode = j5DriverNode.evalToNode("device/" + recipientPath);
            recipientListNode.setParNeedsWriting(true); // mark recipient list dirty
            for(int i = 0; i < recipients.size(); i++){
                try{
                    Recipient recipient = recipients.get(i);
                    CoreNode memberNode = recipientListNode.createNewChild(i == 0 ? recipientPath : recipientPath + (i + 1));
                    memberNode.setParNeedsWriting(true);
                    memberNode.setAttribute(CoreNode.PGID, (recipient.pgId == null ? String.valueOf(i) : recipient.pgId));
                    setValue(memberNode, "recipient_type", recipient.recipientType);
                    // Device recipients get an empty MAC address and network number 0.
                    // Address recipients are shown as Local (network 0), Global (network 65535) or Address.
                    if (Recipient.RecipientType.DEVICE.stringOrdinal().equals(recipient.recipientType)) {
                        setValue(memberNode, "ui_recipient_type", Recipient.UIRecipientType.DEVICE.stringOrdinal());
                        setValue(memberNode, "recipient_device", recipient.deviceInstance);
                        setValue(memberNode, "recipient_address/mac_address", "");
                        setValue(memberNode, "recipient_address/network_number", "0");
                    } else if (Recipient.UIRecipientType.ADDRESS.stringOrdinal().equals(recipient.recipientType)) {
                        // Address recipients use the placeholder device "8:0"
                        setValue(memberNode, "recipient_device", "8:0");
                        setValue(memberNode, "recipient_address/network_number", recipient.networkNumber);
                        // Example: network "0" becomes LOCAL with an empty MAC, "65535" becomes
                        // GLOBAL with an empty MAC, and "2001" stays ADDRESS with the stored MAC.
                        if ("0".equals(recipient.networkNumber)) {
                            setValue(memberNode, "ui_recipient_type", Recipient.UIRecipientType.LOCAL.stringOrdinal());
                            setValue(memberNode, "recipient_address/mac_address", "");
                        } else if ("65535".equals(recipient.networkNumber)) {
                            setValue(memberNode, "ui_recipient_type", Recipient.UIRecipientType.GLOBAL.stringOrdinal());
                            setValue(memberNode, "recipient_address/mac_address", "");
                        } else {
                            setValue(memberNode, "ui_recipient_type", Recipient.UIRecipientType.ADDRESS.stringOrdinal());
                            setValue(memberNode, "recipient_address/mac_address", recipient.macAddress);
                        }
                    }
                } catch (CJDataValueException | CoreNotFoundException e) {
                    LOGGER.error("Failed to add " + recipientPath + ".", e);
                }
            }
        } catch (CoreExpressionException e) {
            LOGGER.error("Failed to eval 'device/" + recipientPath + "'.", e);
        }
    }

    /**
     * Deletes each current child of device/path so that only migrated entries follow. A failed
     * lookup or delete is logged, and deletion stops at the first child whose delete throws.
     */
    private void removeExistingChildren(String path, CoreEquipmentNode j5DriverNode){
        try {
            CoreNode recipientListNode = j5DriverNode.evalToNode("device/" + path);
            for(CoreNode child : recipientListNode.getChildren()){
                child.delete();
            }
        } catch (CoreExpressionException e) {
            LOGGER.error("Failed to delete existing children for 'device/" + path + "'.", e);

        } catch (CoreDatabaseException e) {
            LOGGER.error("Failed to delete existing children from 'device/" + path + "'.", e);
        }
    }

    /**
     * Creates the list before reading, so restore sees an empty list rather than null when the
     * Fwex path is missing.
     */
    @Override
    void prepareUTCTimeSyncRecipients(CoreEquipmentNode fwexDriverNode) {
        utcTimeSyncRecipients = new ArrayList<>();
        prepareRecipients(UTC_TIME_SYNC_RECIPIENTS, utcTimeSyncRecipients, fwexDriverNode);
    }

    /**
     * Writes to the differently named J5 list; unlike the restart list, existing J5 children are
     * not deleted beforehand.
     */
    @Override
    void restoreUTCTimeSyncRecipients(CoreEquipmentNode j5DriverNode) {
        restoreRecipients(UTC_TIME_SYNCHRONIZATION_RECIPIENTS, utcTimeSyncRecipients, j5DriverNode);
    }

    @Override
    void prepareRestartNotificationRecipients(CoreEquipmentNode fwexDriverNode) {
        restartNotificationRecipients = new ArrayList<>();
        prepareRecipients(RESTART_NOTIFICATION_RECIPIENTS, restartNotificationRecipients, fwexDriverNode);
    }

    /**
     * Existing J5 restart recipients are removed first, so the migrated ones are added to an
     * emptied list.
     */
    @Override
    void restoreRestartNotificationRecipients(CoreEquipmentNode j5DriverNode) {
        removeExistingChildren(RESTART_NOTIFICATION_RECIPIENTS, j5DriverNode);
        restoreRecipients(RESTART_NOTIFICATION_RECIPIENTS, restartNotificationRecipients, j5DriverNode);
    }

    /**
     * Same reading steps as prepareRecipients, written out for device/time_sync_recipients, with
     * failures logged at trace level.
     */
    @Override
    void prepareTimeSyncRecipients(CoreEquipmentNode fwexDriverNode) {
        timeSyncRecipients = new ArrayList<>();

        try {
            List<CoreNode> recipientList = fwexDriverNode.evalToNode("device/time_sync_recipients").getSortedChildren();
            for(CoreNode memberNode : recipientList) {
                try {
                    Recipient timeSyncRecipient = new Recipient();
                    timeSyncRecipient.pgId = memberNode.getAttribute(CoreNode.PGID);

                    timeSyncRecipient.recipientType = memberNode.getValueString();
                    timeSyncRecipient.deviceInstance = memberNode.eval("device");
                    timeSyncRecipient.macAddress = memberNode.eval("address/addr");
                    timeSyncRecipient.networkNumber = memberNode.eval("address/net");

                    timeSyncRecipients.add(timeSyncRecipient);
                } catch (CoreExpressionException e) {
                    LOGGER.trace("Driver upgrade - failed to eval properties of time sync recipient - {}", e.getMessage());
                }
            }
        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver upgrade - failed to eval device/time_sync_recipients under {} - {}", fwexDriverNode.getPath(), e.getMessage());
        }
    }

    /**
     * Mirrors restoreRecipients for device/time_synchronization_recipients. Children are named
     * time_synchronization_recipients, then time_synchronization_recipients2, and so on. The PGID
     * falls back to the zero-based index, and the type branching is the same.
     */
    @Override
    void restoreTimeSyncRecipients(CoreEquipmentNode j5DriverNode) {
        try {
            CoreNode recipientListNode = j5DriverNode.evalToNode("device/time_synchronization_recipients");
            recipientListNode.setParNeedsWriting(true); // mark recipient list dirty

            for (int i = 0; i < timeSyncRecipients.size(); i++) {
                try {
                    Recipient timeSyncRecipient = timeSyncRecipients.get(i);
                    CoreNode memberNode = recipientListNode.createNewChild(i == 0 ? "time_synchronization_recipients" : "time_synchronization_recipients" + (i + 1));
                    memberNode.setParNeedsWriting(true); // mark member dirty

                    memberNode.setAttribute(CoreNode.PGID, (timeSyncRecipient.pgId == null ? String.valueOf(i) : timeSyncRecipient.pgId));

                    setValue(memberNode, "recipient_type", timeSyncRecipient.recipientType);

                    // Device recipients get an empty MAC address and network number 0.
                    // Address recipients are shown as Local (network 0), Global (network 65535) or Address.
                    if (Recipient.RecipientType.DEVICE.stringOrdinal().equals(timeSyncRecipient.recipientType)) {
                        setValue(memberNode, "ui_recipient_type", Recipient.UIRecipientType.DEVICE.stringOrdinal());
                        setValue(memberNode, "recipient_device", timeSyncRecipient.deviceInstance);
                        setValue(memberNode, "recipient_address/mac_address", "");
                        setValue(memberNode, "recipient_address/network_number", "0");

                    } else if (Recipient.UIRecipientType.ADDRESS.stringOrdinal().equals(timeSyncRecipient.recipientType)) {
                        // Address recipients use the placeholder device "8:0"
                        setValue(memberNode, "recipient_device", "8:0");
                        setValue(memberNode, "recipient_address/network_number", timeSyncRecipient.networkNumber);

                        if ("0".equals(timeSyncRecipient.networkNumber)) {
                            setValue(memberNode, "ui_recipient_type", Recipient.UIRecipientType.LOCAL.stringOrdinal());
                            setValue(memberNode, "recipient_address/mac_address", "");

                        } else if ("65535".equals(timeSyncRecipient.networkNumber)) {
                            setValue(memberNode, "ui_recipient_type", Recipient.UIRecipientType.GLOBAL.stringOrdinal());
                            setValue(memberNode, "recipient_address/mac_address", "");

                        } else {
                            setValue(memberNode, "ui_recipient_type", Recipient.UIRecipientType.ADDRESS.stringOrdinal());
                            setValue(memberNode, "recipient_address/mac_address", timeSyncRecipient.macAddress);
                        }
                    }
                } catch (CJDataValueException | CoreNotFoundException e) {
                    LOGGER.trace("Drive upgrade - failed to add time sync recipient - {}", e.getMessage());
                }
            }

        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver upgrade - failed to eval device/time_synchronization_recipients under {} - {}", j5DriverNode.getPath(), e.getMessage());
        }
    }


    /**
     * Translates the Fwex Modbus flags for ports S1 and S2 and for Modbus TCP/IP into the strings
     * J5 expects, then collects the used rows of the IP table. All reads share one try, so the
     * first failing eval leaves every later setting at whatever a new ModbusGlobalSettings holds.
     */
    @Override
    void prepareModbusGlobalSettings(CoreEquipmentNode fwexDriverNode) {
        modbusGlobalSettings = new ModbusGlobalSettings();

        try {
            String isModbusPrefixSupportedOnPortS1 = fwexDriverNode.eval("comms/ipd_modbus_pars/modbus_pars/usportsignature");
            String isModbusPrefixSupportedOnPortS2 = fwexDriverNode.eval("comms/ipd_modbus_pars/modbus_pars_2/usportsignature");
            // S1 wins when both ports report "1"; when neither does, modbusPrefixPortAssociation
            // keeps its initial value.
            if ("1".equals(isModbusPrefixSupportedOnPortS1)) {
                modbusGlobalSettings.modbusPrefixPortAssociation = "Port S1";

            } else if ("1".equals(isModbusPrefixSupportedOnPortS2)) {
                modbusGlobalSettings.modbusPrefixPortAssociation = "Port S2";
            }

            String portS2Enabled = fwexDriverNode.eval("comms/ipd_modbus_pars/commpars_2/ulport");
            // Only "0" disables port S2; null or any other value gives "true".
            modbusGlobalSettings.portS2Enabled = ("0".equals(portS2Enabled) ? "false" : "true");

            String portS1Encoding = fwexDriverNode.eval("comms/ipd_modbus_pars/modbus_pars/fmode");
            String portS2Encoding = fwexDriverNode.eval("comms/ipd_modbus_pars/modbus_pars_2/fmode");
            // Example: "true" gives "rtu", while "false" or null gives "ascii".
            modbusGlobalSettings.portS1SerialEncoding = ("true".equals(portS1Encoding) ? "rtu" : "ascii");
            modbusGlobalSettings.portS2SerialEncoding = ("true".equals(portS2Encoding) ? "rtu" : "ascii");

            String portS1DataBits = fwexDriverNode.eval("comms/ipd_modbus_pars/commpars/bdatabits");
            String portS2DataBits = fwexDriverNode.eval("comms/ipd_modbus_pars/commpars_2/bdatabits");
            // "true" gives "7", and any other value, null included, gives "8".
            modbusGlobalSettings.portS1DataBits = ("true".equals(portS1DataBits) ? "7" : "8");
            modbusGlobalSettings.portS2DataBits = ("true".equals(portS2DataBits) ? "7" : "8");

            String portS1Parity = fwexDriverNode.eval("comms/ipd_modbus_pars/commpars/bparity");
            String portS2Parity = fwexDriverNode.eval("comms/ipd_modbus_pars/commpars_2/bparity");
            // Example: "0" stays "0", "1" becomes "2", and any other value, null included, becomes
            // "1".
            modbusGlobalSettings.portS1Parity = ("0".equals(portS1Parity) ? "0"  : "1".equals(portS1Parity) ? "2" : "1");
            modbusGlobalSettings.portS2Parity = ("0".equals(portS2Parity) ? "0"  : "1".equals(portS2Parity) ? "2" : "1");

            String portS1StopBits = fwexDriverNode.eval("comms/ipd_modbus_pars/commpars/bstopbits");
            String portS2StopBits = fwexDriverNode.eval("comms/ipd_modbus_pars/commpars_2/bstopbits");
            // Only "false" gives "1"; every other value, including null, gives "3".
            modbusGlobalSettings.portS1StopBits = ("false".equals(portS1StopBits) ? "1" :  "3");
            modbusGlobalSettings.portS2StopBits = ("false".equals(portS2StopBits) ? "1" :  "3");

            String portS1Endianness = fwexDriverNode.eval("comms/ipd_modbus_pars/modbus_pars/freversewords");
            String portS2Endianness = fwexDriverNode.eval("comms/ipd_modbus_pars/modbus_pars_2/freversewords");
            String mtcpIpEndianness = fwexDriverNode.eval("comms/ipd_mtcpip_pars/freversewords");
            // Only "false" gives LittleEndian, so a null value falls to BigEndian; TCP/IP
            // endianness is read from its own path.
            modbusGlobalSettings.portS1Endianness = ("false".equals(portS1Endianness) ? "LittleEndian" : "BigEndian");
            modbusGlobalSettings.portS2Endianness = ("false".equals(portS2Endianness) ? "LittleEndian" : "BigEndian");
            modbusGlobalSettings.mtcpIpEndianness = ("false".equals(mtcpIpEndianness) ? "LittleEndian" : "BigEndian");

            CoreNode ipTableNode = fwexDriverNode.evalToNode("comms/ipd_mtcpip_pars/ipd_lmtcpip_table");
            List<CoreNode> ipRowNodes = ipTableNode.getSortedChildren();

            for(int i = 0; i < ipRowNodes.size(); i++) {
                CoreNode rowNode = ipRowNodes.get(i);

                // Rows whose name does not start with rec are skipped but still advance i, so the
                // values below follow position among all sorted children.
                if (rowNode.getReferenceName().startsWith("rec")) {
                    String octet1 = rowNode.eval("ulipoctet1");
                    String octet2 = rowNode.eval("ulipoctet2");
                    String octet3 = rowNode.eval("ulipoctet3");
                    String octet4 = rowNode.eval("ulipoctet4");

                    // Unlike the DNS and firewall code, the octets are joined in dotted form (a,
                    // b, c, d give "a.b.c.d"), and that dotted string is both tested and stored.
                    String ipAddress = octet1 + "." + octet2 + "." + octet3 + "." + octet4;
                    if (octetConverter.isIPUsed(ipAddress)) {
                        ModbusGlobalSettings.IPTableRow ipTableRow = new ModbusGlobalSettings.IPTableRow();
                        String pgId = rowNode.getAttribute(CoreNode.PGID);
                        ipTableRow.pgId = (pgId == null ? String.valueOf(i) : pgId);
                        // Example: a used third child (i = 2) gives rowId "2", rowName "row2" and
                        // index "3", with PGID "2" when the source has none.
                        ipTableRow.rowId =  String.valueOf(i);
                        ipTableRow.rowName = "row" + i;
                        ipTableRow.index =  String.valueOf(i + 1);
                        ipTableRow.ipAddress = ipAddress;
                        modbusGlobalSettings.ipTableRows.add(ipTableRow);
                    }
                }
            }
        } catch (CoreExpressionException e) {
            LOGGER.trace("Driver upgrade - failed to eval modbus settings property - {}", e.getMessage());
        }

    }

    /**
     * Does nothing when the J5 driver has no integrator. Otherwise it writes fixed offsets of "-1"
     * for the three device templates, then the translated port settings and the IP table.
     * Everything shares one try, so a failure at any write, including one on a table row, stops
     * every later write.
     */
    @Override
    void restoreModbusGlobalSettings(CoreEquipmentNode j5DriverNode) {
        if (!hasIntegrator(j5DriverNode)) {
            return;
        }

        try {
            setValue(j5DriverNode, "integrator/ppds/modbus/device_templates/ip/ppd_device/offset","-1");
            setValue(j5DriverNode, "integrator/ppds/modbus/device_templates/port_s1/ppd_device/offset","-1");
            setValue(j5DriverNode, "integrator/ppds/modbus/device_templates/port_s2/ppd_device/offset","-1");
            setValue(j5DriverNode, "integrator/ppds/modbus/ppd_config/modbus_prefix_port_association", modbusGlobalSettings.modbusPrefixPortAssociation);
            setValue(j5DriverNode, "integrator/ppds/modbus/ports/serial/port_s2/enabled", modbusGlobalSettings.portS2Enabled);

            // This overload takes the value first and then the target paths, writing the same
            // encoding to both the port S1 device template and the port S1 port entry.
            setValue(j5DriverNode, modbusGlobalSettings.portS1SerialEncoding,
                    "integrator/ppds/modbus/device_templates/port_s1/ppd_device/serial_encoding",
                    "integrator/ppds/modbus/ports/serial/port_s1/ppd_port/serial_encoding");

            setValue(j5DriverNode, modbusGlobalSettings.portS2SerialEncoding,
                    "integrator/ppds/modbus/device_templates/port_s2/ppd_device/serial_encoding",
                    "integrator/ppds/modbus/ports/serial/port_s2/ppd_port/serial_encoding");

            setValue(j5DriverNode, "integrator/ppds/modbus/ports/serial/port_s1/ppd_port/data_bits", modbusGlobalSettings.portS1DataBits);
            setValue(j5DriverNode, "integrator/ppds/modbus/ports/serial/port_s2/ppd_port/data_bits", modbusGlobalSettings.portS2DataBits);
            setValue(j5DriverNode, "integrator/ppds/modbus/ports/serial/port_s1/ppd_port/parity", modbusGlobalSettings.portS1Parity);
            setValue(j5DriverNode, "integrator/ppds/modbus/ports/serial/port_s2/ppd_port/parity", modbusGlobalSettings.portS2Parity);

            setValue(j5DriverNode, "integrator/ppds/modbus/ports/serial/port_s1/ppd_port/stop_bits", modbusGlobalSettings.portS1StopBits);
            setValue(j5DriverNode, "integrator/ppds/modbus/ports/serial/port_s2/ppd_port/stop_bits", modbusGlobalSettings.portS2StopBits);

            setValue(j5DriverNode, "integrator/ppds/modbus/device_templates/port_s1/ppd_device/endianness", modbusGlobalSettings.portS1Endianness);
            setValue(j5DriverNode, "integrator/ppds/modbus/device_templates/port_s2/ppd_device/endianness", modbusGlobalSettings.portS2Endianness);
            setValue(j5DriverNode, "integrator/ppds/modbus/device_templates/ip/ppd_device/endianness", modbusGlobalSettings.mtcpIpEndianness);

            CoreNode ipAddressTableNode = j5DriverNode.evalToNode("integrator/ppds/modbus/ppd_config/ip_address_table");
            ipAddressTableNode.setParNeedsWriting(true); // mark ip_address_table dirty

            for (int i = 0; i < modbusGlobalSettings.ipTableRows.size(); i++) {
                ModbusGlobalSettings.IPTableRow ipTableRow = modbusGlobalSettings.ipTableRows.get(i);
                // Children are named by position in the kept list (row0, row1, and so on), which
                // can differ from the rowName set in prepare. If only the third source child was
                // kept, it becomes child row0 while holding rowName row2.
                CoreNode memberNode = ipAddressTableNode.createNewChild("row" + i);
                memberNode.setParNeedsWriting(true);

                memberNode.setAttribute(CoreNode.PGID, ipTableRow.pgId);

                setValue(memberNode, "row_id", ipTableRow.rowId);
                setValue(memberNode, "row_name", ipTableRow.rowName);
                setValue(memberNode, "index", ipTableRow.index);
                setValue(memberNode, "ip_address", ipTableRow.ipAddress);
            }
        }  catch (CoreExpressionException | CJDataValueException | CoreNotFoundException e) {
            LOGGER.trace("Driver upgrade - failed to set modbus global settings - {}", e.getMessage());
        }
    }
}
