/*
 * Plain data holder for one web application, filled through setters and read by
 * HdsWebappContainer.loadRow, which copies its values into one dataset row as text. Fields that
 * are never set stay null, false or zero, and loadRow shows a null as the text "null" in most
 * cells. The license-missing flag takes priority in that row: it replaces the path with a notice
 * and blanks the status and version.
 */
package com.callazo.green.web.tools.webapp;

public class WebappBean {
    private boolean internal;
    /**
     * Shown in the Name column, and also used to build the path, which is "/" plus this name.
     */
    private String name;
    private String displayName;
    /**
     * Shown as the Status cell unless the license-missing flag is set.
     */
    private String state;
    private String startupErrorMessage;
    private int sessions;
    private String dataSize;
    private String version;
    private String description;
    private String vendor;
    private String globalDataDir;
    /**
     * The size fields are kept as text and copied into the row unchanged.
     */
    private String globalDataDirSize;
    private String publicDataDir;
    private String publicDataDirSize;
    private String privateDataDir;
    private String privateDataDirSize;
    private String licenseInfo;
    /**
     * When true, loadRow shows the localized "LicenseAddonNotInstalled" text as the path and
     * leaves Status and Version blank.
     */
    private boolean isLicenseMissingWebapp;
    /**
     * When true and the license is present, the version is shown with "*" appended, e.g. "2.1*".
     */
    private boolean isAddonVersionNotCompatible;

    public boolean isAddonVersionNotCompatible() {
        return isAddonVersionNotCompatible;
    }

    /**
     * The setter's name differs from the getter's, but both use the same field.
     */
    public void setAddonVersionInCompatible(boolean addonVersionNotCompatible) {
        isAddonVersionNotCompatible = addonVersionNotCompatible;
    }

    public boolean isLicenseMissingWebapp() {
        return isLicenseMissingWebapp;
    }

    public void setLicenseMissingWebapp(boolean licenseMissingAddon) {
        isLicenseMissingWebapp = licenseMissingAddon;
    }

    public WebappBean() {

    }

    public boolean isInternal() {
        return internal;
    }
    public void setInternal(boolean internal) {
        this.internal = internal;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getStartupErrorMessage() { return startupErrorMessage;  }
    public void setStartupErrorMessage(String startupErrorMessage) { this.startupErrorMessage = startupErrorMessage;  }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getVersion() {
        return version;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDescription(String desc) {
        description = desc;
    }
    public String getDescription() {
        return description;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getGlobalDataDir() {
        return globalDataDir;
    }

    public void setGlobalDataDir(String globalDataDir) {
        this.globalDataDir = globalDataDir;
    }

    public String getGlobalDataDirSize() {
        return globalDataDirSize;
    }

    public void setGlobalDataDirSize(String globalDataDirSize) {
        this.globalDataDirSize = globalDataDirSize;
    }

    public String getPublicDataDir() {
        return publicDataDir;
    }

    public void setPublicDataDir(String publicDataDir) {
        this.publicDataDir = publicDataDir;
    }

    public String getPublicDataDirSize() {
        return publicDataDirSize;
    }

    public void setPublicDataDirSize(String publicDataDirSize) {
        this.publicDataDirSize = publicDataDirSize;
    }

    public String getPrivateDataDir() {
        return privateDataDir;
    }

    public void setPrivateDataDir(String privateDataDir) {
        this.privateDataDir = privateDataDir;
    }

    public String getPrivateDataDirSize() {
        return privateDataDirSize;
    }

    public void setPrivateDataDirSize(String privateDataDirSize) {
        this.privateDataDirSize = privateDataDirSize;
    }

    public String getLicenseInfo() { return licenseInfo;   }

    public void setLicenseInfo(String licenseInfo) {this.licenseInfo = licenseInfo;    }
}
