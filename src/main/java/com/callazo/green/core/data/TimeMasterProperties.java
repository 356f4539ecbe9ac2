package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.utility.DriverInfo;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class TimeMasterProperties {

    public static final String TIMEMASTER = "timemaster";
    public static final String USTIMESYNCHINTERVALMIN = "ustimesynchintervalmin";
    public static final String US_TIME_SYNCH_INTERVAL_OFFSET_MIN = "usTimeSynchIntervalOffsetMin";
    public static final String F_TIME_SYNCH_ALIGN_INTERVALS = "fTimeSynchAlignIntervals";
    public static final String DEVICE_TIME_SYNC_RECIPIENTS = "device/time_sync_recipients";

    public static final String LOCATION_OF_INTERVAL = "interval";
    public static final String LOCATION_OF_OFFSET = "offset";
    public static final String LOCATION_OF_ALIGN_INTERVALS = "align_intervals";
    public static final String TIME_SYNC_RECIPIENTS = "time_sync_recipients";

    private final DriverInfo info;
    private final CoreEquipmentNode driver;

    public TimeMasterProperties(DriverInfo info, CoreEquipmentNode driver) {
        this.info = info;
        this.driver = driver;
    }

    public boolean isTimeMasterDevice() {
        try {
            info.getTimeMasterInfoNode();
            // success means time master device
            return true;
        } catch (CoreNotFoundException e) {
            // failure is ok.
        }

        // check for old Time Master on device
        return driver.getExpectedChild("device").hasChild(TIME_SYNC_RECIPIENTS);
    }

    public boolean isLocalTimeMasterDevice() {
        try {
            if (isTimeMasterDevice()) {
                List<CoreNode> recipients = driver.evalToNode(getDeviceTimeSyncRecipientsPath()).getChildren();

                for (CoreNode recipient : recipients) {
                    if (isRecipientMaster(recipient, TIMEMASTER_NET_LOCAL)) {
                        return true;
                    }
                }
            }
        } catch (CJException e) {
            return false;
        }
        return false;
    }

    public boolean isGlobalTimeMaster() {
        try {
            if (isTimeMasterDevice()) {
                List<CoreNode> recipients = driver.evalToNode(getDeviceTimeSyncRecipientsPath()).getChildren();

                for (CoreNode recipient : recipients) {
                    if (isRecipientMaster(recipient, TIMEMASTER_NET_GLOBAL)) {
                        return true;
                    }
                }
            }
        } catch (CJException e) {
            return false;
        }
        return false;
    }

    private boolean isRecipientMaster(CoreNode recipient, String masterType) {
        try {
            // Only an enabled recipient, whose value string is exactly "1", can count as a master
            // entry; any other value, including null, is rejected before the address is read.
            if (!"1".equals(recipient.getValueString())) {
                return false;
            }

            String net = recipient.getChild("address").getChild("net").getValueString();
            String addr = recipient.getChild("address").getChild("addr").getValueString();
            // A null addr counts as a wildcard, and so does any run of zeros, including the empty
            // string, which "^0*$" matches; the net must still equal masterType exactly.
            boolean isGlobalAddr = addr == null || TIMEMASTER_ADDR_PATTERN.matcher(addr).matches();

            if (!masterType.equals(net) || !isGlobalAddr) {
                return false;
            }
            return true;
        } catch (CoreNotFoundException e) {
            // no address
            return false;
        }
    }

    public void setTimeMasterAndAddGlobalRecipient(boolean timeMaster, String masterType) {
        try {
            if (isTimeMasterDevice()) {
                CoreNode recipientsNode = driver.evalToNode(getDeviceTimeSyncRecipientsPath()); // use old
                // Check existing recipients
                List<CoreNode> recipients = recipientsNode.getChildren();

                CoreNode wildCardedRecipient = null;

                for (CoreNode recipient : recipients) {
                    if (!isRecipientMaster(recipient, masterType)) {
                        continue;
                    }
                    // When enabling, the first matching recipient is kept and the loop stops, so
                    // later duplicates stay as they are; when disabling, every matching recipient
                    // is deleted.
                    if (timeMaster) {
                        wildCardedRecipient = recipient;
                        break;
                    } else {
                        recipient.delete();
                    }
                }

                // A new recipient is only cloned when enabling and no existing wildcard entry for
                // this net was found, so repeated calls never add duplicates.
                if (timeMaster && wildCardedRecipient == null) {
                    // Get a definition node so that we can clone it
                    CoreNode cloneNode = recipientsNode.getCoreNodeAttribute(CoreNode.DEFINITION).getChild("member");
                    try {
                        // The reference name is made unique within recipientsNode so the clone
                        // cannot collide with an existing member.
                        String cloneRefName = recipientsNode.makeUniqueRefName(cloneNode.getReferenceName());
                        wildCardedRecipient = cloneNode.clone(recipientsNode, cloneRefName);
                        wildCardedRecipient.setValueString("1");
                        wildCardedRecipient.getChild("address").getChild("net").setValueString(masterType);
                        wildCardedRecipient.getChild("address").getChild("len").setValueString("0");
                        wildCardedRecipient.getChild("address").getChild("addr").setValueString(TIMEMASTER_ADDR_GLOBAL);
                    } catch (CJException e) {
                        // This rethrow is caught by the outer handler, so setup failures leave the
                        // method silently, possibly after the clone already exists.
                        throw new CJException("Invalid reference name: " + e.getMessage(), e);
                    }
                }
            }
        } catch (CJException e) {
            // failures are ignored
        }
    }

    public void setTimeSyncIntervalMin(Integer value) {
        try {
            CoreNode timeMasterInfoNode = info.getTimeMasterInfoNode();
            CoreNode intervalMinLocationNode = timeMasterInfoNode.getChild(LOCATION_OF_INTERVAL);

            // The interval child holds an expression string that is evaluated against the driver
            // to find the real value node.
            CoreNode tsIntervalNode = driver.evalToNode(intervalMinLocationNode.getValueString());

            if (value == null) {
                tsIntervalNode.setValueString(null);
            } else {
                tsIntervalNode.setValueString(value.toString());
            }

            // try to set the current node, fall through to set this device as well
        } catch (CoreExpressionException e) {
            // nothing to do if expression is bogus
            return;
        } catch (CoreNotFoundException e) {
            // All kinds of node not founds can happen. Try the current device.
        }

        try {
            CoreNode valueNode = driver.getChild(TIMEMASTER).getChild(USTIMESYNCHINTERVALMIN);
            if (value == null) {
                valueNode.setValueString(null);
            } else {
                valueNode.setValueString("" + value);
            }
        } catch (CoreNotFoundException e) {
            // older device, fail
        }
    }

    public int getTimeSyncIntervalMin() {
        try {
            CoreNode timeMasterInfoNode = info.getTimeMasterInfoNode();
            CoreNode intervalMinLocationNode = timeMasterInfoNode.getChild(LOCATION_OF_INTERVAL);

            CoreNode tsIntervalNode = driver.evalToNode(intervalMinLocationNode.getValueString());
            // A bad expression or value gives the default 5; only a not-found error goes on to the
            // older node.
            return tsIntervalNode.asInteger().getValue();
        } catch (CoreExpressionException | CJDataValueException e) {
            // failure means not a marker-based time master device (old definition, other failure)
            return 5;
        } catch (CoreNotFoundException e) {
            // not a new device, try the other
        }

        // try older method
        try {
            // The older node is read as unsigned; when it is missing or invalid, the default of 5
            // is used again.
            return driver.getChild(TIMEMASTER).getChild(USTIMESYNCHINTERVALMIN).asUnsigned().getValue();
        } catch (CoreNotFoundException | CJDataValueException valueException) {
            // failure means that current device is not a time master device or has been corrupted
            return 5;
        }
    }


    public int getTimeSyncIntervalOffset() {
        try {
            CoreNode timeMasterInfoNode = info.getTimeMasterInfoNode();
            CoreNode offsetLocationNode = timeMasterInfoNode.getChild(LOCATION_OF_OFFSET);

            CoreNode tsIntervalNode = driver.evalToNode(offsetLocationNode.getValueString());
            // A not-found error goes to the older usTimeSynchIntervalOffsetMin node; other
            // failures return 0.
            return tsIntervalNode.asInteger().getValue();
        } catch (CoreExpressionException | CJDataValueException e) {
            // failure means not a marker-based time master device (old definition, other failure)
            return 0;       // probably default anyway.
        } catch (CoreNotFoundException e) {
            // not a new device, try the other
        }

        // try older method
        try {
            return driver.getChild(TIMEMASTER).getChild(US_TIME_SYNCH_INTERVAL_OFFSET_MIN).asUnsigned().getValue();
        } catch (CoreNotFoundException | CJDataValueException valueException) {
            // failure means that current device is not a time master device or has been corrupted
            return 0;       // probably default anyway
        }
    }

    public boolean isAlignIntervals() {
        try {
            CoreNode timeMasterInfoNode = info.getTimeMasterInfoNode();
            CoreNode alignIntervalsLocationNode = timeMasterInfoNode.getChild(LOCATION_OF_ALIGN_INTERVALS);

            CoreNode tsAlignIntervalsNode = driver.evalToNode(alignIntervalsLocationNode.getValueString());
            return tsAlignIntervalsNode.asBoolean().getValue();
        } catch (CoreExpressionException | CJDataValueException e) {
            // failure means not a marker-based time master device (old definition, other failure)
            return false;
        } catch (CoreNotFoundException e) {
            // not a new device, check the other
        }

        // try older method
        try {
            // The older flag is unsigned, and any non-zero value means aligned intervals.
            return driver.getChild(TIMEMASTER).getChild(F_TIME_SYNCH_ALIGN_INTERVALS).asUnsigned().getValue() != 0;
        } catch (CoreNotFoundException | CJDataValueException valueException) {
            // failure means that current device is not a time master device or has been corrupted
            return false;       // default anyway
        }
    }

    // Recipients path on the device, relative to the equipment node
    public String getDeviceTimeSyncRecipientsPath() {
        return DEVICE_TIME_SYNC_RECIPIENTS;
    }

    public String getTimeSyncRecipientsPath() {
        return TIME_SYNC_RECIPIENTS;
    }

    public String getTimeMasterIntervalPath() {
        // This is relative to a child node, so "~parent" first goes up to the equipment node
        // before the timemaster lookup.
        return "~parent/" + TIMEMASTER + "/" + USTIMESYNCHINTERVALMIN;
    }

    static final public String TIMEMASTER_NET_GLOBAL = "65535";
    static final public String TIMEMASTER_ADDR_GLOBAL = "00000000000000";
    static final public Pattern TIMEMASTER_ADDR_PATTERN = Pattern.compile("^0*$");
    static final public String TIMEMASTER_NET_LOCAL = "0";
}
