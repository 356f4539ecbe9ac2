/*
 * Keeps a process-wide table of feature flags, where each enum constant holds one Boolean, Integer
 * or String value along with a fixed category and description. setProductFamily rebuilds the whole
 * table in one pass. It resets every value to false, then applies the environment, early license
 * flags, common defaults, one family setter, application-loader overrides and finally
 * license-derived values. Later writes overwrite earlier ones, so the order of these steps decides
 * each final value. Readers use isSupported, intValue or strValue, and each throws
 * CJRuntimeException when the stored type differs. Every write is also recorded in a shared set
 * that dumpCategorized prints back as setter calls.
 */
package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Each constant's value is mutable static state shared by the whole process, and each
 * setProductFamily call replaces it. Declaration order matters in two places. dumpCategorized
 * sorts by ordinal, and both category dumps print a header whenever the category changes between
 * neighbours. Keeping one category's constants adjacent therefore gives one header per category.
 */
@SuppressWarnings("WeakerAccess")
public enum Feature
{
   //test features
   TestBool("test", "prop for boolean test"),
   /**
    * TestInt and TestStr read as Integer 0 and String "test" only once setCommonFeatures has run.
    * Until then they hold the default false like every other constant, so intValue or strValue on
    * them would throw.
    */
   TestInt("test", "prop for integer test"),
   TestStr("test", "prop for string test"),

   //Autodownload features
   AutoDownloadDST("Autodownload", "Automatically download DST changes to all devices when updated"),
   LargeDownloads("Autodownload", "Show full download page. This is for products that support large or complex systems"),
   RestrictInputDuringDownload("Autodownload", "Restrict users from making changes during download (sends back alert dialog if posting during download)"),
   ShowDownloadMsg("Autodownload", "Show download in progress message in header"),
   AutoConfigFD("Autodownload", "Auto Config Foreign Device Registration"),
   InstanceOverrides("Autodownload", "Does this product set instance override parameters on download, things like alarm recipient or DST"),
   ViewDownloadDefault("Autodownload", "Does this product download views by default or does it want to not have to download every time a view changes."),
   SourceDownloadDefault("Autodownload", "Does this product download source files by default"),

   //Embedded device features
   Embedding("Embedded device", "Supports installing on embedded device like the AOpen box"),
   EmbeddedDriver("Embedded device", "Has a firmware driver running embedded in the device"),
   UpdateDriverOnStartup("Embedded device", "Download driver if it is different from the one in the embedded device when the server starts up"),
   Webroot("Embedded device", "Is there a webroot to save files to? This is for tools that are used with embedded products"),
   LimitLogs("Embedded device", "Limit the size/amount of logging done on the system"),
   /**
    * Holds an Integer after configuration. setCommonFeatures writes -1,
    * setCommonFieldAssistantFeatures writes 7, and setIvuPlusFeatures writes -1 again. Calling
    * isSupported on it throws because the stored value is not a Boolean.
    */
   MaxTrendDays("Embedded device", "Maximum number of days to keep historical trends in the database, overrides the value set by the user in system settings (Integer)"),
   RemoteShutdown("Embedded device", "Can the webserver be shut down remotely through a manual command."),
   ExportCredentials("Embedded device", "Save admin operators and passwords in a file for use by other tools like the management console"),
   UploadPatchOnly("Embedded device", "Only allow 'Patch' update type to be uploaded - no lang packs, drivers, etc"),
   LicenseUpload("Embedded device", "Allow a signed license file to be uploaded and installed from the web UI"),

   //config
   SkipStartingBaseNumbers("System setup", "SiteBuilder prompts for Starting Base Network Number and Device Instance Number and Server Device ID on new databases"),
   SystemStartup("System setup", "Show system startup pages on new system."),
   EstablishBindingsOnStartup("System setup", "Establish static bindings on system startup."),

   //discovery
   LocalAccessListening("Autodiscovery", "Use the rnet connection or the service port for autodiscovery"),
   PureBACnetDiscovery("Autodiscovery", "Supports 'old' style BACnet discovery"),
   RouterDiscovery("Autodiscovery", "Supports discovering routers"),
   FindDevices("Autodiscovery", "Supports FindDevices"),
   OpenDiscovery("Autodiscovery", "Supports Open autodiscovery"),
   CcnDiscovery("Autodiscovery", "Supports CCN autodiscovery"),
   CcnMultipleGateways("Autodiscovery", "Supports multiple CCN gateways"),
   ExternalDevices("Autodiscovery", "Server can discover external devices"),
   LinkingRouter("Autodiscovery", "Server can discover routers that link to 3rd party devices ex. iVu Open Link or iVu CCN Link"),
   DeleteControlDevice("Autodiscovery", "Delete control device when last equipment is deleted"),
   UploadSchedules("Autodiscovery", "Upload effective schedule for BACnet equipment(s) when uploading BACnet device"),
   AutoTimeSyncs("Autodiscovery", "Automatically send time sync to controller after it is uploaded"),
   SetLocalAccessDenied("Autodiscovery", "Allows setting of LocalAccessDenied Flag"),
   SALLibrary("Autodiscovery", "Uses SAL Libraries"),

   //protocols supported
   BACnetProtocol("Device", "Supports the BACnet protocol"),
   CMnetProtocol("Device", "Supports the CMnet protocol"),
   CcnProtocol("Device", "Supports the CCN protocol"),
   BACnetEvents("Device", "Supports BACnet events"),
   CMnetEvents("Device", "Supports the CMnet events"),

   //device control
   ALCAirflowTool("Device", "Supports the ALC Airflow Configuration Tool"),
   ALCPhysicalIO("Device", "Supports ALC real physical I/O points in our hardware"),
   /**
    * Written only in setLateLicenseFeatures, from the integer license property
    * product.config.maxdevices. It is 0 when that property is absent.
    */
   MaxHWDevice("Device", "The maximum number of hardware devices allowed in the system"),
   /**
    * Becomes -1 when the license limit text contains "unlimited". Otherwise it is the license
    * integer, with 500 as the default. For example, a license with no limit property yields 500.
    */
   PointLimit("Device", "The maximum number of system points that are allowed in this system (Integer)"),
   PointCounting("Device", "Do we restrict the number of certain types of points allowed in a system"),
   /**
    * Integer device limit. setWebCTRLFeatures and setIvuProFeatures write -1, while
    * setCommonFieldAssistantFeatures and setIvuPlusFeatures write 750.
    */
   SystemDeviceLimit("Device", "Max number of CCN devices allowed in system (<0 is unlimited)"),
   DeviceCounting("Device", "The number of devices in the system"),
   PreserveControlPrograms("Device", "Do we preserve control programs in the geographic tree when deleting controllers in the network tree"),

   //views
   ColorMapControl("Views", "Supports the colormap control"),
   ViewBuilderImageAssociations("Views", "not used, don't know what it does"),
   BacviewViews("Views", "Supports bacviews"),
   GraphicViews("Views", "Supports views generated by ViewBuilder"),
   ExpressViews("Views", "Supports views generated by ViewBuilderExpress"),
   Touchview("Views", "Supports touchviews"),
   CustomTouch("Views", "Supports custom touch"),
   ViewAssignment("Views", "Views can be changed through the web interface"),
   SingleViewAssignment("Views", "Only a single view can be assigned per uitype on an area or equipment node"),
   Lvl5ViewFileUpDownload("Views", "Supports uploading and downloading view files to server"),

   //control programs
   ALCLocks("Control Programs", "Supports ALC locking of point values"),
   ShowNextRefreshSubscription("Control Programs", "Next Refresh/Next Subscription column appears on the network points page"),
   AddEquipment("Control Programs", "Instances can be added to the system through the web interface"),
   LogicFileAssignment("Control Programs", "An existing Control programs definition can be changed through the web interface"),
   LogicFileUpDownload("Control Programs", "Supports uploading and downloading equpment files to the server"),
   MarqueeFiles("Control Programs", "Supports marquee files that contain everything a control program would need, logic, view, bacview and so on"),
   AlcIcons("Control Programs", "Use ALC equipment icons"),
   CrIcons("Control Programs", "Use Carrier equipment icons"),

   //alarms
   ScheduledActions("Alarms", "Supports alarm actions that only fire at certain times"),
   DelayedActions("Alarms", "Supports delaying alarm actions"),
   AnyRAs("Alarms", "Supports reporting actions"),
   FileWriteRA("Alarms", "Supports the File write reporting action"),
   RunProgramRA("Alarms", "Supports the Run external program reporting action"),
   EmailRA("Alarms", "Supports the Email reporting action"),
   PrintRA("Alarms", "Supports the Print reporting action"),
   SnmpRA("Alarms", "Supports the SNMP reporting action"),
   WritePropertyRA("Alarms", "Supports the Write property reporting action"),
   AlphaPagerRA("Alarms", "Supports the Alpha pager reporting action"),
   PopupRA("Alarms", "Supports the Popup alarm reporting action"),
   PropServRA("Alarms", "Supports the Propagate To Server reporting action (Hierachical servers only)"),
   DatabaseWriteRA("Alarms", "Supports the Database Write reporting action"),
   WebServiceRA("Alarms","Supports to send webserivce request reporting action"),
   AlarmStoreForward("Alarms", "Supports ALC alarm dialup by LGEs"),
   AlarmPrefixDetail("Alarms", "Supports the alarm message tab (add prefixes and details)"),
   /**
    * Integer alarm cap. It is -1 from setCommonFeatures and the full-server and pro setters, and
    * 500 from the plus and shared field setters.
    */
   MaxAlarmsCount("Alarms", "Allow only this number of alarms in the alarm database (Integer)"),
   LimitAlarmAccess("Alarms", "Limits alarm functionality, only able to view alarms at the point level"),

   //audit logs
   AuditLogConfig("Audit", "Credentialed operator can enable/disable/customize audit log settings from the CFG page"),
   DatabaseAudit("Audit", "Can audits be logged to a database"),
   /**
    * Integer audit retention. It is -1 in the common, full-server and pro setters, and 30 in the
    * plus and shared field setters.
    */
   MaxAuditDays("Audit", "Maximum number of days to keep audit logs, this overrides the user setting (Integer)"),

   //site configuration feature
   AdvReporting("Advanced", "Supports advanced reporting"),
   AdvPassword("Advanced", "Supports advanced password "),
   HierServers("Advanced", "Supports hierachical servers"),
   SourceTrees("Advanced", "Supports source trees"),
   HierSchedules("Advanced", "Does this product support hierarchical schedules"),
   SecurityDomains("Advanced", "Supports security domains (location based security)"),
   MultiplePrivilegeSets("Advanced", "The system supports user created privilege sets"),
   MultipleScheduleCategories("Advanced", "The system supports user created schedule categories"),
   WebDav("Advanced", "Supports webdav access to the server"),
   Soap("Advanced", "Supports soap access to the server"),
   DriverBasedProtocolMapping("Advanced", "Supports user modification of protocol mappings in the driver. The new equipment based protocol mapping does not need a feature check as logic builder performs the check."),
   MemoryDownloadOption("Advanced", "Supports memory download option"),
   TimeMachine("Advanced", "Supports TimeMachine / Historical Thermograph and required components"),
   CustomReporting("Advanced", "Supports custom reporting"),
   ScheduledReports("Advanced", "Are scheduled reports allowed."),
   EditReports("Advanced", "Supports editing of custom reports"),
   LifeSciences("Advanced", "Supports life Sciences"),
   SignedReports("Advanced", "Supports signed reports"),
   
   //site configuration UI changes
   TreeSetupDialog("UI menu", "Display the Setup tree in a dialog, this tree allows full editing of the tree contents."),
   OptionsDialog("UI menu", "Display the System Options item in the right side menu. This defaults to a very limited set of system configuration options"),
   ConfigOptionsDialog("UI menu", "The System Options Dialog shows more system configuration options."),
   GlobalModify("UI menu", "Display the Global Modify item in the right side menu"),
   FindMicroblock("UI menu", "Display the Find Microblock item in the right side menu"),
   RightMenu("UI menu", "Display the right (dropdown) menu in the web ui"),
   BACnetMenuDelete("UI menu", "Display delete items in the BACnet discovery context menu"),
   PointsInTree("UI Tree", "Display points in tree"),
   CCNTableInTree("UI Tree", "Display ccn table nodes in tree"),
   GeoTree("UI Tree", "Display the Geo tree"),
   NetTree("UI Tree", "Display the Net tree"),
   GroupTree("UI Tree", "Display the Group tree"),
   ConfigTree("UI Tree", "Display the Config tree"),
   SetupTree("UI Tree", "Display the Setup tree with the network tree, this tree allows full editing of the tree contents."),
   CommissioningTree("UI Tree", "Display the Commissioning tree, this tree displays both Geo and Net trees and allows additional commissioning features such as adding devices and assigning equipment."),
   AutoExpandDevices("UI Tree", "Automatically expand devices in the network tree to show their equipment"),
   ShowModemConfig("UI Tree", "Does the product display the Modem Configuration node in the Config tree"),
   ShowReportsAdmin("UI Tree", "Does the product display the Reports Administration node in the Config tree"),
   ShowHierarchicalServer("UI Tree", "Does the product display the Hierarchical Servers node in the Config tree"),
   ShowConnections("UI Tree", "Does the product display the Connections node in the Config tree"),
   ShowOtherAppsFacet("UI Tree", "Show the Other applications facet under System Settings in the Config tree"),
   DiscoveryTreeNames("UI Tree", "Uses Tree names which are Discovery process related. (User/Installer)"),
   SortedNetworkTree("UI Tree", "Sort Devices in network tree by display name rather than the order it was added to tree."),
   SimpleNetTree("UI Tree", "Uses a simplified version of the network tree that only contains physical device nodes. Conceptual nodes like site or network are excluded"),
   TreeOrnaments("UI Tree", "Display tree ornaments for things like schedules or alarm actions that can be added to a tree location"),
   ArrangeUserTree("UI Tree", "Show the editable 'GEO'/'User' tree"),

   ShowLicenseInfo("UI About", "Display license information in about box and login page"),
   ShowEULA("UI About", "Display end user license agreement in about box"),
   AboutFeatures("UI About", "Display feature list in about box and other places"),
   ShowPointLimits("UI About", "Does the product display point count info on about page"),

   AreaIcons("UI General", "Display icons for areas in ui"),
   EquipmentIcons("UI General", "Display icons for equipment in ui"),
   GenericEquipmentIcons("UI General", "Use generic icons for equipment in ui"),
   InstallerReportPrivileges("UI General", "Allow the user to have full report access"),
   ModuleVisibleTrending("UI General", "Should the trending look like it is stored in a module"),
   DemandControl("UI General", "Show demand bars on setpoints"),
   ReferenceNameEditing("UI General", "Reference name of an equipment or area can be edited on the config page"),
   ShowTestOption("UI General", "Test column appears on the network points page"),
   AutoLogin("UI General", "Supports automatic login bypassing the login screen"),
   AutoLogout("UI General", "Supports navigationTimeout (i.e. UserSession can expire)"),
   Operators("UI General", "I am not sure what this is for, it appears to be multi purpose and may need to be broken out into separate features"),
   TrendingAdjust("UI General", "Hides some historical trending configuration"),
   ShowMaxSamples("UI General", "Hides trend max sample field for trending configuration"),
   NetworkPointTree("UI General", "Show the tree on network point pages that is used to select points in the system"),
   PointConfiguration("UI General", "Point Configuration parameter import and export is supported (erl files)"),
   FilteredReportsByEquDef("UI General", "Support Filtering reports by equipment definition wildcards"),
   ShowNavTreeLogo("UI General", "Product logo appears on the navigation tree on main page"),
   ShowNavTreeLogoOnTop("UI General", "Product logo appears on top of the navigation tree when the tree is displayed, otherwise it is on the bottom"),
   ShowErrorPageLogo("UI General", "Product logo appears on lvl5 error response page"),
   ShowGraphicsCategory("UI General", "Graphics category appears in Action Set"),
   ShowBACnetDeviceMgmt("UI General", "Shows BACnet Device Management section on device properties page"),
   ShowScheduleUI("UI General", "Shows the Schedule Action "),
   LiveGFB("UI General", "Shows the logic page for an equipment"),
   LiveGFBMicroblockImage("UI General", "Shows the logic symbol for a microblock"),
   CarrierSensors("UI General", "Use the carrier names for the sensor types"),
   TemporaryServer("UI General", "Is this server temporary? Will it leave the job when the user is done? (FieldAssistant)"),
   WelcomeScreen("UI General", "Display a welcome screen when system is not configured"),
   ImportClipping("UI General", "The system supports importing clippings though the web interface"),
   ImportClippingGeneral("UI General", "The system supports importing clippings though the web interface on the system settings general page"),
   ShowTrendCountWarning("UI General", "The system supports reporting when historical trend count exceeds a specified size"),
   AllowFieldAssistantTimeSync("UI General", "Allow time sync in Field Assistant where there is often NOT a server managing time."),

   PrivlegeAndLogicPages("Tools", "LogicBuilder supports ALC actions (if true) or Carrier actions"),
   UsedStandardLibraries("Tools", "ViewBuilder uses standard (if true) vs carrier images"),
   Upgrade31Views("Tools", "ViewBuilder will accept and convert 3.1 view files"),
   CanEditPermissions("Tools", "Denotes whether tools will show the permissions dialogs for editing source file permissions"),
   HasPermissions("Tools", "Denotes whether tools will save the file out with permissions."),
   CanAuthorSecureMultiblock("Tools", "Denotes whether tools will allow a user to insert a secure multiblock in the control program"),
   AllowsMultipleVendorSave("Tools", "Donotes whether a user can set file permissions for multiple vendors"),
   IsInternalApplicationEngineer("Tools", "Donotes whether a user has 'Factory' editing privileges.  This relates to restricted microblocks, etc."),

   //misc
   BacnetIPThreads("Misc", "The default number of BACnet/IP threads, this can be overridden by the \"bacnet.ip.threads\" property (Integer)"),
   /**
    * Platforms, OpenDbForProducts and Devices store the raw license string, with an empty default.
    * The comma list the descriptions mention is kept as one string here, so any reader that wants
    * the entries must split it.
    */
   Platforms("Misc", "What operating sysems do we support, this is a comma separated list of them (String)"),
   OpenDbForProducts("Misc", "Allowed to open databases created by which products other than itself, this is a comma separated list (String)"),
   Devices("Misc", "What devices do we support, this is a comma separated list of them (String)"),
   TimezoneEditing("Misc", "Timezone for the server can be edited on the general page"),
   ConcurrentFileSegmentTransfer("Misc", "BACnet file segment uploads and downloads can be multi-threaded and interleaved"),
   /**
    * String value whose text depends on the family setter. Families that never write it leave the
    * boolean false in place, so strValue throws for them; examples are the field variants, the
    * educators family and the factory download tool.
    */
   KeytoolAlias("Misc", "alias string used by KeyTool"),

   WaferFontInstall("Client Installs", "Allow client to download wafer font for use with logic pages"),
   HttpProxyTool("Client Installs", "Allow client to download Http BACnet Tunnel tool"),


   //Not sure what these are for yet
   ToolsOnly("Unused", "Not sure what this is for, it is not used anywhere"),
   Tools("Unused", "Not sure what this is for, it is not used anywhere"),
   Alarms("Unused", "Not sure what this is for, it is not used anywhere"),
   LimitAlarms("Unused", "Not sure what this is for, it is not used anywhere"),

   //LogicBuilder Features
   SuperSet("LogicBuilder", "Whether or not this is an external super set license."),
   LBInternalUberUser("LogicBuilder", "Whether or not this is an internal uber license."),
   ImportFromEikonForWebCTRL("LogicBuilder", "Whether or not the user can import from Eikon for WebCTRL"),
   EquipmentBuilder("LogicBuilder", "Whether or not EquipmentBuilder is available from the File menu"),
   BundleResources("LogicBuilder", "Whether or not the user can Bundle Resources with a control program"),
   EditCommonProperties("LogicBuilder", "Whether or not the user can edit common properties"),
   SupportsPMT("LogicBuilder", "Whether or not the user can map BACnet properties to third party protocols"),
   SuppressLogicPage("LogicBuilder", "Whether or not the user can suppress logic pages"),
   UseUnitaryNaming("LogicBuilder", "Whether or not 'use unitary naming' is available"),
   CustomMicroblocks("LogicBuilder", "Whether or not custom microblocks are not available (add, edit, step inside)"),
   SecureCustomMicroblocks("LogicBuilder", "Whether or not secure custom microblocks are not available (add, edit, step inside)"),
   ValueSets("LogicBuilder", "Whether or not value sets are available (call Program Defaults in the UI). This not only disables the options, but drives some of saving/opening."),
   CustomControlProgramIcon("LogicBuilder", "Whether or not custom icons for a control program are available"),
   EditAlarmScheduleCategoriesChoices("LogicBuilder", "Whether or not the user can edit the available alarm and schedule categories"),
   SuppressImportFromLegacyEIKON("LogicBuilder", "Whether or not to hide the 'Import from INI...' on the schedule categories preferences tab"),
   EditAlarmTemplate("LogicBuilder", "Whether or not the user can edit Alarm Templates"),
   EditScheduleCategory("LogicBuilder", "Whether or not the user can edit Schedule Categories"),
   EditEditPrivilege("LogicBuilder", "Whether or not the user can edit Edit Privileges"),
   RequiresPermissions("LogicBuilder", "Whether or not user can open files that are missing permission markers or save to files without permissions."),
   CanOnlyOpenOwnedFiles("LogicBuilder", "Whether or not the user is allowed to open source files that are not owned by this application (not individual user). If it has a different 'last edited by' value, can you still open it?"),
   CanOnlyOpenOwnedSymbols("LogicBuilder", "Whether or not the user is allowed to open symbol files that are not owned by this application (not individual user). If it has a different 'last edited by' value, can you still open it?"),
   OverrideRestrictionLevelC("LogicBuilder", "Whether or not to override and always allow restriction levels of 'level-c'. This is intentionally vague as the meaning will probably change over time. See RestrictionLevel.java for the meanings. This one specifically refers to Carrier microblocks. See RestrictionLevel.java for the meanings."),
   /**
    * String from product.config.mb.type. It is written in setLateLicenseFeatures, which runs after
    * all logic builder flags are set.
    */
   ApplicationType("LogicBuilder", "The type of application running this. Used to prevent things like running LogicBuilder with a LogicBuilder Express license."),
   SupportsLinkage("LogicBuilder", "Whether or not zone linkage is supported (see BACnet setpoint microblock)"),
   EditOCLCCNSettings("LogicBuilder", "Whether or not the collector and provider tabs are shown on OCL properties."),
   EditingGroups("LogicBuilder", "Whether or not the user can group and ungroup things."),

   //Environment Features
   Containerized("Environment", "Whether or not this environment is considered containerized"),

   //Pre Release Features
   Gen5CPE("Pre-Release", "The system supports Gen5 control program engine");
   

   /**
    * The runtime type of this object is the feature's type (Boolean, Integer or String), chosen by
    * whichever setter wrote it last. The starting and reset value is false. An unset feature
    * therefore answers isSupported with false, but intValue and strValue throw for it.
    */
   private Object featureValue = false;
   private final String category;
   private final String description;
   /**
    * Collects every constant passed through set, setInt or setStr; being a HashSet, repeated
    * writes are kept once. clearValues does not empty it. Across several setProductFamily calls it
    * therefore holds the union of every feature ever written, which is what dumpCategorized
    * prints.
    */
   private final static Set<Feature> settings = new HashSet<>();

   /**
    * Only the category and description are fixed per constant. The value is not a constructor
    * argument, so all values start as the field default false.
    */
   Feature(String category, String description)
   {
      this.description = description;
      this.category = category;
   }

   /**
    * Runs one full configuration pass with a null license, which setProductFamily replaces with an
    * empty CJProperties. Only family and default values take effect, and license-driven flags take
    * their defaults. Nothing is printed.
    */
   public static void main(String[] args)
   {
      setProductFamily(CJProduct.Family.IVU_PLUS, CJProduct.Product.WEBSERVER, null);
   }

   //prints the feature setting code for every feature that has been explicitly set, grouped by category
   @SuppressWarnings("unused")
   private static void dumpCategorized()
   {
      // Copied into a list because the HashSet has no order. Sorting by ordinal then restores
      // declaration order, so the printed lines group by category.
      ArrayList<Feature> sortedSettings = new ArrayList<>(settings);
      Collections.sort(sortedSettings, new Comparator<Feature>()
      {
         @Override
         public int compare(Feature f1, Feature f2)
         {
            // Ordinals are non-negative and smaller than the number of constants, so the
            // subtraction cannot overflow and its sign orders them correctly.
            return f1.ordinal() - f2.ordinal();
         }
      });

      String lastCat = null;
      for (Feature f : sortedSettings)
      {
         // On the first pass lastCat is null, so equals returns false and a header is printed
         // before the first feature. After that a header appears only when the category changes.
         if (! f.getCategory().equals(lastCat))
            System.out.println("\n      //" + f.getCategory() + " features");
         // Chooses the setter text from the stored type. For example, PointLimit holding -1 prints
         // "PointLimit.setInt(-1);" and a Boolean feature prints its set call with true or false.
         if (f.isBool())
            System.out.println("      " + f.name() + ".set(" + f.isSupported() + ");");
         else if (f.isInt())
            System.out.println("      " + f.name() + ".setInt(" + f.intValue() + ");");
         else if (f.isStr())
            System.out.println("      " + f.name() + ".setStr(" + f.strValue() + ");");
         else
            System.out.println("unknown type for " + f.name());
         lastCat = f.getCategory();
      }
   }


   /**
    * Walks values(), so every constant is listed whether or not it was ever set. Features print in
    * declaration order, tab-indented under each category header.
    */
   public static void dumpDescriptions()
   {
      String lastCat = null;
      for (Feature f : values())
      {
         if (! f.getCategory().equals(lastCat))
            System.out.println(f.getCategory() + " features");
         System.out.println("\t" + f.name() + " - " + f.getDescription());
         lastCat = f.getCategory();
      }
   }

   /**
    * Prints name=value using the value's toString. Features never set in the current pass show
    * false.
    */
   public static void dumpValues()
   {
      for (Feature f : values())
         System.out.println(f.name() + "=" + f.getValue());
   }

   /**
    * Writes Boolean false into every constant, which also discards any earlier Integer or String
    * typing. This is what lets each pass start from a uniform state. It leaves the settings set
    * unchanged.
    */
   private static void clearValues()
   {
      for (Feature f : values())
         f.featureValue = false;
   }

   /**
    * Prints one tab-separated header row and then one row per constant in declaration order. The
    * value column uses the stored object's toString, so unset features show false.
    */
   public static void featureReport()
   {
      System.out.println("Category\tFeature\tValue\tDescription");
      for (Feature f : values())
         System.out.println(f.getCategory() + "\t" + f.name() + "\t" + f.getValue() + "\t" + f.getDescription());
   }

   /**
    * Resets the feature value; the given value is ignored.
    * @param value object value
    */
   @SuppressWarnings("unused")
   private void restoreValue(Object value) { featureValue = false; }

   /**
    * @return the feature's current value.
    */
   Object getValue() { return featureValue; }

   /**
    * Tests only the stored type, not its truth. A feature explicitly set to false still answers
    * true here.
    */
   public boolean isBool() { return featureValue instanceof Boolean; }

   /**
    * Unboxes the stored Boolean. Any Integer or String value throws CJRuntimeException; for
    * example, calling this on BacnetIPThreads after configuration throws. A null Boolean also
    * fails the instanceof check and throws.
    */
   public boolean isSupported()
   {
      if (featureValue instanceof Boolean)
         return (Boolean) featureValue;
      throw new CJRuntimeException("The feature " + name() + " is not a Boolean");
   }

   @SuppressWarnings("WeakerAccess")
   private boolean isInt() { return featureValue instanceof Integer; }

   /**
    * Unboxes an Integer value. A feature never written with setInt still holds Boolean false, so
    * this throws for it.
    */
   public int intValue()
   {
      if (featureValue instanceof Integer)
         return (Integer) featureValue;
      throw new CJRuntimeException("The feature " + name() + " is not a Integer");
   }

   private boolean isStr() { return featureValue instanceof String; }

   /**
    * Returns the stored String or throws. KeytoolAlias in a family that never sets it is one case
    * that throws.
    */
   public String strValue()
   {
      if (featureValue instanceof String)
         return (String) featureValue;
      throw new CJRuntimeException("The feature " + name() + " is not a String");
   }

   /**
    * set, setInt and setStr all overwrite the value whatever type it had before and record the
    * constant in settings. Because they are private, values change only inside this enum, which in
    * practice means during a setProductFamily pass.
    */
   @SuppressWarnings("SameReturnValue")
   private void set(Boolean supported)
   {
      featureValue = supported;
      settings.add(this);
   }

   @SuppressWarnings("SameParameterValue")
   private void setInt(Integer value)
   {
      featureValue = value;
      settings.add(this);
   }

   private void setStr(String value)
   {
      featureValue = value;
      settings.add(this);
   }

   public String getCategory()
   {
      return category;
   }

   public String getDescription()
   {
      return description;
   }


   /**
    * Each call rebuilds every value from scratch. family must not be null, since switching on a
    * null enum throws NullPointerException. product and license may be null: a null product
    * matches none of the product checks, and a null license is replaced with empty properties.
    */
   public static void setProductFamily(final CJProduct.Family family, final CJProduct.Product product, CJProperties license)
   {
      // Replacing null here lets every helper call license getters without its own null check.
      if (license == null)
         license = new CJProperties();

      // Clearing first means nothing from a previous call survives. Any feature this pass does not
      // write reads as Boolean false.
      clearValues();
      setEnvironmentFeatures();

      // Must run before setCommonFeatures and the family switch, because family setters reach
      // setLogicBuilderFeatures, which reads LBInternalUberUser set here.
      setEarlyLicenseFeatures(license);


      setCommonFeatures();


      //product specific changes
      switch (family)
      {
         case WEBCTRL:
            if (product == CJProduct.Product.FIELDASSISTANT)
               setWebCTRLFieldAssistantFeatures(license);
            else
               setWebCTRLFeatures(license);
            break;
         case OEMCTRL:
            if (product == CJProduct.Product.FIELDASSISTANT)
               setOEMctrlFieldAssistantFeatures(license);
            else
               setOEMctrlFeatures(license);
            break;
         case SITESCAN:
            if (product == CJProduct.Product.FIELDASSISTANT)
               setSSFieldAssistantFeatures(license);
            else
               setSiteScanFeatures(license);
            break;
         case IVU_PLUS:
            setIvuPlusFeatures(license);
            break;
         case IVU_PRO:
            if (product == CJProduct.Product.FIELDASSISTANT)
               setIvuFieldAssistantFeatures(license);
            else
               setIvuProFeatures(license);
            break;
         case EIKON_FOR_EDUCATORS:
            setEikonForEducatorsFeatures();
            break;
         case OEM_FDT:
            setOEMFactoryDownloadToolFeatures();
            break;
         default:
            break;
      }

      //some feature settings are dependent on things outside of the family or product, so they're pulled from the more variable license instead
      if (product == CJProduct.Product.APPLOADER)
         setAppLoaderFeatures();

      // Runs last, so license-derived values replace family values for the same features. Examples
      // are CcnDiscovery, the view flags and the string lists.
      setLateLicenseFeatures(license, product);
   }


   //---------------------------------------------------------------------------------
   //environment-based features
   //---------------------------------------------------------------------------------
   private static void setEnvironmentFeatures()
   {
      Containerized.set("true".equals(System.getenv("CJGREEN_ENV_CONTAINER")));
   }


   //---------------------------------------------------------------------------------
   //special product-specific changes
   //---------------------------------------------------------------------------------

   private static void setAppLoaderFeatures()
   {
      InstanceOverrides.set(true);
      EstablishBindingsOnStartup.set(true);
   }

   /**
    * This family gets only this flag beyond the common defaults and license values. Its logic
    * builder flags stay false because no logic builder setter runs for it.
    */
   private static void setOEMFactoryDownloadToolFeatures()
   {
      EstablishBindingsOnStartup.set(true);
   }


   //---------------------------------------------------------------------------------
   //license-based changes
   //---------------------------------------------------------------------------------

   private static void setEarlyLicenseFeatures(CJProperties license)
   {
      // getBooleanProperty defaults to false, so a license without these keys leaves both off.
      // That steers setLogicBuilderFeatures toward the express set for field and plus products.
      LBInternalUberUser.set(license.getBooleanProperty("product.config.mb.superuser", false));
      SuperSet.set(license.getBooleanProperty("product.config.superset", false));
   }

   private static void setLateLicenseFeatures(CJProperties license, final CJProduct.Product product)
   {
      // setProductFamily already substitutes empty properties, so this guard only takes effect
      // when the method is reached with null directly.
      if (license == null)
         license = new CJProperties();                          //everything gets default values (false or 0 or "")

      //protocols and protocol events
      String protocols = license.getProperty("product.config.protocols", "");
      BACnetProtocol.set(protocols.contains("bacnet"));
      CMnetProtocol.set(protocols.contains("cmnet"));
      CcnProtocol.set(protocols.contains("ccn"));

      // For the FIELDASSISTANT product, CcnDiscovery keeps the value the family setter left. None
      // of the family setters write it, so it stays false from clearValues.
      if (product != CJProduct.Product.FIELDASSISTANT)
         CcnDiscovery.set(CcnProtocol.isSupported());

      // These writes happen only with CCN licensed. Without CCN both keep their family values; for
      // example, setIvuPlusFeatures leaves SALLibrary true, while setCommonFieldAssistantFeatures
      // leaves it false.
      if (CcnProtocol.isSupported())
      {
         CcnMultipleGateways.set(license.getProperty("product.config.features", "").contains("multi_ccn"));
         SALLibrary.set(CcnProtocol.isSupported());
      }
      // With both protocols licensed, these five flags are forced true. When the condition fails
      // they are not forced false, so family values stand.
      if (CcnProtocol.isSupported() && BACnetProtocol.isSupported())
      {
         OpenDiscovery.set(true);
         FindDevices.set(true);
         BACnetMenuDelete.set(true);
         AddEquipment.set(true);
         RouterDiscovery.set(true);
      }

      // Only the WEBSERVER product reads events, features and reporting actions here. For every
      // other product these flags keep family values, or false when no family setter wrote them.
      if (product == CJProduct.Product.WEBSERVER)
      {
         String events = license.getProperty("product.config.events", "");
         BACnetEvents.set(events.contains("bacnet"));
         CMnetEvents.set(events.contains("cmnet"));

         String features = license.getProperty("product.config.features", "");
         SecurityDomains.set(features.contains("securitydomains"));
         DatabaseAudit.set(features.contains("databaseaudit"));
         Soap.set(features.contains("soap"));
         // Advanced reporting is keyed on the "f1" token in product.config.features. AdvPassword,
         // on the next line, is always turned on for this product regardless of the license.
         AdvReporting.set(features.contains("f1"));
         AdvPassword.set(true);

         ScheduledActions.set(features.contains("sched_actions"));
         DelayedActions.set(features.contains("delayed_actions"));

         CustomReporting.set(features.contains("customreporting"));
         ScheduledReports.set(features.contains("scheduledreports"));
         EditReports.set(features.contains("editreports"));
         LifeSciences.set(features.contains("life_sciences"));
         SignedReports.set(features.contains("life_sciences"));

         // Start of reporting actions
         String ras = license.getProperty("product.config.reportingactions", "");
         // AnyRAs depends only on the property being non-empty. For example, "foo" gives AnyRAs
         // true while every specific reporting action below stays false. Each later test is a
         // substring match.
         AnyRAs.set(ras.length() != 0);
         FileWriteRA.set(ras.contains("filewrite"));
         RunProgramRA.set(ras.contains("runprogram"));
         EmailRA.set(ras.contains("email"));
         PrintRA.set(ras.contains("print"));
         SnmpRA.set(ras.contains("snmp"));
         WritePropertyRA.set(ras.contains("writeproperty"));
         AlphaPagerRA.set(ras.contains("alphapager"));
         PopupRA.set(ras.contains("popup"));
         PropServRA.set(ras.contains("propserv"));
         DatabaseWriteRA.set(ras.contains("databasewrite"));
         // Reads product.config.features_enabled, not the reportingactions list, and also requires
         // the CJProduct platform check on this line to return false.
         WebServiceRA.set(license.getProperty("product.config.features_enabled", "").contains("adv_alarming") && !CJProduct.isAOpen());
         // End of reporting actions
      }

      // Each view flag uses its own token as the default. An absent property therefore enables all
      // four, while a present one must contain the token. For example, "graphic" turns on
      // GraphicViews only.
      ViewBuilderImageAssociations.set(license.getProperty("product.config.viewbuilder", "image_associations").contains("image_associations"));

      BacviewViews.set(license.getProperty("product.config.viewbuilder", "bacview").contains("bacview"));
      GraphicViews.set(license.getProperty("product.config.viewbuilder", "graphic").contains("graphic"));
      ExpressViews.set(license.getProperty("product.config.viewbuilder", "express").contains("express"));
      Touchview.set(license.getProperty("product.config.viewbuilder", "touchview").contains("touchview"));
      // Defaults to empty, so custom touch is on only when the license lists "customtouch".
      CustomTouch.set(license.getProperty("product.config.viewbuilder", "").contains("customtouch"));

      ToolsOnly.set(license.getProperty("product.config.toolsonly", "").contains("yes"));

      // Substring match on "true" is case-sensitive, so a license value of "True" leaves these
      // flags false.
      CanEditPermissions.set(license.getProperty("product.config.caneditpermissions", "false").contains("true"));
      HasPermissions.set(license.getProperty("product.config.hasPermissions", "false").contains("true"));
      IsInternalApplicationEngineer.set(license.getProperty("product.config.isInternalApplicationEngineer", "false").contains("true"));
      // Copies the flag written just above, so it must stay after that line.
      EditingGroups.set(IsInternalApplicationEngineer.isSupported());


      MaxHWDevice.setInt(license.getIntProperty("product.config.maxdevices", 0));

      //the limit may be "unlimited" instead of a number
      if (license.getProperty("product.config.limit", "500").contains("unlimited"))
         PointLimit.setInt(-1);
      else
         PointLimit.setInt(license.getIntProperty("product.config.limit", 500));

      // Stored as raw license text, with an empty default when the key is absent.
      OpenDbForProducts.setStr(license.getProperty("product.config.dbproducts", ""));
      Platforms.setStr(license.getProperty("product.config.platforms", ""));
      Devices.setStr(license.getProperty("product.config.devices", ""));

      // Default false, so level-c is overridden only when the license sets this key true.
      OverrideRestrictionLevelC.set(license.getBooleanProperty("product.config.microblocks.override-level-c", false));

      ApplicationType.setStr(license.getProperty("product.config.mb.type", ""));
   }



   //---------------------------------------------------------------------------------
   //common defaults
   //---------------------------------------------------------------------------------

   private static void setCommonFeatures()
   {
      //test features
      TestBool.set(false);
      // Runs after clearValues and before the family switch. These values are baselines that
      // family setters override; for example, BacnetIPThreads is 10 here and 5 or 15 in later
      // setters.
      TestInt.setInt(0);
      TestStr.setStr("test");

      Operators.set(true);

      // -1 is the no-restriction value here, matching the trend and audit settings in the family
      // setters. The field and plus setters replace these with finite limits.
      MaxAlarmsCount.setInt(-1);
      MaxTrendDays.setInt(-1);

      MaxAuditDays.setInt(-1);

      BacnetIPThreads.setInt(10);
      Gen5CPE.set(false);
   }


   //---------------------------------------------------------------------------------
   //WebCTRL
   //---------------------------------------------------------------------------------
   private static void setWebCTRLFeatures(CJProperties license)
   {
      //autodownload section
      LargeDownloads.set(true);
      // Baseline full-server set. setSiteScanFeatures and setOEMctrlFeatures call this first and
      // then override it, so an edit here reaches three families.
      Webroot.set(true);
      MaxTrendDays.setInt(-1);
      RemoteShutdown.set(true);
      
      InstanceOverrides.set(true);
      AutoTimeSyncs.set(true);

      //discovery options section
      ExternalDevices.set(true);
      LinkingRouter.set(true);
      PureBACnetDiscovery.set(true);
      SetLocalAccessDenied.set(true);

      //device control
      ALCAirflowTool.set(true);
      ALCPhysicalIO.set(true);
      PointCounting.set(true);
      DeviceCounting.set(true);
      SystemDeviceLimit.setInt(-1);
      PreserveControlPrograms.set(true);

      //views
      ColorMapControl.set(true);
      ViewAssignment.set(true);
      Lvl5ViewFileUpDownload.set(true);

      //control programs
      ALCLocks.set(true);
      AddEquipment.set(true);
      ShowNextRefreshSubscription.set(true);
      LogicFileAssignment.set(true);
      LogicFileUpDownload.set(true);
      AlcIcons.set(true);

      //alarm actions
      AlarmStoreForward.set(true);
      AlarmPrefixDetail.set(true);
      MaxAlarmsCount.setInt(-1);

      //audits
      AuditLogConfig.set(true);
      MaxAuditDays.setInt(-1);              //no restrictions

      //site configuration feature section

      HierServers.set(true);
      SourceTrees.set(true);
      HierSchedules.set(true);
      MultiplePrivilegeSets.set(true);
      MultipleScheduleCategories.set(true);
      WebDav.set(true);
      DriverBasedProtocolMapping.set(true);
      MemoryDownloadOption.set(true);
      TimeMachine.set(true);

      //site configuration UI changes
      TreeSetupDialog.set(true);
      GlobalModify.set(true);
      FindMicroblock.set(true);
      RightMenu.set(true);

      //Display the trees
      PointsInTree.set(true);
      GeoTree.set(true);
      NetTree.set(true);
      GroupTree.set(true);
      ConfigTree.set(true);
      CommissioningTree.set(true);

      ShowModemConfig.set(true);
      ShowReportsAdmin.set(true);
      ShowHierarchicalServer.set(true);
      ShowConnections.set(true);
      ShowOtherAppsFacet.set(true);
      TreeOrnaments.set(true);

      //AboutPage
      ShowEULA.set(true);
      ShowLicenseInfo.set(true);
      AboutFeatures.set(true);
      ShowPointLimits.set(true);

      //GENERAL UI CHANGES
      AreaIcons.set(true);
      EquipmentIcons.set(true);          
      InstallerReportPrivileges.set(true);

      ModuleVisibleTrending.set(true);

      DemandControl.set(true);

      ReferenceNameEditing.set(true);

      ShowTestOption.set(true);

      AutoLogout.set(true);

      Operators.set(true);

      TrendingAdjust.set(true);
      ShowMaxSamples.set(true);

      NetworkPointTree.set(true);
      PointConfiguration.set(true);
      FilteredReportsByEquDef.set(true);
  
      ShowNavTreeLogo.set(true);
      ShowNavTreeLogoOnTop.set(true);

      ShowErrorPageLogo.set(true);

      ShowGraphicsCategory.set(true);
      ShowBACnetDeviceMgmt.set(true);
      ShowScheduleUI.set(true);  

      ImportClipping.set(true);
      LiveGFBMicroblockImage.set(true);

      PrivlegeAndLogicPages.set(true);
      LiveGFB.set(true);
      UsedStandardLibraries.set(true);

      // True only when CJProduct reports more than one supported channel, so this flag varies at
      // runtime within the same family.
      Upgrade31Views.set(CJProduct.getSupportedChannels().size() > 1);    //only on products with more than one channel

      //Misc 
      BacnetIPThreads.setInt(10);

      //Concurrent BACnet File Segment Transfer
      ConcurrentFileSegmentTransfer.set(true);

      // Gives KeytoolAlias its String type for this family. Derived families overwrite it
      // afterwards.
      KeytoolAlias.setStr("WebCTRL");
      WaferFontInstall.set(true);

      //Http-BACnet Tunnel Tool
      HttpProxyTool.set(true);

      Tools.set(true);
      Alarms.set(true);

      // Passing false always selects the pro logic builder set, whatever LBInternalUberUser holds.
      // Additional license tokens are applied after that.
      setLogicBuilderFeatures(false, license);      //full LogicBuilder
   }


   private static void setSiteScanFeatures(CJProperties license)
   {
      // The base call must come first. Reversing the order would let setWebCTRLFeatures overwrite
      // the six overrides and the alias below.
      setWebCTRLFeatures(license);
      FindDevices.set(true);
      TimeMachine.set(false);
      ALCAirflowTool.set(false);
      DriverBasedProtocolMapping.set(false);
      DeviceCounting.set(false);
      ShowNavTreeLogoOnTop.set(false);

      // Replaces the alias the base setter wrote.
      KeytoolAlias.setStr("SiteScanWeb");
   }    //setSiteScanFeatures


   private static void setOEMctrlFeatures(CJProperties license)
   {
      // Same pattern as setSiteScanFeatures. The base values come first, then FindDevices,
      // TimeMachine and SourceDownloadDefault are turned on over them.
      setWebCTRLFeatures(license);
      FindDevices.set(true);
      TimeMachine.set(true);
      SourceDownloadDefault.set(true);

      ShowNavTreeLogoOnTop.set(false);

      KeytoolAlias.setStr("WebCTRL");
   }    //setOEMctrlFeatures


   private static void setCommonFieldAssistantFeatures(CJProperties license)
   {
      //autodownload section
      AutoDownloadDST.set(true);
      // Shared start for all four field variants. Its limits are finite: 7 trend days, 750
      // devices, 500 alarms and 30 audit days, in place of the -1 values from setCommonFeatures.
      RestrictInputDuringDownload.set(true);
      ShowDownloadMsg.set(true);
      AutoConfigFD.set(true);
      LimitLogs.set(true);            
      MaxTrendDays.setInt(7);      
      ExportCredentials.set(true);      

      //discovery
      LocalAccessListening.set(true);
      RouterDiscovery.set(true);

      OpenDiscovery.set(true);
      FindDevices.set(true);
      ExternalDevices.set(true);
      LinkingRouter.set(true);
      DeleteControlDevice.set(true);
      UploadSchedules.set(true);
      // Written false here. setLateLicenseFeatures turns it back on when CCN is licensed, and
      // setIvuFieldAssistantFeatures sets it true after this method returns.
      SALLibrary.set(false);
      PureBACnetDiscovery.set(true);
      SetLocalAccessDenied.set(true);

      //device control
      ALCAirflowTool.set(true);
      ALCPhysicalIO.set(true);
      SystemDeviceLimit.setInt(750);

      //views
      ViewAssignment.set(true);
      Lvl5ViewFileUpDownload.set(true);

      //control programs

      ALCLocks.set(true);
      AddEquipment.set(true); 
      LogicFileAssignment.set(true);
      LogicFileUpDownload.set(true);
      MarqueeFiles.set(true);
      // CrIcons starts true. Three variants switch to AlcIcons after this method returns, while
      // setIvuFieldAssistantFeatures keeps CrIcons.
      CrIcons.set(true);

      //alarms
      MaxAlarmsCount.setInt(500);
      LimitAlarmAccess.set(true);			//alarms only at the point level

      //site config
      MaxAuditDays.setInt(30);
      HierSchedules.set(false);
      DriverBasedProtocolMapping.set(false);
      MemoryDownloadOption.set(false);
      TimeMachine.set(false);

      //site config UI 
      NetTree.set(true);
      SetupTree.set(true);
      AutoExpandDevices.set(true);
      DiscoveryTreeNames.set(true);
      SimpleNetTree.set(true);
      SortedNetworkTree.set(true);

      ShowNavTreeLogoOnTop.set(true);
      ShowEULA.set(true);
      ShowLicenseInfo.set(true);
      AreaIcons.set(true);
      EquipmentIcons.set(true);
      GenericEquipmentIcons.set(true);

      AutoLogin.set(true);

      Operators.set(true);

      NetworkPointTree.set(true);
      ModuleVisibleTrending.set(false);
      TrendingAdjust.set(false);
      ShowMaxSamples.set(false);

      PointConfiguration.set(true);

      ShowScheduleUI.set(true);
      ShowBACnetDeviceMgmt.set(true);
      ShowGraphicsCategory.set(true);

      //Temporary server
      CarrierSensors.set(true);
      TemporaryServer.set(true);

      //clipping importer
      ImportClipping.set(false);

      LiveGFBMicroblockImage.set(true);

      //VB
      Upgrade31Views.set(true);

      LiveGFB.set(true);
      // Overrides the 10 set by setCommonFeatures.
      BacnetIPThreads.setInt(5);

      TimezoneEditing.set(true);

      //Concurrent BACnet File Segment Transfer
      ConcurrentFileSegmentTransfer.set(true);
      WaferFontInstall.set(true);

      //Http-BACnet Tunnel Tool
      HttpProxyTool.set(true);

      // true selects the express logic builder set unless the early license marked an internal
      // uber user.
      setLogicBuilderFeatures(true, license);
   }   //setCommonFieldAssistantFeatures


   private static void setWebCTRLFieldAssistantFeatures(CJProperties license)
   {
      // The common call must come first so the icon pair below can replace CrIcons true with
      // AlcIcons.
      setCommonFieldAssistantFeatures(license);

      AlcIcons.set(true);
      CrIcons.set(false);
   }  //setWebCTRLFieldAssistantFeatures


   private static void setOEMctrlFieldAssistantFeatures(CJProperties license)
   {
      setCommonFieldAssistantFeatures(license);

      AlcIcons.set(true);
      CrIcons.set(false);
   }  //setOEMctrlFieldAssistantFeatures


   private static void setSSFieldAssistantFeatures(CJProperties license)
   {
      setCommonFieldAssistantFeatures(license);

      AlcIcons.set(true);
      CrIcons.set(false);
   }   //setSSFieldAssistantFeatures


   private static void setIvuFieldAssistantFeatures(CJProperties license)
   {
      // After the shared field values, this variant turns on view, time sync and source download
      // flags. It also restores SALLibrary to true over the false the shared setter wrote.
      setCommonFieldAssistantFeatures(license);

      ViewDownloadDefault.set(true);
      SingleViewAssignment.set(true);
      AllowFieldAssistantTimeSync.set(true);
      SALLibrary.set(true);
      BACnetMenuDelete.set(true);
      SourceDownloadDefault.set(true);
   }


   private static void setIvuPlusFeatures(CJProperties license)
   {
      //autodownload section
      AutoDownloadDST.set(true);
      // Base for both plus and pro, since setIvuProFeatures calls this first. The family switch
      // calls it without checking the product.
      LargeDownloads.set(true);
      ShowDownloadMsg.set(true);
      ViewDownloadDefault.set(true);
      InstanceOverrides.set(true);
      AutoTimeSyncs.set(true);

      Embedding.set(true);
      EmbeddedDriver.set(true);
      UpdateDriverOnStartup.set(true);
      LimitLogs.set(true);
      MaxTrendDays.setInt(-1);           //no restrictions
      ExportCredentials.set(true);
      UploadPatchOnly.set(true);
      SystemStartup.set(true);
      ImportClippingGeneral.set(true);

      //discovery
      RouterDiscovery.set(true);

      OpenDiscovery.set(true);
      FindDevices.set(true);
      ExternalDevices.set(true);
      DeleteControlDevice.set(true);

      // Set true here. setLateLicenseFeatures rewrites it only when CCN is licensed, and then also
      // to true.
      SALLibrary.set(true);
      SetLocalAccessDenied.set(true);
      //device control
      ALCAirflowTool.set(true);
      ALCPhysicalIO.set(true); 
      SystemDeviceLimit.setInt(750);

      //views
      ViewAssignment.set(true);
      SingleViewAssignment.set(true);
      Lvl5ViewFileUpDownload.set(true);

      //control programs

      ALCLocks.set(true);
      AddEquipment.set(true); 
      LogicFileAssignment.set(true);
      LogicFileUpDownload.set(true);
      MarqueeFiles.set(true);
      CrIcons.set(true);

      //alarm actions
      MaxAlarmsCount.setInt(500);

      //audits
      MaxAuditDays.setInt(30);

      //site configuration feature section
      HierSchedules.set(true);
      WebDav.set(true);
      DriverBasedProtocolMapping.set(false);
      MemoryDownloadOption.set(true);
      TimeMachine.set(false);

      //site configuration UI changes
      TreeSetupDialog.set(false);
      OptionsDialog.set(true);
      ArrangeUserTree.set(true);
      RightMenu.set(true);
      BACnetMenuDelete.set(true);

      //Display the trees
      CCNTableInTree.set(true);
      GeoTree.set(true);
      NetTree.set(true);
      SetupTree.set(true);
      AutoExpandDevices.set(true);

      DiscoveryTreeNames.set(true);
      SimpleNetTree.set(true);
      SortedNetworkTree.set(true);


      ShowEULA.set(true);

      AreaIcons.set(true);
      EquipmentIcons.set(true);

      InstallerReportPrivileges.set(true);

      AutoLogout.set(true);
      Operators.set(true);

      NetworkPointTree.set(true);
      ModuleVisibleTrending.set(true);
      TrendingAdjust.set(true);
      ShowMaxSamples.set(false);
      // Written false here, but written true again after setLogicBuilderFeatures at the end of
      // this method. That last write decides the final value.
      PointConfiguration.set(false);

      ReferenceNameEditing.set(true);
      ShowScheduleUI.set(true);
      ShowNavTreeLogo.set(true);
      ShowNavTreeLogoOnTop.set(true);
      ShowErrorPageLogo.set(true);
      ShowGraphicsCategory.set(true);
      CarrierSensors.set(true);      
      WelcomeScreen.set(true);
      ImportClipping.set(false);
      ShowTrendCountWarning.set(true);
      LiveGFBMicroblockImage.set(true);

      //VB
      Upgrade31Views.set(true);

      // 15 threads overrides the common 10 and is inherited by setIvuProFeatures.
      BacnetIPThreads.setInt(15);

      TimezoneEditing.set(true);
      //Concurrent BACnet File Segment Transfer
      ConcurrentFileSegmentTransfer.set(true);

      KeytoolAlias.setStr("i-Vu");
      WaferFontInstall.set(true);

      //Http-BACnet Tunnel Tool
      HttpProxyTool.set(true);

      Tools.set(true);
      Alarms.set(true);
      LimitAlarms.set(true);
      SourceDownloadDefault.set(true);
         
      // The three writes after this call still take effect, because setLogicBuilderFeatures
      // touches none of them.
      setLogicBuilderFeatures(true, license);
      LinkingRouter.set(true);
      PointConfiguration.set(true);
      PureBACnetDiscovery.set(true);
   }    //setIvuPlusFeatures


   private static void setIvuProFeatures(CJProperties license)
   {
      // The plus set must be applied first. Everything below then reverses or extends it, for
      // example disabling embedding and restoring -1 limits.
      setIvuPlusFeatures(license);

      //autodownload section
      AutoConfigFD.set(false);
      BACnetMenuDelete.set(true);
      Embedding.set(false);
      EmbeddedDriver.set(false);

      Webroot.set(true);
      LimitLogs.set(false);
      RemoteShutdown.set(true);
      ExportCredentials.set(false);        
      UploadPatchOnly.set(false);
      SkipStartingBaseNumbers.set(true);

      SystemStartup.set(false);

      ALCAirflowTool.set(true);
      ALCPhysicalIO.set(true);
      // Returns to -1 after the plus setter's 750.
      SystemDeviceLimit.setInt(-1);
      DeviceCounting.set(true);

      //views
      SingleViewAssignment.set(false);

      //alarms
      MaxAlarmsCount.setInt(-1);

      //site config
      MaxAuditDays.setInt(-1);
      MultiplePrivilegeSets.set(true);

      AuditLogConfig.set(true);    

      ShowLicenseInfo.set(true);
      AboutFeatures.set(true);

      ConfigOptionsDialog.set(true);
      ShowModemConfig.set(false);
      ShowReportsAdmin.set(false);
      ShowHierarchicalServer.set(false);
      ShowConnections.set(true);
      ShowOtherAppsFacet.set(false);
      TreeSetupDialog.set(true);
      CommissioningTree.set(true);
      ShowBACnetDeviceMgmt.set(true);
      ShowMaxSamples.set(true);

      ShowTrendCountWarning.set(false);

      ShowBACnetDeviceMgmt.set(true);

      //misc 
      TimezoneEditing.set(false);

      WaferFontInstall.set(false);

      //Http-BACnet Tunnel Tool
      HttpProxyTool.set(false);

      ShowLicenseInfo.set(true);
   }   //setIvuProFeatures

   //---------------------------------------------------------------------------------
   // LogicBuilder features
   //---------------------------------------------------------------------------------
   private static void setLogicBuilderFeatures(boolean isiVu, CJProperties license)
   {
      // Example: with isiVu true and no superuser key in the license, the express set applies.
      // With isiVu false, the pro set applies no matter what the license says.
      if (isiVu)
      {
         if (LBInternalUberUser.isSupported())
            setLogicBuilderProFeatures(license);
         else
            setLogicBuilderExpressFeatures();
      }
      else
         setLogicBuilderProFeatures(license);

      // Runs after either branch so license tokens can add their two flags on top of both the pro
      // and express sets.
      setAdditionalLogicBuilderFeatures(license);
   }


   // Default LogicBuilderPro features (same as those for WebCTRL)
   private static void setLogicBuilderProFeatures(CJProperties license)
   {
      ImportFromEikonForWebCTRL.set(true);
      ValueSets.set(true);
      EquipmentBuilder.set(true);
      BundleResources.set(true);
      EditCommonProperties.set(true);
      SuppressLogicPage.set(true);
      UseUnitaryNaming.set(true);
      CustomMicroblocks.set(true);
      CustomControlProgramIcon.set(true);
      EditAlarmScheduleCategoriesChoices.set(true);
      EditAlarmTemplate.set(true);
      EditScheduleCategory.set(true);
      EditEditPrivilege.set(true);
      // PMT depends on its own license key, default false. The express and educators sets force it
      // false.
      SupportsPMT.set(license.getBooleanProperty("product.config.logicbuilder.pmt", false));
      RequiresPermissions.set(false);
      CanOnlyOpenOwnedFiles.set(false);
      CanOnlyOpenOwnedSymbols.set(false);
   
      // SuperSet is already filled because setEarlyLicenseFeatures runs before the family switch.
      SupportsLinkage.set(CJProduct.isDeveloper() || SuperSet.isSupported());

      // Custom OCL configure CCN settings
      EditOCLCCNSettings.set(license.getBooleanProperty("product.config.ocl.ccn", false));
   }

   private static void setAdditionalLogicBuilderFeatures(CJProperties license)
   {
      // Fetched without a default, so a missing key may come back null. The next check treats null
      // and empty the same way and leaves both flags at their cleared false.
      String logicBuilderFeatures = license.getProperty("product.config.logicbuilder.features");

      if(logicBuilderFeatures == null || logicBuilderFeatures.isEmpty())
      {
         return;
      }

      // For example, "canauthorsecuremultiblock, AllowsMultipleVendorSave" splits into two tokens.
      // After trimming, both match case-insensitively and both flags become true.
      String[] tokens = logicBuilderFeatures.split(",");

      // Iterate through each token and process accordingly
      for (String token : tokens) {
         // Empty entries, such as those between two adjacent commas, are skipped. A token of only
         // spaces passes this check, trims to empty, and matches nothing.
         if (token == null || token.isEmpty()) {
            continue;
         }

         token = token.trim();
         // The two ifs are independent and unknown tokens are ignored. Flags are only ever turned
         // on here, so they are off unless listed.
         if (token.equalsIgnoreCase("CanAuthorSecureMultiblock")) {
            CanAuthorSecureMultiblock.set(true);
         }
         if (token.equalsIgnoreCase("AllowsMultipleVendorSave"))
         {
            AllowsMultipleVendorSave.set(true);
         }
      }
   }
   
   // LogicBuilder Express
   private static void setLogicBuilderExpressFeatures()
   {
      // Compared with the pro set, this one turns off value sets, equipment builder and several
      // edit flags. It requires permissions, and it forces PMT off and linkage and OCL CCN
      // settings on regardless of the license.
      ImportFromEikonForWebCTRL.set(true);
      ValueSets.set(false);
      EquipmentBuilder.set(false);
      BundleResources.set(true);
      EditCommonProperties.set(true);
      SuppressLogicPage.set(false);
      UseUnitaryNaming.set(false);
      CustomMicroblocks.set(true);
      CustomControlProgramIcon.set(true);
      EditAlarmScheduleCategoriesChoices.set(true);   
      SuppressImportFromLegacyEIKON.set(true);
      EditAlarmTemplate.set(false);
      EditScheduleCategory.set(true);
      EditEditPrivilege.set(false);
      RequiresPermissions.set(true);
      CanOnlyOpenOwnedFiles.set(false);
      CanOnlyOpenOwnedSymbols.set(false);
      SupportsPMT.set(false);
      SupportsLinkage.set(true);
      EditOCLCCNSettings.set(true);
   }

   // LogicBuilder for EikonForEducators
   private static void setEikonForEducatorsFeatures()
   {
      // Called directly by the family switch instead of through setLogicBuilderFeatures. The
      // superuser flag and the additional license tokens are never consulted for this family, and
      // SuppressImportFromLegacyEIKON stays at its cleared false.
      ImportFromEikonForWebCTRL.set(false);
      ValueSets.set(false);
      EquipmentBuilder.set(false);
      BundleResources.set(false);
      EditCommonProperties.set(false);
      SuppressLogicPage.set(false);
      UseUnitaryNaming.set(false);
      CustomMicroblocks.set(true);
      CustomControlProgramIcon.set(false);
      EditAlarmScheduleCategoriesChoices.set(false);
      EditAlarmTemplate.set(true);
      EditScheduleCategory.set(true);
      EditEditPrivilege.set(false);
      RequiresPermissions.set(false);
      CanOnlyOpenOwnedFiles.set(false);
      CanOnlyOpenOwnedSymbols.set(false);
      SupportsPMT.set(false);
      SupportsLinkage.set(false);
      EditOCLCCNSettings.set(false);
   }
}
