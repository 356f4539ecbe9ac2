/*
 * Loads the license files stored under the program-data directory, in either the add-on or the
 * built-in license subfolder, and returns them as a map keyed by license ID. Each file is decoded
 * by LicenseProcessor into Properties. It becomes a WebappLicense that holds its ID, its
 * expiration string, its file name, whether its serial number equals the server's, and the
 * product's dealer flag. A file that fails to load is skipped, and so is one whose ID is blank.
 */
package com.callazo.green.web.tools.webapp;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.security.Authority;
import com.callazo.green.security.license.LicenseProcessor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WebappLicenseHelper
{
    private static final String ADDON_LICENSE_PATH = "licenses/addons";
    private static final String BUILTIN_LICENSE_PATH = "licenses/builtins";

    private static final String LICENSE_EXT = ".license";
    private static final String LICENSE_ID_PROPERTY = "license.id";
    private static final String LICENSE_EXP_DATE_PROPERTY = "ExpirationDate";
    private static final String LICENSE_PRODUCT_SERIAL_NUMBER = "license.product-serialnumber";

    private static final CJTrace trace = new CJTrace(WebappLicenseHelper.class);

    public static Map<String, WebappLicense> getAddonLicenses()
    {
        return loadLicensesFromDir(true);
    }

    public static Map<String, WebappLicense> getBuiltinLicenses()
    {
        return loadLicensesFromDir(false);
    }

    /**
     * isAddon picks both the subfolder and the Authority passed to decode. If the folder is
     * missing or cannot be listed, listFiles returns null and the result is an empty, mutable map.
     */
    private static Map<String,WebappLicense> loadLicensesFromDir(boolean isAddon)
    {
        Map<String,WebappLicense> licenses = new HashMap<>();
        File dir = new File(CJProductDirectories.getProgramDataDir(), isAddon ? ADDON_LICENSE_PATH: BUILTIN_LICENSE_PATH);
        // The extension check ignores case, so "Foo.LICENSE" is accepted too.
        File[] licenseFiles = dir.listFiles((parent, name) -> name.toLowerCase().endsWith(LICENSE_EXT));
        if (licenseFiles != null) {
            for (File licenseFile: licenseFiles) {
                try {
                    Properties licenseProps = new Properties();
                    licenseProps.load(
                        LicenseProcessor.getInstance().decode(
                            licenseFile, 1, 1,
                            isAddon ? Authority.ADDON_LICENSE : Authority.BUILTIN_LICENSE));
                    String licenseId = licenseProps.getProperty(LICENSE_ID_PROPERTY);
                    if (licenseId != null && !licenseId.isEmpty()) {
                        boolean serialNumberMatch = checkSerialNumberMatch(licenseProps);
                        WebappLicense license = new WebappLicense(licenseProps.getProperty(LICENSE_ID_PROPERTY), licenseProps.getProperty(LICENSE_EXP_DATE_PROPERTY), licenseFile.getName(), serialNumberMatch, CJProduct.isDealer());
                        // When two files carry the same ID, the one listed later replaces the
                        // earlier one, and listFiles gives no fixed order.
                        licenses.put(licenseId, license);
                    }
                } catch (Exception e) {
                    if (trace.on) {
                        trace.error("Error loading webapp licenses - " + e.getMessage(), e);
                    }
                }
            }
        }
        return licenses;
    }

    /**
     * A license with no serial-number property compares against null and so reports no match.
     */
    private static boolean checkSerialNumberMatch(Properties licenseProps)
    {
        String serverSerialNumber = CJProduct.getSerialNumber();
        String licenseSerialNumber = licenseProps.getProperty(LICENSE_PRODUCT_SERIAL_NUMBER);
        return serverSerialNumber.equals(licenseSerialNumber);
    }

}
