package com.callazo.green.addonsupport;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides basic information about the server hosting this AddOn.
 * This data is readonly. No modifications to the returned data will have any effect on the underlying system.
 */
public interface ServerVersion
{
    /**
     * Returns the product vendor.
     *
     * @return the server vendor
     */
    public @NotNull String getVendor();
    /**
     * Returns the product name.
     *
     * @return the server product name
     */
    public @NotNull String getProductName();
    /**
     * Returns the version number of the server exactly as printed. For example, "5.0.0".
     *
     * @return the server version
     */
    public @NotNull String getVersionNumber();
    /**
     * Returns the version string of the server exactly as printed. For example, "v5.0.0".
     *
     * @return the server version
     */
    public @NotNull String getVersionString();
    /**
     * Returns the internal build number of the server exactly as printed.
     *
     * @return the server build number
     */
    public @NotNull String getBuildNumber();
    /**
     * Returns the server build description.
     *
     * @return the server build description
     */
    public @NotNull String getBuildDescription();
    /**
     * Returns the full build string of the server.
     * This is typically displayed in the title bar of the web ui.
     *
     * @return the server build string
     */
    public @NotNull String getBuildString();
    /**
     * Returns the Server System Serial Number.
     *
     * @return the server system serial number
     */
    public @NotNull String getSerialNumber();

    /**
     * Returns the Server System License Type.
     *
     * @return the server system license type
     */
    public @NotNull LicenseType getLicenseType();

    /**
     * Returns the Server System Owner.
     *
     * @return the server system owner
     */
    public @NotNull String getOwnerName();

    /**
     * Returns the Installer ID.
     *
     * @return the installer id
     */
    public @NotNull String getInstallerId();

    /**
     * Returns the Installer Name.
     *
     * @return the installer name
     */
    public @NotNull String getInstallerName();

    /**
     * Returns the Serial Number Issue Date.
     *
     * @return the issue date of the serial number
     */
    public @NotNull Date getIssueDate();

    /**
     * Unlike the other getters, this is not marked NotNull, so callers should allow for null.
     */
    public List<String> getSupportedChannels();
}
