/*
 * Builds the point license requirements report: a tree walk from the report location visits each
 * controller, and for each one a PointLicenseContainer drives a series of report rows through
 * testAndOutput while its writer state and current protocol change between rows. The field getters
 * below read that container, loading license data from the device's driver nodes on demand, and
 * return null for fields that do not belong to the current row kind. After the walk, containers
 * that reached getControllerLocation are turned into a JSON summary of per-protocol point counts,
 * stored as the context's "object" meta property.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.LicenseRequirementsUtility;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.xml.sax.SAXException;

import static java.lang.Boolean.TRUE;
import static java.lang.Boolean.parseBoolean;
import static java.lang.Integer.parseInt;

/**
 * A request that reports the point license requirements of controllers in Report Engine format.
 *
 * @see LicenseRequirementsUtility
 */
public class PointLicenseRequirementsRequest extends Request {

    /**
     * Localized static text, rebuilt from the operator's locale at the start of each doOutput;
     * getLicenseActivation reads it, so that getter depends on doOutput having run first.
     */
    private PropertyResource staticResources;

    /**
     * The four HIGH-cost fields flagged true are the ones with a matching makeFresh method and a
     * getter taking a CoreNode below; the LOW-cost fields have getters that take only the
     * container.
     */
    public PointLicenseRequirementsRequest() {
        createField("controller-location", I18N_STRING, EvaluationCost.HIGH, true);
        createField("display-name", I18N_STRING, EvaluationCost.LOW);
        createField("reference-name", STRING, EvaluationCost.LOW);
        createField("serial-number", STRING, EvaluationCost.LOW);
        createField("license-activation", STRING, EvaluationCost.LOW);
        createField("points-protocol", STRING, EvaluationCost.LOW);
        createField("points-included", STRING, EvaluationCost.LOW);
        createField("points-used", STRING, EvaluationCost.LOW);
        createField("points-remaining", STRING, EvaluationCost.LOW);
        createField("is-unlicensed-point", BOOLEAN, EvaluationCost.HIGH, true);
        createField("is-licenses-assigned", BOOLEAN, EvaluationCost.HIGH, true);
        createField("is-temporarily-activated", BOOLEAN, EvaluationCost.HIGH, true);
    }

    /**
     * Each consumer call emits one row for the container as it currently stands; SAXException and
     * MaxCountExceededException are swallowed so one failed row does not stop the walk. The JSON
     * summary is built only after walker.start returns, so it covers every device the walk
     * visited.
     */
    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception {
        staticResources = new PropertyResource(location.getSession().getOperator().getUserLocale(), "StaticText");
        Consumer<PointLicenseContainer> testAndOutputConsumer = pointLicenseData -> {
            try {
                testAndOutput(context, "point-license-requirements", location, pointLicenseData);
            } catch (SAXException | MaxCountExceededException e) {
                // ignore.
            }
        };
        PointLicenseReportCollector walker = new PointLicenseReportCollector(location, testAndOutputConsumer);
        walker.start(location);
        context.getMetaInfo().setProperty("object", walker.getRequirements());
    }

    /**
     * Extends the shared integration point walker: for every device it processes it also writes
     * that device's report rows, and it keeps one container per device node for the JSON summary
     * afterwards.
     */
    private static class PointLicenseReportCollector extends LicenseRequirementsUtility.IntegrationPointCollector {

        private final Consumer<PointLicenseContainer> testAndOutputConsumer;
        /**
         * Keyed by device node, so a device processed more than once reuses the same container,
         * including its writer state and current protocol.
         */
        private final Map<CoreNode, PointLicenseContainer> deviceToPointLicenseData = new HashMap<>();
        /**
         * Operator locale of the root node, used only for the root's display name and path in the
         * summary.
         */
        private final Locale locale;

        public PointLicenseReportCollector(CoreNode rootNode, Consumer<PointLicenseContainer> testAndOutputConsumer) {
            super(rootNode);
            this.locale = this.rootNode.getSession().getOperator().getUserLocale();
            this.testAndOutputConsumer = testAndOutputConsumer;
        }

        /**
         * Lets the base walker handle the device first, then writes its rows; a SAXException from
         * writing is dropped so the remaining devices are still reported.
         */
        @Override
        protected void processDevice(CoreHWDevice deviceNode, CoreNode initialNode) {
            super.processDevice(deviceNode, initialNode);
            try {
                outputDevice(initialNode, deviceNode);
            } catch (SAXException ignore) {
                // keep going.
            }
        }

        private void outputDevice(CoreNode location, CoreNode node) throws SAXException {
            // For a new container this first accept emits the header row, since its writer state
            // starts as HEADER.
            PointLicenseContainer pointLicenseContainer = deviceToPointLicenseData.computeIfAbsent(node, PointLicenseContainer::new);
            testAndOutputConsumer.accept(pointLicenseContainer);
            try {
                CoreNode licensingPointsParent = pointLicenseContainer.getLicenseParent();
                // Without a licensing_points node, or with no protocol children under it, there is
                // nothing to list, so the device is flagged as a communication error and only its
                // header row is written; getRequirements handles such devices separately.
                if (licensingPointsParent == null || licensingPointsParent.getChildren().isEmpty()) {
                    pointLicenseContainer.commsError = true;
                    return;
                }
                for (LicenseProtocolData licenseProtocolData : pointLicenseContainer.builtInProtocols) {
                    String nextProtocol = licenseProtocolData.name;
                    // If getPointsProtocol copied headerProtocol into currentProtocol for the
                    // header row, that protocol matches here and is skipped rather than written
                    // twice; the match ignores case. Example: built-ins [bacnet, modbus] with
                    // currentProtocol bacnet give one PROTOCOL row, for modbus.
                    if (nextProtocol.equalsIgnoreCase(pointLicenseContainer.currentProtocol))
                        continue;
                    pointLicenseContainer.currentProtocol = nextProtocol;
                    if (!pointLicenseContainer.getReportWriterState().equals(ReportWriterState.PROTOCOL)) {
                        pointLicenseContainer.updateWriterState(ReportWriterState.PROTOCOL);
                    }
                    testAndOutputConsumer.accept(pointLicenseContainer);
                }
                // One row for the flex packs entry follows the built-in protocols, however many
                // there were.
                pointLicenseContainer.updateWriterState(ReportWriterState.FLEX_PACKS);
                testAndOutputConsumer.accept(pointLicenseContainer);

                // Each flex-using physical protocol then gets its own row; getPointsProtocol
                // indents these names.
                pointLicenseContainer.updateWriterState(ReportWriterState.FLEX_PROTOCOL);
                for (LicenseProtocolData licenseProtocolData : pointLicenseContainer.flexProtocols) {
                    pointLicenseContainer.currentProtocol = licenseProtocolData.name;
                    testAndOutputConsumer.accept(pointLicenseContainer);
                }
            } catch (CoreExpressionException ignore) {
                // keep going...
            }
        }

        /**
         * Only containers whose isFiltered flag was cleared by getControllerLocation are included.
         */
        private String getRequirements() {
            ObjectNode requirements = LicenseRequirementsUtility.createObjectNode();
            ArrayNode controllers = LicenseRequirementsUtility.createArrayNode();
            deviceToPointLicenseData.values().stream().filter(e -> !e.isFiltered).forEach(container -> {
                ObjectNode protocolsNeedingPoints = LicenseRequirementsUtility.createObjectNode();
                String serialNumber = container.deviceNode.getAttribute(CoreNodeConstants.SERIAL_NUMBER, "");
                // A device with a communication error is listed with an empty protocol object, and
                // only when it has a non-empty serial number; otherwise it is left out.
                if (container.commsError) {
                    if (serialNumber != null && !serialNumber.isEmpty()) {
                        LicenseRequirementsUtility.addControllerRequiringPoints(controllers, container.deviceNode, serialNumber, protocolsNeedingPoints);
                    }
                } else {
                    // Lists each protocol except the flex packs entry that has a positive point
                    // count, keyed by its upper-cased name: bacnet with 40 points becomes BACNET:
                    // 40, while a protocol with 0 points is omitted. The controller is added even
                    // when no protocol qualifies.
                    container.protocolMap.values()
                            .stream()
                            .filter(pd -> !pd.name.equalsIgnoreCase(container.flexPacksProtocolData.name) && pd.pointCount > 0)
                            .forEach(pd -> LicenseRequirementsUtility.addProtocolRequirement(protocolsNeedingPoints, pd.name.toUpperCase(), pd.pointCount));
                    LicenseRequirementsUtility.addControllerRequiringPoints(controllers, container.deviceNode, serialNumber, protocolsNeedingPoints);
                }
            });
            // The root's names and path are attached only when at least one controller was
            // collected; with none, an empty requirements object is serialized.
            if (!controllers.isEmpty()) {
                String displayName = rootNode.getDisplayName(locale);
                String referenceNamePath = rootNode.getLongPath();
                String displayPath = rootNode.getDisplayPath(locale);
                LicenseRequirementsUtility.addRequirements(requirements, controllers, displayName, referenceNamePath, displayPath);
            }

            return LicenseRequirementsUtility.getLicenseOutput(requirements);
        }
    }

    /**
     * Row objects passed to every getter below are PointLicenseContainer instances.
     */
    @Override
    protected Class getTargetObjectClass() {
        return PointLicenseContainer.class;
    }

    @Override
    protected Class getComResponseClass() {
        return CoreNode.class;
    }

    /**
     * A CoreExpressionException from the refresh yields null here instead of being thrown;
     * otherwise the container's device node is returned.
     */
    public CoreNode makeFreshControllerLocation(PointLicenseContainer pointLicenseContainer) throws CJException {
        try {
            return pointLicenseContainer.makeFresh();
        } catch (CoreExpressionException e) {
            return null;
        }
    }

    public I18NField.Values getControllerLocation(PointLicenseContainer pointLicenseContainer, CoreNode comResponseNode) {
        CoreNode deviceNode = pointLicenseContainer.deviceNode;

        // reset the isFiltered status back to false, filter should have already been applied.
        if (pointLicenseContainer.isFiltered) {
            // Clearing isFiltered is what marks a device for inclusion in getRequirements, since
            // every container starts filtered.
            pointLicenseContainer.isFiltered = false;
        }
        // Every row kind gets the device's display path: value from getDisplayPath(100), testValue
        // localized for the operator.
        switch (pointLicenseContainer.getReportWriterState()) {
            case HEADER:
            case PROTOCOL:
            case FLEX_PACKS:
            case FLEX_PROTOCOL:
                I18NField.Values holder = new I18NField.Values();
                holder.value = deviceNode.getDisplayPath(100);
                holder.testValue = deviceNode.getDisplayPath(deviceNode.getSession().getOperator().getUserLocale());
                return holder;
            default:
                return null;
        }
    }

    /**
     * Only the header row carries the display name; every other row kind gets null.
     */
    public I18NField.Values getDisplayName(PointLicenseContainer pointLicenseContainer) {
        CoreNode deviceNode = pointLicenseContainer.deviceNode;
        if (pointLicenseContainer.getReportWriterState() == ReportWriterState.HEADER) {
            I18NField.Values holder = new I18NField.Values();
            holder.value = deviceNode.getDisplayName();
            holder.testValue = deviceNode.getDisplayName(deviceNode.getSession().getOperator().getUserLocale());
            return holder;
        }
        return null;
    }

    /**
     * Reference name and serial number belong to the device line only, so once a current protocol
     * is set they return null. The reference name is given only for devices in category 4096,
     * otherwise an empty string.
     */
    public String getReferenceName(PointLicenseContainer pointLicenseContainer) {
        if (pointLicenseContainer.currentProtocol != null) // this is a protocol block
            return null;
        CoreNode deviceNode = pointLicenseContainer.deviceNode;
        if (deviceNode.isInCategory(4096))
            return deviceNode.getReferenceName();
        return "";
    }

    /**
     * Passes an empty string as the default for the serial number attribute.
     */
    public String getSerialNumber(PointLicenseContainer pointLicenseContainer) {
        if (pointLicenseContainer.currentProtocol != null) // this is a protocol block
            return null;
        CoreNode deviceNode = pointLicenseContainer.deviceNode;
        return deviceNode.getAttribute(CoreNodeConstants.SERIAL_NUMBER, "");
    }

    /**
     * Header rows only: reloads the cached license status, then shows the expiry of an active
     * temporary license as now plus the remaining seconds, e.g. 7200 remaining at 10:00 gives the
     * date and 12:00 in the user's format; an inactive license shows the localized Not_Active
     * text.
     */
    public String getLicenseActivation(PointLicenseContainer pointLicenseContainer) throws CJException {
        if (pointLicenseContainer.getReportWriterState().equals(ReportWriterState.HEADER)) {
            pointLicenseContainer.refreshLicensingIfNeeded();
            CoreNode deviceNode = pointLicenseContainer.deviceNode;
            boolean isTempLicenseActive = pointLicenseContainer.licenseStatusData.isTemporaryLicenseActive;
            Integer remainingTime = pointLicenseContainer.licenseStatusData.temporaryLicenseRemainingTime;
            if (isTempLicenseActive) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.SECOND, remainingTime);
                return dateFormat(cal, deviceNode);
            }
            return staticResources.lookup("Not_Active");
        }
        return null;
    }

    /**
     * When no protocol is current yet, as on a new container's header row, the license data is
     * parsed if still unmapped and the first built-in protocol becomes current; when
     * headerProtocol is set this also makes later reference-name and serial-number calls return
     * null. headerProtocol stays null when no built-in protocol was found.
     */
    public String getPointsProtocol(PointLicenseContainer pointLicenseContainer) throws CJException {
        if (pointLicenseContainer.currentProtocol == null) { // if this is null then populate with header

            /** NEED TO REFRESH THE SEGMENT */
            pointLicenseContainer.refreshPointLicenseDataIfNeeded();
            pointLicenseContainer.currentProtocol = pointLicenseContainer.headerProtocol;
        }
        // The flex packs row always shows the flex packs entry's name; flex protocol rows show the
        // current protocol indented, or null when it is not in the map.
        switch (pointLicenseContainer.getReportWriterState()) {
            case HEADER:
            case PROTOCOL:
                return pointLicenseContainer.currentProtocol;
            case FLEX_PACKS:
                return pointLicenseContainer.flexPacksProtocolData.name;
            case FLEX_PROTOCOL:
                LicenseProtocolData licenseProtocolData = pointLicenseContainer.getCurrentProtocolData();
                if (licenseProtocolData != null) {
                    return getIndented(licenseProtocolData.name);
                }
        }
        return null;
    }

    /**
     * Header rows show the protocol's included licenses, protocol rows its used protocol licenses,
     * the flex packs row the pack's included licenses, and flex protocol rows nothing. All rows
     * return null when the current protocol is not in the map, even the flex packs row whose value
     * comes from the pack entry.
     */
    public String getPointsIncluded(PointLicenseContainer pointLicenseContainer) {
        LicenseProtocolData licenseProtocolData = pointLicenseContainer.getCurrentProtocolData();
        if (licenseProtocolData != null) {
            switch (pointLicenseContainer.getReportWriterState()) {
                case HEADER:
                    return String.valueOf(licenseProtocolData.protocolLicenses);
                case PROTOCOL:
                    return String.valueOf(licenseProtocolData.usedLicensesProtocol);
                case FLEX_PACKS:
                    return String.valueOf(pointLicenseContainer.flexPacksProtocolData.protocolLicenses);
            }
        }
        return null;
    }

    /**
     * Header and protocol rows show licenses used from the protocol's own allowance; the flex
     * packs row shows the pack's flex usage, and each flex protocol row shows how much flex that
     * protocol uses.
     */
    public String getPointsUsed(PointLicenseContainer pointLicenseContainer) {
        LicenseProtocolData licenseProtocolData = pointLicenseContainer.getCurrentProtocolData();
        if (licenseProtocolData != null) {
            switch (pointLicenseContainer.getReportWriterState()) {
                case HEADER:
                case PROTOCOL:
                    return String.valueOf(licenseProtocolData.usedLicensesProtocol);
                case FLEX_PACKS:
                    return String.valueOf(pointLicenseContainer.flexPacksProtocolData.usedLicensesFlex);
                case FLEX_PROTOCOL:
                    return String.valueOf(licenseProtocolData.usedLicensesFlex);
            }
        }
        return null;
    }

    /**
     * Header and protocol rows show the protocol's remaining count directly.
     */
    public String getPointsRemaining(PointLicenseContainer pointLicenseContainer) {
        LicenseProtocolData licenseProtocolData = pointLicenseContainer.getCurrentProtocolData();
        if (licenseProtocolData != null) {
            switch (pointLicenseContainer.getReportWriterState()) {
                case HEADER:
                case PROTOCOL:
                    return String.valueOf(licenseProtocolData.remaining);
                case FLEX_PACKS:
                    Integer remaining = pointLicenseContainer.flexPacksProtocolData.remaining;
                    Integer exceeded = pointLicenseContainer.flexPacksProtocolData.exceeded;
                    // The flex packs balance is shown as a deficit when exceeded, else as the
                    // remainder: remaining 0 and exceeded 12 give "-12", remaining 5 and exceeded
                    // 0 give "5", and any other mix, such as both zero or both positive, gives
                    // "0".
                    if (remaining < 1 && exceeded > 0) {
                        return "-" + exceeded;
                    } else if (exceeded < 1 && remaining > 0) {
                        return String.valueOf(remaining);
                    }
                    return "0";
                case FLEX_PROTOCOL:
                    // A flex protocol row shows a value only when the protocol uses flex and has
                    // exceeded its share, e.g. exceeded 3 gives "-3"; otherwise the switch falls
                    // through to null.
                    if (TRUE.equals(licenseProtocolData.usesFlex) && licenseProtocolData.exceeded > 0) {
                        return "-" + licenseProtocolData.exceeded;
                    }
            }
        }
        return null;
    }

    /**
     * Refreshes point and license data for this field; exceptions propagate here, unlike in
     * makeFreshControllerLocation.
     */
    public CoreNode makeFreshIsUnlicensedPoint(PointLicenseContainer pointLicenseContainer) throws CJException {
        return pointLicenseContainer.makeFresh();
    }

    /**
     * Returns true when the flex packs entry reports zero or less exceeded and false when it is
     * positive; the data is parsed first if the map is still empty.
     */
    public Boolean getIsUnlicensedPoint(PointLicenseContainer pointLicenseContainer, CoreNode commResponseNode) throws CJException {
        pointLicenseContainer.refreshPointLicenseDataIfNeeded();
        return pointLicenseContainer.flexPacksProtocolData.exceeded <= 0;
    }

    public CoreNode makeFreshIsLicensesAssigned(PointLicenseContainer pointLicenseContainer) throws CJException {
        return pointLicenseContainer.makeFresh();
    }

    /**
     * True for any license status other than 0, as read from the device's license_status node.
     */
    public Boolean getIsLicensesAssigned(PointLicenseContainer pointLicenseContainer, CoreNode commResponseNode) throws CJException {
        pointLicenseContainer.refreshLicensingIfNeeded();
        return pointLicenseContainer.licenseStatusData.licenseStatus != 0;
    }

    public CoreNode makeFreshIsTemporarilyActivated(PointLicenseContainer pointLicenseContainer) throws CJException {
        return pointLicenseContainer.makeFresh();
    }

    /**
     * Returns the negation of the temporary-license flag, so true means no temporary license is
     * active.
     */
    public Boolean getIsTemporarilyActivated(PointLicenseContainer pointLicenseContainer, CoreNode commResponseNode) throws CJException {
        pointLicenseContainer.refreshLicensingIfNeeded();
        return !pointLicenseContainer.licenseStatusData.isTemporaryLicenseActive;
    }

    /**
     * The date part follows the session's date and time format settings, then a space and the time
     * in 12- or 24-hour form as the session chooses, both in the operator's locale.
     */
    private static String dateFormat(Calendar calendar, CoreNode node) {
        CJDateContent cjDate = CJDateContent.fromCalendar(calendar);
        Locale userLocale = node.getSession().getOperator().getUserLocale();
        UserSession userSession = node.getSession().getUserSession();
        DateFormatter dateFormatter = new DateFormatter(userLocale, userSession.getDateFormat(), userSession.getTimeFormat());
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormatter.toDisplayString(cjDate));
        CJTimeContent cjTimeContent = CJTimeContent.fromCalendar(calendar);
        sb.append(" ").append(CJTimeContent.formatTime(cjTimeContent, userLocale, userSession.uses12HourTimeFormat()));
        return sb.toString();
    }

    /**
     * Prefixes three non-breaking spaces so flex protocol names appear nested under the flex packs
     * row.
     */
    private static String getIndented(String output) {
        return "\u00a0\u00a0\u00a0" + output;
    }

    /**
     * Kind of row being written for a device, in emission order: one header, one row per further
     * built-in protocol, one flex packs row, then one row per flex-using protocol. The getters
     * switch on it to decide which value, if any, to return.
     */
    private enum ReportWriterState {
        HEADER, PROTOCOL, FLEX_PACKS, FLEX_PROTOCOL
    }

    /**
     * Values parsed from one child of the licensing_points node; see getLicenseProtocolData.
     */
    private static class LicenseProtocolData {
        private String name;
        private Integer exceeded;
        private Boolean physicalProtocol;
        private Integer protocolLicenses;
        private Integer pointCount;
        private Integer remaining;
        private Integer usedLicensesFlex;
        private Integer usedLicensesProtocol;
        private Boolean usesFlex;
    }

    /**
     * Fields stay null until refreshLicensingIfNeeded reads a known, error-free node for them.
     */
    private static class LicenseStatusData {
        private Boolean isTemporaryLicenseActive;
        private Integer temporaryLicenseRemainingTime;
        private Integer licenseStatus;
    }

    /**
     * Per-device state shared by the collector, which advances the writer state and current
     * protocol between rows, and the getters, which read it; protocol data is parsed once and then
     * reused for every row of that device.
     */
    private static class PointLicenseContainer {

        /**
         * Timeout in ms for a makeFresh() call.
         */
        private static final int MAKE_FRESH_TIMEOUT = 5000;
        private static final String DRIVER_LICENSING_POINTS = "driver/licensing/licensing_points";
        private static final String TEMPORARY_LICENSE_ACTIVE = "driver/integrator/system/temporary_license/is_temporary_license_active";
        private static final String TEMPORARY_LICENSE_REMAINING_TIME = "driver/integrator/system/temporary_license/temporary_license_remaining_time";
        private static final String LICENSE_STATUS = "driver/licensing/license_status";
        /**
         * Starts at HEADER so a device's first row is its header; it is never reset, so a reused
         * container continues from its last state.
         */
        private ReportWriterState reportWriterState = ReportWriterState.HEADER;

        private final CoreNode deviceNode;
        private CoreNode licenseParent = null;
        private final HashMap<String, LicenseProtocolData> protocolMap = new HashMap<String, LicenseProtocolData>();
        /**
         * Null until getPointsProtocol sets it; while null, getReferenceName and getSerialNumber
         * treat the row as the device line.
         */
        private String currentProtocol = null;
        private String headerProtocol = null;
        private final List<LicenseProtocolData> builtInProtocols = new ArrayList<LicenseProtocolData>();
        private final List<LicenseProtocolData> flexProtocols = new ArrayList<LicenseProtocolData>();
        /**
         * Last non-physical protocol seen; getRequirements, the flex packs rows and
         * getIsUnlicensedPoint read it.
         */
        private LicenseProtocolData flexPacksProtocolData = null;

        private boolean commsError = false;
        /**
         * Starts true and is cleared by getControllerLocation, so devices never given a controller
         * location are left out of the summary.
         */
        private boolean isFiltered = true;
        private final LicenseStatusData licenseStatusData = new LicenseStatusData();

        PointLicenseContainer(CoreNode deviceNode) {
            this.deviceNode = deviceNode;
        }

        /**
         * Looks up the current protocol's data by name, giving null when no protocol is current or
         * the name is not mapped. The lookup is case-sensitive, unlike the comparison in
         * outputDevice.
         */
        private LicenseProtocolData getCurrentProtocolData() {
            if (protocolMap.containsKey(currentProtocol))
                return protocolMap.get(currentProtocol);
            else
                return null;
        }

        /**
         * Resolved once and cached; a null result is not cached, so the lookup repeats on the next
         * call.
         */
        private CoreNode getLicenseParent() throws CoreExpressionException {
            if (licenseParent == null)
                licenseParent = deviceNode.evalToNode(DRIVER_LICENSING_POINTS);
            return licenseParent;
        }

        /**
         * A refresh is requested only when the licensing_points node's value is not known, using
         * the 5000 ms timeout, and the data is parsed only if that refresh reports success; known
         * nodes are left to refreshPointLicenseDataIfNeeded.
         */
        private void makeFreshPointLicenseData() throws CJException {
            CoreNode licenseParentRef = getLicenseParent();
            if (!licenseParentRef.isKnown()) {
                boolean fresh = licenseParentRef.makeFresh(1, MAKE_FRESH_TIMEOUT);
                if (fresh) {
                    populatePointLicenseData();
                }
            }
        }

        private void populatePointLicenseData() throws CJException {
            CoreNode licenseParentRef = getLicenseParent();
            List<CoreNode> licenseParentChildren = licenseParentRef.getSortedChildren();
            // Runs at most once per container: it does nothing when there are no children or when
            // any protocol list or the flex packs entry is already filled, so repeated refreshes
            // add no duplicates.
            if (!licenseParentChildren.isEmpty() && builtInProtocols.isEmpty() && flexProtocols.isEmpty() && flexPacksProtocolData == null) {
                for (CoreNode protocolNode : licenseParentChildren) {
                    LicenseProtocolData protocolData = getLicenseProtocolData(protocolNode);
                    String protocolName = protocolNode.evalToNode("name").getValueString();
                    boolean isPhysicalProtocol = TRUE.equals(protocolData.physicalProtocol);
                    boolean isBuiltIn = protocolData.protocolLicenses > 0;
                    // A protocol can land in both lists: physical with included licenses makes it
                    // built-in, physical and flex-using makes it a flex protocol, and each
                    // non-physical one replaces the flex packs entry. Every protocol is also
                    // mapped by its name.
                    if (isPhysicalProtocol && isBuiltIn)
                        builtInProtocols.add(protocolData);
                    if (isPhysicalProtocol && TRUE.equals(protocolData.usesFlex))
                        flexProtocols.add(protocolData);
                    if (!isPhysicalProtocol)
                        flexPacksProtocolData = protocolData;
                    protocolMap.put(protocolName, protocolData);
                }

                // Example: if bacnet is physical with 0 included licenses and no other protocol
                // has any, bacnet becomes the only built-in protocol and thus the header protocol;
                // a non-physical bacnet entry is not used.
                if (builtInProtocols.isEmpty() && protocolMap.containsKey("bacnet")) {
                    // no built-in protocol found, fall back to physical BACnet
                    LicenseProtocolData bacnetLicenseProtocolData = protocolMap.get("bacnet");
                    if (TRUE.equals(bacnetLicenseProtocolData.physicalProtocol)) {
                        builtInProtocols.add(bacnetLicenseProtocolData);
                    }
                }

                // The header row's protocol is the first built-in protocol in sorted child order;
                // with none it stays null.
                if (!builtInProtocols.isEmpty())
                    headerProtocol = builtInProtocols.get(0).name;
            }
        }

        /**
         * Reads the cached licenseParent field, so it relies on getLicenseParent having resolved
         * it earlier; it parses only while nothing has been mapped yet.
         */
        private void refreshPointLicenseDataIfNeeded() throws CJException {
            if (protocolMap.isEmpty() && licenseParent.hasChildren())
                populatePointLicenseData();
        }

        private void makeFreshLicenseData() throws CJException {
            // License status nodes are refreshed only while the container is in HEADER state; in
            // any other state this does nothing.
            if (!reportWriterState.equals(ReportWriterState.HEADER)) return;

            CoreNode isTempLicenseActive = deviceNode.evalToNode(TEMPORARY_LICENSE_ACTIVE);
            // Each of the three nodes is refreshed only when its value is not known; the values
            // themselves are read later by refreshLicensingIfNeeded, not here.
            if (!isTempLicenseActive.isKnown())
                isTempLicenseActive.makeFresh(1, MAKE_FRESH_TIMEOUT);

            CoreNode tempLicenseRemainingTime = deviceNode.evalToNode(TEMPORARY_LICENSE_REMAINING_TIME);
            if (!tempLicenseRemainingTime.isKnown()) tempLicenseRemainingTime.makeFresh(1, MAKE_FRESH_TIMEOUT);

            CoreNode licenseStatusNode = deviceNode.evalToNode(LICENSE_STATUS);
            if (!licenseStatusNode.isKnown()) licenseStatusNode.makeFresh(1, MAKE_FRESH_TIMEOUT);
        }

        private void refreshLicensingIfNeeded() throws CJException {
            CoreNode isTempLicenseActive = deviceNode.evalToNode(TEMPORARY_LICENSE_ACTIVE);
            // Each value is copied only from a known node not in error, so a failed read keeps the
            // previous value; parseBoolean gives false for any text other than true in any case,
            // and parseInt throws on non-numeric text.
            if (isTempLicenseActive.isKnown() && !isTempLicenseActive.isInError()) {
                licenseStatusData.isTemporaryLicenseActive = parseBoolean(isTempLicenseActive.getValueString());
            }

            CoreNode tempLicenseRemainingTime = deviceNode.evalToNode(TEMPORARY_LICENSE_REMAINING_TIME);
            if (tempLicenseRemainingTime.isKnown() && !tempLicenseRemainingTime.isInError()) {
                licenseStatusData.temporaryLicenseRemainingTime = parseInt(tempLicenseRemainingTime.getValueString());
            }

            CoreNode licenseStatusNode = deviceNode.evalToNode(LICENSE_STATUS);
            if (licenseStatusNode.isKnown() && !licenseStatusNode.isInError()) {
                licenseStatusData.licenseStatus = parseInt(licenseStatusNode.getValueString());
            }
        }

        /**
         * Point data is refreshed before license status, and the device node is handed back as the
         * refreshed node.
         */
        public CoreNode makeFresh() throws CJException {
            makeFreshPointLicenseData();
            makeFreshLicenseData();
            return deviceNode;
        }

        private ReportWriterState getReportWriterState() {
            return reportWriterState;
        }

        private void updateWriterState(ReportWriterState reportWriterState) {
            this.reportWriterState = reportWriterState;
        }

        /**
         * Each field comes from the same-named child node's text; the integer fields throw
         * NumberFormatException if a value is not a whole number, and the two flags are false
         * unless the text is true.
         */
        private static LicenseProtocolData getLicenseProtocolData(CoreNode protocolNode) throws CJException {
            LicenseProtocolData licenseProtocolData = new LicenseProtocolData();
            licenseProtocolData.name = protocolNode.evalToNode("name").getValueString();
            licenseProtocolData.pointCount = parseInt(protocolNode.evalToNode("point_count").getValueString());
            licenseProtocolData.protocolLicenses = parseInt(protocolNode.evalToNode("protocol_licenses").getValueString());
            licenseProtocolData.usedLicensesProtocol = parseInt(protocolNode.evalToNode("used_licenses_protocol").getValueString());
            licenseProtocolData.usedLicensesFlex = parseInt(protocolNode.evalToNode("used_licenses_flex").getValueString());
            licenseProtocolData.remaining = parseInt(protocolNode.evalToNode("remaining").getValueString());
            licenseProtocolData.exceeded = parseInt(protocolNode.evalToNode("exceeded").getValueString());
            licenseProtocolData.usesFlex = parseBoolean(protocolNode.evalToNode("uses_flex").getValueString());
            licenseProtocolData.physicalProtocol = parseBoolean(protocolNode.evalToNode("physical_protocol").getValueString());
            return licenseProtocolData;
        }

    }
}
