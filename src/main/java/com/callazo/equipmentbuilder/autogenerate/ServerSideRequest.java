/*
 * Parses an XML request string into a request object that holds equipment metadata, output flags
 * and directory and file paths, plus runtime objects that the parser never fills.
 * loadRequestFromString reads the "render-type" property and hands the parsed element to one of
 * two private loaders, and each loader fills a different subset of fields. Any field the chosen
 * loader skips keeps its default: null for most strings, "" for the four file paths, false for the
 * flags and GraphicIdentifier.base for the graphic identifier. Every setter is a plain assignment
 * with no validation, so callers must check values themselves.
 */
package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.ccn.CcnPropertiesUtility;
import com.callazo.green.common.salamander.equipmentbuilder.RenderType;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.api.equipmentbuilder.EBConstants;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.Progress;

import java.util.List;

import org.dom4j.Element;

public class ServerSideRequest implements EBConstants {
    private String equipmentDescription;
    private String equipmentModel;
    private String equipmentClassification;
    private String referenceName;
    private String version;
    private List<CcnPicProperties> ccnPicPropertiesList;
    private boolean isMetric;
    private boolean makeDotLogic;
    private boolean makeDotEquipment;
    private boolean makeEiw;
    /**
     * No loader reads a graphic identifier from the XML, so this starts at base and changes only
     * through setGraphicIdentifier.
     */
    private GraphicIdentifier graphicIdentifier = GraphicIdentifier.base;
    /**
     * The observer, progress and cached equipment and pic type are never read from the request
     * XML; they are null until their setters are called.
     */
    private EquipmentBuilderServerObserver observer;
    private Progress progress;
    private Equipment cachedEquipment;
    private String cachedPicType;
    private String programsDirectoryPath;
    private String graphicsDirectoryPath;
    private String bacviewsDirectoryPath;
    private String touchscreensDirectoryPath;
    private String driversDirectoryPath;
    /**
     * These four paths start as "" rather than null, so a CCN request, whose loader never sets
     * them, returns empty strings from their getters.
     */
    private String screenFilePath = "";
    private String driverFilePath = "";
    private String locale;
    private String equipmentFilePath = "";
    private String viewFilePath = "";
    private RenderType renderType;

    /**
     * The render type is matched by exact string equality against RenderType.toString(), with the
     * constant on the left, so an absent or differently spelled value simply falls through to
     * UNKNOWN. For example, a request whose render-type matches neither constant comes back with
     * only its render type set and every other field at its default.
     */
    public static ServerSideRequest loadRequestFromString(String requestAsString) {
        Element requestElement = Dom4JUtility.loadXMLDocumentFromString(requestAsString);
        ServerSideRequest request = new ServerSideRequest();
        String renderType = Dom4JUtility.readPropertyAsString(requestElement, "render-type");
        if (RenderType.CCN_DISCOVERY.toString().equals(renderType)) {
            loadCcnRequest(requestElement, request);
        } else if (RenderType.BACNET_UPDATE.toString().equals(renderType)) {
            loadBacnetRequest(requestElement, request);
        } else {
            // An UNKNOWN request is returned rather than rejected, so callers must check
            // getRenderType before using any other field.
            request.setRenderType(RenderType.UNKNOWN);
        }
        return request;
    }

    /**
     * Fills the fields used for a BACnet update: four file paths and five directory paths.
     * Equipment description, model, version, CCN list, locale and the three make flags are never
     * touched here, so they stay null or false.
     */
    private static void loadBacnetRequest(Element requestElement, ServerSideRequest request) {
        request.setRenderType(RenderType.BACNET_UPDATE);
        request.setEquipmentFilePath(Dom4JUtility.readPropertyAsString(requestElement, "equipment-file-path"));
        request.setViewFilePath(Dom4JUtility.readPropertyAsString(requestElement, "view-file-path"));
        request.setScreenFilePath(Dom4JUtility.readPropertyAsString(requestElement, "screen-file-path"));
        request.setDriverFilePath(Dom4JUtility.readPropertyAsString(requestElement, "driver-file-path"));
        request.setProgramsDirectoryPath(Dom4JUtility.readPropertyAsString(requestElement, "programs-directory-path"));
        request.setGraphicsDirectoryPath(Dom4JUtility.readPropertyAsString(requestElement, "graphics-directory-path"));
        request.setBacviewsDirectoryPath(Dom4JUtility.readPropertyAsString(requestElement, "bacviews-directory-path"));
        request.setTouchscreensDirectoryPath(Dom4JUtility.readPropertyAsString(requestElement, "touchscreens-directory-path"));
        request.setDriversDirectoryPath(Dom4JUtility.readPropertyAsString(requestElement, "drivers-directory-path"));
    }

    /**
     * Fills the fields used for CCN discovery. Only the programs and graphics directories are
     * read; the bacviews, touchscreens and drivers directories stay null and the four file paths
     * stay "". The equipment classification is not read from the XML at all.
     */
    private static void loadCcnRequest(Element requestElement, ServerSideRequest request) {
        request.setRenderType(RenderType.CCN_DISCOVERY);
        // dom4j's element() returns the first child named "pic-def", or null when there is none;
        // the result goes to CcnPropertiesUtility unchecked.
        Element picDefElement = requestElement.element("pic-def");
        List<CcnPicProperties> ccnList = CcnPropertiesUtility.getCcnProperties(picDefElement);
        // The list is stored exactly as the utility returned it.
        request.setCcnPropertiesList(ccnList);
        request.setEquipmentDescription(Dom4JUtility.readPropertyAsString(requestElement, "equip-description"));
        request.setEquipmentModel(Dom4JUtility.readPropertyAsString(requestElement, "equipment-model"));
        request.setReferenceName(Dom4JUtility.readPropertyAsString(requestElement, "reference-name"));
        request.setVersion(Dom4JUtility.readPropertyAsString(requestElement, "version"));
        // The three make flags and the metric flag are read as booleans, while all other
        // properties are read as strings.
        request.setMetric(Dom4JUtility.readPropertyAsBoolean(requestElement, "is-metric"));
        request.setProgramsDirectoryPath(Dom4JUtility.readPropertyAsString(requestElement, "programs-directory-path"));
        request.setGraphicsDirectoryPath(Dom4JUtility.readPropertyAsString(requestElement, "graphics-directory-path"));
        request.setMakeDotLogic(Dom4JUtility.readPropertyAsBoolean(requestElement, "make-dot-logic"));
        request.setMakeDotEquipment(Dom4JUtility.readPropertyAsBoolean(requestElement, "make-dot-equipment"));
        request.setMakeEiw(Dom4JUtility.readPropertyAsBoolean(requestElement, "make-eiw"));
        request.setLocale(Dom4JUtility.readPropertyAsString(requestElement, "locale"));
    }

    public RenderType getRenderType() {
        return renderType;
    }

    /**
     * Private, so the render type can only be set by the parsing methods above.
     */
    private void setRenderType(RenderType renderType) {
        this.renderType = renderType;
    }

    private void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    private void setEquipmentDescription(String desc) {
        this.equipmentDescription = desc;
    }

    public String getEquipmentModel() {
        return this.equipmentModel;
    }

    public void setEquipmentModel(String equipmentModel) {
        this.equipmentModel = equipmentModel;
    }

    public void setEquipmentClassification(String equipmentClassification) {
        this.equipmentClassification = equipmentClassification;
    }

    public String getEquipmentClassification() {
        return this.equipmentClassification;
    }

    private void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getReferenceName() {
        return this.referenceName;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it is visible through this
     * request.
     */
    public List<CcnPicProperties> getCcnProperties() {
        return ccnPicPropertiesList;
    }

    public void setCcnPropertiesList(List<CcnPicProperties> ccnPicPropertiesList) {
        this.ccnPicPropertiesList = ccnPicPropertiesList;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }

    public boolean isMakeDotLogic() {
        return makeDotLogic;
    }

    public void setMakeDotLogic(boolean makeDotLogic) {
        this.makeDotLogic = makeDotLogic;
    }

    public boolean isMakeDotEquipment() {
        return makeDotEquipment;
    }

    public void setMakeDotEquipment(boolean makeDotEquipment) {
        this.makeDotEquipment = makeDotEquipment;
    }

    public boolean isMakeEiw() {
        return makeEiw;
    }

    public void setMakeEiw(boolean makeEiw) {
        this.makeEiw = makeEiw;
    }

    public GraphicIdentifier getGraphicIdentifier() {
        return graphicIdentifier;
    }

    public void setGraphicIdentifier(GraphicIdentifier graphicIdentifier) {
        this.graphicIdentifier = graphicIdentifier;
    }

    public EquipmentBuilderServerObserver getObserver() {
        return observer;
    }

    public void setObserver(EquipmentBuilderServerObserver observer) {
        this.observer = observer;
    }

    public Progress getProgress() {
        return progress;
    }

    /**
     * Accepts only an EquipmentBuilderProgress, but the field and getter use the broader Progress
     * type, so callers reading it back see only the Progress view.
     */
    public void setProgress(EquipmentBuilderProgress progress) {
        this.progress = progress;
    }

    /**
     * Holds whatever Equipment object a caller stored; nothing in this class fills or clears it.
     */
    public Equipment getCachedEquipment() {
        return cachedEquipment;
    }

    public void setCachedEquipment(Equipment cachedEquipment) {
        this.cachedEquipment = cachedEquipment;
    }

    public String getCachedPicType() {
        return cachedPicType;
    }

    public void setCachedPicType(String cachedPicType) {
        this.cachedPicType = cachedPicType;
    }

    public String getBacviewsDirectoryPath() {
        return bacviewsDirectoryPath;
    }

    public void setBacviewsDirectoryPath(String bacviewsDirectoryPath) {
        this.bacviewsDirectoryPath = bacviewsDirectoryPath;
    }

    public String getTouchscreensDirectoryPath() {
        return touchscreensDirectoryPath;
    }

    public void setTouchscreensDirectoryPath(String touchscreensDirectoryPath) {
        this.touchscreensDirectoryPath = touchscreensDirectoryPath;
    }

    /**
     * Set only by the BACnet loader or by this setter; otherwise returns "".
     */
    public String getScreenFilePath() {
        return screenFilePath;
    }

    public void setScreenFilePath(String screenFilePath) {
        this.screenFilePath = screenFilePath;
    }

    public String getDriverFilePath() {
        return driverFilePath;
    }

    public void setDriverFilePath(String driverFilePath) {
        this.driverFilePath = driverFilePath;
    }

    public String getDriversDirectoryPath() {
        return driversDirectoryPath;
    }

    public void setDriversDirectoryPath(String driversDirectoryPath) {
        this.driversDirectoryPath = driversDirectoryPath;
    }


    /**
     * For a BACnet request this holds the "equipment-file-path" property; for a CCN request it
     * stays "".
     */
    public String getEquipmentFilePath() {
        return equipmentFilePath;
    }
    public void setEquipmentFilePath(String equipmentFilePath) {
        this.equipmentFilePath = equipmentFilePath;
    }

    public String getGraphicsDirectoryPath() {
        return graphicsDirectoryPath;
    }

    public void setGraphicsDirectoryPath(String graphicsDirectoryPath) {
        this.graphicsDirectoryPath = graphicsDirectoryPath;
    }

    /**
     * Both the CCN and BACnet loaders read this from the "programs-directory-path" property.
     */
    public String getProgramsDirectoryPath() {
        return programsDirectoryPath;
    }

    public void setProgramsDirectoryPath(String programsDirectoryPath) {
        this.programsDirectoryPath = programsDirectoryPath;
    }

    public String getViewFilePath() {
        return viewFilePath;
    }

    public void setViewFilePath(String viewFilePath) {
        this.viewFilePath = viewFilePath;
    }
}
