/*
 * Per-extension information object handed to add-ons: it exposes the Extension's metadata and
 * derives the add-on's storage directories, loggers, stores and URI mapping from its name and
 * type. Directories sit under fixed bases, with a leading underscore for built-in extensions.
 * License saving takes a Properties set from an uploaded file or a trial and runs uploads through
 * a chain of checks that each return an error key or null. It then computes an expiry from now and
 * writes the results to the add-on's system property store under keys prefixed by the license id.
 */
package com.callazo.green.addonsupport.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.FileLogger;
import com.callazo.green.addonsupport.GlobalDataStores;
import com.callazo.green.addonsupport.LicenseType;
import com.callazo.green.addonsupport.ServerVersion;
import com.callazo.green.addonsupport.SharedApi;
import com.callazo.green.addonsupport.SystemPropertyStore;
import com.callazo.green.addonsupport.TranslationLookup;
import com.callazo.green.addonsupport.Version;
import com.callazo.green.addonsupport.impl.shared.SharedApiImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.main.Core;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.logging.FileLoggerNameGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddOnInfoImpl extends AddOnInfoInternal {
    /**
     * The bases are computed once when the class loads, from the system and program-data
     * directories.
     */
    private static final File STORE_BASE = new File(Core.getSystemDirectory(),"webapp_data");
    private static final File PUBLIC_BASE = new File(Core.getSystemDirectory(),"webapp_public");
    private static final File GLOBAL_BASE = new File(CJProductDirectories.getProgramDataDir(),"resources/data/addons");

    private static final String LICENSE_YEARS = "licenseYears";
    private static final String LICENSE_MONTHS = "licenseMonths";
    private static final String LICENSE_DAYS = "licenseDays";
    private static final String LICENSE_ID = "license.id";
    private static final String EXISTING_LICENSE_ISSUEDATE = "licenseissuedate";
    private static final String CURRENT_LICENSE_ISSUEDATE = "licenseIssueDate";
    private static final String LICENSE_END_DATE= "licenseenddate";
    private static final String LICENSE_TYPE = "licensetype";

    private final Extension extension;

    /**
     * Held per instance and replaced wholesale by setLicenseStatus; starts empty rather than null.
     */
    private Map<String, String> licenseStatus = new HashMap<>();

    public AddOnInfoImpl(Extension extension) {
        this.extension = extension;
    }

    @NotNull
    public ServerVersion getServerVersion() {
        return new ServerVersionImpl();
    }

    @NotNull
    public Version getApiVersion() {
        // A relative resource name resolves against the package of the runtime class; if the file
        // is absent this throws instead of returning a default.
        InputStream inputStream = getClass().getResourceAsStream("version.properties");
        if (inputStream == null)
            throw new RuntimeException("Cannot determine version: version.properties not found");
        try {
            Properties props = new Properties();
            props.load(inputStream);
            return new VersionImpl(props);
        } catch (IOException e) {
            throw new RuntimeException("Cannot determine version: error reading version.properties", e);
        } finally {
            // Closing in finally runs after both a successful load and a read failure.
            IOUtils.closeQuietly(inputStream);
        }
    }

    @NotNull
    public String getName() {
        return extension.getName();
    }

    @NotNull
    public String getVersionString() {
        return extension.getVersion();
    }

    @NotNull
    public String getVendorName() {
        return extension.getVendor();
    }

    @NotNull
    public String getDisplayName() {
        return extension.getDisplayName();
    }

    @NotNull
    public String getDescription() {
        return extension.getDescription();
    }

    @NotNull
    public String getNameForDiagnostics() {
        if (extension.getType() == Extension.Type.builtin)
            return "built-in '"+getName()+"'";
        else
            return "add-on '"+getName()+"'";
    }

    @NotNull
    public Extension getExtension() {
        return extension;
    }

    @NotNull
    public File getDataLocation() {
        // The underscore keeps a built-in's folder apart from an add-on of the same name: built-in
        // 'alarms' maps to webapp_data/_alarms and add-on 'alarms' to webapp_data/alarms. Unlike
        // the other directory getters, this one does not create the folder.
        String namePrefix = extension.getType() == Extension.Type.builtin ? "_" : "";
        return new File(STORE_BASE, namePrefix + getName());
    }

    @NotNull
    public File getPublicDir() {
        String namePrefix = extension.getType() == Extension.Type.builtin ? "_" : "";

        File publicDir = new File(PUBLIC_BASE,namePrefix+getName());
        publicDir.mkdirs();
        return publicDir;
    }

    @NotNull
    public File getPrivateDir() {
        // Creating the private folder also creates the data location above it.
        File privateDir = new File(getDataLocation(), "private");
        privateDir.mkdirs();
        return privateDir;
    }

    @NotNull
    public File getGlobalDir() {
        String namePrefix = extension.getType() == Extension.Type.builtin ? "_" : "";

        File publicDir = new File(GLOBAL_BASE,namePrefix+getName());
        publicDir.mkdirs();

        return publicDir;
    }

    @NotNull
    public TranslationLookup getTranslationLookup() {
        return new TranslationLookupImpl();
    }

    @NotNull public GlobalDataStores getGlobalDataStores(){
        // A new store view is built on each call, over the datastore folder inside the global
        // directory, which getGlobalDir creates.
        return new GlobalDataStoresImpl(new File(getGlobalDir(),"datastore"));
    }

    @NotNull
    public SystemPropertyStore getSystemPropertyStore() {
        return new SystemPropertyStoreImpl(extension.getName());
    }

    @NotNull
    public FileLogger getDateStampLogger() {
        return getDateStampLogger("");
    }

    @NotNull
    public FileLogger getDateStampLogger(@NotNull String subPath) {
        String logFileName = new FileLoggerNameGenerator().generateFileName(extension, subPath);
        // With no file name, or if the date-stamp logger cannot be opened, output falls back to a
        // logger that writes to standard error, so callers always get a usable logger.
        if (logFileName == null)
            return new FileLoggerImpl.SystemErrFileLogger();

        try {
            return new FileLoggerImpl(com.callazo.green.common.FileLogger.createDateStampLogger(logFileName));
        } catch (IOException e) {
            return new FileLoggerImpl.SystemErrFileLogger();
        }
    }

    public void registerAutoClosable(@NotNull AutoCloseable closeable) {
        // Only add-on extensions track closables; for built-in ones, registering, unregistering
        // and closing do nothing.
        if (extension.getType() == Extension.Type.addon)
            extension.registerAutoClosable(closeable);
    }

    public void unregisterAutoClosable(@NotNull AutoCloseable closeable) {
        if (extension.getType() == Extension.Type.addon)
            extension.unregisterAutoClosable(closeable);
    }

    public void closeRegisteredAutoClosables(){
        if (extension.getType() == Extension.Type.addon)
            extension.closeRegisteredAutoClosables();
    }

    /**
     * Convert a uri string to a uri that can be used to collect resources inside this add-on. Governing rules are:
     * <ul>
     * <li>[scheme:][//authority][path][?query][#fragment]</li>
     * <li>If the uri is absolute, has no path, or the first character of the path is a '/' then the uri is returned unchanged</li>
     * <li>Otherwise, a prefix of '/{addon name}/' is added to the path</li>
     * </ul>
     *
     * @param uriString A string representing a URI using full URI syntax
     * @return The converted uri, or the original string if it cannot be parsed
     */
    @NotNull
    public String convertURI(@NotNull String uriString){
        try {
            URI uri = new URI(uriString);
            return convertURI(uri).toString();
        } catch (URISyntaxException e) {
            return uriString; // Make a best effort.
        }
    }

    @NotNull
    public URI convertURI(@NotNull URI uri){
        // Absolute URIs, including opaque ones such as mailto:, skip this block and come back
        // unchanged.
        if(!uri.isAbsolute()){
            String path = uri.getRawPath();
            // The prefix applies to an empty path or one not starting with '/'. For add-on 'demo',
            // 'img/a.png' becomes '/demo/img/a.png' and '' becomes '/demo/', while '/img/a.png'
            // stays as is. The new URI is built from the raw path alone.
            if ((path != null) && (path.isEmpty() || ((path.length() > 0) && (path.charAt(0) != '/')))) {
                try {
                    return new URI("/" + getName() + "/" + path);
                } catch (URISyntaxException e) {
                    // An add-on name with characters illegal in a URI ends here; the fault is
                    // logged and the input returned.
                    CJProduct.logFault("Error converting URI to be relative to add-on", e);
                    return uri;
                }
            }
        }
        return uri;
    }

    /**
     * Returns a map of the license properties associated with this extension, or {@code null}
     * if none exist.
     *
     * @return A map of license properties or {@code null}
     */
    @Nullable
    public Map<String, String> getLicenseProperties() {
        // The extension's Properties object is cast as-is rather than converted, and a null from
        // the extension passes through.
        return (Map<String, String>) (Map) extension.getLicenseProperties();
    }

    @NotNull
    public SharedApi getSharedAPI(){
        // Every add-on receives the same shared instance.
        return SharedApiImpl.singleton();
    }

    public Map getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(Map licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    /**
     * Stores the license end date, issue date and type in the system property store. Uploaded licenses are
     * validated first; a trial license is not stored again if an end date already exists.
     *
     * @param valuesFromFile license properties
     * @param isNewFileUpload true when the license comes from an uploaded file, false for a trial license
     * @return an error key if the uploaded license is invalid, otherwise {@code null}
     */
    public String saveLicenseDetails(final Properties valuesFromFile, boolean isNewFileUpload) {

        // Dealer and Developer installations skip all validation and storage and always get null.
        if (!Arrays.asList(LicenseType.Dealer, LicenseType.Developer).contains(getServerVersion().getLicenseType())) {

            String licesenId = (String) valuesFromFile.get(AddOnInfoImpl.LICENSE_ID);
            SystemPropertyStore systemPropertyStore = getSystemPropertyStore();

            // Store keys are the license id followed by a suffix; for example, id 'X1' gives
            // 'X1licenseenddate'.
            Map<String, String> existingSysProp = systemPropertyStore.getProperties();

            if (!isNewFileUpload) {
                // A trial is not restarted: once an end date is stored for this license id, later
                // trial calls return without writing.
                if (null != existingSysProp && null != existingSysProp.get(licesenId + LICENSE_END_DATE)) {
                    return null;
                }
            } else if (isNewFileUpload) {
                // Upload checks run in the order issue date, serial number, period; the first
                // error key stops the save.
                String licenseError = validateLicenseIssueDate(valuesFromFile);
                if (licenseError != null) {
                    return licenseError;
                }
                licenseError = validateLicenseSerialNumber(valuesFromFile);
                if (licenseError != null) {
                    return licenseError;
                }
                licenseError = validateLicensePeriod(valuesFromFile);
                if (licenseError != null) {
                    return licenseError;
                }
            }
            Date expiryDate = null;
            // A trial with no positive period gets six months from now; uploads have already
            // passed the period check above, so they always use the file's values.
            if(!isNewFileUpload && null!=validateLicensePeriod(valuesFromFile)) {
                expiryDate = getExpiryDate(0,6,0);
            }else{
                // Each unset or non-positive part counts as zero, so licenseYears=1 and
                // licenseDays=15 with no months give now plus one year and fifteen days.
                expiryDate = getExpiryDate(getExpiryPeriod(valuesFromFile, LICENSE_YEARS), getExpiryPeriod(valuesFromFile, LICENSE_MONTHS), getExpiryPeriod(valuesFromFile, LICENSE_DAYS));
            }
            Map<String, String> systemProperties = new HashMap<>();

            // The end date is formatted to the minute in the system default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");

            systemProperties.put(licesenId + LICENSE_END_DATE, sdf.format(expiryDate));

            String licenseIssueDate = (String)valuesFromFile.get(CURRENT_LICENSE_ISSUEDATE);

            // The issue date is stored only for uploads, under the lowercase key that
            // validateLicenseIssueDate later compares against.
            if (isNewFileUpload) {
                systemProperties.put(licesenId + EXISTING_LICENSE_ISSUEDATE, licenseIssueDate);
            }

            systemProperties.put(licesenId + LICENSE_TYPE, isNewFileUpload ? "actual" : "trial");
            systemPropertyStore.saveProperties(systemProperties);

        }

        return null;

    }

    private String validateLicenseIssueDate(Properties valuesFromFile) {

        String licenseStatus = null;

        Map<String,String> propertiesMap = getSystemPropertyStore().getProperties();

        // The check applies only when an earlier upload stored a non-empty issue date for this
        // license id; a first upload always passes.
        if(propertiesMap.containsKey(valuesFromFile.get(LICENSE_ID) + EXISTING_LICENSE_ISSUEDATE)
                        && !propertiesMap.get(valuesFromFile.get(LICENSE_ID) + EXISTING_LICENSE_ISSUEDATE).equals("")) {
            if (null != valuesFromFile && null != valuesFromFile.get(CURRENT_LICENSE_ISSUEDATE)
                            && !valuesFromFile.get(CURRENT_LICENSE_ISSUEDATE).equals("")) {

                try {
                    SimpleDateFormat licenseDateFormat = new SimpleDateFormat("MM/dd/yyyy");

                    long currentLicenseIssueDate = (licenseDateFormat.parse((String)valuesFromFile.get(CURRENT_LICENSE_ISSUEDATE))).getTime();
                    long oldLicenseIssueDate = (licenseDateFormat.parse(propertiesMap.get(valuesFromFile.get(LICENSE_ID) + EXISTING_LICENSE_ISSUEDATE))).getTime();
                    // The new issue date must be strictly later than the stored one, so
                    // re-uploading the same file, or an older one, is rejected.
                    if (currentLicenseIssueDate <= oldLicenseIssueDate) {
                        licenseStatus = "Invalid_license_file";
                    }
                } catch (ParseException e) {
                    // An issue date in either value that does not match MM/dd/yyyy is treated as
                    // an invalid file.
                    licenseStatus = "Invalid_license_file";
                }

            } else {
                // A stored issue date with no issue date in the new file is rejected.
                licenseStatus = "Invalid_license_file";
            }
        }
        return licenseStatus;
    }

    private String validateLicenseSerialNumber(Properties valuesFromFile) {
        @NotNull
        String serverSerialNumber = getServerVersion().getSerialNumber();
        String addOnSerialNumber = (String) valuesFromFile.get("license.product-serialnumber");
        // A missing product serial number never equals the server's, so it fails too.
        if(!serverSerialNumber.equals(addOnSerialNumber)){
            return "Invalid_license_file";
        }

        return null;
    }

    private String validateLicensePeriod(Properties valuesFromFile) {
        // Fails only when all three parts are missing or not positive; for example, years 0,
        // months 0 and days 30 is valid.
        if (!isPeriodValid(valuesFromFile, LICENSE_YEARS) && !isPeriodValid(valuesFromFile, LICENSE_MONTHS) && !isPeriodValid(valuesFromFile, LICENSE_DAYS)) {
            return "Invalid_license_file";
        }
        return null;
    }

    private boolean isPeriodValid(Properties valuesFromFile,String currentProperty) {
        // A missing or empty value counts as not set.
        if (null == valuesFromFile.get(currentProperty) || valuesFromFile.get(currentProperty).equals("")) {
            return false;
        }
        // A non-numeric value makes Integer.valueOf throw NumberFormatException, which nothing in
        // this class catches.
        return Integer.valueOf((String) valuesFromFile.get(currentProperty)) > 0;
    }

    private Date getExpiryDate(int year, int month, int days) {
        // Calendar arithmetic on the local date-time adds years, then months, then days;
        // plusMonths clamps to the last valid day, so the 31st plus one month lands on the end of
        // a shorter month.
        LocalDateTime localDateTime = new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        localDateTime = localDateTime.plusYears(year).plusMonths(month).plusDays(days);
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    private int getExpiryPeriod(Properties valuesFromFile, String currentPeriod) {
        // Returns zero for any part that isPeriodValid rejects, so negative values never shorten
        // the expiry.
        return isPeriodValid(valuesFromFile, currentPeriod) ? Integer.valueOf((String) valuesFromFile.get(currentPeriod)) : 0;
    }
}
