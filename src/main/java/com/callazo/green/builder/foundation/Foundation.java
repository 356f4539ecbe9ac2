/*
 * Builds and wires the builder's core services in its constructor and exposes them through
 * getters. The full constructor sets up licensing and the permission marker, hooks a date-stamped
 * file logger into the IO tap and loads the properties file. It then creates the style, actuator,
 * control, view and serialization directors in dependency order, registering them by name in a
 * shared Spring context. Startup errors go to FoundationObserver listeners, or are held in a
 * static field until the first observer is added. After construction, initialize is called once
 * the UI can take notifications, and shutDown closes the session and logger before running the
 * exit actuator.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.BasicCoreOperatorProvider;
import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.common.ViewScreenSizeChangeListener;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.actuators.ExitActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.ContainerEntityModificationObserver;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.interaction.CloseViewInteraction;
import com.callazo.green.builder.foundation.interaction.ExitInteraction;
import com.callazo.green.builder.foundation.interaction.SaveViewInteraction;
import com.callazo.green.builder.foundation.interaction.ViewCreationDirector;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarianDirector;
import com.callazo.green.builder.foundation.undoredo.TokenCollectorFactory;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.IOStreamTap;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.green.core.main.Core;
import com.callazo.viewbuilder.config.ViewBuilderSpringContext;
import com.callazo.viewbuilder.extension.ViewBuilderExtensionLord;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewTypeSizes;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The foundation provides an abstraction mechanism that handles the low-level director and
 * serialization related stuff.
 */
public class Foundation {
    /**
     * Identity passed to Manager.createMarker to obtain this process's template marker.
     */
    public static final ProcessIdentity processIdentity = ProcessIdentity.Views;

    /** Spring Framework integration point. */
    public static final ViewBuilderSpringContext springContext = new ViewBuilderSpringContext();

    /**
     * These directories are resolved against the JVM's current working directory when the class
     * loads, so their locations depend on where the process is started.
     */
    public static final File WORKING_DIRECTORY = new File(System.getProperty("user.dir"));
    public static final File VIEWBUILDER_DIRECTORY = new File(WORKING_DIRECTORY, "viewbuilder");
    public static final File RESOURCES_DIRECTORY = new File(VIEWBUILDER_DIRECTORY, "resources");

    private TemplateMarker templateMarker;
    private DefaultFormatVersion defaultFormatVersion;
    private ActuatorsDirector actuatorsDirector;
    private ViewDirector viewDirector;
    /**
     * The same instance is passed to ViewDirector, ActuatorsDirector and LogicGraphicsProperties.
     * addEntityModificationObserver and removeEntityModificationObserver register on this
     * instance.
     */
    private ModificationObservable modificationObservable = new ModificationObservable();
    private ControlLibrarianDirector controlLibrarianDirector;
    private ViewLibrarian viewLibrarian;
    /**
     * Holds the FoundationObserver listeners; each notification below casts the listener back to
     * FoundationObserver.
     */
    private ObservableOverlord foundationObserver = new ObservableOverlord();
    private SerializationDirector serializationDirector;
    private StyleDefaultsDirector styleDefaultsDirector;
    private LanguageFontRelations languageFontRelations;
    private final SharedSettings sharedSettings = new SharedSettings();
    private final ScreenSizeChangeNotifier screenSizeChangeNotifier = new ScreenSizeChangeNotifier();
    private final MostRecentlyUsedListManager recentlyUsedListManager = MostRecentlyUsedListManager.create();
    private FileLogger fileLogger;
    private SystemSession systemSessionInfo;
    private LogicGraphicsProperties logicGraphicsProperties;
    /**
     * Static, so an error raised before any observer exists is kept for addFoundationObserver to
     * replay to the first observer.
     */
    private static String startupError;

    /**
     * These convenience constructors all delegate to the five-argument constructor, passing null
     * for whichever of observer, supported view types or view creation director they omit.
     */
    public Foundation(BuilderUI builderUI, InternationalizationLord internationalizationLord) {
        this(builderUI, null ,internationalizationLord, null, null);
    }

    public Foundation(BuilderUI builderUI, InternationalizationLord internationalizationLord, ViewCreationDirector viewCreationDirector) {
        this(builderUI, null ,internationalizationLord, null, viewCreationDirector);
    }

    public Foundation(BuilderUI builderUI, FoundationObserver foundationObserver, InternationalizationLord internationalizationLord, ViewCreationDirector viewCreationDirector) {
        this(builderUI, foundationObserver, internationalizationLord, null, viewCreationDirector);
    }

    public Foundation(BuilderUI builderUI, InternationalizationLord internationalizationLord, Class[] supportedViewTypes) {
        this(builderUI, null, internationalizationLord, supportedViewTypes, null);
    }

    public Foundation(BuilderUI builderUI, InternationalizationLord internationalizationLord,
                      Class[] supportedViewTypes, ViewCreationDirector viewCreationDirector) {
        this(builderUI, null, internationalizationLord, supportedViewTypes, viewCreationDirector);
    }

    /**
     * Construction returns early, leaving most fields null, if licensing or permission setup
     * throws or if the properties file cannot be read. Creation order matters here.
     * ActuatorsDirector.init receives the view, control and serialization directors.
     * viewLibrarian.initialize and serializationDirector.init then take the initialized
     * actuatorsDirector.
     */
    public Foundation(BuilderUI builderUI, FoundationObserver foundationObserver,
                      InternationalizationLord internationalizationLord, Class[] supportedViewTypes,
                      ViewCreationDirector viewCreationDirector) {

        // Registered first, so errors raised later in this constructor reach the observer directly
        // instead of being stored in startupError.
        if (foundationObserver != null) {
            addFoundationObserver(foundationObserver);
        }

        //Get product instance, verify license, then get templateMarker
        try {
            // The product is initialized only if it is not already; the license is verified on
            // every construction.
            if (!CJProduct.isInited()) {
                CJProduct.initProduct(CJProduct.Product.VIEWBUILDER, true);
            }
            CJProduct.verifyLicense();

            //Set up for permissions.
            templateMarker = Manager.createMarker(processIdentity);
        } catch (Exception e) {
            // Any failure in this block aborts construction before logging, properties or any
            // director is set up.
            notifyStartupError(e.getMessage());
            return;
        }

        // A logger that cannot be created is reported through logFault, and startup continues
        // without a log file.
        IOStreamTap ioTap = IOStreamTap.getInstance(); // to log out all IO
        try {
            fileLogger = FileLogger.createDateStampLogger("viewbuilder");
            ioTap.addOutTap(fileLogger);
        } catch (IOException e) {
            CJProduct.logFault("Error setting log file", e);
        }

        Core.getSystemDirectory();

        //Loads viewbuilder.properties
        try {
            PropertyHelper.loadViewbuilderProperties();
            // A null resources location counts as a failed load and is reported, but construction
            // continues. An IOException instead stops construction here.
            if (PropertyHelper.getViewBuilderResourcesLocation() == null) {
                notifyStartupError("ViewBuilder.properties file was not loaded correctly. ViewBuilder cannot be run.");
            }
        } catch (IOException ioe) {
            notifyStartupError("ViewBuilder.properties file was not loaded correctly. ViewBuilder cannot be run.");
            return;
        }

        ViewBuilderExtensionLord.getInstance().initialize();

        // spring initialization
        springContext.initializeWith(new AnnotationConfigApplicationContext()); // spring
        springContext.registerLegacySpringSingleton("BuilderUI", builderUI);
        springContext.registerLegacySpringSingleton("InternationalizationLord", internationalizationLord);

        springContext.registerLegacySpringSingleton("TouchViewDownloadSignatureCreator", new TouchViewDownloadSignatureCreator());

        springContext.registerLegacySpringSingleton("SharedSettings", sharedSettings);
        springContext.registerLegacySpringSingleton("ScreenSizeChangeNotifier", screenSizeChangeNotifier);
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        springContext.registerLegacySpringSingleton("LanguageInfo", languageInfo);
        springContext.registerConfiguration(); // spring
        languageFontRelations = internationalizationLord.getLanguageFontRelations();
        // Uses the UI's default locale, so builderUI must answer getDefaultLocale during
        // construction.
        languageFontRelations.setDefaultLanguageFontRelationForApplication(builderUI.getDefaultLocale());
        // The format version is derived from this class. Its value is registered in the context
        // and passed to viewLibrarian.initialize.
        defaultFormatVersion = new DefaultFormatVersion(this.getClass());
        springContext.registerLegacySpringSingleton("FormatVersion", defaultFormatVersion.getFormatVersion());

        styleDefaultsDirector = new StyleDefaultsDirector();
        actuatorsDirector = new ActuatorsDirector();
        controlLibrarianDirector = new ControlLibrarianDirector(languageInfo, springContext);
        springContext.registerLegacySpringSingleton("ControlLibrarianDirector", controlLibrarianDirector);
        viewLibrarian = new ViewLibrarian(controlLibrarianDirector, springContext);
        springContext.registerLegacySpringSingleton("ViewLibrarian", viewLibrarian);
        springContext.registerLegacySpringSingleton("ActuatorsDirector", actuatorsDirector);

        // ViewDirector receives the same modificationObservable held in this object.
        viewDirector = new ViewDirector(styleDefaultsDirector, modificationObservable, viewLibrarian);
        springContext.registerLegacySpringSingleton("ViewDirector", viewDirector);

        serializationDirector = new SerializationDirector();
        ControlSerializerLibrarianDirector controlSerializerLibrarianDirector = new ControlSerializerLibrarianDirector(controlLibrarianDirector);
        springContext.registerLegacySpringSingleton("ControlSerializerLibrarianDirector", controlSerializerLibrarianDirector);

        // actuatorsDirector is created early but only initialized here, once the view, control and
        // serialization directors exist. The TokenCollectorFactory, viewLibrarian.initialize and
        // serializationDirector.init all take it after this call.
        actuatorsDirector.init(modificationObservable, viewDirector, viewLibrarian, serializationDirector, languageFontRelations,
                languageInfo, controlLibrarianDirector, getTemplateMarker(), defaultFormatVersion, viewCreationDirector, recentlyUsedListManager);

        springContext.registerLegacySpringSingleton("TokenCollectorFactory", new TokenCollectorFactory(actuatorsDirector));

        viewLibrarian.initialize(styleDefaultsDirector, languageFontRelations, actuatorsDirector, viewDirector,
                getTemplateMarker(), languageInfo, supportedViewTypes, defaultFormatVersion.getFormatVersion());

        serializationDirector.init(builderUI, viewLibrarian, viewDirector, languageInfo, languageFontRelations,
                actuatorsDirector, controlLibrarianDirector, getTemplateMarker());

        // Register the entity observers...
        modificationObservable.addEntityObserver(new ContainerEntityModificationObserver(), false);

        // operators log in to a system against its own operator list, as in the other tools
        Authentication.setDefaultAndActive(new BasicCoreOperatorProvider.WebProvider());
        // Created after the default authentication provider is set. The delayed preloader and
        // shutDown both use this session.
        systemSessionInfo = new SystemSession();

        // Both actuators are fetched by class from the initialized actuatorsDirector and cast to
        // their concrete types.
        logicGraphicsProperties = new LogicGraphicsProperties(
                (SelectActuator) actuatorsDirector.getActuator(SelectActuator.class),
                (AddGraphicControlActuator) actuatorsDirector.getActuator(AddGraphicControlActuator.class),
                modificationObservable,
                viewDirector
        );

        //initialize view sizes
        TouchViewTypeSizes.setLanguageInfo(languageInfo);
        //pre load the database on startup, after a delay of 5 seconds
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // Runs once, five seconds after construction, on a new single-thread scheduler created per
        // Foundation. The task only calls isDatabaseOpen on this session.
        executor.schedule(new DatabasePreLoader(getSystemSessionInfo()), 5, TimeUnit.SECONDS);
    }

    /**
     * This method must be called after the BuilderUI is ready to receive notifications.
     */
    public void initialize() {
        // Only product initialization is checked here. If it never happened, observers get the
        // error followed by aboutToShutDown and shutdownComplete; otherwise they get
        // startUpComplete.
        if (!CJProduct.isInited()) {
            notifyStartupError("Error starting application.");
            shutdownInternal();
        } else {
            notifyStartUpComplete();
        }
    }

    public LogicGraphicsProperties getLogicGraphicsProperties() {
        return logicGraphicsProperties;
    }

    public ViewLibrarian getViewLibrarian() {
        return viewLibrarian;
    }

    public ActuatorsDirector getActuatorsDirector() {
        return actuatorsDirector;
    }

    public ViewDirector getViewDirector() {
        return viewDirector;
    }

    public SharedSettings getSharedSettings() {
        return sharedSettings;
    }

    /**
     * runInAWTEventThread is forwarded unchanged to the shared observable.
     */
    public void addEntityModificationObserver(EntityModificationObserver observer, boolean runInAWTEventThread) {
        modificationObservable.addEntityObserver(observer, runInAWTEventThread);
    }

    public void setScreenSizeChangeListener(ViewScreenSizeChangeListener listener) {
        screenSizeChangeNotifier.setListener(listener);
    }

    public void removeEntityModificationObserver(EntityModificationObserver observer) {
        modificationObservable.removeEntityObserver(observer);
    }

    public ModificationObservable getModificationObservable() {
        return modificationObservable;
    }

    /**
     * The check runs before the add, so a stored startupError is replayed only when this observer
     * is the first one.
     */
    public void addFoundationObserver(FoundationObserver baseObserver) {
        boolean isFirstObserver = false;

        if (!foundationObserver.hasObservers()) {
            isFirstObserver = true;
        }

        foundationObserver.addObserver(baseObserver, false);

        if (isFirstObserver && startupError != null) {
            notifyStartupError(startupError);
        }
    }

    /**
     * Observers are notified, the session is closed and the log file is detached and closed before
     * the exit actuator runs. shutdownComplete is sent only from shutdownInternal.
     */
    public void shutDown(ExitInteraction exitInteraction, CloseViewInteraction closeViewInteraction,
                         SaveViewInteraction saveViewInteraction) {
        notifyAboutToShutDown();
        systemSessionInfo.closeSession();
        IOStreamTap ioTap = IOStreamTap.getInstance(); // to log out all IO
        ioTap.removeOutTap(fileLogger);
        // closeQuietly ignores close exceptions and a null logger; the logger stays null when
        // creating it failed.
        IOUtils.closeQuietly(fileLogger);
        ExitActuator actuator = (ExitActuator) actuatorsDirector.getActuator(ExitActuator.class);
        actuator.activate(viewDirector, exitInteraction, closeViewInteraction, saveViewInteraction);
    }

    /**
     * Called only from initialize when the product is not initialized. It sends aboutToShutDown
     * and then shutdownComplete without running the exit actuator.
     */
    private void shutdownInternal() {
        foundationObserver.notifyObservers(new ObserverNotification() {
            public void notify(Object what) {
                ((FoundationObserver) what).aboutToShutDown();
            }
        });

        foundationObserver.notifyObservers(new ObserverNotification() {
            public void notify(Object what) {
                ((FoundationObserver) what).shutdownComplete();
            }
        });
    }

    /**
     * Every message is reported with ErrorType.InvalidLicense whatever its cause. With no
     * observers yet, the message is stored, replacing any earlier one.
     */
    private void notifyStartupError(final String errorMessage) {
        if (foundationObserver.hasObservers()) {
            foundationObserver.notifyObservers(new ObserverNotification() {
                public void notify(Object what) {
                    ((FoundationObserver) what).reportStartupError(errorMessage, FoundationObserver.ErrorType.InvalidLicense);
                }
            });
        } else {
            startupError = errorMessage;
        }
    }

    private void notifyStartUpComplete() {
        foundationObserver.notifyObservers(new ObserverNotification() {
            public void notify(Object what) {
                ((FoundationObserver) what).startUpComplete();
            }
        });
    }


    private void notifyAboutToShutDown() {
        foundationObserver.notifyObservers(new ObserverNotification() {
            public void notify(Object what) {
                ((FoundationObserver) what).aboutToShutDown();
            }
        });
    }

    public SerializationDirector getSerializationDirector() {
        return serializationDirector;
    }

    public StyleDefaultsDirector getStyleDefaultsDirector() {
        return styleDefaultsDirector;
    }

    /**
     * Null if construction aborted before Manager.createMarker returned.
     */
    public TemplateMarker getTemplateMarker() {
        return templateMarker;
    }

    public DefaultFormatVersion getDefaultSerializerVersion() {
        return defaultFormatVersion;
    }

    public ControlLibrarianDirector getControlLibrarianDirector() {
        return controlLibrarianDirector;
    }

    public LanguageFontRelations getLanguageFontRelations() {
        return languageFontRelations;
    }

    /**
     * Null if the constructor returned early, since the session is created near its end.
     */
    public SystemSession getSystemSessionInfo() {
        return systemSessionInfo;
    }

    public MostRecentlyUsedListManager getRecentlyUsedListManager() {
        return recentlyUsedListManager;
    }

    /**
     * Nested class that acts as a catalyst to load the application database in advance.
     */
    private class DatabasePreLoader implements Runnable{
        private SystemSession systemSession;

        DatabasePreLoader(SystemSession systemSession){
            this.systemSession = systemSession;
        }

        @Override
        public void run() {
            // The result is discarded; the call runs on the scheduler thread.
            systemSession.isDatabaseOpen();
        }
    }
}
