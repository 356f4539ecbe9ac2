/*
 * Wraps one microblock CoreNode and answers the MicroblockAdapter questions about it: what kind of
 * point it is, whether it is enabled or locked, and where its value, units, address, alarm and
 * trend data live. Each answer is read from the node's named children, its node-type code and its
 * categories. Helpers such as findNodeContainingIOValues and getAddressNode choose which child
 * holds the data, and isEnabledPoint, getLocked, isParameter and isStatus combine several such
 * lookups into one decision. The only state is three final fields set at construction, so the
 * methods can be called in any order. Most lookups turn a missing child into null or false, while
 * getSensorActuatorType, getPolarity and the lock-time getters declare exceptions instead. Alarm
 * and trend questions are passed on to EventAdapter and TrendAdapter built from the node.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.utility.CentralValueUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class BACnetMicroblockAdapter implements MicroblockAdapter {
    private static final CJTrace trace = new CJTrace(BACnetMicroblockAdapter.class);

    public static Pattern ADDRESS_DISABLED = Pattern.compile("(CCN:/*(LINK)?/*)|([^:]*:[/ ]*)|[ ]*");

    /**
     * NORMAL is the default. FLOATING_MOTOR_SUB changes the results of isPoint, isPhysicalPoint,
     * isOutput, getType and both display-name methods.
     */
    public static final short NORMAL = 0;
    public static final short FLOATING_MOTOR_SUB = 1;

    /**
     * The wrapped node. Every query reads from it, and it is never replaced.
     */
    protected final CoreNode mbNode;
    /**
     * When true, reference and display names are prefixed with the parent's name (see
     * getReferenceName and getDisplayName).
     */
    protected final boolean isSub;
    protected final short type;

    /**
     * Leaves type at NORMAL, so none of the floating-motor special cases apply.
     */
    public BACnetMicroblockAdapter(CoreNode mb, boolean isSub) {
        mbNode = mb;
        this.isSub = isSub;
        this.type = NORMAL;
    }

    public BACnetMicroblockAdapter(CoreNode mb, boolean isSub, short type) {
        mbNode = mb;
        this.isSub = isSub;
        this.type = type;
    }

    public BACnetMicroblockAdapter(CoreNode mb) {
        // isSub is true when the parent itself is in category 64, that is, when this node is
        // nested inside another node of that category.
        this(mb, mb.getParent().isInCategory(64));
    }


    @Override
    public Boolean isPoint() {
        // Category-64 nodes are judged by isPointAPoint. Any other node counts as a point only
        // when it was built with type 1, the FLOATING_MOTOR_SUB value.
        if (mbNode.isInCategory(64)) {
            return isPointAPoint(mbNode);
        } else {
            return type == 1;
        }
    }

    /**
     * Returns whether node is a 'point'
     *
     * @param mbNode the microblock node to test
     * @return true if it is considered a point
     */
    private static boolean isPointAPoint(CoreNode mbNode) {
        // The parent is checked rather than the node itself, so a child sitting inside a central
        // value is excluded even if its own type would otherwise qualify.
        if (CentralValueUtil.isCentralValue(mbNode.getParent())) {
            // These are actually the central values in microblocks, which are not treated as points.
            return false;
        }

        // Every other category-64 node is a point unless its own type is 615.
        return mbNode.getNodeType() != 615;
    }

    @Override
    public Boolean isPhysicalPoint() {
        // An expander_number child on a category-64 node decides the result before the type list
        // is consulted.
        if (mbNode.isInCategory(64) && mbNode.hasChild("expander_number")) {
            return Boolean.TRUE;
        }
        // A floating-motor sub-adapter counts as physical regardless of the node's own type code.
        if (type == 1) {
            return Boolean.TRUE;
        }

        switch (mbNode.getNodeType()) {
            case 241:
            case 242:
            case 243:
            case 244:
            case 256:
            case 269:
            case 270:
            case 272:
            case 277:
            case 286:
            case 287:
                return Boolean.TRUE;
            default:
                return Boolean.FALSE;
        }
    }

    @Override
    public Boolean isNetworkPoint() {
        // Matches the fixed list of type codes, a node that is a central value, or a node whose
        // parent is a central value. Any one of these is enough.
        if (mbNode.getNodeType() == 506
                || mbNode.getNodeType() == 609
                || mbNode.getNodeType() == 610
                || mbNode.getNodeType() == 611
                || mbNode.getNodeType() == 612
                || mbNode.getNodeType() == 615
                || mbNode.getNodeType() == 619
                || CentralValueUtil.isCentralValue(mbNode)
                || (CentralValueUtil.isCentralValue(mbNode.getParent())))
            return Boolean.TRUE;

        return Boolean.FALSE;
    }

    /**
     * Determines if a point type is always enabled
     *
     * @param nodeType the point type as defined by CoreNode constants
     * @return true if the point type is always enabled, false if the point may be disabled
     */
    private boolean isAlwaysEnabledPoint(short nodeType) {
        // Apart from a node of type 245 itself, this decision rests on the parent's type, not on
        // nodeType. isEnabledPoint checks isAlwaysDisabledPoint first, so a node whose own type is
        // on that list stays disabled even under an always-enabled parent.
        short parentType = mbNode.getParent().getNodeType();
        if(nodeType == 245) {
            return true;
        }
        switch (parentType) {
            case 245:
            case 256:
            case 269:
            case 270:
            case 272:
            case 274:
            case 277:
                return true;
            default:
                return false;
        }
    }

    /**
     * Determines if a point type is always disabled
     *
     * @param nodeType the point type as defined by CoreNode constants
     * @return true if the point type is always disabled, false if the point may be enabled
     */
    private boolean isAlwaysDisabledPoint(short nodeType) {
        // Unlike isAlwaysEnabledPoint, this looks only at the node's own type.
        switch (nodeType) {
            case 256:
            case 269:
            case 270:
            case 272:
            case 274:
            case 277:
                return true;
            default:
                return false;
        }
    }

    /**
     * Gets the enable status of the 'floating motor'
     *
     * @return true if the floating motor has output 'pins' assigned to it
     */
    private boolean isFloatingMotorEnabled() {
        // Both the open and close output numbers are read. A missing child or an unreadable value
        // lands in the catches below and yields false.
        try {
            CoreNode openFMOutput = mbNode.getChild("open").getChild("output_number");
            CoreNode closeFMOutput = mbNode.getChild("close").getChild("output_number");

            // Either output being non-zero is enough. For example, open=0 and close=3 gives true,
            // while 0 and 0 falls through to false.
            if ((((CoreUnsignedNode) openFMOutput).getValue() != 0) || (((CoreUnsignedNode) closeFMOutput).getValue() != 0))
                return true;
        } catch (CoreNotFoundException ignore) {
            // fall through
        } catch (CJDataValueException ignore) {
            // fall through
        }
        return false;
    }

    /**
     * Gets the enable status of a network point
     *
     * @return true if the network point is enabled
     */
    private boolean isNetworkPointEnabled() {
        // A point with no com_enabled child is treated as enabled without any address check.
        boolean enabled = true;
        if (mbNode.hasChild("com_enabled")) {
            CoreNode comEnabledNode = mbNode.getExpectedChild("com_enabled");
            enabled = comEnabledNode.getBooleanAttribute(CoreNode.VALUE);

            // if point is enabled - check CCN address
            if (enabled) {
                // The address is checked only when communication is switched on. A null address
                // node leaves enabled as the com_enabled value.
                CoreNode addressNode = getAddressNode();
                if (addressNode != null) {
                    String address = addressNode.getValueString();
                    // A null address string, or one matching ADDRESS_DISABLED, disables the point.
                    enabled = ((address != null) && !ADDRESS_DISABLED.matcher(address).matches());

                    // if point has dual CCN addresses - compare the secondary address
                    if (!enabled && mbNode.hasChild("secondary")) {
                        CoreNode secondary = mbNode.getExpectedChild("secondary");
                        if (secondary.hasChild("address")) {
                            address = secondary.getExpectedChild("address").getValueString();
                            enabled = ((address != null) && !ADDRESS_DISABLED.matcher(address).matches());
                        }
                    }
                }
            }
        }
        return enabled;
    }

    @Override
    public boolean isEnabledPoint() {
        // The order matters: the always-disabled test beats the always-enabled test, and both come
        // before the floating-motor, network-point and I/O-number checks.
        short nodeType = mbNode.getNodeType();

        if (isAlwaysDisabledPoint(nodeType))
            return false;
        if (isAlwaysEnabledPoint(nodeType))
            return true;

        // For type 241, enablement depends only on whether either motor output is assigned.
        if (nodeType == 241) {
            return isFloatingMotorEnabled();
        }

        if(isNetworkPoint()) {
            // A type-230 node under a central value takes its com_enabled state from that central
            // value instead of its own children.
            if (nodeType == 230 && CentralValueUtil.isCentralValue(mbNode.getParent())) {
                return CentralValueUtil.isComEnabled(mbNode.getParent());
            }
            return isNetworkPointEnabled();
        }

        try {
            // getIONode returns null when there is neither an input_number nor an output_number
            // child. Such points are treated as always enabled.
            CoreNode numNode = getIONode();
            if (numNode == null)
                return true;

            // An I/O number of 0 would disable the point, but the description-based check below
            // can still report it as enabled. A value that can't be read (the catch) counts as
            // enabled.
            boolean enabled = (((CoreUnsignedNode) numNode).getValue() != 0);
            return enabled ? enabled : WALGREEN_ENABLED_POINT_HACK();
        } catch (CJDataValueException e) {
            return true;
        }

    }

    @Override
    public boolean isIntegrationPoint() {
        // A node counts as an integration point if it is a central value itself or has type 510.
        return CentralValueUtil.isCentralValue(mbNode) || mbNode.getNodeType() == 510;
    }

    /**
     * Reports a point with I/O number 0 as enabled only when the product property
     * melgr.description_as_path is exactly "true" (the default is "false") and the node has a
     * non-empty description. A missing description child gives false.
     */
    private boolean WALGREEN_ENABLED_POINT_HACK() {
        try {
            if (!"true".equals(CoreProduct.getProperty("melgr.description_as_path", "false")))
                return false;

            String description = mbNode.getChild("description").getValueString();
            return description != null && description.length() > 0;
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Determines if microblock is associated with CCN hardware
     *
     * @return true if microblock is associated with CCN hardware
     */
    public boolean isCcnPoint() {
        // This is the network-point type list minus 506, and without the central-value tests.
        if (mbNode.getNodeType() == 609 ||
                mbNode.getNodeType() == 610 ||
                mbNode.getNodeType() == 611 ||
                mbNode.getNodeType() == 612 ||
                mbNode.getNodeType() == 615 ||
                mbNode.getNodeType() == 619)
            return Boolean.TRUE;

        return Boolean.FALSE;
    }

    @Override
    public Boolean isBacnetPoint() {
        // The answer depends on category 320 alone.
        if (mbNode.isInCategory(320))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }


    @Override
    public Boolean isTotalizer() {
        // Type 506 alone is not enough: an avsaddress child must also exist. The same test makes
        // getValueNode read current_value.
        if (mbNode.getNodeType() == 506 && mbNode.hasChild("avsaddress"))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    @Override
    public boolean isBacnet() {
        return true;
    }

    @Override
    public boolean isCMnet() {
        return false;
    }

    @Override
    public CoreNode getNode() {
        return mbNode;
    }

    @Override
    public String getExpander() {
        // The expander is read from the child that holds the I/O fields (input or output for some
        // types), not always from mbNode itself.
        CoreNode ioNode = findNodeContainingIOValues();

        try {
            if (!ioNode.hasChild("expander_number"))
                return null;

            CoreNode expNode = ioNode.getChild("expander_number");
            return expNode.getValueString();

        } catch (CoreNotFoundException e) {
            return null;
        }

    }

    @Override
    public String getUnits() {
        CoreNode unitsNode = getUnitsNode();
        if (unitsNode == null) {
            return null;
        }

        return unitsNode.getDisplayValueString();
    }

    @Override
    public CoreNode getUnitsNode() {
        // The hasChild guard means the catch only covers a race or inconsistency between the two
        // lookups. Both paths give null when units are absent.
        if (mbNode.hasChild("units")) {
            try {
                return mbNode.getChild("units");
            } catch (CoreNotFoundException e) {
                return null;
            }
        }

        return null;
    }

    @Override
    public String getReferenceName() {
        // Sub-adapters are named parent-then-child. For example, parent "ahu1" and node "fan" give
        // "ahu1/fan".
        if (isSub) {
            return mbNode.getParent().getReferenceName() + "/" + mbNode.getReferenceName();
        }

        return mbNode.getReferenceName();
    }

    @Override
    public String getDisplayName() {
        // A floating-motor sub pairs the parent's display name with the node's reference name, not
        // its display name. The separator is " / " with spaces, unlike the plain "/" in
        // getReferenceName.
        if (type == FLOATING_MOTOR_SUB) {
            return mbNode.getParent().getDisplayName() + " / " + mbNode.getReferenceName();
        } else if (isSub) {
            return mbNode.getParent().getDisplayName() + " / " + mbNode.getDisplayName();
        } else {
            return mbNode.getDisplayName();
        }
    }

    @Override
    public String getSysLangDisplayName() {
        // Works the same way as getDisplayName, but looks up localized names in the system locale
        // rather than the caller's locale.
        Locale sysLocale = LanguageManager.getSystemLocale();
        if (type == FLOATING_MOTOR_SUB) {
            return mbNode.getParent().getDisplayName(sysLocale) + " / " + mbNode.getReferenceName();
        } else if (isSub) {
            return mbNode.getParent().getDisplayName(sysLocale) + " / " + mbNode.getDisplayName(sysLocale);
        } else {
            return mbNode.getDisplayName(sysLocale);
        }
    }

    public String getDisplayPath() {
        return mbNode.getDisplayPath();
    }

    public CoreNode getAddressNode() {
        // CCN Points - control the address from the ccn_path
        if (isCcnPoint() && mbNode.hasChild("ccn_path")) {
            return mbNode.getExpectedChild("ccn_path");
        } else if (mbNode.hasChild("address")) {
            // Network Points
            return mbNode.getExpectedChild("address");
        } else if (mbNode.hasChild("primary")) {
            // Integration Points
            CoreNode primary = mbNode.getExpectedChild("primary");
            if (primary.hasChild("address")) {
                return primary.getExpectedChild("address");
            }
        }
        return null;
    }

    @Override
    public CoreNode getIONode() {
        CoreNode numberNode = null;

        // Types 242, 243 and 244 keep their I/O fields in a nested child, so the lookup is
        // redirected there first.
        CoreNode ioNode = findNodeContainingIOValues();

        try {
            // input_number is preferred over output_number when both exist. Neither present gives
            // null.
            if (ioNode.hasChild("input_number")) {
                numberNode = ioNode.getChild("input_number");
            } else if (ioNode.hasChild("output_number")) {
                numberNode = ioNode.getChild("output_number");
            }
        } catch (CoreNotFoundException e) {
            // fall through
        }
        return numberNode;
    }

    private CoreNode findNodeContainingIOValues() {
        // Starts from mbNode, so any type not listed below, or a missing nested child, reads I/O
        // fields from the microblock itself.
        CoreNode ioNode = mbNode;

        short nodeType = mbNode.getNodeType();

        try {
            // Types 243 and 244 use the input child. Type 242 uses the output child.
            if (nodeType == 243
                    || nodeType == 244) {
                ioNode = mbNode.getChild("input");
            } else if (nodeType == 242) {
                ioNode = mbNode.getChild("output");
            }
        } catch (CoreNotFoundException ignore) {
            // fallthrough
        }
        return ioNode;
    }

    @Override
    public String getIOType() {
        CoreNode ioTypeNode = null;

        CoreNode ioNode = findNodeContainingIOValues();

        try {
            // Follows the same input-before-output preference as getIONode, but for the type
            // fields, and returns their display string.
            if (ioNode.hasChild("input_type")) {
                ioTypeNode = ioNode.getChild("input_type");
            } else if (ioNode.hasChild("output_type")) {
                ioTypeNode = ioNode.getChild("output_type");
            }
        } catch (CoreNotFoundException ignore) {
            // fall through
        }

        if (ioTypeNode != null)
            return ioTypeNode.getDisplayValueString();

        return null;
    }



    /**
     * Return the enabled value of the lock. This may still be null meaning the point can never be locked.
     * Possible values are:
     * null - the point is not capable of being locked
     * false - the point is capable of being locked and is not locked at this moment
     * true - the point is capable of being locked and is actually locked at this moment
     *
     * @return either true, false or null as described above
     */
    @Override
    public Boolean getLocked() {
        try {
            // Four node types have their own lock rules spread over several flags. They are
            // answered before the generic checks below.
            if (mbNode.getNodeType() == 245) {
                return isLStatLocked(mbNode);
            } else if (mbNode.getNodeType() == 270) {
                return isBafLocked(mbNode);
            } else if (mbNode.getNodeType() == 277) {
                return isBypLocked(mbNode);
            } else if (mbNode.getNodeType() == 274) {
                return isBpdLocked(mbNode);
            }

            // A direct locked child is the simplest case, and its boolean value is returned as is.
            if (mbNode.hasChild("locked")) {
                // almost everything (except L_Stat) is straight forward
                return mbNode.getChild("locked").getBooleanAttribute(CoreNode.VALUE);
            } else if (mbNode.hasChild("stat_flags")) {
                // The stat_flags child only selects this branch. The values come from
                // par_flags/enabled and lock_type, and if either is missing the
                // CoreNotFoundException falls through to the null at the end.
                boolean lockEnabled = mbNode.getChild("par_flags").getChild("enabled").getBooleanAttribute(CoreNode.VALUE);
                // A lock_type of "0" means the lock has no time limit, so the enabled flag alone
                // decides.
                if ("0".equalsIgnoreCase(mbNode.getChild("lock_type").getValueString())) {
                    // no lock type - the enabled flag alone decides
                    return lockEnabled;
                } else {
                    // with a lock type it only counts as "locked" if it hasn't expired...
                    if (lockEnabled) {
                        // "Now" is taken in the site's time zone, so it is compared with the
                        // stored end date and time in site-local terms.
                        CoreSiteNode site = (CoreSiteNode) mbNode.findMySite();
                        TimeZone tz = TimeZone.getTimeZone(site.getTimeZone());
                        Calendar calTime = Calendar.getInstance(tz);
                        CJDateContent currentDate = CJDateContent.fromCalendar(calTime);
                        CJTimeContent currentTime = CJTimeContent.fromCalendar(calTime);
                        try {
                            CJDateContent endDate = ((CoreDateNode)mbNode.getChild("end_date")).getDbValue();
                            CJTimeContent endTime = ((CoreTimeNode)mbNode.getChild("end_time")).getDbValue();
                            // The lock is still active when today is before the end date, or on
                            // the end date before the end time. Otherwise the lock has expired
                            // and false is returned.
                            if (currentDate.isBefore(endDate))
                                return true;
                            // On the end date itself the lock is still held only while the current
                            // time is before end_time. Once end_time is reached, false is
                            // returned.
                            if (currentDate.equals(endDate) && currentTime.isBefore(endTime))
                                return true;
                            // the date has expired
                            return false;
                        } catch (CJDataValueException e) {
                            // A date or time that can't be read gives null ("can't be locked")
                            // rather than a guess.
                            return null;
                        }
                    } else {
                        return lockEnabled;
                    }
                }
            } else {

                // Input types 243 and 244 keep their lock flag on the nested input child.
                if (mbNode.getNodeType() == 244 || mbNode.getNodeType() == 243) {
                    return mbNode.getChild("input").getChild("locked").getBooleanAttribute(CoreNode.VALUE);
                }

                if (mbNode.hasChild("lock_flags")) {
                    // Locked when any child of lock_flags has the value "true". If none does, the
                    // result is false, not null.
                    return mbNode.getChild("lock_flags").hasChildByAttribute(CoreNode.VALUE, "true");
                }
                // null tells callers this node can't be locked at all.
                return null;
            }
        } catch (CoreNotFoundException e) {
            // fallthrough
        }
        return null;
    }

    private boolean isLStatLocked(CoreNode node) {
        // Any one of the three flags is enough to count as locked.
        return node.getExpectedChild("locked").getBooleanAttribute(CoreNode.VALUE)
                || node.getExpectedChild("lock_setpt_adj").getBooleanAttribute(CoreNode.VALUE)
                || node.getExpectedChild("lock_tlo_time_rem").getBooleanAttribute(CoreNode.VALUE);
    }

    private boolean isBafLocked(CoreNode node) {
        // All three flow_tab variants below report locked when any listed flag is set. They differ
        // only in which flags they check.
        CoreNode lockFlags = node.getExpectedChild("flow_tab").getExpectedChild("lock_flags");
        return lockFlags.getExpectedChild("fan").getBooleanAttribute(CoreNode.VALUE)
                || lockFlags.getExpectedChild("auxheat").getBooleanAttribute(CoreNode.VALUE)
                || lockFlags.getExpectedChild("flowsetp").getBooleanAttribute(CoreNode.VALUE)
                || lockFlags.getExpectedChild("damper").getBooleanAttribute(CoreNode.VALUE);
    }

    private boolean isBypLocked(CoreNode node) {
        CoreNode lockFlags = node.getExpectedChild("flow_tab").getExpectedChild("lock_flags");
        return lockFlags.getExpectedChild("duct_pressure").getBooleanAttribute(CoreNode.VALUE)
                || lockFlags.getExpectedChild("damper").getBooleanAttribute(CoreNode.VALUE);
    }
    private boolean isBpdLocked(CoreNode node) {
        CoreNode lockFlags = node.getExpectedChild("flow_tab").getExpectedChild("lock_flags");
        return lockFlags.getExpectedChild("fan").getBooleanAttribute(CoreNode.VALUE)
                || lockFlags.getExpectedChild("auxheat").getBooleanAttribute(CoreNode.VALUE)
                || lockFlags.getExpectedChild("damper").getBooleanAttribute(CoreNode.VALUE);
    }

    @Override
    public String getLockedValue() {
        try {
            // Type 245 reports a locked value only while it is actually locked. Other nodes report
            // locked_value, or else par_flags/lock_state, whatever the lock state.
            if (mbNode.getNodeType() == 245) {
                return getLStatLockedValue(mbNode);
            } else if (mbNode.hasChild("locked_value")) {
                return mbNode.getChild("locked_value").getDisplayValueString();
            } else if (mbNode.hasChild("par_flags")) {
                return mbNode.getChild("par_flags").getChild("lock_state").getDisplayValueString();
            } else {
                return null;
            }
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    private String getLStatLockedValue(CoreNode node) {
        // Unlike the generic branch, this returns the raw value string and returns null when the
        // node is unlocked.
        if (node.getExpectedChild("locked").getBooleanAttribute(CoreNode.VALUE)) {
            return node.getExpectedChild("locked_value").getValueString();
        }
        return null;
    }

    @Override
    public String getLockType() {
        try {
            if (!mbNode.hasChild("lock_type"))
                return null;

            return mbNode.getChild("lock_type").getDisplayValueString();
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    @Override
    public Date getLockExpirationTime() throws Exception {
        // A missing lock_type or a value of 0 means the lock has no end, so null is returned. When
        // the end nodes are missing or of the wrong type, exceptions reach the caller, as the
        // throws clause allows.
        if(mbNode.hasChild("lock_type") && mbNode.getChild("lock_type").getIntAttribute(CoreNode.VALUE) != 0) {
            CoreTimeNode endTime = (CoreTimeNode)mbNode.getChild("end_time");
            CJTimeContent time = endTime.getValue();
            CoreDateNode endDate = (CoreDateNode)mbNode.getChild("end_date");
            CJDateContent date = endDate.getValue();
            // Calendar months are zero-based, so the stored month 3 becomes index 2. new
            // GregorianCalendar with these fields uses the JVM's default time zone, not the site
            // zone used in getLocked.
            GregorianCalendar endDateTimeCal = new GregorianCalendar(date.year, date.month - 1, date.day, time.hour, time.minute, time.second);
            return endDateTimeCal.getTime();
        }
        return null;
    }

    @Override
    public Date getLockStartTime() throws Exception {
        // Follows the same rules as getLockExpirationTime, but reads the begin_date and begin_time
        // children.
        if(mbNode.hasChild("lock_type") && mbNode.getChild("lock_type").getIntAttribute(CoreNode.VALUE) != 0) {
            CoreTimeNode startTime = (CoreTimeNode)mbNode.getChild("begin_time");
            CJTimeContent time = startTime.getValue();
            CoreDateNode startDate = (CoreDateNode)mbNode.getChild("begin_date");
            CJDateContent date = startDate.getValue();
            GregorianCalendar startDateTimeCal = new GregorianCalendar(date.year, date.month - 1, date.day, time.hour, time.minute, time.second);
            return startDateTimeCal.getTime();
        }
        return null;
    }

    @Override
    public String getOffset() {
        try {
            if (!mbNode.hasChild("calibration_offset")) {
                return null;
            }
            CoreNode oNode = mbNode.getChild("calibration_offset");
            return oNode.getValueString();
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getSensorActuatorType() throws CoreNotFoundException {
        // The stored value is a key. The definition node's child with that KEY supplies the
        // human-readable name. sensor_type wins when both children exist.
        if (mbNode.hasChild("sensor_type")) {
            CoreNode oNode = mbNode.getChild("sensor_type");
            CoreNode defNode = oNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            return defNode.getChildByAttribute(CoreNode.KEY,oNode.getValueString()).getDisplayName();
        } else if (mbNode.hasChild("actuator_type")) {
            CoreNode oNode = mbNode.getChild("actuator_type");
            CoreNode defNode = oNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            return defNode.getChildByAttribute(CoreNode.KEY,oNode.getValueString()).getDisplayName();
        }
        return null;
    }

    @Override
    public String getMinimum() {
        try {
            if (!mbNode.hasChild("min_pres_value")) {
                return null;
            }
            CoreNode oNode = mbNode.getChild("min_pres_value");
            return oNode.getValueString();
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getMaximum() {
        if (mbNode.hasChild("max_pres_value")) {
            try {
                CoreNode oNode = mbNode.getChild("max_pres_value");
                return oNode.getValueString();
            } catch (CoreNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getResolution() {
        if (mbNode.hasChild("resolution")) {
            try {
                CoreNode oNode = mbNode.getChild("resolution");
                return oNode.getValueString();
            } catch (CoreNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getPolarity() throws CoreNotFoundException {
        if (mbNode.hasChild("polarity")) {
            CoreNode pNode = mbNode.getChild("polarity");
            CoreNode defNode = pNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            return defNode.getChildByAttribute(CoreNode.KEY,pNode.getValueString()).getDisplayName();
        }
        return null;
    }

    @Override
    public CoreNode getValueNode() {

        try {
            // totalizer is special
            if (isTotalizer() == Boolean.TRUE) {
                return mbNode.getChild("current_value");
            }

            if (mbNode.hasChild("present_value")) {
                return mbNode.getChild("present_value");
            } else if (mbNode.getNodeType() == 619) {
                return mbNode.getChild("ccn_disp_text");
            }
        } catch (CoreNotFoundException e) {
            // fall through
        }

        return null;
    }

    @Override
    public Short getValueNodeType() {
        // Gives null when there is no value node.
        return getNodeType(getValueNode());
    }

    protected Short getNodeType(CoreNode valueNode) {
        return (valueNode != null) ? valueNode.getNodeType() : null;
    }

    /**
     * Returns a data type constant representing the type of data represented by the value node.
     * Returns 0 if unknown.
     *
     * @return nodedata type of the value node or 0 if unknown
     */
    @Override
    public Short getValueDataType() {
        Short retVal;

        CoreNode valueNode = getValueNode();
        retVal = getDataType(valueNode);

        return retVal;
    }

    protected Short getDataType(CoreNode valueNode) {

        // 0 is the result for a missing value node.
        Short retVal = (short) 0;
        if (valueNode != null) {
            // An ANY_TYPE attribute overrides the type derived from the node type code. It is read
            // as an int with 8 passed as the second argument.
            if (valueNode.hasAttribute(CoreNodeConstants.ANY_TYPE)) {
                retVal = (short) valueNode.getIntAttribute(CoreNodeConstants.ANY_TYPE,8);
            } else {
                retVal = DataType.getDataType(valueNode.getNodeType());
            }
        }

        return retVal;
    }

    @Override
    public String getType() {
        // A floating-motor sub reports the type name of 241 instead of its own node type.
        if (type == FLOATING_MOTOR_SUB) {
            return NodeType.toString((short) 241);
        }

        String val;
        try {
            // The short name is read from the definition's grandparent, the same node whose
            // reference name getMicroblockType returns. If the lookup fails, the node-type name is
            // used instead.
            CoreNode mbdef = mbNode.getCoreNodeAttribute(CoreNode.DEFINITION).getParent().getParent();
            val = mbdef.getChild("short_point_name").getValueString();
        } catch (CoreNotFoundException e) {
            val = NodeType.toString(mbNode.getNodeType());
        }

        return val;
    }

    @Override
    public String getObjectId() {
        // Only nodes in category 16384 are searched, for a child of type 412, whose value is
        // formatted with BACnet.intToDisplayString. Lookup or value errors are logged, and the
        // result is null.
        if (mbNode.isInCategory(16384)) {
            try {
                CoreObjIdNode objIdNode = (CoreObjIdNode) mbNode.getChildByType((short) 412);
                return BACnet.intToDisplayString(objIdNode.getValue());
            } catch (CoreNotFoundException e) {
                trace.error("Error finding object id for node " + mbNode, e);
            } catch (CJDataValueException e) {
                trace.error("Error finding object id for node " + mbNode, e);
            }
        }
        return null;
    }

    @Override
    public String getDeviceId() {
        try {
            // The device ID comes from the device that contains this node. If it can't be found,
            // the result is null.
            CoreHWDevice device = (CoreHWDevice) mbNode.findMyDevice();
            return device.getDeviceId(true);
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getObjectName() {
        if (mbNode.hasChild("object_name")) {
            try {
                return mbNode.getChild("object_name").getValueString();
            } catch (CoreNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean isAlarmEnabled() {
        // Nodes in category 1024 are asked directly. A central value is asked through its alarm
        // node. Anything else reports false.
        if (mbNode.isInCategory(1024)) {
            return isAlarmEnabledHelper(mbNode);

        } else if (CentralValueUtil.isCentralValue(mbNode)) {
            CoreNode alarmNode = CentralValueUtil.getCentralValueAlarm(mbNode);
            return isAlarmEnabledHelper(alarmNode);
        } else {
            //other nodes not supported (eg BACnet Devices)
            return false;
        }
    }

    /**
     * Helper method to test if the given MB node supports alarms
     * and if it is enabled. Returns false on error.
     *
     * @param mbNode the microblock node to test
     * @return true if the given node supports alarms and it is enabled
     */
    private static boolean isAlarmEnabledHelper(CoreNode mbNode) {
        try {
            // Nodes that are not a potential alarm source give false without any refresh.
            EventAdapter adapter = EventAdapter.createAdapter(mbNode);
            if (!adapter.isPotentialAlarmSource()) return false;

            // The refresh has to happen before isAlarmEnabled is read, so that a modeled object
            // reports its current setting.
            makeFreshIfModeled(adapter, mbNode);

            return adapter.isAlarmEnabled();
        } catch (CJException e) {
            trace.error("Can't determine if alarm is enabled for microblock " + mbNode, e);
            return false;
        }
    }

    /**
     * If mbNode is an instance of CoreObjectNode and its modeled, call makeFresh on adapter.
     * Used because adapters don't have direct access to the node.
     *
     * @param adapter the event adapter of the node
     * @param mbNode the microblock node
     */
    private static void makeFreshIfModeled(EventAdapter adapter, CoreNode mbNode) throws CJException {
        // Only modeled CoreObjectNode instances are refreshed. Any failure is wrapped in
        // CJException, which isAlarmEnabledHelper logs before returning false.
        if (mbNode instanceof CoreObjectNode && ((CoreObjectNode) mbNode).isModeledObject()) {
            try {
                adapter.makeFreshAlarmEnabled();
            } catch (Exception e) {
                throw new CJException("could not make fresh on modeled object", e);
            }
        }
    }

    @Override
    public boolean isNetworkVisible() {

        // Stays false when the flag is missing or can't be read. Read errors are logged, not
        // thrown.
        boolean retVal = false;

        if (mbNode.hasChild("network_visible")) {
            try {
                retVal = ((CoreBooleanNode) mbNode.getChild("network_visible")).getValue();
            } catch (CJDataValueException e) {
                trace.error("Cannot get boolean value from network_visible node under microblock " + mbNode, e);
            } catch (CoreNotFoundException e) {
                trace.error("Cannot find network_visible node under microblock " + mbNode, e);
            }
        } else if ((mbNode.getNodeType() == 243) || (mbNode.getNodeType() == 244)) {
            if (mbNode.hasChild("input")) {
                CoreNode inputNode = mbNode.getExpectedChild("input");
                if (inputNode.hasChild("network_visible")) {
                    try {
                        retVal = ((CoreBooleanNode) inputNode.getChild("network_visible")).getValue();
                    } catch (CJDataValueException e) {
                        trace.error("Cannot get boolean value from network_visible node under microblock " + mbNode, e);
                    } catch (CoreNotFoundException e) {
                        trace.error("Cannot find network_visible node under microblock " + mbNode, e);
                    }
                }
            }
        }
        return retVal;
    }

    @Override
    public String getCovIncrement() {

        String retVal = null;

        // null means the node has no cov_increment child.
        if (mbNode.hasChild("cov_increment")) {
            try {
                retVal = mbNode.getChild("cov_increment").getValueString();
            } catch (CoreNotFoundException e) {
                trace.error("Cannot find network_visible node under microblock " + mbNode, e);
            }
        }

        return retVal;
    }


    @Override
    public boolean isInput() {

        boolean retVal = false;

        // Only these three type codes count as inputs. isInput and isOutput never both return true
        // for the same type code, but a floating-motor sub is an output whatever its code.
        if (mbNode.getNodeType() == 211
                || mbNode.getNodeType() == 214
                || mbNode.getNodeType() == 217) {
            retVal = true;
        }

        return retVal;
    }

    @Override
    public boolean isOutput() {

        boolean retVal = false;

        if (mbNode.getNodeType() == 212
                || mbNode.getNodeType() == 215
                || mbNode.getNodeType() == 218
                || mbNode.getNodeType() == 242
                || type == FLOATING_MOTOR_SUB) {
            retVal = true;
        }

        return retVal;
    }

    @Override
    public boolean isParameter() {

        boolean retVal = false;

        // getMicroblockType may be null, and turning it into "" makes the indexOf tests below
        // plain false.
        String mbType = getMicroblockType();
        if (mbType == null) mbType = "";

        switch (mbNode.getNodeType()) {
            case 106:
                // indexOf == 0 is a prefix test. For example, "m$par_x" qualifies, and "xm$par"
                // does not.
                if (mbType.indexOf("m$par") == 0) {
                    retVal = true;
                }
                break;
            case 213:
            case 216:
            case 219:
                // indexOf > 0 requires the text to appear after the first character. For example,
                // "avp" matches at index 1, but "vp_x" at index 0 does not. The ACTION_SET
                // attribute is tried only when the microblock type fails.
                if (mbType.indexOf("vp") > 0 || mbType.indexOf("clock") > 0) {
                    retVal = true;
                } else {
                    String actionSetType = mbNode.getAttribute(CoreNode.ACTION_SET);
                    if (actionSetType != null && actionSetType.indexOf("vp") > 0) {
                        retVal = true;
                    }
                }
                break;
            default:
                retVal = false;
        }

        return retVal;

    }

    @Override
    public boolean isStatus() {

        boolean retVal = false;

        String mbType = getMicroblockType();
        if (mbType == null) mbType = "";

        switch (mbNode.getNodeType()) {
            case 106:
                // This mirrors isParameter: a "m$stat" prefix for type 106, "vs" after the first
                // character for the three value types, and type 268 always.
                if (mbType.indexOf("m$stat") == 0) {
                    retVal = true;
                }
                break;
            case 213:
            case 216:
            case 219: {
                if (mbType.indexOf("vs") > 0) {
                    retVal = true;
                } else {
                    String actionSetType = mbNode.getAttribute(CoreNode.ACTION_SET);
                    if ((actionSetType != null) && actionSetType.indexOf("vs") > 0) {
                        retVal = true;
                    }
                }
                break;
            }
            case 268:
                retVal = true;
                break;
            default :
                retVal = false;
        }

        return retVal;

    }

    @Override
    public String getMicroblockType() {
        String retVal = null;

        try {
            // The type name is the reference name of the definition's grandparent. A node with no
            // definition gives null, and a failed lookup is logged.
            if (mbNode.hasAttribute(CoreNode.DEFINITION)) {
                retVal =  mbNode.getCoreNodeAttribute(CoreNode.DEFINITION).getParent().getParent().getReferenceName();
            }
        } catch (CoreNotFoundException e) {
            trace.error("cannot find definition for " + mbNode.getPath(), e);
        }

        return retVal;
    }

    @Override
    public CoreNode getAlarmStatusNode() {
        CoreNode alarmStatusNode = getAlarmStatusNode(mbNode);
        // The node's own status_flags are preferred. A central value falls back to its alarm
        // node's status_flags.
        if (alarmStatusNode == null && CentralValueUtil.isCentralValue(mbNode)) {
            alarmStatusNode = getAlarmStatusNode(CentralValueUtil.getCentralValueAlarm(mbNode));
        }
        return alarmStatusNode;
    }

    private static CoreNode getAlarmStatusNode(CoreNode mbNode) {
        // Nodes without status_flags give null. An evaluation error is logged and also gives null.
        if (mbNode.hasChild("status_flags"))
            try {
                return mbNode.evalToNode("status_flags/in_alarm");
            } catch (CoreExpressionException e) {
                trace.error("Can't find alarm status node for microblock " + mbNode, e);
                return null;
            }

        return null;
    }

    public CoreNode getFaultStatusNode() {

        // Same as the alarm-status lookup, but for the in_fault flag, and with no central-value
        // fallback.
        if (mbNode.hasChild("status_flags"))
            try {
                return mbNode.evalToNode("status_flags/in_fault");
            } catch (CoreExpressionException e) {
                trace.error("Can't find fault status node for microblock " + mbNode, e);
                return null;
            }

        return null;
    }

    public List<TrendAdapter> getTrendAdapters() {
        List<TrendAdapter> rval = new ArrayList<TrendAdapter>(1);
        try {
            // A node that is itself a trend yields only its own adapter. Otherwise every type-230
            // child contributes one adapter.
            if (TrendAdapter.isTrendNode(mbNode)) {
                rval.add(TrendAdapter.getMyAdapter(mbNode));
                return rval;
            } else if  (!mbNode.hasChildrenOfType((short) 230)) {
                return rval;
            }

            List<CoreNode> nodes = mbNode.getChildrenByType((short) 230);
            for (CoreNode trendNode : nodes) {
                rval.add(TrendAdapter.getMyAdapter(trendNode));
            }

            return rval;
        } catch (CJException e) {
            // On failure the list is still returned, holding any adapters added before the error.
            trace.error("Can't create trend adapter for microblock " + mbNode, e);
        }

        return rval;
    }

    @Override
    public String getChannel() {
        return null;
    }

    @Override
    public String getGain() {
        return null;
    }

    @Override
    public boolean hasNestedAdapters() {
        // True when the node has category-64 children or is itself type 241, whose floating-motor
        // sub-adapters use FLOATING_MOTOR_SUB.
        return mbNode.hasChildrenOfCategory(64) || 241 == mbNode.getNodeType();
    }


}
