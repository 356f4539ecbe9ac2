/*
 * Turns the shared Tomcat server's internal web apps, built-ins, add-ons and servlets into beans
 * for a management page, and carries out add-on enable, disable, remove and WAR deploy actions as
 * well as license installs. The listing joins add-ons with the licenses from WebappLicenseHelper:
 * each add-on whose license ID is in the map takes and removes its entry, and any entries left
 * over become rows for licenses that have no installed add-on. Add-ons are found by name through a
 * fresh scanForAddOns on each lookup. The listing, servlet, lifecycle and deploy methods return an
 * empty result or do nothing when no server singleton is available. Add-on rows start with a
 * placeholder size that fillInDirSizes replaces later.
 */
package com.callazo.green.web.tools.webapp;

import com.callazo.green.addonsupport.impl.AddOnInfoImpl;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.BuiltIn;
import com.callazo.green.webserver.Servlet;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebApp;

import java.io.File;
import java.io.IOException;
import java.lang.module.ModuleDescriptor;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;

public class WebserverProxy
{
    /**
     * Captured once for each proxy instance and possibly null, which is what the guards below
     * test.
     */
    private final TomcatServer tomcatServer = TomcatServerSingleton.get();
    private static final String ADDON_LICENSE_PATH = "licenses/addons";
    private static final String BUILTIN_LICENSE_PATH = "licenses/builtins";

    /**
     * Rows come in this order: internal web apps, then built-ins (both only when includeInternal
     * is set), then add-ons, then leftover licenses. Each call loads a new license map, so the
     * removals made while building add-on rows stay within this call.
     */
    public List<WebappBean> getAvailableWebapps(boolean includeInternal, Locale locale)
    {
        if (tomcatServer == null) {
            return Collections.emptyList();
        }
        Map<String,WebappLicense> addonLicenses = WebappLicenseHelper.getAddonLicenses();

        List<WebappBean> beans = new ArrayList<>();

        if (includeInternal) {
            for (WebApp webApp : tomcatServer.getInternalWebApps()) {
                beans.add(createBeanFromWebApp(webApp));
            }
            for (BuiltIn builtIn : tomcatServer.getBuiltins()) {
                beans.add(createBeanFromBuiltIn(builtIn));
            }
        }
        for (AddOn addOn : tomcatServer.scanForAddOns()) {
            beans.add(createBeanFromAddOn(addOn, addonLicenses, locale));
        }
        // Example: licenses with IDs A and B are loaded, and one installed add-on uses ID A. Its
        // row takes A, and B becomes a row named after its license file name and flagged as
        // missing its web app.
        if (!addonLicenses.isEmpty()) {
            // licenses left over have no matching add-on installed
            for (Map.Entry<String,WebappLicense> licenseWithNoAddon: addonLicenses.entrySet()) {
                WebappLicense licenseDetails = licenseWithNoAddon.getValue();
                WebappBean ben = new WebappBean();
                ben.setName(licenseDetails.getFileName());
                ben.setDisplayName(licenseDetails.getFileName());
                ben.setLicenseMissingWebapp(true);
                ben.setLicenseInfo(getLicenseDisplayInfo(licenseDetails, locale));
                beans.add(ben);
            }
        }
        return beans;
    }

    /**
     * The name is looked up among add-ons first and then among internal apps. An unknown name
     * gives an empty list.
     */
    public List<ServletBean> getServlets(String webappName)
    {
        if (tomcatServer == null) {
            return Collections.emptyList();
        }
        WebApp webApp = findWebApp(webappName);
        if (webApp == null) {
            return Collections.emptyList();
        }

        List<ServletBean> beans = new ArrayList<>();

        for (Servlet servlet : webApp.getServlets()) {
            beans.add(createBeanFromServlet(servlet));
        }

        return beans;
    }

    public void enableAddOn(String webappName)
    {
        if (tomcatServer != null) {
            AddOn addOn = findAddOn(webappName);
            if (addOn != null) {
                tomcatServer.enableAddOn(addOn);
            }
        }
    }

    public void disableAddOn(String webappName)
    {
        if (tomcatServer != null) {
            AddOn addOn = findAddOn(webappName);
            if (addOn != null) {
                tomcatServer.disableAddOn(addOn);
            }
        }
    }

    public void removeAddOn(String webappName, boolean removeData) throws IOException
    {
        if (tomcatServer != null) {
            AddOn addOn = findAddOn(webappName);
            if (addOn != null) {
                tomcatServer.removeAddOn(addOn, removeData);
            }
        }
    }

    /**
     * The add-on name is the file name without its extension, so "foo.war" targets add-on "foo".
     * An existing add-on with that name is removed but keeps its data. After the copy, the whole
     * parent directory of tempWar is deleted, not only the file.
     */
    public void deployWar(File tempWar) throws IOException
    {
        if (tomcatServer != null)
        {
            String name = FilenameUtils.removeExtension(tempWar.getName());
            AddOn addOn = findAddOn(name);
            if (addOn != null) {
                tomcatServer.removeAddOn(addOn, false);
            }
            File war = new File(tomcatServer.getAddOnsDir(), tempWar.getName());
            CJFileUtils.fileCopy(tempWar, war, true, false);
            CJFileUtils.deleteWithDeleteOnExitFallback(tempWar.getParentFile());

            tomcatServer.deployAddOn(war);
        }
    }

    /**
     * The license ID must equal the extension name of some built-in. saveLicenseDetails returns
     * null on success or a text key naming the error. The file is copied into the built-in license
     * folder only after every check has passed, so a rejected license leaves no file behind.
     */
    public void installBuiltinLicense(File tempLicense, PropertyResource langResource, Properties licenseProps) throws IOException, GeneralSecurityException
    {
        String propLicenseId = licenseProps.getProperty("license.id");
        if (propLicenseId == null || propLicenseId.isEmpty()) {
            throw new GeneralSecurityException(langResource.lookup("license_ID_missing"));
        }
        BuiltIn builtIn;
        String licenseSaveStatus = null;
        boolean isBuiltinFound = false;
        for (Iterator<BuiltIn> iterator = tomcatServer.getBuiltins().iterator(); iterator.hasNext(); ) {
            builtIn = iterator.next();
            if (builtIn.getExtension().getName().equals(propLicenseId)) {
                isBuiltinFound = true;
                licenseSaveStatus = new AddOnInfoImpl(builtIn.getExtension()).saveLicenseDetails(licenseProps, true);
                if (null == licenseSaveStatus) //license saved, re-check the built-in's license requirements
                {
                    builtIn.getExtension().verifyLicenseRequirements(true);
                }
                break;
            }
        }
        if (!isBuiltinFound) //no built-in matches the given license ID
        {
            // This text key reaches langResource.lookup just like a key returned by
            // saveLicenseDetails.
            licenseSaveStatus = "Invalid_license_file";
        }
        if (null != licenseSaveStatus) //the status is a text key for the error message
        {
            throw new GeneralSecurityException(langResource.lookup(licenseSaveStatus));
        }
        //built-in found with license ID, store the license file
        File licenseDir = new File(CJProductDirectories.getProgramDataDir(), BUILTIN_LICENSE_PATH);
        // getName drops any path part of the ID, so an ID such as "x/y" is stored as "y.license"
        // directly inside licenseDir.
        File licenseFile = new File(licenseDir, FilenameUtils.getName(propLicenseId + ".license"));
        CJFileUtils.fileCopy(tempLicense, licenseFile, true, false);
    }

    /**
     * Unlike the built-in case, the file is written to the add-on license folder before any add-on
     * is checked, so it is stored even when no installed add-on uses this ID.
     */
    public void installAddonLicense(File tempLicense, PropertyResource langResource, Properties licenseProps) throws IOException, GeneralSecurityException
    {
        String propLicenseId = licenseProps.getProperty("license.id");
        if (propLicenseId == null ) {
            throw new GeneralSecurityException(langResource.lookup("license_ID_missing"));
        }
        File licenseDir = new File(CJProductDirectories.getProgramDataDir(), ADDON_LICENSE_PATH);
        File licenseFile = new File(licenseDir, FilenameUtils.getName(propLicenseId + ".license"));
        CJFileUtils.fileCopy(tempLicense, licenseFile, true, false);
        //restart any add-on using this license ID so its license requirements are re-verified
        AddOn addOn;
        for (Iterator<AddOn> iterator = tomcatServer.scanForAddOns().iterator(); iterator.hasNext();) {
            addOn = iterator.next();
            String licenseId = addOn.getExtension().getLicenseId();
            // The call is made on the non-null license ID, so an add-on with no license ID simply
            // doesn't match.
            if (propLicenseId.equals(licenseId)) {
                tomcatServer.disableAddOn(addOn);
                tomcatServer.enableAddOn(addOn);
            }
        }
    }

    /**
     * The comparison is exact and case-sensitive, the first match wins, and null means no add-on
     * has that name.
     */
    private AddOn findAddOn(String name)
    {
        for (AddOn addOn : tomcatServer.scanForAddOns()) {
            if (addOn.getName().equals(name)) {
                return addOn;
            }
        }
        return null;
    }

    /**
     * When an add-on and an internal app share a name, the add-on is returned.
     */
    private WebApp findWebApp(String name)
    {
        //first look for add-on
        AddOn addOn = findAddOn(name);
        if (addOn != null) {
            return addOn;
        }
        //next check if it's an internal web application
        return findInternalWebapp(name);
    }

    private WebApp findInternalWebapp(String name)
    {
        for (WebApp webApp : tomcatServer.getInternalWebApps()) {
            if (webApp.getName().equals(name)) {
                return webApp;
            }
        }
        return null;
    }

    /**
     * This removes the matched license from addonLicenses, changing the caller's map. Without a
     * matching license, the text shown is the add-on's default license message from
     * AddonRequirementsLookup.
     */
    private WebappBean createBeanFromAddOn(AddOn addOn, Map<String,WebappLicense> addonLicenses, Locale locale)
    {
        WebappBean bean = new WebappBean();

        bean.setName(addOn.getName());
        bean.setInternal(false);
        bean.setDisplayName(addOn.getDisplayName());
        bean.setVersion(addOn.getVersion());
        bean.setAddonVersionInCompatible(checkAddonVersionInCompatible(addOn.getName(), addOn.getVersion()));
        bean.setState(addOn.getState().toString());
        bean.setStartupErrorMessage(addOn.getStartupErrorMessage());
        bean.setDescription(addOn.getDescription());
        bean.setVendor(addOn.getVendor());

        bean.setGlobalDataDir(formatFile(addOn.getGlobalDir()));
        // Computing directory sizes can be slow, so the row is built with placeholders that
        // fillInDirSizes fills in on a separate call.
        bean.setGlobalDataDirSize("calculating...");

        bean.setPublicDataDir(formatFile(addOn.getPublicDir()));
        bean.setPublicDataDirSize("calculating...");

        bean.setPrivateDataDir(formatFile(addOn.getDataDir()));
        bean.setPrivateDataDirSize("calculating...");

        String licenseInfo = lookup(AddonRequirementsLookup.getAddonLicenseMessage(addOn.getName()), locale);
        String licenseId = addOn.getExtension().getLicenseId();
        if (licenseId != null && addonLicenses.containsKey(licenseId)) {
            licenseInfo = getLicenseDisplayInfo(addonLicenses.get(licenseId), locale);
            addonLicenses.remove(licenseId);
        }
        bean.setLicenseInfo(licenseInfo);

        return bean;
    }

    /**
     * Looks the add-on up again by the bean's name and does nothing when no add-on has that name,
     * for example a leftover-license row.
     */
    public void fillInDirSizes(WebappBean bean)
    {
        AddOn addOn = findAddOn(bean.getName());
        if (addOn != null) {
            bean.setGlobalDataDirSize(formatSize(addOn.getGlobalDirSize()));
            bean.setPublicDataDirSize(formatSize(addOn.getPublicDirSize()));
            bean.setPrivateDataDirSize(formatSize(addOn.getDataDirSize()));
        }
    }

    private WebappBean createBeanFromWebApp(WebApp webApp)
    {
        WebappBean bean = new WebappBean();

        bean.setName(webApp.getName());
        bean.setInternal(true);
        bean.setDisplayName("");
        bean.setVersion("");
        bean.setState(webApp.getState().toString());
        bean.setDescription("");
        bean.setVendor("");

        bean.setGlobalDataDir("");
        bean.setGlobalDataDirSize("");

        bean.setPublicDataDir("");
        bean.setPublicDataDirSize("");

        bean.setPrivateDataDir("");
        bean.setPrivateDataDirSize("");

        return bean;
    }

    private WebappBean createBeanFromBuiltIn(BuiltIn builtIn)
    {
        WebappBean bean = new WebappBean();

        // Built-in rows carry a leading underscore, so a built-in named "reports" is listed as
        // "_reports".
        bean.setName("_" + builtIn.getName());
        bean.setInternal(true);
        bean.setDisplayName(builtIn.getDisplayName());
        bean.setVersion(builtIn.getVersion());
        bean.setState(builtIn.getState().toString());
        bean.setDescription(builtIn.getDescription());
        bean.setVendor("");

        bean.setGlobalDataDir("");
        bean.setGlobalDataDirSize("");

        bean.setPublicDataDir("");
        bean.setPublicDataDirSize("");

        bean.setPrivateDataDir("");
        bean.setPrivateDataDirSize("");

        return bean;
    }

    private ServletBean createBeanFromServlet(Servlet servlet)
    {
        ServletBean bean = new ServletBean();

        bean.setName(servlet.getName());
        bean.setProcessingTime(servlet.getProcessingTime());
        bean.setMaxTime(servlet.getMaxTime());
        bean.setRequests(servlet.getRequestCount());
        bean.setErrors(servlet.getErrorCount());
        bean.setLoadTime(servlet.getLoadTime());
        bean.setClassLoadTime(servlet.getClassLoadTime());

        return bean;
    }

    /**
     * Picks the largest binary unit the value reaches and shows up to two decimals. For example,
     * 500 gives "500 B", 1536 gives 1536/1024 = 1.5, shown as "1.5 KB", and 1073741824 gives "1
     * GB". The number formatting follows the default locale.
     */
    private String formatSize(long sizeInBytes)
    {
        MessageFormat bmf = new MessageFormat("{0,number,#} B");
        MessageFormat kbmf = new MessageFormat("{0,number,#.##} KB");
        MessageFormat mbmf = new MessageFormat("{0,number,#.##} MB");
        MessageFormat gbmf = new MessageFormat("{0,number,#.##} GB");

        long bytesInK = 1024;
        long bytesInM = 1024 * 1024;
        // 1024*1024*1024 = 1073741824 still fits in an int, so the product doesn't overflow before
        // it is widened to long.
        long bytesInG = 1024 * 1024 * 1024;

        if (sizeInBytes < bytesInK) {
            return bmf.format(new Object[]{(double)sizeInBytes});
        } else if (sizeInBytes < bytesInM) {
            return kbmf.format(new Object[]{(double)sizeInBytes / bytesInK});
        } else if (sizeInBytes < bytesInG) {
            return mbmf.format(new Object[]{(double)sizeInBytes / bytesInM});
        } else {
            return gbmf.format(new Object[]{(double)sizeInBytes / bytesInG});
        }
    }

    /**
     * The canonical path resolves "." and ".." and links. If that throws, the absolute path is
     * used instead.
     */
    private String formatFile(File file)
    {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Starts from the "LicensedText" text. When the expiration parses as MM/dd/yyyy and now is
     * past it, the whole text is replaced by the "LicenseExpired" text plus the date. Otherwise,
     * and also when parsing fails, " - " with the "ExpiresText" text and the date is appended. The
     * serial-mismatch and dealer notes are added after that.
     */
    private String getLicenseDisplayInfo(WebappLicense license, Locale locale)
    {
        String licenseInfo = lookup("LicensedText", locale);
        String expiration = license.getExpirationDateString();
        if (expiration != null && !expiration.isEmpty()) {
            //show expired if the license has expired
            try {
                DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                // The parsed date is midnight at the start of that day, so the license already
                // counts as expired during its expiration day.
                Date licenseDate = df.parse(expiration);
                Date todayDate = new Date();
                if (todayDate.after(licenseDate)) { //license has expired, show expired message
                    licenseInfo = lookup("LicenseExpired", locale) + expiration;
                } else {
                    licenseInfo += " - " + lookup("ExpiresText", locale) + expiration;
                }
            } catch (ParseException ignore) {
                licenseInfo += " - " + lookup("ExpiresText", locale) + expiration;
            }
        }
        // The mismatch note is added only when the license has an ID.
        if (license.getId() != null && !license.isSerialNumberMatch()) {
            licenseInfo += " - " + lookup("SerialNumberMismatch", locale);
        }
        if (license.isDealerLicensePresent()) {
            licenseInfo += " - " + lookup("DealerLicense", locale);
        }
        return licenseInfo;
    }

    private String lookup(String key, Locale locale)
    {
        return StaticTextLookup.lookup(locale, key);
    }

    /**
     * Versions are ordered with ModuleDescriptor.Version. For example, if "2.0" is listed as
     * incompatible, add-on "1.5" and "2.0" are flagged while "2.1" is not. An add-on with no
     * listed incompatible version is never flagged.
     */
    private boolean checkAddonVersionInCompatible(String addonName, String addonVersionString)
    {
        String unCompatibleVersionString = AddonRequirementsLookup.getInCompatibleAddonVersion(addonName);
        if (unCompatibleVersionString == null) {
            return false;
        }
        ModuleDescriptor.Version unCompatibleVersion = ModuleDescriptor.Version.parse(unCompatibleVersionString);
        // A malformed version string makes parse throw IllegalArgumentException, which this method
        // does not catch.
        ModuleDescriptor.Version addonVersion = ModuleDescriptor.Version.parse(addonVersionString);
        int val = addonVersion.compareTo(unCompatibleVersion);

        return val <= 0; //if it is equal or less than the incompatible version the add-on is incompatible
    }
}
