package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.DirectoryLocator;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.IOStreamTap;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.shape.skins.SkinLord;
import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonSkin;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;

import org.apache.commons.io.IOUtils;

/**
 * The <code>Foundation</code> class is an overseer, a coordinator amongst components in a Logic Builder application. The <code>Foundation</code>
 * controls access to most of the services and "special" things <i>(if you will)</i> from our Logic Builder application framework.
 * <p/>
 * The <code>Foundation</code> class applies the <i>overseer</i> pattern. It does not perform any operations but instead delegates all requests
 * to a set of lords (i.e. ChoiceLord, GlyphLord). The <code>Foundation</code> coordinates these lords.
 *
 * @see ServiceDirector
 */
public class Foundation {
    /**
     * Kept in a field so the same observer instance is the one registered with the resource lord;
     * it is dropped again on shutdown.
     */
    private ResourceLord.ResourceLoadedObserver resourceLoadedObserver;
    private ResourceLord resourceLord;

    /**
     * singlton TemplateMarker.
     */
    public static final ProcessIdentity processIdentity = ProcessIdentity.Equipment;
    /**
     * Stays null until initialize reaches the marker creation, so callers before that, or after a
     * failed start, get null.
     */
    private static TemplateMarker templateMarker = null;

    /**
     * Accessor for the singleton TemplateMarker.
     *
     * @return The template marker for the current process.
     */
    public final static TemplateMarker getTemplateMarker() {
        return templateMarker;
    }

    /**
     * Dynamic where to look for microblock definitions
     */
    public static String MICROBLOCK_DEFINITIONS_DIRECTORY_PATH = "src/main/microblock-definitions";
    /**
     * Resolved against the process working directory, so this only points at the definitions when
     * the application starts two levels below the checkout root. It is not final and may be
     * reassigned.
     */
    public static File MICROBLOCK_DEFINITIONS_DIRECTORY = new File("../../modules/microblocklibraries/" + MICROBLOCK_DEFINITIONS_DIRECTORY_PATH);

    /**
     * The working directory used to start the application.
     */
    public static final File WORKING_DIRECTORY = new File(System.getProperty("user.dir"));

    /**
     * The base directory used to store application resources.
     */
    public static final File RESOURCES_DIRECTORY = new File(WORKING_DIRECTORY, "resources/logicbuilder");

    /**
     * Location for test resources
     */
    public static final File TEST_RESOURCES_DIRECTORY = DirectoryLocator.getTestDirectory("logicbuilder");
    /**
     * The base directory for where we store our xml files.
     */
    public static final File XML_FILES_DIRECTORY = new File(WORKING_DIRECTORY, "resources/xmlfiles");

    /**
     * The base directory used to store deployed microblock libraries.
     */
    public static final File MICROBLOCK_LIBRARY_DIRECTORY = new File(RESOURCES_DIRECTORY, "microblocks");

    /**
     * Default user defined types file.
     */
    public static final File USER_CHOICES_DEFAULTS = new File(RESOURCES_DIRECTORY, "user-defined-types-defaults.xml");

    /**
     * Default user defined filters file.
     */
    public static final File USER_FILTERS_DEFAULTS = new File(RESOURCES_DIRECTORY, "user-defined-filters-defaults.xml");

    /**
     * User defined types (choices) definition file.
     */
    public static final File USER_CHOICES = new File(RESOURCES_DIRECTORY, "user-defined-types.xml");

    /**
     * User defined filters definition file.
     */
    public static final File USER_FILTERS = new File(RESOURCES_DIRECTORY, "user-defined-filters.xml");

    /**
     * The license properties file under the resources directory.
     */
    public static final File HELP_RESOURCES = new File(WORKING_DIRECTORY, "resources" + File.separator + "properties" + File.separator + "license.properties");

    private boolean startupComplete = false;
    private boolean definitionsLoaded = false;
    private boolean printServiceInitialized = false;
    /**
     * Static, so a second Foundation replaces the logger of the first; shutting down either one
     * closes whichever logger is current at that time.
     */
    private static FileLogger fileLogger;
    /**
     * Passed to both product initializations in initializeHelp, so the parent product is
     * re-initialized with the same license requirement.
     */
    private static boolean REQUIRES_LICENSE = true;

    private ObservableOverlord foundationObservableOverlord = new ObservableOverlord();


    private ServiceDirectorInstance serviceDirector;
    private LibrarianInstance librarian;
    private ControlProgramLord controlProgramLord;
    private FormatLord formatLord;
    private GlyphLord glyphLord;
    private ApplicationContext applicationContext;
    private DefaultFormatVersion defaultFormatVersion;

    /**
     * Used in a few places in the foundation.
     */
    private static boolean alreadyInitializedLibrarian = false;

    /**
     * Creates a <code>Foundation</code> instance with the definitions loaded from the default location.
     *
     * @param theApplicationContext determines what application features this foundation should support.
     */
    public Foundation(ApplicationContext theApplicationContext) {
        // No delegate librarian, so initialize builds and loads its own.
        this(theApplicationContext, null, false);
    }

    /**
     * Creates a <code>Foundation</code> instance with the definitions loaded from the given <code>foundationDelegate</code>.
     *
     * @param theApplicationContext determines what application features this foundation should support.
     * @param foundationDelegate    to load the definitions from.
     */
    public Foundation(ApplicationContext theApplicationContext,
                      Foundation foundationDelegate) {
        // The delegate must already be initialized, since its root librarian is read here and
        // would be null otherwise. The librarian is wrapped rather than shared.
        this(theApplicationContext, (LibrarianInstance) foundationDelegate.getRootLibrarian(), true);
    }

    /**
     * With a delegate librarian, definitions are never reloaded. A lessIntenseDelegate of true
     * wraps the delegate in a new LibrarianInstance; false uses the same instance.
     */
    public Foundation(ApplicationContext theApplicationContext,
                      LibrarianInstance delegateLibrarian,
                      boolean lessIntenseDelegate) {
        applicationContext = theApplicationContext;

        IOStreamTap ioTap = IOStreamTap.getInstance();
        try {
            //Register for the foundation log file and start all forms of logging...
            fileLogger = FileLogger.createDateStampLogger("logicbuilder");
            // Everything written to the tapped output stream from here on also goes to the
            // date-stamped log file. A failure to open it is only logged, and startup goes on
            // without the file.
            ioTap.addOutTap(fileLogger);
        } catch (IOException e) {
            CJProduct.logFault("Error setting log file", e);
        }

        ///
        /// Create all the lords and items.
        ///
        try {
            // A failure here leaves glyphLord null. The constructor does not fail; initialize then
            // reports the error and shuts down.
            glyphLord = GlyphLordPlus.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (delegateLibrarian != null) {
            if (lessIntenseDelegate) {
                librarian = new LibrarianInstance(delegateLibrarian);
            } else {
                librarian = delegateLibrarian;
            }
            // Marks definitions as loaded so initialize does not load them again into the
            // delegate's librarian.
            alreadyInitializedLibrarian = true;
        }

        formatLord = new FormatLord();
        controlProgramLord = new ControlProgramLord();
        serviceDirector = new ServiceDirectorInstance();
    }

    /**
     * Initialize the Foundation. Loads definitions and help resources.
     *
     * @param theResourceLord            a Resource Lord loaded with the language pack.
     * @param languageFontRelationsInput list of the applications installed language packs.
     * @param languageInfo               the language that LB is currently set up for.
     * @param isDeveloperMode            is the developer mode flag set.
     * @param remoteAuthentication       the users logon credentials.
     */
    public void initialize(final ResourceLord theResourceLord,
                           final LanguageFontRelations languageFontRelationsInput,
                           final LanguageInfo languageInfo,
                           final boolean isDeveloperMode,
                           final RemoteAuthentication remoteAuthentication) {
        // Set before anything else because shutdownInternal clears this lord's observers, and
        // every error path calls it.
        resourceLord = theResourceLord;

        Utility.logMessage(fileLogger, "Starting foundation");

        // Fonts could not be loaded in the constructor; nothing else can run without the glyph
        // lord.
        if (glyphLord == null) {
            notifyStartupError("Failed to load fonts. Cannot run.");
            shutdownInternal();
            return;
        }
        //success
        try {
            resourceLoadedObserver = new ResourceLord.ResourceLoadedObserver() {
                public void resourcesLoaded(ResourceLord theResourceLord) {
                    addManuallyLoadedFonts(theResourceLord);
                }
            };

            // Later language pack reloads come through this observer. The false argument keeps it
            // from being fired now, so the direct call below covers the resources that are already
            // loaded.
            resourceLord.addResourceLoadedObserver(resourceLoadedObserver, false);
            addManuallyLoadedFonts(resourceLord);

            try {
                // Runs product initialization and the license check; a license failure aborts
                // startup with the exception message.
                initializeHelp();
            } catch (Exception ex) {
                notifyStartupError(ex.getMessage());
                shutdownInternal();
                return;
            }

            // A librarian set by the delegate constructor is left as is; otherwise a new one is
            // built and forced to load its definitions below.
            if (librarian == null) {
                if (License.isMultiChannel()) {
                    librarian = new MultiChannelLibrarian(glyphLord, applicationContext);
                } else {
                    librarian = new LibrarianInstance(glyphLord, applicationContext);
                }
                alreadyInitializedLibrarian = false;
            }
            // Created after the license check, so getTemplateMarker stays null if startup fails
            // before this point.
            templateMarker = Manager.createMarker(processIdentity);
            if (!alreadyInitializedLibrarian) {
                // The skin is set before loading definitions, because loading may depend on the
                // current skin.
                SkinLord.setCurrentSkin(new EikonSkin(languageInfo));
                librarian.loadDefinitions(resourceLord, languageInfo);
                alreadyInitializedLibrarian = true;
            }
            defaultFormatVersion = new DefaultFormatVersion(getClass());

            serviceDirector.initialize(librarian, controlProgramLord,
                    remoteAuthentication, formatLord, glyphLord,
                    theResourceLord,
                    languageFontRelationsInput, isDeveloperMode, applicationContext, defaultFormatVersion);

            // Needs the librarian with its definitions already loaded.
            controlProgramLord.initialize(librarian);

            // Startup complete is signalled before definitions loaded; observers receive them in
            // this order, and addFoundationObserver replays them in the same order.
            notifyStartupComplete();
            notifyDefinitionsLoaded();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure after the font check ends here. Observers get a generic message and the
            // foundation is torn down.
            notifyStartupError("An Unknown fatal error occured. ");
            shutdownInternal();
        }
    }

    /**
     * iterate through the manually loaded font list.  This is called when the Resource Lord is loaded, and immediately on initialization, since the changed observer will not be called for the first time.
     *
     * @param theResourceLord the resource lord holding the language pack fonts.
     */
    private void addManuallyLoadedFonts(ResourceLord theResourceLord) {
        // The list of manually loaded fonts is read again on every resources load, so the same
        // font may be handed to the glyph lord more than once.
        for (Iterator<Font> fontIterator = theResourceLord.getLanguagePackFontLord().getManuallyLoadedFonts().iterator(); fontIterator.hasNext(); ) {
            Font font = fontIterator.next();
            glyphLord.addManuallyLoadedFont(font);
        }
    }

    public synchronized void initializePrintServices() {
        // The print service lookup can be slow, so it runs on a low priority background thread.
        // The method returns before the lookup finishes.
        Thread t = new Thread(new Runnable() {

            public void run() {

                // A portrait query against the default printer's printable area warms up the print
                // service. The returned values are ignored.
                HashPrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
                DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
                PrintService service = PrintServiceLookup.lookupDefaultPrintService();

                // If there is no default print ... forget it!
                if (service != null) {
                    attributeSet.add(OrientationRequested.PORTRAIT);

                    // Push this request to the device... it should be able to handle it or ....
                    service.getSupportedAttributeValues(MediaPrintableArea.class, flavor, attributeSet);

                    // Stays false when no default printer exists. It is written from the
                    // background thread without any synchronization with readers.
                    printServiceInitialized = true;
                }
            }
        });

        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Can return false until the background lookup ends, and always returns false when there is no
     * default printer.
     */
    public boolean isPrintServiceInitialized() {
        return printServiceInitialized;
    }


    /**
     * Puts an observer to be notified of the various stages of startup and shutdown the foundation goes through.
     *
     * @param foundationObserver to notify.
     * @param onEventQueue       whether notifications are delivered on the event queue.
     */
    public void addFoundationObserver(final FoundationObserver foundationObserver, final boolean onEventQueue) {
        // A late observer is told about stages that are already past. These replays are direct
        // calls on the caller's thread, whatever onEventQueue says, while stages that happen later
        // are delivered through the overlord.
        foundationObservableOverlord.addObserver(foundationObserver, onEventQueue);

        // If we have already completely started, notify the same way we did in
        // our "real" notification method.
        if (startupComplete) {
            foundationObserver.startupComplete();
        }

        if (definitionsLoaded) {
            foundationObserver.definitionsLoaded();
        }
    }

    public void removeFoundationObserver(final FoundationObserver foundationObserver) {
        foundationObservableOverlord.removeObserver(foundationObserver);
    }

    /**
     * Only sent to observers registered so far; a startup error is not replayed to observers added
     * later.
     */
    private void notifyStartupError(final String errorMessage) {
        foundationObservableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((FoundationObserver) observer).reportStartupError(errorMessage);
            }
        });
    }

    private void notifyStartupComplete() {
        // The flag is set before notifying, so an observer added during the notification still
        // gets the replay.
        startupComplete = true;
        foundationObservableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((FoundationObserver) observer).startupComplete();
            }
        });
    }

    private void notifyDefinitionsLoaded() {
        definitionsLoaded = true;
        foundationObservableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((FoundationObserver) observer).definitionsLoaded();
            }
        });
    }

    /**
     * Shutdown the foundation
     *
     * @param theCloseAllInteraction      interaction for after shutdown.
     * @param theLanguageLocaleCorrelator interaction for after shutdown.
     */
    public void shutdown(CloseControlProgramService.CloseAllInteraction theCloseAllInteraction,
                         LanguageLocaleCorrelator theLanguageLocaleCorrelator) {
        // Shutdown is cancelled, and the foundation stays live, when closing the open control
        // programs is refused.
        CloseControlProgramService closeControlProgramService = serviceDirector.getService(CloseControlProgramService.class);
        if (!closeControlProgramService.closeAll(theCloseAllInteraction, theLanguageLocaleCorrelator)) {
            return;
        }
        shutdownInternal();
    }

    /**
     * Getters that go through the librarian, such as getChoiceLord, throw NullPointerException
     * after this runs. The order is: clear state, notify shuttingDown, notify shutdownComplete,
     * then close the log.
     */
    private void shutdownInternal() {
        Utility.logMessage(fileLogger, "Shutting down foundation");

        serviceDirector = null;
        resourceLoadedObserver = null;
        librarian = null;
        // Removes all observers from the shared resource lord, not only the one this foundation
        // added.
        resourceLord.clearAllObservers();

        foundationObservableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                // Each observer is guarded separately so one failing observer does not stop the
                // others from being notified.
                try {
                    ((FoundationObserver) observer).shuttingDown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        foundationObservableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                try {
                    ((FoundationObserver) observer).shutdownComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The log file is detached last so the shutdown notifications are still captured in it.
        IOStreamTap ioTap = IOStreamTap.getInstance();
        ioTap.removeOutTap(fileLogger);
        IOUtils.closeQuietly(fileLogger);
    }

    public ControlProgramLord getControlProgramLord() {
        return controlProgramLord;
    }

    /**
     * Gets the service director for the foundation in context
     *
     * @return the service director.
     */
    public ServiceDirector getServiceDirector() {
        return serviceDirector;
    }

    public Librarian getRootLibrarian() {
        return librarian;
    }

    public FormatLord getFormatLord() {
        return formatLord;
    }

    /**
     * Throws NullPointerException before initialize has made a librarian, and after shutdown.
     */
    public ChoiceLord getChoiceLord() {
        return librarian.getChoiceLord();
    }

    /**
     * Accessor for a <code>GlyphLord</code> object.
     *
     * @return The <code>GlyphLord</code> instance used by an application.
     */
    public GlyphLord getGlyphLord() {
        return glyphLord;
    }

    public ChoicesFilterLord getChoicesFilterLord() {
        return librarian.getChoicesFilterLord();
    }

    public static FileLogger getFileLogger() {
        return fileLogger;
    }

    /**
     * @return the application context in place.
     */
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public DefaultFormatVersion getDefaultSerializerVersion() {
        return defaultFormatVersion;
    }

    /**
     * Initializes the product (restoring any previously initialized parent product) and verifies the license.
     *
     * @throws CJException On error.
     * @throws IOException On error.
     */
    private void initializeHelp() throws CJException, IOException {
        // Someone else may have initialized the product already. That product is restored after
        // the Logic Builder product is initialized, so the parent keeps its identity.
        CJProduct.Product parentProduct = null;
        if (CJProduct.isInited()) {
            parentProduct = CJProduct.getProduct();
        }
        // initialize product
        CJProduct.initProduct(CJProduct.Product.LOGICBUILDER, REQUIRES_LICENSE);
        if (parentProduct != null) {
            CJProduct.initProduct(parentProduct, REQUIRES_LICENSE);
        }
        // verify the license
        CJProduct.verifyLicense();
        // The return value is discarded.
        CJProduct.isInited();
    }

    ///
    /// Inner classes
    ///

    /**
     * The observer that is notified of foundation operations (start up, shutdown, etc).
     */
    public static interface FoundationObserver {
        /**
         * Invoked when the a startup error were encountered.
         *
         * @param errorMessage explaining the startup error.
         */
        void reportStartupError(String errorMessage);

        /**
         * Invoked after the initialization of a <code>Foundation</code> has been completed.
         */
        void startupComplete();

        /**
         * Invoked after the definitions of micro blocks have been loaded.
         */
        void definitionsLoaded();

        /**
         * Invoked when the <code>Foundation</code> begins to shut down.
         */
        void shuttingDown();

        /**
         * Invoked when the <code>Foundation</code> has completed shutting down.
         */
        void shutdownComplete();
    }

    /**
     * Defines the application context in which LogicBuilder will be running.
     */
    public static interface ApplicationContext {
        /**
         * The supports() method below supports when a given RestrictionLevel is supported within a logic builder context.
         *
         * @param supportLevel is the restriention level in question.
         * @return true if the specified RestrictionLevel is supported.
         */
        boolean supports(RestrictionLevel supportLevel);

        /**
         * Used to determine if the given feature is supported in this ApplicationContext.
         *
         * @param feature to check feature support.
         * @return if the feature is supported in the context.
         */
        boolean supports(Feature feature);

        /**
         * The express application name.
         */
        String EXPRESS = "express";
        /**
         * The OEM application name.
         */
        String OEM = "oem";

        /**
         * One of the constants from above that represents the application this context is made for.
         *
         * @return One of the constants from above that represents the application this context is made for.
         */
        String getApplicationName();

        /**
         * Get the microblock definition default override name.
         *
         * @return the name to see if any microblock default overrides are declared.
         */
        String getMicroblockDefinitionDefaultOverridesName();

        /**
         * Gives the application in context an opportunity to signal the foundation that a given respoesitory is not supported.
         *
         * @param programLoader      for the program.
         * @param serializationContext that wants to load the repository.
         * @return the ErrorHolder for what is or is not supported.
         */
        ErrorHolder canOpenThisFile(ControlProgram programLoader, SerializationContext serializationContext);

        /**
         * Returns the default file serializer class for a passed in version.
         *
         * @param version passed in for this serialization.
         * @return the class that is the default file serializer class for a passed in version.
         */
        Class getDefaultFileSerializerClass(FormatVersion version);

        /**
         * @return all available input file serializers for the application that has been specified.
         */
        List<Class<? extends FileSerializer>> getInFileSerializers();

        /**
         * @return all available output file serializers for the application that has been specified.
         */
        List<Class<? extends FileSerializer>> getOutFileSerializers();

        /**
         * @return what is visible or not.
         */
        boolean showThirdPartyBACnetMicroblockButton();

        /**
         * @return what an equipment classification should be the default.
         */
        EquipmentClassification getDefaultEquipmentClassification();

        /**
         * Returns the end user name for this application context.
         */
        String getEndUserName();
    }
}
