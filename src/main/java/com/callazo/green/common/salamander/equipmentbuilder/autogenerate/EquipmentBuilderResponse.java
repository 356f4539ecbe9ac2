/*
 * Holds the outcome of an equipment builder run, decoded from an XML reply by loadResponseString.
 * That method parses the string with SalamanderUtility and copies each child element into a field,
 * reading strings as "" and flags as false when absent. Any exception marks the render
 * unsuccessful and logs the raw string, so callers always get an object rather than an exception.
 * Public setters let callers change fields after loading.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.SalamanderUtility;

import org.dom4j.Element;

public class EquipmentBuilderResponse
{
    /**
     * Shared by all instances; its general flag decides whether setRenderSuccessful logs success.
     */
    private static final CJTrace trace = new CJTrace(EquipmentBuilderResponse.class);

    private String  equipmentDescription;
    private String  message;
    private boolean renderSuccessful;

    private String  logicFullPath;
    private boolean isLogicGenerated;
    private String  viewFullPath;
    private boolean isViewGenerated;
    private String  driverFullPath;
    private boolean isDriverGenerated;
    private String  bacviewFullPath;
    private boolean isBacviewGenerated;
    private boolean isGeneric;
    private String  equipmentModel;
    private boolean foundNewerVersion = false;

    /**
     * A null root from parsing makes the first read throw NullPointerException, which lands in the
     * catch block below.
     */
    public static EquipmentBuilderResponse loadResponseString(String responseAsString)
    {
        EquipmentBuilderResponse response = new EquipmentBuilderResponse();

        try
        {
            Element responseElement = SalamanderUtility.loadXMLDocument(responseAsString);
            response.setEquipmentDescription(
                    SalamanderUtility.readPropertyAsString(responseElement, "equip-description"));
            response.setEquipmentModel(
                    SalamanderUtility.readPropertyAsString(responseElement, "equipment-model"));
            // Set before render-success is read so the success log in setRenderSuccessful can name
            // this path.
            response.setLogicFullPath(
                    SalamanderUtility.readPropertyAsString(responseElement, "equipment-file-path"));
            // Element "make-dot-logic" drives the logic flag; "screen-file" and "screen-file-path"
            // fill the bacview fields.
            response.setLogicGenerated(
                    SalamanderUtility.readPropertyAsBoolean(responseElement, "make-dot-logic"));
            response.setViewFullPath(
                    SalamanderUtility.readPropertyAsString(responseElement, "view-file-path"));
            response.setViewGenerated(
                    SalamanderUtility.readPropertyAsBoolean(responseElement, "view"));
            response.setBacviewFullPath(
                    SalamanderUtility.readPropertyAsString(responseElement, "screen-file-path"));
            response.setBacviewGenerated(
                    SalamanderUtility.readPropertyAsBoolean(responseElement, "screen-file"));
            response.setDriverFullPath(
                    SalamanderUtility.readPropertyAsString(responseElement, "driver-file-path"));
            response.setDriverGenerated(
                    SalamanderUtility.readPropertyAsBoolean(responseElement, "driver"));
            response.setGeneric(
                    SalamanderUtility.readPropertyAsBoolean(responseElement, "is-generic"));
            response.setMessage(
                    SalamanderUtility.readPropertyAsString(responseElement, "message"));
            // Read after the paths on purpose; moving it earlier would log a null logic path.
            response.setRenderSuccessful(
                    SalamanderUtility.readPropertyAsBoolean(responseElement, "render-success"));
            response.setFoundNewerVersion(
                    SalamanderUtility.readPropertyAsBoolean(responseElement, "found-newer-version"));
        }
        catch (Exception e)
        {
            // Fields read before the exception keep their values; those after it stay null or
            // false.
            response.setRenderSuccessful(false);
            trace.error("Failed to process response string " + responseAsString, e);
        }
        return response;
    }

    /**
     * Private, as are the model and description setters, so these fields are set only during
     * loading.
     */
    private void setFoundNewerVersion(boolean foundNewerVersion)
    {
        this.foundNewerVersion = foundNewerVersion;
    }

    /**
     * true when the reply's "found-newer-version" element holds "true"; false by default or after
     * a failed parse.
     */
    public boolean foundNewerVersion()
    {
        return foundNewerVersion;
    }

    private void setEquipmentModel(String model)
    {
        equipmentModel = model;
    }

    private void setEquipmentDescription(String desc)
    {
        equipmentDescription = desc;
    }

    public String getEquipmentDescription()
    {
        return equipmentDescription;
    }

    public boolean isRenderSuccessful()
    {
        return renderSuccessful;
    }

    /**
     * Logs only for true with trace.general on; setting false, as the failure path does, logs
     * nothing.
     */
    public void setRenderSuccessful(boolean renderSuccessful)
    {
        this.renderSuccessful = renderSuccessful;
        if (renderSuccessful && trace.general)
        {
            trace.info("Successfully rendered logic " + logicFullPath);
        }
    }

    public String getLogicFullPath()
    {
        return logicFullPath;
    }

    public void setLogicFullPath(String logicFullPath)
    {
        this.logicFullPath = logicFullPath;
    }

    public boolean isLogicGenerated()
    {
        return isLogicGenerated;
    }

    public void setLogicGenerated(boolean logicGenerated)
    {
        isLogicGenerated = logicGenerated;
    }

    public String getViewFullPath()
    {
        return viewFullPath;
    }

    public void setViewFullPath(String viewFullPath)
    {
        this.viewFullPath = viewFullPath;
    }

    public boolean isViewGenerated()
    {
        return isViewGenerated;
    }

    public void setViewGenerated(boolean viewGenerated)
    {
        isViewGenerated = viewGenerated;
    }

    public String getBacviewFullPath()
    {
        return bacviewFullPath;
    }

    public void setBacviewFullPath(String bacviewFullPath)
    {
        this.bacviewFullPath = bacviewFullPath;
    }

    public boolean isBacviewGenerated()
    {
        return isBacviewGenerated;
    }

    public void setBacviewGenerated(boolean bacviewGenerated)
    {
        isBacviewGenerated = bacviewGenerated;
    }

    public String getDriverFullPath()
    {
        return driverFullPath;
    }

    public void setDriverFullPath(String driverFullPath)
    {
        this.driverFullPath = driverFullPath;
    }

    public boolean isDriverGenerated()
    {
        return isDriverGenerated;
    }

    public void setDriverGenerated(boolean driverGenerated)
    {
        isDriverGenerated = driverGenerated;
    }

    /**
     * Taken from the "is-generic" element; false when that element is missing.
     */
    public boolean isGeneric()
    {
        return isGeneric;
    }

    public void setGeneric(boolean generic)
    {
        isGeneric = generic;
    }

    /**
     * "" when the element was missing from a parsed reply, null when parsing failed before it was
     * read.
     */
    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getEquipmentModel()
    {
        return equipmentModel;
    }

}
