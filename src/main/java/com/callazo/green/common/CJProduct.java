package com.callazo.green.common;

import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.launcher.Configuration;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CJProduct {
    // System IDs
    public final static String WEBSERVER = "webserver";
    /**
     * These ids are also the name values of the matching Product constants, so isFieldAssistant
     * can compare a product's getName() against FIELDASSISTANT.
     */
    public final static String FIELDASSISTANT = "fieldassistant";
    public final static String SERVER = "server";
    public final static String CORE = "core";
    public final static String VIEWBUILDER = "viewbuilder";
    public final static String LOGICBUILDER = "logicbuilder";
    public final static String BACVIEW = "bacview";
    public final static String POPUP = "popup";
    public final static String APP_LOADER = "apploader";

    private static final String DEFAULT_HOSTNAME = "localhost";
    /**
     * Resolved once when the class loads; on a lookup failure determineHostName gives "localhost",
     * so this field is never null.
     */
    private final static String hostname = determineHostName();

    /**
     * Filled lazily by the synchronized getFullHostName, because a canonical name lookup may be
     * slow and is only needed by some callers.
     */
    private static String fullhostname = null;

    /**
     * Captured in initHelper right after family.properties loads and before the product file is
     * layered on, so it holds the family's product.name even if a later file defines a different
     * one.
     */
    private static String familyProductName;

    /**
     * Names of two environment variables whose values are joined, in this order, into one base 64
     * license string by getLicensePropertiesEnv.
     */
    private static final String LICENSE_PROPERTIES_1 = "LICENSE_PROPERTIES_1";
    private static final String LICENSE_PROPERTIES_2 = "LICENSE_PROPERTIES_2";
    /**
     * An environment variable set to exactly this marker is treated the same as an unset one.
     */
    private static final String NONE="<none>";

    /**
     * When set, initHelper reads the base, family, product and license files from this directory
     * instead of the normal properties and licenses directories.
     */
    private static File dirForTestLicense;

    /**
     * Created on the first logged fault and then reused; there is no lock, so two threads logging
     * the first fault at once may each fetch a logger.
     */
    private static FileLogger faultLog = null;

    // log serious faults to the fault log
    public static void logFault(String msg, Throwable t) {
        // With no throwable supplied, a fresh Throwable is traced, so the logged stack shows the
        // caller of logFault.
        String stack = CJIO.traceToString(t != null ? t : new Throwable());
        // Decided before writing: faults are echoed to the console only for developers (licensed
        // or overridden by setDeveloper) once init has loaded something, and also whenever the
        // file log fails.
        boolean writeToConsole = isInited() && isDeveloper();
        try {
            // FileLogger.getLogger can throw IOException, which is why the lazy fetch sits inside
            // the try with the writes.
            if (faultLog == null) {
                faultLog = FileLogger.getLogger(FileLogger.FAULT);
            }
            faultLog.println(new Date() + " " + msg);
            faultLog.println(stack);
            faultLog.flush();
        } catch (IOException e) {
            // If the fault file cannot be written, the fault is still shown on standard error so
            // it is not lost.
            writeToConsole = true;
            System.err.println("\nSYSTEM WARNING - Cannot log fault:" + e.getMessage() + "\n");
        }
        if(writeToConsole) {
            System.err.println("FAULT: " + new Date() + " " + msg);
            System.err.println(stack);
        }
    }

    public static void logFault(String msg) {
        logFault(msg, null);
    }

    public static String getOS() { return CJProductShared.getOS(); }

    public static String getArchitectureType() { return System.getProperty("os.arch"); }

    public static boolean isOS64bit() {
        String architectureType = getArchitectureType();
        // A substring test on os.arch, so values such as "amd64", "x86_64" and "aarch64" count as
        // 64 bit while "x86" does not.
        return architectureType.indexOf("64") != -1;   // handles 32vs64 on various OSes
    }

    public static boolean isOsWindows() {
        return getOS().equals("Windows");
    }

    public static boolean isOsSolaris() {
        return getOS().equals("Solaris");
    }

    public static boolean isOsLinux() {
        return getOS().equals("Linux");
    }

    public static boolean isOsMacOSX() {
        return getOS().equals("Mac OS X");
    }

    public static boolean isOsUnixBased() {
        // True only for the three named systems; any other getOS() value, such as Windows or an
        // unknown name, gives false.
        return(isOsLinux() || isOsSolaris() || isOsMacOSX());
    }

    public static String getHostName() {
        return hostname;
    }

    /**
     * Synchronized so that concurrent first callers do not race on the lazy fullhostname field;
     * later calls just return the cached value.
     */
    public static synchronized String getFullHostName() {
        if(fullhostname == null) {
            fullhostname = determineFullHostName();
        }
        return fullhostname;
    }

    private static String determineFullHostName() {
        try {
            // On failure this falls back to "localhost", the same default as the short host name.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return DEFAULT_HOSTNAME;
        }
    }

    private static String determineHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return DEFAULT_HOSTNAME;
        }
    }

    /**
     * Has no entries of its own and is built over the JVM system properties, the same constructor
     * the loaders use for a defaults chain; isInited and resolveSecuredProperties test for this
     * exact object by reference as the "nothing loaded" marker.
     */
    protected static CJProperties EMPTY_PROPERTIES = new CJProperties(System.getProperties());
    /**
     * The unsigned base configuration; starts as the marker object and is replaced by initHelper
     * with a chain built on top of it.
     */
    protected static CJProperties properties = EMPTY_PROPERTIES;
    /**
     * Signed configuration keyed by product. Every secured getter without a Product argument reads
     * the DEFAULT entry, which initHelper overwrites; the per-product getters fall back to DEFAULT
     * through resolveSecuredProperties.
     */
    protected static Map<Product, CJProperties> securedPropertiesMap
            = new HashMap<>();
    /**
     * Set by setDeveloper; makes isDeveloper true regardless of the license owner type.
     */
    private static boolean isDeveloperOverrideEnabled = false;
    /**
     * Set by setIsForceDeveloperIgnoreOverride; only isDeveloperIgnoreOverride reads it, so it
     * does not affect isDeveloper.
     */
    private static boolean isForceDeveloperIgnoreOverride = false;

    /**
     * Cache of reflected public no-argument methods, filled by addFeature as hasFeature looks
     * names up.
     */
    private static Map<String, Method> featureMap;

    static {
        // Seeding DEFAULT with the marker keeps every secured getter working before init,
        // answering from the system properties or the supplied default.
        securedPropertiesMap.put(Product.DEFAULT, EMPTY_PROPERTIES);
        featureMap = new HashMap<String, Method>();
    }

    /** It is no longer necessary, nor supported, to declare a license directory */
    public static void init(String baseName, boolean loadLicense, String licenseDir) throws IOException {
        init(baseName, loadLicense);
    }

    public static void init(String baseName, boolean loadLicense) throws IOException {
        // With no directory layout given, a StandardCJDirectory is used for locating the
        // properties, program data and base directories.
        init(baseName, loadLicense, new StandardCJDirectory());
    }

    public static void init(final String baseName, final boolean loadLicense, final CJDirectory directories) throws IOException {
        // A second call is a no-op once either properties chain holds something other than the
        // marker; after a failed load both are reset to the marker, so a later call tries again.
        if (isInited()) return;

        // The directories must be set before loading, because initHelper resolves the properties
        // and program data folders through CJProductDirectories.
        CJProductDirectories.init(directories);
        // Loading runs in the callback given to CJHelp; whatever object CJHelp passes to
        // setContext is cast to String and used as the preset for signature checks.
        CJHelp.initHelpContext(new CJHelp.Context() {
            public void setContext(Object context) {
                initHelper(baseName, loadLicense, (String)context);
            }
        });

        // initHelper swallows its own errors, so a missing or rejected license shows up here only
        // as the absence of license.signature.hash.
        if (loadLicense && !isLicenseLoaded())
            throw new IOException("License file does not exist or is corrupt.");
    }

    // Used in CJServer to pre-init DEFAULT product
    public static void initProduct(final Product product, final boolean loadLicense) throws IOException {
        // Returns early when securedPropertiesMap has any entry for this product, including the
        // marker.
        if (isInited(product)) return;

        // Uses the product's name as the base file name, e.g. Product.WEBSERVER loads
        // "webserver.properties" and "webserver-product.properties"; initHelper still stores its
        // result under Product.DEFAULT.
        CJHelp.initHelpContext(new CJHelp.Context() {
            public void setContext(Object context) {
                initHelper(product.getName(), loadLicense, (String)context);
            }
        });

        if (loadLicense && !isLicenseLoaded())
            throw new IOException("License file does not exist or is corrupt.");
    }

    /**
     * Checks a signed properties file against the named signature by loading it through the same
     * CJHelp callback path as init, using no defaults and keeping nothing; the local class records
     * in result whether loadPropertiesFile finished without an exception.
     */
    public static boolean verifySecuredPropertiesFile(final File file, final String signatureBaseName) {
        class MyHelpContext implements CJHelp.Context {
            boolean result;
            public void setContext(Object context) {
                try {
                    loadPropertiesFile(file.getParentFile(), file.getName(), null, signatureBaseName, (String)context);
                    result = true;
                } catch (Exception ex) {
                    result = false;
                }
            }
        }

        // The context object carries the result out of the callback, since setContext returns
        // nothing.
        MyHelpContext context = new MyHelpContext();
        CJHelp.initHelpContext(context);
        return context.result;
    }

    private static void initHelper(String baseName, boolean loadLicense, String preset) {
        // Starts from the DEFAULT entry so each signed file is layered on whatever is already
        // loaded there, normally the marker object.
        CJProperties secureProperties = securedPropertiesMap.get(Product.DEFAULT) ;
        if (secureProperties == null) {
            secureProperties = EMPTY_PROPERTIES;
        }

        try {
            //first load the base properties from properties folder
            File propertiesDir = (dirForTestLicense!=null) ? dirForTestLicense :  CJProductDirectories.getPropertiesDir();

            // loads baseName.properties if it exists
            properties = loadPropertiesFile(propertiesDir, baseName+".properties", properties, null, null);

            // loads family.properties, if exists, and family.signature
            secureProperties = loadPropertiesFile(propertiesDir, "family.properties", secureProperties, "family.signature", preset);

            // so we can get specific help info later
            familyProductName = secureProperties.getProperty("product.name");

            // loads baseName-product.properties, if exists, and specified product.signature
            secureProperties = loadPropertiesFile(propertiesDir, baseName+"-product.properties", secureProperties, "product.signature", preset);

            String license = getLicensePropertiesEnv();

            //use the license from the env variables if present,
            //otherwise load the license file from programdata (or license test dir if set)
            if(license != null && !license.isEmpty()){
                // The environment license replaces any license file, is checked against
                // license.signature and has the product layer as its defaults.
                secureProperties = loadPropertiesFromEnv(secureProperties ,license, "license.signature", preset);
            }else{
                if (loadLicense) {
                    // Normal location is a "licenses" folder under program data; a test directory,
                    // when set, takes its place.
                    File licensePropDir = (dirForTestLicense != null) ? dirForTestLicense : new File(CJProductDirectories.getProgramDataDir(), "licenses");
                    String file = "license.properties";
                    //if the files does not exist in licenses dir, then try props dir
                    if(!new File(licensePropDir, file).exists())
                        licensePropDir = propertiesDir;

                    secureProperties = loadPropertiesFile(licensePropDir, "license.properties", secureProperties, "license.signature", preset);
                }
            }


            // Stored before Feature.setProductFamily, since getFamily and getProduct read their
            // keys from this DEFAULT entry.
            securedPropertiesMap.put(Product.DEFAULT, secureProperties);
            // getFamily throws IllegalArgumentException when family.key is absent ("???" matches
            // no Family key), which the catch below handles like a load error.
            Feature.setProductFamily(getFamily(), getProduct(), secureProperties);
        } catch (IOException | IllegalArgumentException e) { // also an unknown family key (no licence)
            // swallow the exception, but reset the properties to empty
            properties = EMPTY_PROPERTIES;
            // Any failure drops all loaded layers, base and secured, back to the marker, so
            // isInited reports false and license checks see nothing loaded.
            secureProperties =  EMPTY_PROPERTIES;
            securedPropertiesMap.put(Product.DEFAULT, secureProperties);
        }
    }

    public static void setDirForTestLicense(@Nullable File dirForTestLicense) {
        // Must be called before init to take effect, since initHelper reads the field only while
        // loading.
        CJProduct.dirForTestLicense = dirForTestLicense;
    }

    /**
     * Reference comparisons against the marker object; true once either chain has been replaced by
     * a successful load.
     */
    public static boolean isInited() { return properties != EMPTY_PROPERTIES || securedPropertiesMap.get(Product.DEFAULT) != EMPTY_PROPERTIES; }

    /**
     * True for any mapped product, so Product.DEFAULT counts as inited from class load because of
     * the static seeding.
     */
    public static boolean isInited(Product product) { return securedPropertiesMap.get(product) != null; }

    // Developer-only:
    // Allows override of the license.owner.type, making 'developer'
    // true under any circumstance until system shutdown.
    public static void setDeveloper(boolean b) {
        // Stays in force until changed again; isDeveloper ORs this with the license owner type.
        isDeveloperOverrideEnabled = b;
    }

    public static  void setIsForceDeveloperIgnoreOverride(boolean b) {
        isForceDeveloperIgnoreOverride = b;
    }

    public static int getServerRevision() { return CJServerRevision.getServerRevision(); }

    public static String getEnabledFeatures(String iso639_3LangCode) {
    	// Produces a sorted, localized, comma separated list of the enabled feature keys, or the
    	// localized "None" when the property is empty.
    	return translateAndSortPropList(iso639_3LangCode, "product.config.features_enabled");
    }

    public static String getAvailableFeatures(String iso639_3LangCode) {
    	return translateAndSortPropList(iso639_3LangCode, "product.config.features_available");
    }

    public static int getMaxHWDevices() { return Feature.MaxHWDevice.intValue(); }

    public static int getPointLimit() { return Feature.PointLimit.intValue(); }

    // Family key, see Family
    public static String getFamilyKey() { return getSecuredProperty("family.key", "???"); }

    public static CJProduct.Family getFamily(){
    	// Throws IllegalArgumentException for a key no Family constant has, including the "???"
    	// default.
    	return CJProduct.Family.valueOfKey((getFamilyKey())) ;
    }


    public static String getDistName() { return getSecuredProperty("product.name", "???"); }

    public static String getDistProductName() { return getDistName() + " " + getName(); }

    public static String getDistProductNameWithVer() { return getDistName() + " " + getName() + " " + getVersion(); }


	/**
	 * Returns the family product name. For the OEMCTRL family only the
	 * first word of the name is returned.
	 */
	public static  String getFamilyProductName() {
		// Shortening happens only for the OEMCTRL family key; e.g. "Alpha Beta" becomes "Alpha",
		// while a name starting with a space or having none is returned whole because index must
		// be above 0.
		if (familyProductName != null && Family.OEMCTRL.getKey().equals(getFamilyKey())) {
			int index = familyProductName.indexOf(" ");
			if (index > 0) {
				return familyProductName.substring(0, index);
			}
		}
		return familyProductName;
	}

    public static String getDistInstallPair() {
        return getSecuredProperty("family.dist", "???") + ":" + getSecuredProperty("family.inst", "???");
    }

    // Current product key, see Product
    public static String getKey() { return getSecuredProperty("product.key", "???"); }

    /**
     * With no product.key loaded, "???" maps to NOT_FEATURE_DEPENDENT rather than throwing; any
     * other unknown key throws IllegalArgumentException.
     */
    public static Product getProduct() { return CJProduct.Product.valueOfKey(getKey()); }

    // Current product name, eg AppLoader, BACview, ViewBuilder, etc
    public static String getName() { return getSecuredProperty("product.productName", "???"); }

    public static String getNameWithVersion() { return getName() + " " + getVersion(); }

    public static String getVersion() { return getSecuredProperty("product.version", "???"); }

    public static String getBuildVersion() { return getSecuredProperty("product.build", "???"); }

    public static String getBuildDescription() {return getSecuredProperty("product.build.desc", "???");}

    public static String getBuildMilestone() {return getSecuredProperty("product.build.milestone", "???");}

    public static String getCopyright() { return getSecuredProperty("product.copyright", "???"); }

    public static String getVendorName(String iso639_3LangCode) { return getSecuredProperty("product.vendor.name", "???", iso639_3LangCode); }

    public static String getVendorEnterprise() { return getSecuredProperty("product.vendor.enterprise", "1.3.6.1.4.1.7061"); }

    public static String getVendorKey() { return getSecuredProperty("product.vendor.key", ""); }

    /**
     * Reads the DEFAULT entry's integer value, using 24 when the key is absent.
     */
    public static int getVendorId() { return securedPropertiesMap.get(Product.DEFAULT).getIntProperty("product.vendor.identifier", 24);  }

    /** Get a list of supported JNI channels. */
    public static List<String> getSupportedChannels() { return getSecuredProperties("product.supported.channels", getVendorKey()); }

    /** Get a list of supported model vendors. */
    public static List<String> getSupportedModelVendors() { return getSecuredProperties("product.supported.model_vendors", getVendorKey()); }

    public static boolean isOemClassification13Hack() { return getSecuredProperty("license.override13", "false").equals("true"); }

    /**
     * Each license flag below is an exact, case sensitive string comparison against the secured
     * chain, so a missing key gives false.
     */
    public static boolean isRegistered() { return getSecuredProperty("license.state", "").equals("registered"); }

    public static boolean isEndUser() { return getSecuredProperty("license.owner.type", "").equals("enduser"); }

    /**
     * The setDeveloper override makes this true whatever the license says.
     */
    public static boolean isDeveloper() { return getSecuredProperty("license.owner.type", "").equals("developer") || isDeveloperOverrideEnabled; }

    public static boolean isDriverDeveloper() { return getSecuredProperty("license.driverdeveloper","false").equals("true"); }

    /**
     * Unlike isDeveloper, this ignores setDeveloper and honours only the forced flag.
     */
    public static boolean isDeveloperIgnoreOverride() { return getSecuredProperty("license.owner.type", "").equals("developer") || isForceDeveloperIgnoreOverride; }

    public static boolean isDealer() { return getSecuredProperty("license.owner.type", "").equals("dealer"); }

    public static boolean isOEM() { return getSecuredProperty("license.owner.type", "").equals("oem"); }

    /**
     * The license layer's hash property is the sole marker of a loaded license; it is absent when
     * no license was found or loading failed.
     */
    public static boolean isLicenseLoaded() { return getSecuredProperty("license.signature.hash", null) != null; }

    // Returns the id string for the current permissions.
    public static String getPermissionsId() { return getSecuredProperty("license.permissions.id"); }

    public static String getSerialNumber() { return getSecuredProperty("license.serialnumber", "???"); }

    public static String getIssueNumber() { return getSecuredProperty("license.issuenumber", "???"); }

    public static String getLicenseClassification() { return getSecuredProperty("license.classifications", "???"); }

    public static Date getExpirationDate() { return CJProductShared.getExpirationDate(); }

    /**
     * Falls back to the current date when the license has no parsable issue date.
     */
    public static Date getIssueDate(){ return getLicenseIssueDate(); }

    /**
     * The language variants below try the requested language, then the system locale, then the
     * plain key, as getSecuredProperty with a language code does.
     */
    public static String getOwnerName(String iso639_3LangCode) { return getSecuredProperty("license.owner.name", "???", iso639_3LangCode); }

    public static String getOwnerAffiliation(String iso639_3LangCode) { return getSecuredProperty("license.owner.affiliation", "", iso639_3LangCode); }

    public static String getOwnerAddress1(String iso639_3LangCode) { return getSecuredProperty("license.owner.address.1", "", iso639_3LangCode); }

    public static String getOwnerAddress2(String iso639_3LangCode) { return getSecuredProperty("license.owner.address.2", "", iso639_3LangCode); }

    public static String getOwnerAddress3(String iso639_3LangCode) { return getSecuredProperty("license.owner.address.3", "", iso639_3LangCode); }

    public static String getLocationName(String iso639_3LangCode) { return getSecuredProperty("license.location.name", "???", iso639_3LangCode); }

    public static String getLocationAddress1(String iso639_3LangCode) { return getSecuredProperty("license.location.address.1", "", iso639_3LangCode); }

    public static String getLocationAddress2(String iso639_3LangCode) { return getSecuredProperty("license.location.address.2", "", iso639_3LangCode); }

    public static String getLocationAddress3(String iso639_3LangCode) { return getSecuredProperty("license.location.address.3", "", iso639_3LangCode); }

    public static String getInstallerName(String iso639_3LangCode) { return getSecuredProperty("license.installer.name", "???", iso639_3LangCode); }

    public static String getInstallerAddress1(String iso639_3LangCode) { return getSecuredProperty("license.installer.address.1", "", iso639_3LangCode); }

    public static String getInstallerAddress2(String iso639_3LangCode) { return getSecuredProperty("license.installer.address.2", "", iso639_3LangCode); }

    public static String getInstallerAddress3(String iso639_3LangCode) { return getSecuredProperty("license.installer.address.3", "", iso639_3LangCode); }

    public static String getSupportName(String iso639_3LangCode) { return getSecuredProperty("license.support.name", "???", iso639_3LangCode); }

    public static String getSupportAddress1(String iso639_3LangCode) { return getSecuredProperty("license.support.address.1", "", iso639_3LangCode); }

    public static String getSupportAddress2(String iso639_3LangCode) { return getSecuredProperty("license.support.address.2", "", iso639_3LangCode); }

    public static String getSupportAddress3(String iso639_3LangCode) { return getSecuredProperty("license.support.address.3", "", iso639_3LangCode); }

    public static String getRegistrationName(String iso639_3LangCode) { return getSecuredProperty("license.registration.name", "???", iso639_3LangCode); }

    public static String getRegistrationPhone() { return getSecuredProperty("license.registration.phone", ""); }

    public static String getRegistrationEmail() { return getSecuredProperty("license.registration.email", ""); }

    public static boolean doesBACnetProtocol() { return Feature.BACnetProtocol.isSupported(); }

    public static boolean doesCMnetProtocol() { return Feature.CMnetProtocol.isSupported(); }

    public static boolean doesCcnProtocol() { return Feature.CcnProtocol.isSupported(); }

    public static boolean doesBACnetEvents() { return Feature.BACnetEvents.isSupported(); }

    public static boolean doesCMnetEvents() { return Feature.CMnetEvents.isSupported(); }

    public static boolean doesDriverBasedProtocolMapping() { return Feature.DriverBasedProtocolMapping.isSupported(); }

    public static boolean doesPreserveControlPrograms() { return Feature.PreserveControlPrograms.isSupported(); }

    public static boolean doesAlcIcons() { return Feature.AlcIcons.isSupported(); }

    public static boolean doesCrIcons() { return Feature.CrIcons.isSupported(); }

    public static boolean doesRemoteShutdown() { return Feature.RemoteShutdown.isSupported(); }

    public static boolean doesShowPointLimits() { return Feature.ShowPointLimits.isSupported(); }

    public static boolean doesRestrictInputDuringDownload() { return Feature.RestrictInputDuringDownload.isSupported(); }

    public static boolean doesLiveGFB() { return Feature.LiveGFB.isSupported(); }

    public static boolean doesHierSchedules() { return Feature.HierSchedules.isSupported(); }

    public static boolean doesHierServers() { return Feature.HierServers.isSupported(); }

    public static boolean doesSourceTrees() { return Feature.SourceTrees.isSupported(); }

    public static boolean doesALCAirflowTool() { return Feature.ALCAirflowTool.isSupported(); }

    public static boolean doesALCPhysicalIO() { return Feature.ALCPhysicalIO.isSupported(); }

    public static boolean doesALCLocks() { return Feature.ALCLocks.isSupported(); }

    public static boolean doesAlarmStoreForward() { return Feature.AlarmStoreForward.isSupported(); }

    public static boolean doesAlarmPrefixDetail() { return Feature.AlarmPrefixDetail.isSupported(); }

    public static boolean doesModuleVisibleTrending() { return Feature.ModuleVisibleTrending.isSupported(); }

    public static boolean doesDemandControl() { return Feature.DemandControl.isSupported(); }

    public static boolean doesOptionsDialog() { return Feature.OptionsDialog.isSupported(); }

    public static boolean doesConfigOptionsDialog() { return Feature.ConfigOptionsDialog.isSupported(); }

    public static boolean doesShowOtherAppsFacet() { return Feature.ShowOtherAppsFacet.isSupported(); }

    public static boolean hasOperators() { return Feature.Operators.isSupported(); }

    public static boolean doesLifeSciences() { return Feature.LifeSciences.isSupported(); }

    public static boolean doesLocalAccessListening() { return Feature.LocalAccessListening.isSupported(); }

    public static boolean doesGlobalModify() { return Feature.GlobalModify.isSupported(); }

    public static boolean doesFindMicroblock() { return Feature.FindMicroblock.isSupported(); }

    public static boolean doesLimitAlarms() { return Feature.LimitAlarms.isSupported(); }

    /**
     * Backed by Feature.PointCounting, not a feature named after elements.
     */
    public static boolean doesCheckElements() { return Feature.PointCounting.isSupported(); }

    /**
     * Backed by Feature.DeviceCounting.
     */
    public static boolean doesNagWhenDeviceLimitExceeded() { return Feature.DeviceCounting.isSupported(); }

    public static boolean doesGeoTree() { return Feature.GeoTree.isSupported(); }

    public static boolean doesNetTree() { return Feature.NetTree.isSupported(); }

    public static boolean doesGroupTree() { return Feature.GroupTree.isSupported(); }

    public static boolean doesConfigTree() { return Feature.ConfigTree.isSupported(); }
  
    public static boolean doesDiscoveryTreeNames() { return Feature.DiscoveryTreeNames.isSupported(); }

    public static boolean doesMultiplePrivilegeSets(){ return Feature.MultiplePrivilegeSets.isSupported(); }

    public static boolean doesMultipleScheduleCategories(){ return Feature.MultipleScheduleCategories.isSupported(); }

    public static boolean doesDeleteControlDevice(){ return Feature.DeleteControlDevice.isSupported(); }

    public static boolean doesSingleViewAssignment(){ return Feature.SingleViewAssignment.isSupported(); }

    public static boolean doesExportCredentials() { return Feature.ExportCredentials.isSupported(); }

    public static boolean doesRightMenu() { return Feature.RightMenu.isSupported(); }

    public static boolean doesAutoLogin() { return Feature.AutoLogin.isSupported(); }

    public static boolean doesAutoLogout() { return Feature.AutoLogout.isSupported(); }

    public static boolean doesSystemStartup() { return Feature.SystemStartup.isSupported(); }

    public static boolean doesAuditLogConfig() { return Feature.AuditLogConfig.isSupported(); }

    public static boolean doesShowLicenseInfo() { return Feature.ShowLicenseInfo.isSupported(); }

    public static boolean doesShowEULA() { return Feature.ShowEULA.isSupported(); }

    public static boolean doesLimitLogs() { return Feature.LimitLogs.isSupported(); }

    public static boolean doesMarqueeFiles() { return Feature.MarqueeFiles.isSupported(); }

    public static boolean doesViewAssignment() { return Feature.ViewAssignment.isSupported(); }

    public static boolean doesLogicFileAssignment() { return Feature.LogicFileAssignment.isSupported(); }

    public static boolean doesLogicFileUpDownload() { return Feature.LogicFileUpDownload.isSupported(); }

    public static boolean doesLvl5ViewFileUpDownload() { return Feature.Lvl5ViewFileUpDownload.isSupported(); }

    public static boolean doesReferenceNameEditing() { return Feature.ReferenceNameEditing.isSupported(); }

    public static boolean doesShowNextRefreshSubscription() { return Feature.ShowNextRefreshSubscription.isSupported(); }

    public static boolean doesShowTestOption() { return Feature.ShowTestOption.isSupported(); }

    public static boolean doesAddEquipment() { return Feature.AddEquipment.isSupported(); }

    public static boolean doesAutoExpandDevices() { return Feature.AutoExpandDevices.isSupported(); }

    public static boolean doesAlarms() { return Feature.Alarms.isSupported(); }

    public static boolean doesTools() { return Feature.Tools.isSupported(); }

    public static boolean hasInstallerReportPrivileges() { return Feature.InstallerReportPrivileges.isSupported(); }

    public static boolean doesAdvReporting() { return Feature.AdvReporting.isSupported(); }

    public static boolean allowsDevice(String vendor, String deviceExp) {
        return isDeviceAllowed(vendor, deviceExp) && !isDeviceExcluded(vendor, deviceExp);
    }

    private static boolean isDeviceExcluded(String vendor, String deviceExp) {
        // Substring match on the whole Devices string, not a parsed list.
        return Feature.Devices.strValue().contains("!" + vendor + "/" + deviceExp);
    }

    private static boolean isDeviceAllowed(String vendor, String deviceExp) {
        return Feature.Devices.strValue().contains(vendor + "/*") || Feature.Devices.strValue().contains(vendor + "/" + deviceExp);
    }

    /** Gets whether this product should perform automatic Field Devices registration tasks. */
    public static boolean doesAutoFDRegistration() { return Feature.AutoConfigFD.isSupported(); }

    public static boolean doesUploadSchedules() { return Feature.UploadSchedules.isSupported(); }
    
    public static boolean doesAutoTimesyncs() { return Feature.AutoTimeSyncs.isSupported(); }

    public static boolean doesInstanceOverrides() { return Feature.InstanceOverrides.isSupported(); }

    public static boolean supportsOS(String os) {
        // The OS name is lowercased before the substring search, e.g. "Linux" looks for "linux",
        // so the Platforms value matches only if written in lowercase.
        return Feature.Platforms.strValue().indexOf(os.toLowerCase()) != -1;
    }

    public static String getProperty(String name) {
        // The getters and setters through setProperties act on the unsigned base chain, not the
        // secured one.
        return properties.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public static short getShortProperty(String name, short defaultValue) {
        return properties.getShortProperty(name, defaultValue);
    }

    public static int getIntProperty(String name) {
        return properties.getIntProperty(name);
    }

    public static int getIntProperty(String name, int defaultValue) {
        return properties.getIntProperty(name, defaultValue);
    }

    public static long getLongProperty(String name) {
        return properties.getLongProperty(name);
    }

    public static long getLongProperty(String name, long defaultValue) {
        return properties.getLongProperty(name, defaultValue);
    }

    public static long getLongProperty(String name, Long defaultValue, long enforcedMinValue) {
        return properties.getLongProperty(name, defaultValue, enforcedMinValue);
    }

    public static float getFloatProperty(String name) {
        return properties.getFloatProperty(name);
    }

    public static float getFloatProperty(String name, float defaultValue) { return properties.getFloatProperty(name, defaultValue); }

    public static boolean getBooleanProperty(String name) { return properties.getBooleanProperty(name); }

    public static boolean getBooleanProperty(String name, boolean defaultValue) { return properties.getBooleanProperty(name, defaultValue); }

    /**
     * Changes only the top layer in memory; nothing is written back to a file.
     */
    public static void setProperty(String name, String value) { properties.setProperty(name, value); }

    public static CJProperties getProperties() { return properties; }

    /**
     * Replacing this with a new object also changes isInited, which compares it against the
     * marker.
     */
    public static void setProperties(CJProperties newProps) { properties = newProps; }

    public static String getSecuredProperty(String name) {
        // Every no-Product secured getter reads the DEFAULT entry, which is never absent because
        // it is seeded in the static block and only ever overwritten.
        return securedPropertiesMap.get(Product.DEFAULT).getProperty(name);
    }

    public static String getSecuredProperty(String name, String defaultValue) {
        return securedPropertiesMap.get(Product.DEFAULT).getProperty(name, defaultValue);
    }

    public static int getSecuredIntProperty(String name) {
        return securedPropertiesMap.get(Product.DEFAULT).getIntProperty(name);
    }

    public static int getSecuredIntProperty(String name, int defaultValue) {
        return securedPropertiesMap.get(Product.DEFAULT).getIntProperty(name, defaultValue);
    }

    public static long getSecuredLongProperty(String name) {
        return securedPropertiesMap.get(Product.DEFAULT).getLongProperty(name);
    }

    public static long getSecuredLongProperty(String name, long defaultValue) {
        return securedPropertiesMap.get(Product.DEFAULT).getLongProperty(name, defaultValue);
    }

    public static float getSecuredFloatProperty(String name) {
        return securedPropertiesMap.get(Product.DEFAULT).getFloatProperty(name);
    }

    public static float getSecuredFloatProperty(String name, float defaultValue) { return securedPropertiesMap.get(Product.DEFAULT).getFloatProperty(name, defaultValue); }

    public static boolean getSecuredBooleanProperty(String name) { return securedPropertiesMap.get(Product.DEFAULT).getBooleanProperty(name); }

    public static boolean getSecuredBooleanProperty(String name, boolean defaultValue) { return securedPropertiesMap.get(Product.DEFAULT).getBooleanProperty(name, defaultValue); }

    public static String getSecuredProperty(Product product, String name) {
        // Each per-product getter resolves the product's properties first, falling back to DEFAULT
        // when the product has none or only the marker.
        return resolveSecuredProperties(product).getProperty(name);
    }

    public static String getSecuredProperty(Product product, String name, String defaultValue) {
        return resolveSecuredProperties(product).getProperty(name, defaultValue);
    }

    public static int getSecuredIntProperty(Product product, String name) {
        return resolveSecuredProperties(product).getIntProperty(name);
    }

    public static int getSecuredIntProperty(Product product, String name, int defaultValue) {
        return resolveSecuredProperties(product).getIntProperty(name, defaultValue);
    }

    public static long getSecuredLongProperty(Product product, String name) {
        return resolveSecuredProperties(product).getLongProperty(name);
    }

    public static long getSecuredLongProperty(Product product, String name, long defaultValue) {
        return resolveSecuredProperties(product).getLongProperty(name, defaultValue);
    }

    public static float getSecuredFloatProperty(Product product, String name) {
        return resolveSecuredProperties(product).getFloatProperty(name);
    }

    public static float getSecuredFloatProperty(Product product, String name, float defaultValue) { return resolveSecuredProperties(product).getFloatProperty(name, defaultValue); }

    public static boolean getSecuredBooleanProperty(Product product, String name) { return resolveSecuredProperties(product).getBooleanProperty(name); }

    public static boolean getSecuredBooleanProperty(Product product, String name, boolean defaultValue) { return resolveSecuredProperties(product).getBooleanProperty(name, defaultValue); }

    /**
     * Returns the license issue date, read from either "license.issueDate" or "license.issuedate".
     * Falls back to today if the date is missing or invalid.
     */
    private static Date getLicenseIssueDate() {

        // Expects month/day/four-digit-year text.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        Date issueDate = null;
        try {
            String issueDateStr = getSecuredProperty("license.issueDate", "");
            // Tries the camel case key first, then the all lowercase spelling; an empty string
            // from both makes parse throw ParseException.
            if (issueDateStr.isBlank()) {
                issueDateStr = getSecuredProperty("license.issuedate", "");
            }
            issueDate = sdf.parse(issueDateStr);
        } catch (ParseException e) {
            // The missing date is logged as a fault and the current date used, so callers always
            // get a non-null Date.
            CJProduct.logFault("license.issueDate is missing/invalid - using 'today'");
            issueDate = new Date();
        }
        return issueDate;
    }

    private static CJProperties resolveSecuredProperties(Product product) {
        CJProperties properties = securedPropertiesMap.get(product);
        // The marker counts as absent so a product without its own signed data answers from the
        // DEFAULT chain.
        if (properties == null || properties == EMPTY_PROPERTIES) {
            properties = securedPropertiesMap.get(Product.DEFAULT);
        }
        return properties;
    }

    /*
     * This call will only return a copy of the current secured properties.
     */
    public static CJProperties getSecurePropertiesCopy() {
        // Copies the whole DEFAULT chain, so changes to the result do not touch the live secured
        // properties.
        return (CJProperties)getPropertiesCopy(securedPropertiesMap.get(Product.DEFAULT));
    }

    public static Properties getPropertiesCopy(Properties source) {
        if (source == null) {
            return null;
        }
        Properties resultProps;
        if (source instanceof CJProperties) {
            CJProperties cjSource = (CJProperties) source;

            // The defaults chain is copied layer by layer from the bottom up, each CJProperties
            // becoming the defaults of the copy above it.
            Properties defProps = getPropertiesCopy(cjSource.getDefaults());   // recursive magic!

            CJProperties cjProps = new CJProperties(defProps);

            // The source file is kept on each copied layer, so findProperties-style lookups by
            // file still work on a copy.
            cjProps.setSourceFile(cjSource.getSourceFile());

            resultProps = cjProps;
        } else {
            // A plain Properties layer, such as the system properties at the bottom of the marker,
            // is copied as its own entries only and ends the recursion.
            resultProps = new Properties();
        }
        // putAll copies only this layer's own entries; inherited values come through the copied
        // defaults set above.
        resultProps.putAll(source);
        return resultProps;
    }

    /**
     * Sets a property on the loaded properties that came from the given file, if any.
     * @param fileName    the anticipated name, includes ext .properties
     */
    public static void setPropertyForFile(String fileName, String propertyName, String propertyValue){
        // The name is resolved against the properties directory and compared with each layer's
        // recorded source file.
        File fileToFind = new File(CJProductDirectories.getPropertiesDir(), fileName);
        CJProperties props = findProperties(fileToFind);
        // When no layer came from that file nothing changes.
        if(props != null)
            props.setProperty(propertyName, propertyValue);
    }

    private static CJProperties findProperties(File fileToFind) {
        // Walks only the unsigned base chain, starting at its top layer.
        CJProperties p = getProperties();
        File f = p.getSourceFile();
        while(!fileToFind.equals(f)){
            Properties defProps = p.getDefaults();
            // The walk stops with null at the first layer whose defaults are missing or not a
            // CJProperties, such as the system properties.
            if(defProps != null && defProps instanceof CJProperties) {
                p = (CJProperties)defProps;
            } else{
                return null;
            }
            f = p.getSourceFile();
        }
        // A layer with no source file cannot be the match unless fileToFind itself were null.
        if(f != null){
            return p;
        }
        return null;
    }

    public enum Family {
        IVU_PLUS("PV"),     // i^2vue Plus
        IVU_PRO("IV"),      // i^2vue Professional
        IVU_FIELDASSISTANT("FA"),
        OEMCTRL("OE"),
        WEBCTRL("WC"),      // WebCTRL family and derivatives
        SITESCAN("SS"),
        APPLOADER("AP"),
        IVU_FDT("ID"),
        OEM_FDT("OD"),
        EIKON_FOR_EDUCATORS("EE"),
        TREND_CONVERSION_UTIL("TC");

        String key;

        Family(String key) { this.key = key; }

        public String getKey() { return key; }
        /**
         * Linear search over the constants by two-letter key; an unknown key, including "???",
         * throws IllegalArgumentException.
         */
        public static Family valueOfKey(String value) {
            for (Family f : values()) {
                if (f.key.equals(value)) {
                    return f;
                }
            }
            throw new IllegalArgumentException(
                    "No enum const class "
                            + Family.class
                            + " with key of "
                            + value);

        }
    }

    public enum Product {
        /**
         * DEFAULT is the securedPropertiesMap key that every no-Product secured getter reads.
         */
        DEFAULT("DEFAULT", "default"),
        APPLOADER("AL", APP_LOADER),
        ALARM_POPUP("AN", POPUP),
        VIEWBUILDER("VB", CJProduct.VIEWBUILDER),
        BACVIEW("BV", CJProduct.BACVIEW),
        LOGICBUILDER("LB", CJProduct.LOGICBUILDER),
        EQUIPMENTBUILDER("EB", "equipmentbuilder"),
        FACTORYDOWNLOADTOOL("FD", "factorydonwloadtool"),
        TESTNBALANCE("TB", "test&balance"),
        FIELDASSISTANT("FA", CJProduct.FIELDASSISTANT),
        WEBSERVER("WS", CJProduct.WEBSERVER),
        SERVER("SV", CJProduct.SERVER),
        CORE("CR", CJProduct.CORE),
        /**
         * Its key "???" equals the default getKey returns when no product.key is loaded, so
         * getProduct maps that case here instead of throwing.
         */
        NOT_FEATURE_DEPENDENT("???", "none");

        String key;
        String name;

        Product(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() { return key; }
        public String getName() { return name; }

        /**
         * Same linear key search as Family.valueOfKey, throwing IllegalArgumentException for an
         * unmatched key.
         */
        public static Product valueOfKey(String value) {
            for (Product f : values()) {
                if (f.key.equals(value)) {
                    return f;
                }
            }
            throw new IllegalArgumentException(
                    "No enum const class "
                            + Product.class
                            + " with key of "
                            + value);

        }
    }

    public static boolean isAOpen() {
        // The feature flag is tested first, so the OS and marker file checks run only for products
        // with Embedding enabled.
        return Feature.Embedding.isSupported() && isOsLinux() && new File(CJProductDirectories.getBaseDir(), "aopen.marker").exists();
    }

    /** True when the running product is the field assistant (product name "fieldassistant"). */
    public static boolean isFieldAssistant() {
        // Compares the current product's name, case insensitively, with the FIELDASSISTANT system
        // id.
        return FIELDASSISTANT.equalsIgnoreCase(getProduct().getName());
    }

    /** True when the signed product properties mark the product as a cloud product ("product.cloud=true"). */
    public static boolean isCloudProduct() {
        return getSecuredProperty("product.cloud", "false").equals("true");
    }

    /** The licensed REST feature groups, comma separated ("*" for all), from the signed product properties ("product.config.rest_features"); empty if none. */
    public static String getRestFeatures() {
        return getSecuredProperty("product.config.rest_features", "");
    }

    /** True when the signed product properties mark the product as an appliance ("product.appliance=true"). */
    public static boolean isApplianceProduct() {
        return getSecuredProperty("product.appliance", "false").equals("true");
    }


    /** Get the optional url for the customer-defined privacy notice */
    public static Optional<String> getPrivacyNoticeUrl() {
        // Check env var
        String envUrl = System.getenv("PRIVACY_NOTICE_URL");
        // The environment variable wins over the property, even if set to an empty string.
        if (envUrl != null) {
            return Optional.of(envUrl);
        }
        // Check props
        String customUrl = CJProduct.getProperty("privacy_notice_url");
        // Read from the unsigned base chain, so a value in the base properties file or the system
        // properties applies.
        if (customUrl != null) {
            return Optional.of(customUrl);
        }
        return Optional.empty();
    }

    /**
     * Returns true if cloud feature is set via manifest props, or container
     * props exist in either of our 2 data dir locations.
     */
    public static boolean isCloudEnvironment() {
        // A licensed Containerized feature alone is enough; otherwise a Linux host needs
        // container.properties in the fixed data path or under program data.
        if (Feature.Containerized.isSupported()) return true;

        return isOsLinux() &&
                (new File("/data/bas/programdata/properties", "container.properties").exists() ||
                new File(CJProductDirectories.getProgramDataDir()+"/properties", "container.properties").exists());
    }

    private static String translateAndSortPropList(String iso639_3LangCode, String property) {
    	// Reads from the secured chain; blank or whitespace-only values give the localized "None"
    	// from the StaticText resource.
    	String propVal = CJProduct.getSecuredProperty(property, "");
    	if (propVal.trim().length() == 0) {
    		PropertyResource staticPr = new PropertyResource(
    				LanguageManager.createLocaleFromString(iso639_3LangCode), "StaticText");
    		return staticPr.lookup("None");
    	} else {
    		PropertyResource pr = new PropertyResource(LanguageManager.createLocaleFromString(iso639_3LangCode), "main");
    		// Arrays.asList gives a fixed-size list backed by the array, which can still be sorted
    		// in place.
    		List<String> parts = Arrays.asList(propVal.split(","));// these features can't contain commas
    		String translatedFeatures = "";
    		// Sorting uses the raw pieces before trimming, so the output follows the order of the
    		// keys, not of their translations. E.g. "b,a" yields the translation of "a", then ",
    		// ", then that of "b".
    		Collections.sort(parts);
    		for (int i = 0; i < parts.size(); ++i) {
    			if (i != 0) {
    				translatedFeatures = translatedFeatures + ", ";
    			}
    			String part = parts.get(i).trim();
    			translatedFeatures = translatedFeatures + pr.lookup(part);
    		}
    		return translatedFeatures;
    	}
    }

    public static List<String> getSecuredProperties(String name, String defaultValue) {
        // Wrapped in an ArrayList so callers get a list they can add to or remove from.
        return new ArrayList<String>(Arrays.asList(getSecuredProperty(name, defaultValue).split(",")));
    }


    /**
     * Checks to see if the current platform is a supported one.
     * @throws CJException if the platform isn't supported.
     */
    public static void verifySupportedOS() throws CJException {
        // Passes when the OS is listed or the license owner is a developer or the forced flag is
        // set; setDeveloper does not bypass this check.
        if(!(supportsOS(getOS()) || isDeveloperIgnoreOverride()))
            throw new CJException("Product does not support this platform.  Current platform is "+getOS()+", but supported platform(s) are "+getSecuredProperty("product.config.platforms","<none>"));
    }

    /**
     * Verifies that all timed components of the license has not expired.
     * @throws CJException thrown if license has expired
     */
    public static void verifyLicense() throws CJException {
        // Checks the DEFAULT chain against itself.
        verifyLicense(securedPropertiesMap.get(CJProduct.Product.DEFAULT));
    }

    /**
     * Verifies that all timed components of the passed license has not expired.
     * @throws CJException thrown if any part of license has expired
     */
    public static void verifyLicense(CJProperties license) throws CJException {
        // Without a loaded license there is nothing timed to check, so this returns quietly.
        if(!isLicenseLoaded())
            return;

        try {
            // Any failure from the shared check, whatever its type, is rethrown as a CJException
            // carrying only the message.
            CJProductShared.verifyLicense(securedPropertiesMap.get(CJProduct.Product.DEFAULT), license, CJServerRevision.getServerRevision());
        }catch(Exception ex){
            throw new CJException(ex.getMessage());
        }
    }

    private static CJProperties loadPropertiesFile(File location, String fileName, CJProperties defaults, String signatureBaseName, String preset) throws IOException {
        // An absolute fileName, such as one given in a "default" property, ignores location.
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(location, fileName);
        }
        if (!file.exists()) {
            // A missing file is not an error: the caller's defaults, possibly null, come back
            // unchanged.
            return defaults;
        }

        CJProperties properties = new CJProperties(defaults);

        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            if (signatureBaseName == null) {
                properties.load(inputStream);
            }
            else {
                // The signed load takes the signature base name and the preset from CJHelp; with
                // no signature name the file is read as plain properties.
                properties.load(inputStream, signatureBaseName, preset);
            }

            // Recorded so setPropertyForFile and findProperties can later locate this layer by
            // file.
            properties.setSourceFile(file);
            String defaultFileName = properties.getProperty("default");
            // A "default" entry names another file to use beneath this one. It is removed so it
            // does not show up as a setting, and loaded unsigned over the same defaults, giving
            // this file, then the named file, then the original defaults; a file naming itself is
            // ignored.
            if (defaultFileName != null && !defaultFileName.equals(fileName)) {
                properties.remove("default");
                properties.setDefaults(loadPropertiesFile(location, defaultFileName, defaults, null, null));
            }
        } catch (Exception e) {
            // Any failure, including a signature rejection, becomes an IOException naming the
            // file's absolute path.
            throw new IOException("Error loading properties file \"" + file.getAbsolutePath() + "\": " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return properties;
    }

    /** Returns the license properties from two env vars, joined together in number order.
     * The result is expected to be base 64 encoded property data.
     */
    private static String getLicensePropertiesEnv() {

        String fullEnvVariable = "";

        if( System.getenv(LICENSE_PROPERTIES_1) != null &&  !NONE.equals(System.getenv(LICENSE_PROPERTIES_1)) ){
            fullEnvVariable = System.getenv(LICENSE_PROPERTIES_1);
        }
        if( System.getenv(LICENSE_PROPERTIES_2) != null &&  !NONE.equals(System.getenv(LICENSE_PROPERTIES_2)) ){
            fullEnvVariable = fullEnvVariable + System.getenv(LICENSE_PROPERTIES_2);
        }

        return fullEnvVariable;
    }


    /** Loads the product properties from a string in memory, the license properties.
     * This expects that the properties from the string are base 64 encoded property data.
     */
    private static CJProperties loadPropertiesFromEnv(CJProperties defaults, @NotNull String encodedLicenseStr, String signatureBaseName, String preset) throws IOException {

        CJProperties properties = new CJProperties(defaults);
        InputStream inputStream = null;

        try {

            // Uses the basic base 64 decoder; malformed text throws IllegalArgumentException,
            // which the catch turns into an IOException so initHelper resets to the marker.
            byte[] decodedBytes = Base64.getDecoder().decode(encodedLicenseStr);

            inputStream = new ByteArrayInputStream(decodedBytes);

            if (signatureBaseName == null) {
                properties.load(inputStream);
            }
            else {
                properties.load(inputStream, signatureBaseName, preset);
            }
        } catch (Exception e) {
            throw new IOException("Error loading license properties from env variable(s): " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        // No source file is recorded for an environment license, so findProperties can never match
        // this layer.
        return properties;
    }

    private static String getSecuredProperty(String name, String defaultValue, String iso639_3LangCode) {
        // Looks up "name_code" first, e.g. "license.owner.name_fra", then "name_" plus the system
        // locale such as "license.owner.name_en_US", then the plain name. A value equal to the
        // default is treated as missing at each step.
        String propText = getSecuredProperty(name + "_" + iso639_3LangCode, defaultValue);
        if (propText.equals(defaultValue)) {
            String sysLang = LanguageManager.getSystemLocale().toString();
            propText = getSecuredProperty(name + "_" + sysLang, defaultValue);
            if (propText.equals(defaultValue)) {
                propText = getSecuredProperty(name, defaultValue);
            }
        }
        return propText;
    }

    /**
     * Protected and empty: all state and behaviour here are static.
     */
    protected CJProduct() {}
    /**
     * Provides whether an optional system feature is enabled (or disabled).
     *
     * @param name The name of the feature to check
     * @return True iff the feature is supported under this license
     * @throws CJParameterException if name does not correspond to a feature
     */
    public static boolean hasFeature(String name) throws CJParameterException {
        try {
            // The name must exactly match a public no-argument method of this class, e.g.
            // "doesAlarms"; the reflected Method is cached, while failed lookups are not and are
            // retried on each call.
            Method method = featureMap.get(name);
            if (method == null) method = addFeature(name);
            // Invoked with a null receiver, so only static methods apply, and the result is
            // unboxed from Boolean.
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (NoSuchMethodException e) {
            throw new CJParameterException("Unknown feature requested, '"+name+"'");
        } catch (IllegalAccessException e) {
            throw new CJParameterException("Bad feature requested (security problem), '"+name+"'");
        } catch (InvocationTargetException e) {
            throw new CJParameterException("Bad feature requested (wrong type), '"+name+"'");
        }
    }

    private static Method addFeature(String name) throws NoSuchMethodException {
        // getMethod throws NoSuchMethodException for an unknown name before anything is cached.
        Method method = CJProduct.class.getMethod(name);
        featureMap.put(name, method);
        return method;
    }



    public static boolean doesWebDav(){
        return Feature.WebDav.isSupported();
    }

    public static boolean doesSupportViewBuilderImageAssociations(){
        return Feature.ViewBuilderImageAssociations.isSupported();
    }

    public static boolean doesSupportViewBuilderBacviewViews(){
        return Feature.BacviewViews.isSupported();
    }

    public static boolean doesSupportViewBuilderGraphicViews(){
        return Feature.GraphicViews.isSupported();
    }

    public static boolean doesSupportViewBuilderExpressViews(){
        return Feature.ExpressViews.isSupported();
    }

    public static boolean doesSupportViewBuilderTouchview(){
        return Feature.Touchview.isSupported();
    }

    public static boolean doesSupportViewBuilderCustomTouch(){
        return Feature.CustomTouch.isSupported();
    }

    public static boolean doesPrivlegeAndLogicPages(){
        return Feature.PrivlegeAndLogicPages.isSupported();
    }

    public static boolean doesWebroot(){
        return Feature.Webroot.isSupported();
    }

    public static boolean doesUsedStandardLibraries(){
        return Feature.UsedStandardLibraries.isSupported();
    }

    public static boolean doesColorMapControl(){
        return Feature.ColorMapControl.isSupported();
    }

    public static boolean doesSupportEditingPermissions(){
        return Feature.CanEditPermissions.isSupported();
    }

    public static boolean hasPermissions(){
        return Feature.HasPermissions.isSupported();
    }

    public static boolean canAuthorSecureMultiblock(){
        return Feature.CanAuthorSecureMultiblock.isSupported();
    }

    public static boolean allowsMultipleVendorSave(){
        return Feature.AllowsMultipleVendorSave.isSupported();
    }

    public static boolean isInternalApplicationEngineer(){
        return Feature.IsInternalApplicationEngineer.isSupported();
    }

    public static long getChecksumLogo() {
        // The logo checksum getters return -1 when the key is absent from the secured chain.
        return getSecuredLongProperty("product.img.logo", -1);
    }

    public static long getChecksumLogoVS() {
        return getSecuredLongProperty("product.img.logo_vs", -1);
    }
    public static long getChecksumSmallLogo() {
        return getSecuredLongProperty("product.img.smalllogo", -1);
    }
    public static long getChecksumAboutLogo() {
        return getSecuredLongProperty("product.img.aboutlogo", -1);
    }
    public static long getChecksumMainLogo() {
        return getSecuredLongProperty("product.img.mainlogo", -1);
    }
    public static long getChecksumMobileLogo() {
        return getSecuredLongProperty("product.img.mobilelogo", -1);
    }

    public static String getSystemViewVersion() {
        // E.g. server revision 7 with no core.build.milestone gives "7.0.000".
        return getServerRevision() + ".0." + getMilestone();
    }

    public static String getMilestone() {
        // Read from the unsigned base chain, not the signed one.
        return getProperty("core.build.milestone", "000");
    }

    public static boolean isRemoteDebuggingEnabled(){
        try {
            Configuration configuration= MonitoredLauncher.loadConfiguration();
            // The flag must both be present and enabled; a configuration load failure counts as
            // disabled.
            return configuration.hasProperty("remoteDebug") && configuration.isEnabled("remoteDebug");
        } catch (IOException e) {}
        return false;
    }

    /**
     * Determines if there are product updates that have not applied.  In development environment, it
     * will filter out dev driver updates.
     * Unapplied updates are files that exist in the [base]/update_on_restart dir.
     *
     * @return true if there are files that need to be applied
     */
    public static boolean doUnappliedUpdatesExist() {
        File updateDir = new File(CJProductDirectories.getBaseDir(), "update_on_restart");
        if (!updateDir.exists()) return false;
        // For non-developers the directory's existence alone counts as pending updates, even if it
        // is empty.
        if (!isDeveloper()) return true;
        // Developers skip files starting with "SU_drv_"; listFiles returns null on an I/O error,
        // which is reported as no updates.
        File[] files = updateDir.listFiles((dir, name) -> !name.startsWith("SU_drv_"));
        return files != null && files.length > 0;
    }
}
