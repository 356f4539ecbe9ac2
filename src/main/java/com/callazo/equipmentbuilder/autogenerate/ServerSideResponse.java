/*
 * Holds the result of a render: the paths of the generated logic, view, screen and driver files,
 * each with a generated flag, plus description, model, generic and newer-version markers, a
 * message and a success flag. serialize writes all of these as properties of a new "response"
 * element. Several property names match ones read by ServerSideRequest, such as
 * "equip-description", "equipment-model" and the file paths.
 */
package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.salamander.common.Dom4JUtility;

import org.dom4j.Element;

public class ServerSideResponse {
    private String message;
    private boolean renderSuccessful;
    private String logicFullPath;
    private boolean isLogicGenerated;
    private String viewFullPath;
    private boolean isViewGenerated;
    private String screenFileFullPath;
    private boolean isScreenFileGenerated;
    private String driverFullPath;
    private boolean isDriverGenerated;
    private boolean isGeneric;
    private String description;
    private String model;
    private boolean foundNewerVersion;

    /**
     * Every string starts as "" and every flag as false. A response serialized with nothing set
     * therefore reports a failed render, no generated files and an empty message, rather than null
     * values.
     */
    public ServerSideResponse() {
        message = "";
        renderSuccessful = false;
        logicFullPath = "";
        isLogicGenerated = false;
        viewFullPath = "";
        isViewGenerated = false;
        screenFileFullPath = "";
        isScreenFileGenerated = false;
        driverFullPath = "";
        isDriverGenerated = false;
        isGeneric = false;
        description = "";
        model = "";
        foundNewerVersion = false;
    }

    public boolean isRenderSuccessful() {
        return renderSuccessful;
    }

    public void setRenderSuccessful(boolean renderSuccessful) {
        this.renderSuccessful = renderSuccessful;
    }

    public String getLogicFullPath() {
        return logicFullPath;
    }

    public void setLogicFullPath(String logicFullPath) {
        this.logicFullPath = logicFullPath;
    }

    public boolean isLogicGenerated() {
        return isLogicGenerated;
    }

    public void setLogicGenerated(boolean logicGenerated) {
        isLogicGenerated = logicGenerated;
    }

    public String getViewFullPath() {
        return viewFullPath;
    }

    public void setViewFullPath(String viewFullPath) {
        this.viewFullPath = viewFullPath;
    }

    public boolean isViewGenerated() {
        return isViewGenerated;
    }

    public void setViewGenerated(boolean viewGenerated) {
        isViewGenerated = viewGenerated;
    }

    public String getScreenFileFullPath() {
        return screenFileFullPath;
    }

    public void setScreenFileFullPath(String screenFileFullPath) {
        this.screenFileFullPath = screenFileFullPath;
    }

    public boolean isScreenFileGenerated() {
        return isScreenFileGenerated;
    }

    public void setScreenFileGenerated(boolean screenFileGenerated) {
        isScreenFileGenerated = screenFileGenerated;
    }

    public String getDriverFullPath() {
        return driverFullPath;
    }

    public void setDriverFullPath(String driverFullPath) {
        this.driverFullPath = driverFullPath;
    }

    public boolean isDriverGenerated() {
        return isDriverGenerated;
    }

    public void setDriverGenerated(boolean driverGenerated) {
        isDriverGenerated = driverGenerated;
    }

    public boolean isGeneric() {
        return isGeneric;
    }

    public void setGeneric(boolean generic) {
        isGeneric = generic;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Writes 14 properties in a fixed order, with booleans written as "true" or "false" through
     * Boolean.toString. Some property names differ from the fields they carry: the logic path goes
     * out as "equipment-file-path", its flag as "make-dot-logic", and the view, screen and driver
     * flags as "view", "screen-file" and "driver".
     */
    public Element serialize() {
        // The element created here is the one filled and returned, so the caller gets the response
        // root.
        Element root = Dom4JUtility.createDocument("response");
        Dom4JUtility.writeProperty(root, "equip-description", getEquipmentDescription());
        Dom4JUtility.writeProperty(root, "equipment-model", getEquipmentModel());
        Dom4JUtility.writeProperty(root, "equipment-file-path", getLogicFullPath());
        Dom4JUtility.writeProperty(root, "make-dot-logic", Boolean.toString(isLogicGenerated()));
        Dom4JUtility.writeProperty(root, "view-file-path", getViewFullPath());
        Dom4JUtility.writeProperty(root, "view", Boolean.toString(isViewGenerated()));
        Dom4JUtility.writeProperty(root, "screen-file-path", getScreenFileFullPath());
        Dom4JUtility.writeProperty(root, "screen-file", Boolean.toString(isScreenFileGenerated()));
        Dom4JUtility.writeProperty(root, "driver-file-path", getDriverFullPath());
        Dom4JUtility.writeProperty(root, "driver", Boolean.toString(isDriverGenerated()));
        Dom4JUtility.writeProperty(root, "is-generic", Boolean.toString(isGeneric()));
        Dom4JUtility.writeProperty(root, "message", getMessage());
        Dom4JUtility.writeProperty(root, "render-success", Boolean.toString(isRenderSuccessful()));
        Dom4JUtility.writeProperty(root, "found-newer-version", Boolean.toString(foundNewerVersion()));
        return root;
    }

    /**
     * Model and description are stored in the fields model and description; the getter and setter
     * names use the "equipment" prefix to match the property names.
     */
    public String getEquipmentModel() {
        return model;
    }

    public void setEquipmentModel(String model) {
        this.model = model;
    }

    public void setEquipmentDescription(String description) {
        this.description = description;
    }

    public String getEquipmentDescription() {
        return description;
    }

    /**
     * This getter has no "is" or "get" prefix; serialize calls it to write "found-newer-version".
     */
    public boolean foundNewerVersion() {
        return foundNewerVersion;
    }

    public void setFoundNewerVersion(boolean foundNewerVersion) {
        this.foundNewerVersion = foundNewerVersion;
    }
}
