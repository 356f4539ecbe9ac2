/*
 * Builds and runs the main Swing window of a logic editor, starting it in stages. initialize
 * stores the context, creates the Foundation, the splash screen and the icons. Then
 * initializePhase1 loads language resources, startMinimalUI shows an empty maximised frame with a
 * tip-of-the-day progress dialog, and the Foundation is started either on a SwingWorker or on the
 * calling thread. The Foundation calls back through FoundationObserver: startupComplete wires
 * dozens of lords together and lays out the full window, definitionsLoaded fills the palette and
 * opens the command-line file or a new program, and shuttingDown and shutdownComplete save
 * preferences and end the JVM. Most fields stay null until startupComplete has run, so getters and
 * callbacks used earlier see nulls. The frame title follows the current control program and its
 * modified flag.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.addonsupport.logicbuilder.impl.LogicSystemFactory;
import com.callazo.green.common.ApplicationResgistrar;
import com.callazo.green.common.BuilderUIHelper;
import com.callazo.green.common.CJLogo;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.Feature;
import com.callazo.green.common.HelpUtility;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.MostRecentlyUsedList;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.tipofday.HTMLTipInfoInteraction;
import com.callazo.green.common.foundation.tipofday.TipOfTheDay;
import com.callazo.green.common.salamander.authentication.SalamanderRemoteAuthenticator;
import com.callazo.green.common.ui.ApplicationIconUtility;
import com.callazo.green.common.ui.BlockingGlassPane;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.green.common.ui.LookAndFeelManager;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.SplashScreen;
import com.callazo.green.common.ui.SwingHTMLViewer;
import com.callazo.green.toolscommon.utility.swing.placement.WindowPlacementHelper;
import com.callazo.green.update.ui.UpdateApplyDialogFactory;
import com.callazo.logicbuilder.extension.LogicBuilderExtensionLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.ControlProgramObserver;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.secure.SecureMicroblockHelper;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.userinterface.common.CommandLineParser;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.DebugOptions;
import com.callazo.logicbuilder.userinterface.debug.Debugger;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExitApplicationAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportChoicesFromINIAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.TipOfTheDayAction;
import com.callazo.logicbuilder.userinterface.graphical.contexts.LogicBuilderUIApplicationContext;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingMergeInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.TurnSecureOffInteraction;
import com.callazo.logicbuilder.userinterface.graphical.palette.LogicBuilderPalette;
import com.callazo.logicbuilder.userinterface.graphical.plugin.LogicBuilderPluginLord;
import com.callazo.logicbuilder.userinterface.graphical.preferences.GeneralPreferencesPanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.toolpalette.ToolPaletteUILord;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Observer of language changes, of control programs and of the active program once setupObservers
 * registers it; as BlockingParent it hands out the frame as parent window and blocks input through
 * the glass pane made in initializePhase2.
 */
public class Application implements ActiveControlProgramObserver,
        ControlProgramObserver, Foundation.FoundationObserver,
        InternationalizationObserver, BlockingParent {

    /**
     * Set by initialize or initializeAndWait; read for flags in startMinimalUI, for files to open
     * in parseCommandLine, and handed to the Debugger.
     */
    private String[] commandLineArguments;
    /**
     * Created in initialize and disposed and cleared in startMinimalUI just before the frame is
     * first shown.
     */
    private SplashScreen splashScreen;
    private Foundation foundation;

    private InternationalizationLord internationalizationLord;

    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private UIEditorLord editorLord;

    private AdderAndEditor adderAndEditor;
    private SwingErrorCorrectionInteraction errorCorrectionInteraction;

    /**
     * One object passed to many lords under several roles; the AdderAndEditor constructor alone
     * receives it twice.
     */
    private MasterEditorInterpreter masterEditorInterpreter;

    private ActionLord actionLord;
    private EnableDisableLord enableDisableLord;
    private MenuLord menuLord;
    private ContextMenuLord contextMenuLord;
    private ToolBarLord toolBarLord;
    private StatusBarLord statusBarLord;
    private FavoritesLord favoritesLord;
    private BlockingGlassPane blockingGlassPane;
    private ErrorContainer errorContainer;
    private Debugger debugger;

    /**
     * Holds ApplicationObserver registrations; notifications cast each observer to
     * ApplicationObserver, which addApplicationObserver ensures by its parameter type.
     */
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    private ZoomFacility zoomFacility;
    private UndoRedoButton.RedoButton redoButton;
    private UndoRedoButton.UndoButton undoButton;

    private JFrame frame;
    private ControlProgramUI controlProgramUI;
    private LogicBuilderPalette logicBuilderPalette;
    /**
     * Left side is a black placeholder until definitionsLoaded swaps in the canvas and palette
     * layer.
     */
    private JSplitPane propertiesSplitter;
    /**
     * Nesting built in setUpToolPaletteSplitters: bottom holds right, right holds left, left holds
     * the left tools and propertiesSplitter.
     */
    private JSplitPane leftToolPaletteSplitter;
    private JSplitPane rightToolPaletteSplitter;
    private JSplitPane bottomToolPaletteSplitter;
    private JPanel mainPanel;
    private ToolPaletteUILord toolPaletteUILord;

    private PropertyEditorLord propertyEditorLord;
    private TipOfTheDayProgressBar tipOfTheDayProgressBar;
    private GlobalKeyManager globalKeyManager;
    /**
     * Used twice: processArgumentFlags in startMinimalUI and parse in parseCommandLine.
     */
    private CommandLineParser parser = new CommandLineParser();
    private FileChooserAssistant fileChooserAssistant;
    private MagnetismOption magnetismOption;
    private MetricOption metricOption;
    private LogicPageSuppressionOption logicPageSuppressionOption;
    private UseUnitaryNamingOption useUnitaryNamingOption;
    private DebugOptions debugOptions;
    private LogicBuilderBackgroundValidationEditor backgroundValidationEditor;
    private HTMLViewer mainHtmlViewer;
    private SwingHTMLViewer fieldHelpHtmlViewer;
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    private FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer;
    private PaletteLord paletteLord;

    /**
     * Zero until startMinimalUI parses the flags; initializePhase2 then hands the parsed value to
     * menuLord.
     */
    private int commandLineFlags = 0;

    /**
     * Base id for saved frame bounds; getFramePreferencesID appends the product version when the
     * flag under SAVE_FRAME_BASED_ON_VERSION is on.
     */
    private static final String PREFS_ID = "logic-builder";
    /**
     * The key text is what is stored in user preferences, so changing it loses values already
     * saved.
     */
    private static final String SAVE_FRAME_BASED_ON_VERSION = "save-frame-based-on-vesion";
    /**
     * Key read both from CJProduct properties (title prefix) and from family.properties (frame id
     * fallback).
     */
    public static final String CORE_VERSION = "product.version";

    /**
     * Picks the exit status in shutdownImmediately; only setRestartOnExit changes it.
     */
    private boolean restartOnExit = false;
    private LockedFromUserInfoDialog lockedFromUserInfoDialog;
    private LogicBuilderPluginLord pluginLord;
    /**
     * Makes a second initialize call a no-op; initializeAndWait does not check it.
     */
    private boolean hasInitialized = false;
    /**
     * Volatile because the Foundation startup may run on a SwingWorker thread while
     * initializeAndWait polls these two flags on another.
     */
    private volatile boolean startupComplete = false;
    private volatile boolean startupFailed = false;
    private UIApplicationContext applicationContext;
    /**
     * Created in startupComplete before initializePhase2, since drag and drop, restoreSettings and
     * new-program creation in definitionsLoaded all read it.
     */
    private PermissionsMarkerHolder defaultPermissionsMarker;
    /**
     * Built eagerly, so its getter works before startup; the same instance goes to
     * controlProgramUI and errorCorrectionInteraction.
     */
    private ExternalPopupAssistant externalPopupAssistant = new ExternalPopupAssistant();
    private ApplicationIconUtility applicationIconUtility;

    /**
     * getApplicationType is compared with the licensed type in verifyApplicationContext, and
     * usesPlugins decides whether initializePhase2 creates a plugin lord.
     */
    public interface UIApplicationContext extends Foundation.ApplicationContext {
        ImageIcon getImageIcon(LanguageInfo languageInfo);

        String getApplicationType();

        boolean usesPlugins();
    }

    /**
     * uiStartupComplete fires at the end of definitionsLoaded and uiShuttingDown first thing in
     * shuttingDown.
     */
    public interface ApplicationObserver {
        void uiStartupComplete();

        void uiShuttingDown();
    }

    /**
     * The start the launch file's mode calls: the logic tool's window in the Logic Builder context,
     * with the foundation (and its licence check) started in the background. The arguments are
     * the files to open and the flags that CommandLineParser reads.
     */
    public static void main(String[] args) {
        // Passes true for background startup, so main returns once the minimal window is up while
        // the Foundation keeps starting on a worker thread.
        new Application().initialize(new LogicBuilderUIApplicationContext(), true, args);
    }

    public ToolPaletteUILord getToolPaletteUILord() {
        return toolPaletteUILord;
    }

    /**
     * Must run before startup because foundation, applicationContext and applicationIconUtility
     * set here are read by startMinimalUI, setTitle and the later phases.
     */
    public void initialize(UIApplicationContext applicationContext,
                           boolean startupInBackgroundThread,
                           String... commandLineArguments) {
        // Repeated calls return without touching the context or arguments.
        if (hasInitialized) {
            return;
        }

        // hasInitialized is set after WindowPlacementHelper.initialize, so a failure there leaves
        // a retry possible.
        this.applicationContext = applicationContext;
        WindowPlacementHelper.initialize();
        hasInitialized = true;
        // Created before initializeInternal because setTitle, called from startMinimalUI, reads
        // the application name from the foundation's context.
        foundation = new Foundation(applicationContext);

        this.commandLineArguments = commandLineArguments;

        CJLogo.LogoId splashID = CJLogo.LOGICBUILDER_SPLASH;

        // A different splash resource replaces the default only when the application name equals
        // this exact literal.
        if ("Snap".equals(applicationContext.getApplicationName())) {
            splashID = new CJLogo.LogoId("/resources/general/_oem_iv-tools_splash_logicbuilder.png");
        }

        splashScreen = new SplashScreen(splashID);

        // Must exist before startMinimalUI, which sets the frame icons from it.
        applicationIconUtility = new ApplicationIconUtility("logo_eikon");
        initializeInternal(startupInBackgroundThread);
    }

    /**
     * Shared by both start routes; a phase-one failure sets startupFailed and returns before any
     * frame is built, which also ends the wait in initializeAndWait.
     */
    private void initializeInternal(boolean startupInBackgroundThread) {
        if (!initializePhase1()) {
            startupFailed = true;
            return;
        }

        try {
            // Set before startMinimalUI creates the first Swing components so they use it; a
            // failure only prints and the default look is kept.
            LookAndFeelManager.setLookAndFeel(LookAndFeelManager.NATIVE_LAF);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        startMinimalUI();
        // Registered before the Foundation starts, so its startupComplete, definitionsLoaded and
        // error callbacks reach this object.
        foundation.addFoundationObserver(this, true);
        startupFoundation(startupInBackgroundThread);
    }

    /**
     * Runs the synchronous route on the calling thread; it relies on foundation,
     * applicationContext and applicationIconUtility already set by an earlier initialize call, and
     * replaces the stored arguments first.
     */
    public void initializeAndWait(String... arguments) {
        startupComplete = false;
        startupFailed = false;
        this.commandLineArguments = arguments;
        initializeInternal(false);

        // Only the synchronous startup path is taken here, so startupComplete is expected to
        // become true through startupComplete(), or startupFailed to be set, before this loop is
        // reached.
        while(!startupComplete && !startupFailed) {
            // wait for the initialization to complete
        }
    }

    /**
     * Returns false only when no language resources loaded; an exception while constructing the
     * lord shows a dialog and ends the JVM with status 1 instead of returning.
     */
    private boolean initializePhase1() {
		
		/*
		 * Start the GlobalKeyManager as soon as possible so we are able to
		 * capture global key strokes from even this early point.
		 */
        globalKeyManager = GlobalKeyManager.install();

		/*
		 * Create the internationalization lord next because practically every
		 * component needs it.
		 */
        try {
            internationalizationLord = new InternationalizationLord();
        }
        catch (Exception e) {
            System.out.println("initializePhase1");
            e.printStackTrace();
            JOptionPane
                    .showMessageDialog(null,
                            "Failed to load language packs. Run the installer again.");
            System.exit(1);
        }

        /*
		 * The Resource Lord should be usable now.
		 */
        try {
            // A failure adding the resource directory is only printed; the hasResourcesLoaded
            // check below then decides whether startup goes on.
            internationalizationLord.getResourceLord().addResourceDirectory(
                    Foundation.RESOURCES_DIRECTORY);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println("initializePhase1");
        }

        // Shown with a null parent because no frame exists yet at this point.
        if (!internationalizationLord.hasResourcesLoaded()) {
            JOptionPane
                    .showMessageDialog(null,
                            "Failed to load language packs. Run the installer again.");
            return false;
        }

        /* Return ok */
        return true;

    }

    /**
     * Builds every lord first and then calls their initialize methods in an order where each
     * receives objects already made; any Throwable shows a dialog and ends the JVM with status
     * 100.
     */
    private void initializePhase2() {

        try {
            // Installed first; block and isBlocked read blockingGlassPane and so depend on this
            // line having run.
            blockingGlassPane = new BlockingGlassPane(true);
            frame.setGlassPane(blockingGlassPane);

            paletteLord = new PaletteLord();

			/*
			 * Create the background validation editor.
			 */
            backgroundValidationEditor = new LogicBuilderBackgroundValidationEditor(
                    foundation.getServiceDirector());

			/*
			 * Create a file chooser assistant.
			 */
            fileChooserAssistant = new FileChooserAssistant(null);

			/*
			 * Create the magnetism hint option.
			 */
            magnetismOption = new MagnetismOption();

			/*
			 * Create the metric option
			 */
            metricOption = new MetricOption();

			/*
			 * Create the Logic Page Supression option
			 */
            logicPageSuppressionOption = new LogicPageSuppressionOption();

			/*
			 * Create the unitary option
			 */
            useUnitaryNamingOption = new UseUnitaryNamingOption();

			/*
			 * Create the debugging options.
			 */
            debugOptions = new DebugOptions();

			/*
			 * Create the UI lords.
			 */
            actionLord = new ActionLord();
            menuLord = new MenuLord();
            toolBarLord = new ToolBarLord();

            // Gets the frame at construction; its splitters are handed over a few lines below and
            // filled later in setUpToolPaletteSplitters.
            toolPaletteUILord = new ToolPaletteUILord(frame);
            statusBarLord = new StatusBarLord();
            favoritesLord = new FavoritesLord();
            zoomFacility = new ZoomFacility();
            contextMenuLord = new ContextMenuLord();
            editorLord = new UIEditorLord();

			/*
			 * It is very important the ControlProgramUI be created now. Many
			 * subsequent components need to use it.
			 */
            controlProgramUI = new ControlProgramUI();

			/* Create the UI. */
            propertiesSplitter = new JSplitPane();
            leftToolPaletteSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            rightToolPaletteSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            bottomToolPaletteSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

            // The lord holds these splitters so that loadToolPreferences at the end of this method
            // and setDefaultSplitterDividerLocation after startup can act on them.
            toolPaletteUILord.setLeftToolPaletteSplitter(leftToolPaletteSplitter);
            toolPaletteUILord.setRightToolPaletteSplitter(rightToolPaletteSplitter);
            toolPaletteUILord.setBottomToolPaletteSplitter(bottomToolPaletteSplitter);

            masterEditorInterpreter = new MasterEditorInterpreter();
            propertyEditorLord = new PropertyEditorLord();
            errorContainer = new ErrorContainer();

            // One map shared by both help viewers; it is empty when the help properties file could
            // not be read.
            HashMap<String, String> helpTranslations = getHelpTranslations();

            mainHtmlViewer = new HTMLViewer(getHelpPrefix(), helpTranslations);
            mainFrameParentHTMLViewer = new FrameParentHTMLViewer(frame, mainHtmlViewer);
            // Field help uses a fixed 500 by 250 viewer in the current language;
            // languageInfoChanged forwards later language changes to it, but not to
            // mainHtmlViewer.
            fieldHelpHtmlViewer = new SwingHTMLViewer(internationalizationLord.getCurrentApplicationLanguageInfo(), getHelpPrefix(), helpTranslations, new Dimension(500, 250));
            fieldHelpFrameParentHTMLViewer = new FrameParentHTMLViewer(frame, fieldHelpHtmlViewer);
            enableDisableLord = new EnableDisableLord();
            controlProgramViewInfoLord = new ControlProgramViewInfoLord();

            // The trailing comments name the role each argument plays; masterEditorInterpreter
            // fills two of them.
            adderAndEditor = new AdderAndEditor(foundation.getServiceDirector(),
                    controlProgramViewInfoLord,
                    masterEditorInterpreter, //AdderInteraction
                    editorLord, //EditorInteraction
                    internationalizationLord, //LanguageInfoFinder
                    masterEditorInterpreter,
                    controlProgramUI,  //SelectedFieldFinder
                    foundation.getApplicationContext());

            errorCorrectionInteraction = new SwingErrorCorrectionInteraction();
            logicBuilderPalette = new LogicBuilderPalette(adderAndEditor);

            // When the context does not use plugins pluginLord stays null, and that null is what
            // menuLord.initialize receives.
            if (applicationContext.usesPlugins()) {
                pluginLord = new LogicBuilderPluginLord(
                        foundation,
                        this,
                        controlProgramViewInfoLord,
                        favoritesLord,
                        controlProgramUI,
                        adderAndEditor,
                        internationalizationLord,
                        contextMenuLord,
                        toolBarLord,
                        fileChooserAssistant);
            }

            // Initialised before controlProgramUI and editorLord because both are handed this lord
            // and may read it during their own setup.
            controlProgramViewInfoLord.initialize(foundation.getServiceDirector(), zoomFacility, backgroundValidationEditor);
            controlProgramUI.initialize(internationalizationLord, controlProgramViewInfoLord,
                    masterEditorInterpreter, foundation.getServiceDirector().getService(ValueSetService.class), foundation
                            .getServiceDirector(), foundation.getChoicesFilterLord(), mainFrameParentHTMLViewer,
                    fieldHelpFrameParentHTMLViewer, externalPopupAssistant);
            // The RepaintNotifier singleton learns of controlProgramUI here and of
            // propertyEditorLord once that lord is initialised.
            RepaintNotifier.INSTANCE.setControlProgramUI(controlProgramUI);
            editorLord.initialize(frame, controlProgramViewInfoLord,
                    controlProgramUI, contextMenuLord, globalKeyManager,
                    adderAndEditor, statusBarLord, foundation.getServiceDirector(),
                    internationalizationLord, magnetismOption, paletteLord,
                    fileChooserAssistant, propertyEditorLord);

            // Made before actionLord.initialize because the same dialog goes to actionLord,
            // menuLord, the command-line parser and the drag-and-drop helper.
            lockedFromUserInfoDialog = new LockedFromUserInfoDialog(
                    frame, internationalizationLord.getCurrentApplicationLanguageInfo());
            actionLord.initialize(frame, this, foundation,
                    controlProgramViewInfoLord, controlProgramUI,
                    internationalizationLord.getCurrentApplicationLanguageInfo(),
                    masterEditorInterpreter, editorLord, masterEditorInterpreter,
                    internationalizationLord, favoritesLord, adderAndEditor, statusBarLord, magnetismOption,
                    fileChooserAssistant, propertyEditorLord, errorCorrectionInteraction, mainFrameParentHTMLViewer,
                    fieldHelpFrameParentHTMLViewer, lockedFromUserInfoDialog, paletteLord, logicPageSuppressionOption, applicationIconUtility);
            propertyEditorLord.initialize(frame, controlProgramUI
                    .getDisplayedFieldEditorPanel(), controlProgramUI
                    .getPreviewPane(), editorLord, controlProgramViewInfoLord,
                    foundation.getServiceDirector().getService(ValueSetService.class),
                    internationalizationLord, foundation.getServiceDirector(),
                    masterEditorInterpreter, propertiesSplitter, foundation);
            RepaintNotifier.INSTANCE.setPropertyEditorLord(propertyEditorLord);
            // Initialised after actionLord and propertyEditorLord because both are passed in.
            masterEditorInterpreter.initialize(actionLord,
                    foundation.getServiceDirector(), controlProgramViewInfoLord,
                    editorLord, controlProgramUI.getLogicBlockCanvas(),
                    propertyEditorLord, foundation.getServiceDirector()
                            .getService(ValueSetService.class),
                    internationalizationLord, globalKeyManager,
                    controlProgramUI, adderAndEditor,
                    foundation.getRootLibrarian(),
                    backgroundValidationEditor);
            zoomFacility.intialize(controlProgramViewInfoLord, controlProgramUI, internationalizationLord);
            undoButton = new UndoRedoButton.UndoButton(frame, masterEditorInterpreter,
                    internationalizationLord. getCurrentApplicationLanguageInfo(), controlProgramViewInfoLord,
                    foundation.getServiceDirector());
            redoButton = new UndoRedoButton.RedoButton(frame, masterEditorInterpreter,
                        internationalizationLord.getCurrentApplicationLanguageInfo(), controlProgramViewInfoLord,
                            foundation.getServiceDirector());
            // Fetched once and shared by the value set facility and the tool bar.
            ValueSetService valueSetService = foundation.getServiceDirector().getService(ValueSetService.class);
            statusBarLord.initialize(internationalizationLord, controlProgramUI,
                    controlProgramViewInfoLord, backgroundValidationEditor, actionLord, foundation.getServiceDirector());
            // One facility is shared by the menu and the tool bar.
            ValueSetFacility valueSetMenuFacility =
                    new ValueSetFacility(frame, controlProgramViewInfoLord,
                            internationalizationLord, valueSetService);
            menuLord.initialize(foundation, this,
                    internationalizationLord, actionLord,
                    controlProgramViewInfoLord,
                    foundation.getControlProgramLord(), editorLord,
                    masterEditorInterpreter, masterEditorInterpreter,
                    controlProgramUI, foundation.getServiceDirector(),
                    favoritesLord, zoomFacility, commandLineFlags,
                    magnetismOption, metricOption, logicPageSuppressionOption,
                    useUnitaryNamingOption, propertyEditorLord,
                    controlProgramUI.getLogicBlockCanvas(),
                    debugOptions, errorCorrectionInteraction, statusBarLord,
                    fileChooserAssistant, lockedFromUserInfoDialog,
                    pluginLord, paletteLord, valueSetMenuFacility);
            contextMenuLord.initialize(internationalizationLord, actionLord);
            toolBarLord.initialize(internationalizationLord,
                    controlProgramViewInfoLord,
                    actionLord, undoButton, redoButton, valueSetMenuFacility, valueSetService);
            // Favorites are read from a "favorites" entry inside the resources directory.
            favoritesLord.initialize(new File(
                    Foundation.RESOURCES_DIRECTORY, "favorites"),
                    foundation.getServiceDirector());
            errorContainer.initialize(backgroundValidationEditor, controlProgramUI
                    .getLogicBlockCanvas(), controlProgramViewInfoLord);
            debugOptions.initialize(controlProgramUI.getLogicBlockCanvas());
            errorCorrectionInteraction.initialize(frame, controlProgramViewInfoLord,
                    adderAndEditor, foundation.getServiceDirector(),
                    internationalizationLord, foundation.getChoicesFilterLord(),
                    fieldHelpFrameParentHTMLViewer, externalPopupAssistant);
            backgroundValidationEditor.initialize(controlProgramViewInfoLord, foundation
                    .getControlProgramLord());
            logicPageSuppressionOption.initialize(foundation.getServiceDirector());
            useUnitaryNamingOption.initialize(foundation.getServiceDirector());
            // The postInitialize calls come after every initialize call above.
            magnetismOption.postInitialize();
            metricOption.postInitialize();
            propertyEditorLord.postInitialize();
            enableDisableLord.initialize(this);
            // The SecureMicroblockHelper singleton receives a messenger parented to the frame and
            // uses controlProgramViewInfoLord to find the current program.
            SecureMicroblockHelper.INSTANCE.setMessenger(
                    new TurnSecureOffInteraction(frame, internationalizationLord.getCurrentApplicationLanguageInfo()));
            SecureMicroblockHelper.INSTANCE.setCurrentControlProgramContainer(controlProgramViewInfoLord);
            // Needs actionLord's ImportChoicesFromINIAction, the error correction interaction and
            // defaultPermissionsMarker, all ready by this point.
            initializeDragNDrop();
            // Runs after menuLord and toolBarLord are initialised because their menu bar and tool
            // bar are handed to the extension system.
            LogicBuilderExtensionLord.initialize(new LogicSystemFactory().create(this,
                    frame, menuLord.getMenu(), toolBarLord.getToolbar(), masterEditorInterpreter));

            // Loaded last, once the splitters are assigned; shutdownComplete saves them again.
            toolPaletteUILord.loadToolPreferences();

        }
        catch (Throwable t) {
            // Any Throwable lands here, including errors that are not exceptions, and startup ends
            // with the exit below.
            t.printStackTrace();
            System.out.println("initializePhase2");
            JOptionPane
                    .showMessageDialog(frame, "A fatal error was encountered. "
                            + foundation.getApplicationContext()
                            .getApplicationName()
                            + " will be shut down.");
            System.exit(100);
        }
    }

    /**
     * Example: user.dir "C:\work" gives "C:\work\webroot", whose backslashes become slashes, and a
     * slash is appended, so the result is "C:/work/webroot/".
     */
    public static String getHelpPrefix() {
        File helpFilePath = getHelpFileDirectory();
        String absolutePath = helpFilePath.getAbsolutePath();
        // The regex "\\\\" in Java source matches one backslash.
        String reformattedAbsolutePath =
                absolutePath.replaceAll("\\\\", "/");
        return reformattedAbsolutePath + "/";
    }

    /**
     * java.io.File normalises away the trailing separator, so the path ends at "webroot".
     */
    public static File getHelpFileDirectory() {
        String ourPath = System.getProperty("user.dir");
        return new File(ourPath + File.separator + "webroot" + File.separator);
    }

    /**
     * Copies every key of the help properties into a HashMap; a missing file is an IOException, so
     * only its message is printed and an empty map is returned.
     */
    public static HashMap<String, String> getHelpTranslations() {
        HashMap<String, String> helpMap = new HashMap<>();
        try {
            Properties properties = getHelpProperties();
            Enumeration<Object> enumeration = properties.keys();
            while(enumeration.hasMoreElements()) {
                // The cast holds because Properties loaded from a file have string keys.
                String key = (String) enumeration.nextElement();
                String value = properties.getProperty(key);
                helpMap.put(key, value);
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        return helpMap;
    }

    private void startMinimalUI() {

        // Global fonts are set before the first frame component is created.
        BuilderUIHelper.setGlobalFonts();

        /* Process application command line arguments flags. */
        commandLineFlags = parser.processArgumentFlags(commandLineArguments);

        // The frame is created here, and every later phase and callback depends on it.
        frame = new JFrame();
        frame.setIconImages(applicationIconUtility.getIcons());

        // Sizes to the screen first; restoreFrameSettings below can then override with saved
        // bounds.
        setDefaultFrameSize();

        mainPanel = new JPanel(new BorderLayout());
        frame.getContentPane().add(mainPanel, BorderLayout.CENTER);
        // The close box does nothing until setupCompleteUI adds the listener that runs
        // ExitApplicationAction.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // A null view info makes the title the bare application name, version-prefixed if enabled.
        setTitle(null);

        restoreFrameSettings();

        /*
		 * Dispose of the splash screen.
		 */
        if (splashScreen != null) {
            // The splash is removed before the frame shows so the two are not on screen together.
            splashScreen.dispose();
            splashScreen = null;
        }


        /*
		 * Show the main frame.
		 */
        show();  // Use our version which includes UI registration.

        /*
		 * Display the progress bar with the tips of the day button.
		 */
        displayTipOfTheDayProgressDialog();

    }

    /**
     * The dialog stays up during Foundation startup; startupComplete updates its text and
     * definitionsLoaded closes it.
     */
    private void displayTipOfTheDayProgressDialog() {

        // Reads tips from the file TipOfTheDayAction names, in the current language, using a
        // factory tied to the application context.
        File tipsDirectory = TipOfTheDayAction.getTipsFile();
        TipOfTheDay tipOfTheDay = new TipOfTheDay(tipsDirectory,
                new HTMLTipInfoInteraction("LogicBuilder", 1),
                new LogicBuilderTipFactory(internationalizationLord
                        .getCurrentApplicationLanguageInfo(), applicationContext));

        /*
		 * Create the progress bar that shows the tips while initializing.
		 */
        tipOfTheDayProgressBar = new TipOfTheDayProgressBar(frame,
                internationalizationLord.getCurrentApplicationLanguageInfo(),
                tipOfTheDay,
                "keep-open-after-initialization-finished",
                "keep-open-when-finished", tipOfTheDay
                .getTipInfoInteraction().isEnabledAtStartup());

        // The first progress text covers the Foundation start that follows in initializeInternal.
        tipOfTheDayProgressBar.setTitle("Initializing");
        tipOfTheDayProgressBar.setProgressDescription("Starting Foundation");
        // Showing is deferred to the event dispatch thread and is queued behind work already
        // pending there.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                tipOfTheDayProgressBar.show();
            }
        });

    }

    /**
     * Set the size for the primary frame based on the screen attributes.
     */
    private void setDefaultFrameSize() {

        /*
		 * Get the screen size.
		 */
        Toolkit kit = Toolkit.getDefaultToolkit();
        // Example: a 1920 by 1080 screen with a 40-pixel task bar at the bottom gives a 1920 by
        // 1040 frame at 0,0.
        Dimension screenSize = kit.getScreenSize();

		/*
		 * Always subtract out the screen insets.
		 */
        GraphicsConfiguration config = frame.getGraphicsConfiguration();
        Insets insets = kit.getScreenInsets(config);
        screenSize.width -= (insets.left + insets.right);
        screenSize.height -= (insets.top + insets.bottom);

        /*
		 * Set the frame to the appropriate default window size.
		 */
        frame.setSize(screenSize);
        frame.setLocation(insets.left, insets.top);
        // Asks the window system to maximise as well, so the size above is what remains when the
        // frame is restored from maximised.
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

    }
    /**
     * With true, a SwingWorker runs startupFoundationInternal and its null result is unused; with
     * false, this call blocks until the Foundation is initialised.
     */
    private void startupFoundation(boolean startupInBackgroundThread) {
        if (startupInBackgroundThread) {
            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                    startupFoundationInternal();
                    return null;
                }
            };
            worker.start();
        }
        else {
            startupFoundationInternal();
        }
    }

    private void startupFoundationInternal() {
        // Developer mode is read once and passed to the Foundation.
        boolean isDeveloperMode = DeveloperMode.getInstance()
                .isDeveloperModeEnabled();
        SalamanderRemoteAuthenticator remoteAuthenticator
                = new SalamanderRemoteAuthenticator();
        // Gets resources, fonts and language from the internationalization lord built in phase
        // one; its observer callbacks arrive on the thread running this call.
        foundation.initialize(internationalizationLord.getResourceLord(),
                internationalizationLord.getLanguageFontRelations(),
                internationalizationLord.getCurrentApplicationLanguageInfo(),
                isDeveloperMode, remoteAuthenticator);
        // Checked only after the Foundation start returns, with the frame as dialog parent.
        UpdateApplyDialogFactory.checkForUpdateFailures(frame);
    }

    /*
     * FoundationObserver interface implementation
     */

    @Override
    public void startupComplete() {
		
		/*
		 * Clear the main panel.
		 */
        mainPanel.removeAll();
        // The placeholder contents go before the long wiring in initializePhase2, and
        // paintImmediately makes that visible at once.
        mainPanel.revalidate();
        mainPanel.paintImmediately(mainPanel.getBounds());

		/* Now finish the initialization of the UI. */
        defaultPermissionsMarker = new PermissionsMarkerHolder(this.getClass());
        // Order matters: phase two builds the lords, setupCompleteUI lays them out, and
        // finalInitialization restores settings and registers observers on them.
        initializePhase2();
        setupCompleteUI();
        finalInitialization();

        // The next stage is loading definitions, which ends in definitionsLoaded.
        tipOfTheDayProgressBar.setProgressDescription("Loading Microblock Definitions");

		/* Validate the main window again; this fixes fuzziness. */
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Deferred to the event thread so the layout and default splitter positions are
                // set after the queued UI work.
                frame.invalidate();
                frame.validate();
                toolPaletteUILord.setDefaultSplitterDividerLocation();
            }
        });

		/*
		 * Now that the startup is complete we can run the logic to initialize
		 * the print services.
		 */
        foundation.initializePrintServices();

        // Set before the license check below, so initializeAndWait stops waiting even when that
        // check shuts the application down.
        startupComplete = true;
        // Last step; on a type mismatch the JVM exits here without saving settings.
        verifyApplicationContext();
    }

    /**
     * Needs startupComplete to have run, since it uses the palette, splitters and lords made
     * there. It builds the palette from the root librarian's sections, puts the canvas and palette
     * layer into propertiesSplitter, opens the command-line file or else a new control program,
     * closes the progress dialog and finally tells application observers startup is complete.
     */
    @Override
    public void definitionsLoaded() {
        LockedControlProgramService lockedControlProgramService = foundation.getServiceDirector().getService(LockedControlProgramService.class);

        logicBuilderPalette.initialize(foundation.getRootLibrarian()
                .getPaletteSectionDefinitions(), internationalizationLord.getCurrentApplicationLanguageInfo(), lockedControlProgramService);
        // Replaces the black placeholder set in createCentralComponent.
        propertiesSplitter.setLeftComponent(createCanvasAndPaletteComponent());
        menuLord.notifyDefinitionsLoaded(controlProgramViewInfoLord, logicBuilderPalette);

		/*
		 * Handle command line arguments.
		 */
        if (!parseCommandLine()) {
            // Runs when the parser returns false; the new program uses the metric preference and
            // the default permissions template marker, and becomes the current one.
            NewService newService = foundation.getServiceDirector().getService(NewService.class);
            ControlProgram controlProgram = newService.createNewControlProgram(
                    internationalizationLord, internationalizationLord.getCurrentApplicationLanguageInfo(),
                    GeneralPreferencesPanel.getCreateNewControlProgramsAsMetricSetting(),
                    defaultPermissionsMarker.getTemplateMarker());
            controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
        }

        /*
        * Close the Tip of the day progress bar which was guarding the loading
        * of all services.
        */
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The dialog is closed and the field cleared on the event thread.
                tipOfTheDayProgressBar.progressComplete();
                tipOfTheDayProgressBar = null;
            }
        });

        // Observers added with addApplicationObserver, such as the palette, hear of startup only
        // after the first program is in place.
        observableOverlord.notifyObservers(new ObserverNotification() {
            @Override
            public void notify(Object observer) {
                ((ApplicationObserver) observer).uiStartupComplete();
            }
        });

    }

    /**
     * Tells application observers first, then stops debug options if phase two made them, then
     * saves window and file settings.
     */
    @Override
    public void shuttingDown() {

        observableOverlord.notifyObservers(new ObserverNotification() {
            @Override
            public void notify(Object observer) {
                ((ApplicationObserver) observer).uiShuttingDown();
            }
        });

        if (debugOptions != null) {
            debugOptions.shuttingDown();
        }

        // Saves while the frame and lords still exist; shutdownComplete later does the tool
        // palette preferences and the exit.
        saveSettings();

    }

    /**
     * Tool preferences are saved only if phase two created the lord; then the JVM is ended.
     */
    @Override
    public void shutdownComplete() {

        if (toolPaletteUILord != null) {
            toolPaletteUILord.saveToolPreferences();
        }

        shutdownImmediately();
    }

    /**
     * Hides and unregisters the frame, logs, closes the file logger and exits with 102 after
     * setRestartOnExit, otherwise 100; verifyApplicationContext calls it directly, skipping
     * saveSettings.
     */
    private void shutdownImmediately() {
        hide();

        Utility.logMessage(Foundation.getFileLogger(), "Shutdown complete");
        try {
            Foundation.getFileLogger().close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if (restartOnExit) {
            System.exit(102);
        }
        else {
            System.exit(100);
        }
    }

    /**
     * The frame is stored under the same id restoreFrameSettings uses; the recent files list and
     * file chooser state are saved only once phase two has created controlProgramViewInfoLord.
     */
    private void saveSettings() {
        PreferencesAssistant
                .saveSettings(frame, getFramePreferencesID(), this.getClass());
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());

        /*
		 * Save the settings for the active control program information. It's
		 * okay for this to be null within this life cycle of the method.
		 */
        if (controlProgramViewInfoLord != null) {

            MostRecentlyUsedList mostRecentlyUsedList = controlProgramViewInfoLord
                    .getMostRecentlyUsedList();
            PreferencesAssistant.saveSettings(mostRecentlyUsedList,
                    "MostRecentlyUsed", this
                            .getClass());
            fileChooserAssistant.saveSettings(prefs);
        }

    }

    /**
     * Frame bounds only; restoreSettings handles the rest after phase two.
     */
    private void restoreFrameSettings() {
        PreferencesAssistant.restoreSettings(frame, getFramePreferencesID(), this.getClass());
    }

    /**
     * Example: with the flag on and version "x", the id is "logic-builder" followed directly by
     * "x"; with it off, "logic-builder". Toggling the flag switches to a separate saved set of
     * bounds.
     */
    private String getFramePreferencesID() {
        if (saveFrameLocationBasedOnVersion()) {
            String version = getUnofficialProductVersion();
            return PREFS_ID + version;
        }

        return PREFS_ID;
    }

    /**
     * Needs controlProgramViewInfoLord, fileChooserAssistant and defaultPermissionsMarker, so it
     * runs from finalInitialization after phase two.
     */
    private void restoreSettings() {

        Preferences prefs = Preferences.userNodeForPackage(this.getClass());

		/*
		 * Restore the settings for the active control program information.
		 */
        MostRecentlyUsedList mostRecentlyUsedList = controlProgramViewInfoLord
                .getMostRecentlyUsedList();
        PreferencesAssistant.restoreSettings(mostRecentlyUsedList,
                "MostRecentlyUsed", this.getClass());
        fileChooserAssistant.restoreSettings(prefs);

		/*
		 * Restore the default permission settings.
		 */
        if (CJProduct.doesSupportEditingPermissions()) {
            // Permission defaults are restored only when the product supports editing permissions.
            defaultPermissionsMarker.restore();
        }

    }

    /**
     * Lays out the full window inside the existing frame and adds the close handler.
     */
    private void setupCompleteUI() {
        /*
		 * Use a heavy weight popup for the tool tips.
		 */
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

		/*
		 * Remove all components from main panel.
		 */
        mainPanel.removeAll();

		/*
		 * Set the frame title now.
		 */
        setTitle(null);

		/*
		 * Create a frame exit listener that fires the exit app action.
		 */
        frame.addWindowListener(new WindowAdapter() {
            // The close box goes through the exit action instead of disposing the frame directly.
            @Override
            public void windowClosing(WindowEvent e) {
                ExitApplicationAction exitAction = actionLord
                        .getAction(ExitApplicationAction.class);
                exitAction.exit(false);
            }
        });

		/*
		 * Set the mainPanel to the tool bar and the contents of the tabs area.
		 */
        mainPanel.add(createCentralComponent(), BorderLayout.CENTER);
        // The tool bar goes north and the status bar south of the central component.
        mainPanel.add(toolBarLord.getToolbar(), BorderLayout.NORTH);
        mainPanel.add(statusBarLord.getStatusBarPanel(), BorderLayout.SOUTH);

		/*
		 * Setup the menus
		 */
        frame.setJMenuBar(menuLord.getMenu());

		/*
		 * Force a validate for the whole frame to clean up layout fuzzies.
		 */
        frame.invalidate();
        // One pass over the whole frame after all parts are added.
        frame.validate();

    }

    /*
     * InternationalizationObserver interface implementation.
     */

    @Override
    public void languageInfoChanged(LanguageInfo languageInfo) {
        // Reached only after setupObservers registers this object; the title is rebuilt for the
        // current program and field help follows the language change.
        setTitle(controlProgramViewInfoLord.getCurrentControlProgramViewInfo());
        fieldHelpHtmlViewer.languageInfoChanged(languageInfo);
    }

    /**
     * Example: application "App" with modified program "Pump" gives "App - Pump *", unmodified
     * gives "App - Pump", and with the version flag on and CJProduct ready the version goes in
     * front, as "v App - Pump *". A null view info or program gives just "App".
     */
    private void setTitle(ControlProgramViewInfo controlProgramViewInfo) {

        String titleText;
        if (controlProgramViewInfo == null
                || controlProgramViewInfo.getControlProgram() == null) {
            titleText = foundation.getApplicationContext().getApplicationName();
        }
        else {
            ControlProgram controlProgram = controlProgramViewInfo
                    .getControlProgram();
            if (controlProgram.isModified()) {
                titleText = foundation.getApplicationContext().getApplicationName()
                        + " - "
                        + controlProgram.getTitle()
                        + " *";
            }
            else {
                titleText = foundation.getApplicationContext().getApplicationName()
                        + " - "
                        + controlProgram.getTitle();
            }
        }
        // Needs CJProduct initialised, so early titles from startMinimalUI can lack the version.
        if (saveFrameLocationBasedOnVersion() && CJProduct.isInited()) {
            String coreVersion = CJProduct.getProperty(CORE_VERSION);
            titleText = coreVersion + " " + titleText;
        }

        frame.setTitle(titleText);
    }

    /**
     * Settings are restored before observers are registered.
     */
    private void finalInitialization() {

        restoreSettings();
        setupObservers();

    }

    /*
     * This method creates the central component: the bread crumb trail at the
     * top and the tool palette splitters, which hold the properties splitter,
     * in the center.
     */
    private Component createCentralComponent() {

		/* Create the central panel. */
        JPanel panel = new JPanel(new BorderLayout());

		/* Set up the components for the central panel. */
        propertiesSplitter.setResizeWeight(1.0);
		
		/* 
		 * Set the left component to an unused JPanel until the 
		 * Logic Palette can be instantiated. 
		 */
        JPanel blankPanel = new JPanel();
        // A visible black placeholder until definitionsLoaded supplies the real component.
        blankPanel.setBackground(Color.black);
        propertiesSplitter.setLeftComponent(blankPanel);

        // The bread crumb trail sits above the splitter stack.
        panel.add(controlProgramUI.getBreadCrumbTrailComponent(), BorderLayout.NORTH);
        // Must run before the add below, since it nests the other splitters inside
        // bottomToolPaletteSplitter.
        setUpToolPaletteSplitters();
        panel.add(bottomToolPaletteSplitter, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Result: bottom splitter holds the right splitter over the bottom tools, the right splitter
     * holds the left splitter beside the right tools, and the left splitter holds the left tools
     * beside propertiesSplitter. Divider size 0 hides each divider.
     */
    private void setUpToolPaletteSplitters() {
        JPanel leftToolsPanel = toolPaletteUILord.getLeftToolPanel().getJPanel();
        JPanel rightToolsPanel = toolPaletteUILord.getRightToolPanel().getJPanel();
        JPanel bottomToolsPanel = toolPaletteUILord.getBottomToolPanel().getJPanel();

        leftToolPaletteSplitter.setDividerSize(0);
        leftToolPaletteSplitter.setLeftComponent(leftToolsPanel);
        leftToolPaletteSplitter.setRightComponent(propertiesSplitter);

        rightToolPaletteSplitter.setDividerSize(0);
        rightToolPaletteSplitter.setLeftComponent(leftToolPaletteSplitter);
        rightToolPaletteSplitter.setRightComponent(rightToolsPanel);

        bottomToolPaletteSplitter.setDividerSize(0);
        bottomToolPaletteSplitter.setTopComponent(rightToolPaletteSplitter);
        bottomToolPaletteSplitter.setBottomComponent(bottomToolsPanel);
    }

    /*
     * This method creates a component that contains the controlProgramCanvas
     * component and the palette component. The palette component is a layer
     * above the canvas, aligned to the upper right corner.
     */
    private Component createCanvasAndPaletteComponent() {

		/* Create the global layered pane. */
        JLayeredPane layeredPane = new JLayeredPane();
        // OverlayLayout stacks both children in one area instead of placing them side by side.
        layeredPane.setLayout(new OverlayLayout(layeredPane));

		/*
		 * Set our components.
		 */
        JComponent canvasComponent = controlProgramUI.getCanvasComponent();
        JComponent paletteComponent = getPaletteComponent();
        // Both share right and top alignment, so the palette lines up with the canvas's upper
        // right corner.
        paletteComponent.setAlignmentX(Component.RIGHT_ALIGNMENT);
        canvasComponent.setAlignmentX(Component.RIGHT_ALIGNMENT);
        paletteComponent.setAlignmentY(Component.TOP_ALIGNMENT);
        canvasComponent.setAlignmentY(Component.TOP_ALIGNMENT);

		/* Add them to the layered pane. */
        layeredPane.add(canvasComponent, JLayeredPane.DEFAULT_LAYER);
        // PALETTE_LAYER lies above DEFAULT_LAYER, so the palette draws over the canvas.
        layeredPane.add(paletteComponent, JLayeredPane.PALETTE_LAYER);

        return layeredPane;
    }

    /*
     * This method creates the primary Logic palette in transparent panels
     * that account for the size of the scrollbar. It does this by adding a
     * scrollbar-width rigid area to the right of the logic palette and a small
     * border offset above it.
     */
    private JComponent getPaletteComponent() {
        // Example: a look-and-feel scroll bar width of 17 gives a 20 by 20 rigid area; if the key
        // is absent, getInt yields 0 and the area is 3.
        int borderOffset = 3;
        int scrollBarWidth = UIManager.getDefaults().getInt("ScrollBar.width")
                + borderOffset;

		/*
		 * Create the layer panel; this is have X-extent width and to its right
		 * is a rigid area that is Y-extent tall.
		 */
        JPanel scrollBarOffsetPanel = new JPanel();
        // Both wrappers are transparent so the canvas shows around the palette.
        scrollBarOffsetPanel.setOpaque(false);
        scrollBarOffsetPanel.setLayout(new BoxLayout(scrollBarOffsetPanel,
                BoxLayout.X_AXIS));
        scrollBarOffsetPanel.add(logicBuilderPalette.getMainPanel());
        scrollBarOffsetPanel.add(Box.createRigidArea(new Dimension(
                scrollBarWidth, scrollBarWidth)));

		/*
		 * Create y-oriented panel that has a rigid area at top and the panel
		 * below it.
		 */
        JPanel borderOffsetPanel = new JPanel();
        borderOffsetPanel.setOpaque(false);
        borderOffsetPanel
                .setLayout(new BoxLayout(borderOffsetPanel, BoxLayout.Y_AXIS));
        borderOffsetPanel.add(Box.createRigidArea(new Dimension(borderOffset,
                borderOffset)));
        borderOffsetPanel.add(scrollBarOffsetPanel);

        return borderOffsetPanel;
    }

    /**
     * Called once from finalInitialization; this is where the application, palette, canvas and
     * lords start receiving language, program, active program, selection and compile type events.
     */
    private void setupObservers() {
		/*
		 * Wire up all the observers.
		 */
        internationalizationLord.addInternationalizationObserver(logicBuilderPalette, true);
        // Registering here means languageInfoChanged can only fire once the full UI is built.
        internationalizationLord.addInternationalizationObserver(this, true);
        foundation.getControlProgramLord().addControlProgramObserver(this, true);
        foundation.getControlProgramLord().addControlProgramObserver(controlProgramViewInfoLord, false);
        foundation.getControlProgramLord().addControlProgramObserver(enableDisableLord, false);
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(controlProgramUI, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(logicBuilderPalette, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(masterEditorInterpreter, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(logicPageSuppressionOption, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(metricOption, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(useUnitaryNamingOption, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(propertyEditorLord, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(enableDisableLord, false);
        controlProgramViewInfoLord.addActiveControlProgramObserver(controlProgramUI.getLogicBlockCanvas(), true);
        internationalizationLord.addInternationalizationObserver(undoButton, true);
        internationalizationLord.addInternationalizationObserver(redoButton, true);
        // Gives the palette the uiStartupComplete and uiShuttingDown calls.
        addApplicationObserver(logicBuilderPalette);
        SelectionService selectionService = foundation.getServiceDirector().getService(SelectionService.class);
        selectionService.addSelectionObserver(enableDisableLord, false);
        CompileTypeService compileTypeService = foundation.getServiceDirector().getService(CompileTypeService.class);
        // propertyEditorLord hears compile type changes through a ResetPanelCompileTypeObserver
        // wrapper.
        compileTypeService.addCompileTypeObserver(new ResetPanelCompileTypeObserver(propertyEditorLord), false);
        // Called every time, with no condition on mode.
        addNonDeveloperListeners(compileTypeService);
    }

    /**
     * Adds four more compile type observers: palette, canvas, root librarian and enable/disable
     * lord.
     */
    private void addNonDeveloperListeners(CompileTypeService compileTypeService) {
        compileTypeService.addCompileTypeObserver(logicBuilderPalette, false);
        compileTypeService.addCompileTypeObserver(controlProgramUI.getLogicBlockCanvas(), true);
        compileTypeService.addCompileTypeObserver(foundation.getRootLibrarian(), false);
        compileTypeService.addCompileTypeObserver(enableDisableLord, false);
    }

    /*
     * ActiveControlProgramObserver interface implementation.
     */

    @Override
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        // Switching the active program rebuilds the title from the new view info.
        setTitle(controlProgramViewInfo);
    }

    @Override
    public void availableControlProgramsChanged() {

    }

    /*
     * ControlProgram observer interface implementation.
     */

    @Override
    public void controlProgramOpened(ControlProgram controlProgram) {

    }

    @Override
    public void controlProgramClosed(ControlProgram controlProgram) {

    }

    /**
     * Uses the current program's view info, not the program passed in, so the title follows
     * whichever program is current.
     */
    @Override
    public void controlProgramModifiedFlagChanged(ControlProgram controlProgram) {

        /*
		 * Update the title for the controlProgram in question.
		 */
        setTitle(controlProgramViewInfoLord.getCurrentControlProgramViewInfo());

    }

    /**
     * Refreshes the title from the current program after a save.
     */
    @Override
    public void controlProgramSaved(ControlProgram controlProgram) {

        /*
		 * Update the title for the controlProgram in question.
		 */
        setTitle(controlProgramViewInfoLord.getCurrentControlProgramViewInfo());

    }

    /*
     * This method hands the command line arguments to the parser, which tries
     * to open the controlProgram file they name. Returns whether the parser
     * succeeded.
     */
    private boolean parseCommandLine() {

		/*
		 * Attempt to open up the controlProgram file proposed by the command
		 * line.
		 */
        boolean result = parser.parse(this, commandLineArguments, foundation
                .getServiceDirector(), foundation.getControlProgramLord(),
                controlProgramViewInfoLord, internationalizationLord
                .getCurrentApplicationLanguageInfo(), controlProgramUI
                .getLogicBlockCanvas(), errorCorrectionInteraction, null,
                fileChooserAssistant, lockedFromUserInfoDialog, internationalizationLord);

        // A false result makes definitionsLoaded create a new program instead.
        return result;
    }

    /**
     * The parameter type keeps the cast in the notifications valid.
     */
    public void addApplicationObserver(ApplicationObserver observer) {
        observableOverlord.addObserver(observer, false);
    }

    public void removeApplicationObserver(ApplicationObserver observer) {
        observableOverlord.removeObserver(observer);
    }

    /**
     * Built once on first use and reused after that.
     */
    public void displayDebugger() {
        if (debugger == null) {
            debugger = new Debugger(frame, foundation, actionLord,
                    controlProgramViewInfoLord, masterEditorInterpreter,
                    editorLord, controlProgramUI,
                    masterEditorInterpreter, adderAndEditor,
                    internationalizationLord, fileChooserAssistant,
                    foundation.getControlProgramLord(),
                    commandLineArguments);
        }
        debugger.display();
    }

    /**
     * Setting startupFailed ends the wait in initializeAndWait; the message uses the frame as
     * parent.
     */
    @Override
    public void reportStartupError(String errorMessage) {
        startupFailed = true;
        JOptionPane.showMessageDialog(frame, errorMessage);
    }

    public DebugOptions getDebugOptions() {
        return debugOptions;
    }

    public ActionLord getActionLord() {
        return actionLord;
    }

    public ControlProgramUI getControlProgramUI() {
        return controlProgramUI;
    }

    public FrameParentHTMLViewer getMainFrameParentHTMLViewer() {
        return mainFrameParentHTMLViewer;
    }

    public Foundation getFoundation() {
        return foundation;
    }

    UndoRedoButton.UndoButton getUndoButton() {
        return undoButton;
    }

    UndoRedoButton.RedoButton getRedoButton() {
        return redoButton;
    }

    ErrorContainer getErrorContainer() {
        return errorContainer;
    }

    public PermissionsMarkerHolder getDefaultPermissions() {
        return defaultPermissionsMarker;
    }

    public ExternalPopupAssistant getExternalPopupAssistant() {
        return externalPopupAssistant;
    }

    public AdderAndEditor getAdderAndEditor() {
        return adderAndEditor;
    }

    public ApplicationIconUtility getApplicationIconUtility() {
        return applicationIconUtility;
    }

    public ErrorCorrectionInteraction getErrorCorrectionInteraction() {
        return errorCorrectionInteraction;
    }

    public String[] getCommandLineArguments() {
        return commandLineArguments;
    }

    /**
     * One-way; once set, shutdownImmediately exits with 102.
     */
    public void setRestartOnExit() {
        restartOnExit = true;
    }

    public LogicBuilderBackgroundValidationEditor getBackgroundValidationEditor() {
        return backgroundValidationEditor;
    }

    /**
     * Makes the whole frame a drop target using the default serializer's format version; it runs
     * inside phase two, after actionLord is initialised.
     */
    private void initializeDragNDrop() {
        // The INI import action doubles as the import choices interaction.
        ImportChoicesInteraction importChoicesInteraction = actionLord.getAction(ImportChoicesFromINIAction.class);

        DragAndDropHelper helper = new DragAndDropHelper(
                frame,
                new DragAndDropParserInteraction(),
                controlProgramUI, this, foundation.getServiceDirector(), foundation.getControlProgramLord(),
                controlProgramViewInfoLord, controlProgramUI, controlProgramUI.getLogicBlockCanvas(),
                errorCorrectionInteraction, importChoicesInteraction, fileChooserAssistant, lockedFromUserInfoDialog,
                internationalizationLord, statusBarLord, defaultPermissionsMarker, foundation.getDefaultSerializerVersion().getFormatVersion());

        frame.setDropTarget(new DropTarget(frame, helper));
    }

    /**
     * Used by the drag-and-drop helper when a dropped file is merged as a symbol into the current
     * program.
     */
    private class DragAndDropParserInteraction implements DragAndDropHelper.ParserInteraction {
        @Override
        public void mergeSymbol(Point startingPoint, ControlProgram symbol, ControlProgram destination) {
            // A fresh assistant and merge interaction are built for each drop.
            ImportSymbolAssistant importSymbolAssistant = new ImportSymbolAssistant();

            importSymbolAssistant.initialize(
                    Application.this,
                    editorLord, masterEditorInterpreter, masterEditorInterpreter, controlProgramUI.getLogicBlockCanvas(),
                    errorCorrectionInteraction, foundation.getControlProgramLord(), foundation.getServiceDirector(),
                    internationalizationLord, controlProgramViewInfoLord);

            SwingMergeInteraction swingMergeInteraction = new SwingMergeInteraction(Application.this.getWindow(), controlProgramUI,
                    controlProgramViewInfoLord, foundation.getServiceDirector(), internationalizationLord);

            UIEditorInterpreter uiEditorInterpreter = importSymbolAssistant.mergeImportedSymbolWithControlProgram(symbol, destination, swingMergeInteraction);
            if (uiEditorInterpreter != null) {
                // When the merge returns an interpreter, it gets a mouse move at the drop point.
                uiEditorInterpreter.mouseMoved(startingPoint, false);
            }
        }
    }

    @Override
    public Window getWindow() {
        // Null until startMinimalUI creates the frame.
        return frame;
    }

    @Override
    public Image getIconImage() {
        return frame.getIconImage();
    }

    @Override
    public void block(boolean block) {
        // Uses the glass pane from initializePhase2.
        blockingGlassPane.block(block);

    }

    public boolean isBlocked() {
        return blockingGlassPane.isBlocked();
    }

    /**
     * Defaults to false; read by getFramePreferencesID and setTitle.
     */
    public boolean saveFrameLocationBasedOnVersion() {
        Preferences preferences = Preferences.userNodeForPackage(this.getClass());
        return preferences.getBoolean(SAVE_FRAME_BASED_ON_VERSION, false);
    }

    /**
     * Stored at once, but only affects the frame id and title the next time they are computed.
     */
    public void saveFrameLocationBasedOnVersion(boolean saveFrameLocationBasedOnVersion) {
        Preferences preferences = Preferences.userNodeForPackage(this.getClass());
        preferences.putBoolean(SAVE_FRAME_BASED_ON_VERSION, saveFrameLocationBasedOnVersion);
    }

    /**
     * Prefers CJProduct's version once it is initialised; before that, reads CORE_VERSION from
     * family.properties in the product properties directory, and returns "?-?" on a read error.
     */
    private String getUnofficialProductVersion() {
        if (CJProduct.isInited()) {
            return CJProduct.getVersion();
        }

        try {
            Properties properties = new Properties();

            File file = new File(CJProductDirectories.getPropertiesDir(),"family.properties");
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            properties.load(bufferedInputStream);
            bufferedInputStream.close();
            fileInputStream.close();

            return properties.getProperty(CORE_VERSION);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException.
        return "?-?";
    }

    public InternationalizationLord getInternationalizationLord() {
        return internationalizationLord;
    }

    /**
     * Registration happens only when the frame actually changes from hidden to shown.
     */
    public void show() {
        if (frame.isVisible()) return;
        ApplicationResgistrar.register(ApplicationResgistrar.Application.LOGICBUILDER);
        frame.setVisible(true);
    }

    public void hide() {
        // Mirrors show: unregisters only when the frame was visible.
        if (!frame.isVisible()) return;
        ApplicationResgistrar.unregister(ApplicationResgistrar.Application.LOGICBUILDER);
        frame.setVisible(false);
    }

    /**
     * Compares the context's application type with the licensed one; on mismatch it prints details
     * for developers, shows an error dialog, logs, and calls shutdownImmediately without saving
     * settings.
     */
    private void verifyApplicationContext() {
        String applicationType = Feature.ApplicationType.strValue();

        if(!applicationContext.getApplicationType().equals(applicationType)) {
            if (CJProduct.isDeveloper()) {
                System.out.println("Application type is '" + applicationContext.getApplicationType() + "' but license is for '" + applicationType + "'");
            }

            JOptionPane.showMessageDialog(frame, "Incorrect license.", "Incorrect License", JOptionPane.ERROR_MESSAGE);
            Utility.logMessage(Foundation.getFileLogger(), "Forcibly shutting down. Wrong license type.");
            shutdownImmediately();
        }
    }

    /**
     * One product family reads its own help properties file; all others read
     * LogicBuilderHelp.properties.
     */
    private static Properties getHelpProperties() throws FileNotFoundException {
        if (CJProduct.getFamily() == CJProduct.Family.EIKON_FOR_EDUCATORS){
            return HelpUtility.loadHelpProperties("EIKON_for_Educ_Help.properties");
        }
        else {
            return HelpUtility.loadHelpProperties("LogicBuilderHelp.properties");
        }
    }
}
