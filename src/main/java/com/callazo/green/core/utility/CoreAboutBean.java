/*
 * Exposes product, registration, contact, database, JVM and OS details as getters, most of which
 * delegate to CoreProduct. The language field, set through setLanguage and defaulting to English,
 * is passed to every localized lookup, while getEnglishVendorName always asks for English
 * regardless of it. Address getters turn null into an empty string, getDatabaseType returns an
 * empty string when the database query fails, and getExpirationDate returns null when no
 * expiration date exists.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.CoreProduct;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings({"UnusedDeclaration"})
public class CoreAboutBean {
    // Language code used both as the default for language and as the fixed argument to
    // getEnglishVendorName.
    private static String ENGLISH = "en";
    // Per-instance language, so separate beans can serve different languages at once.
    private String language = ENGLISH;

    public void setLanguage(String lang) {
        // The value is passed unchanged to later lookups; it is not checked here.
        language = lang;
    }

    public String getEnglishVendorName() {
        // Always English, independent of setLanguage.
        return CoreProduct.getVendorName(ENGLISH);
    }

    public String getEnabledFeatures() {
        return CoreProduct.getEnabledFeatures(language);
    }

    public String getAvailableFeatures() {
        return CoreProduct.getAvailableFeatures(language);
    }

    public String getProductName() {
        return CoreProduct.getDistProductName();
    }

    public String getProductVersion() {
        return CoreProduct.getVersion();
    }

    public String getBuildVersion() {
        return CoreProduct.getBuildVersion();
    }

    public String getBuildDescription() {
        return CoreProduct.getBuildDescription();
    }

    public String getCopyright() {
        return CoreProduct.getCopyright();
    }

    public int getMaxDeviceLimit() {
        return CoreProduct.getMaxHWDevices();
    }

    public int getPointLimit() {
        return CoreProduct.getPointLimit();
    }

    public String getJavaVmVendor() {
        // Read straight from JVM system properties rather than from CoreProduct.
        return System.getProperty("java.vm.vendor");
    }

    public String getJavaVmName() {
        return System.getProperty("java.vm.name");
    }

    public String getJavaVmVersion() {
        return System.getProperty("java.vm.version");
    }

    public boolean isRegistered() {
        return CoreProduct.isRegistered();
    }

    public String getRegistrationPhone() {
        return CoreProduct.getRegistrationPhone();
    }

    public String getRegistrationEmail() {
        return CoreProduct.getRegistrationEmail();
    }

    public boolean isEndUser() {
        return CoreProduct.isEndUser();
    }

    public boolean isDeveloper() {
        return CoreProduct.isDeveloper();
    }

    public boolean isDealer() {
        return CoreProduct.isDealer();
    }

    public boolean isOem() {
        return CoreProduct.isOEM();
    }

    public String getContactName() {
        return CoreProduct.getRegistrationName(language);
    }

    public String getOwnerName() {
        return CoreProduct.getOwnerName(language);
    }

    public String getOwnerAffliation() {
        return CoreProduct.getOwnerAffiliation(language);
    }

    public String getLocationName() {
        return CoreProduct.getLocationName(language);
    }

    public String getLocationAddress1() {
        // Null is mapped to an empty string, as in every address getter below, so callers never
        // have to null-check address lines.
        String address = CoreProduct.getLocationAddress1(language);
        return address == null ? "" : address;
    }

    public String getLocationAddress2() {
        String address = CoreProduct.getLocationAddress2(language);
        return address == null ? "" : address;
    }

    public String getLocationAddress3() {
        String address = CoreProduct.getLocationAddress3(language);
        return address == null ? "" : address;
    }

    public String getOwnerAddress1() {
        String address = CoreProduct.getOwnerAddress1(language);
        return address == null ? "" : address;
    }

    public String getOwnerAddress2() {
        String address = CoreProduct.getOwnerAddress2(language);
        return address == null ? "" : address;
    }

    public String getOwnerAddress3() {
        String address = CoreProduct.getOwnerAddress3(language);
        return address == null ? "" : address;
    }

    public String getInstallerName() {
        // Name getters such as this one pass through whatever CoreProduct returns, including null.
        return CoreProduct.getInstallerName(language);
    }

    public String getInstallerAddress1() {
        String address = CoreProduct.getInstallerAddress1(language);
        return address == null ? "" : address;
    }

    public String getInstallerAddress2() {
        String address = CoreProduct.getInstallerAddress2(language);
        return address == null ? "" : address;
    }

    public String getInstallerAddress3() {
        String address = CoreProduct.getInstallerAddress3(language);
        return address == null ? "" : address;
    }

    public String getSupportName() {
        return CoreProduct.getSupportName(language);
    }

    public String getSupportAddress1() {
        String address = CoreProduct.getSupportAddress1(language);
        return address == null ? "" : address;
    }

    public String getSupportAddress2() {
        String address = CoreProduct.getSupportAddress2(language);
        return address == null ? "" : address;
    }

    public String getSupportAddress3() {
        String address = CoreProduct.getSupportAddress3(language);
        return address == null ? "" : address;
    }

    public String getSerialNumber() {
        return CoreProduct.getSerialNumber();
    }

    public String getIssueNumber() {
        return CoreProduct.getIssueNumber();
    }

    public String getDatabaseType() {
        try {
            BaseDB.DatabaseInfo info = CoreDatabaseServer.getCoreDB().getInfo();
            // Joins product name and version with one space, for example a name and "12.1" give
            // "name 12.1".
            return info.databaseProductName + " " + info.databaseProductVersion;
        } catch (DatabaseException e) {
            // A database error gives an empty string instead of propagating.
            return "";
        }
    }

    public String getExpirationDate() {
        Date expirationDate = CJProduct.getExpirationDate();
        if (expirationDate == null) {
            // Null is returned, not an empty string, unlike the address getters.
            return null;
        } else {
            // Formatted with the default date style of the JVM's default locale, not the bean's
            // language field.
            return SimpleDateFormat.getDateInstance().format(expirationDate);
        }
    }

    public String getServerOS() {
        // OS name and version joined by a single space.
        return System.getProperty("os.name") + ' ' + System.getProperty("os.version");
    }
}
