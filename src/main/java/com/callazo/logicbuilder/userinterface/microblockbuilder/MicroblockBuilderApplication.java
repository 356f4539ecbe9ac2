/*
 * Runs the microblock definition editor window, either on its own from main or embedded by a
 * caller that passes in a Foundation. The constructors only prepare and register with the
 * foundation. The frame, actions, menus, toolbar and tab panes are built once the foundation calls
 * definitionsLoaded. One observable holding the current definition editor is shared by the
 * information panel, the action lord and every tab pane, so changing the current editor reaches
 * all of them. Closing always goes through exit: on its own it asks the foundation to shut down,
 * and when embedded it runs shuttingDown and shutdownComplete itself.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.BuilderUIHelper;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.languages.ResourceLordInstance;
import com.callazo.green.common.ui.LookAndFeelManager;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.SplashScreen;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.shape.skins.SkinLord;
import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperMode;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditDefinitionAtStartupAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ExitAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.AdvancedTabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.CompilerTabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.PropertyBasedTabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.PropertyEditorHelpTabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ShapeEditorTabPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class MicroblockBuilderApplication implements MicroblockDefinitionEditor.SaveInteraction, ErrorReporter, Foundation.FoundationObserver
{

    /**
     * Created at field initialization so both constructors and the help viewer share the same
     * frame; it stays hidden until setupUI calls setVisible.
     */
    private JFrame                                                  frame                                       = new JFrame();
    private JTabbedPane                                             mainTabbedPane;
    private SplashScreen                                            splashScreen;
    private LanguageInfo                                            languageInfo;
    private Foundation                                              foundation;
    private boolean                                                 shutdownFoundationOnClose;
    private CommandLineOptions                                      commandLineOptions;
    private DefinitionActionLord                                    actionLord;
    private DefinitionMenuLord                                      menuLord;
    private DefinitionToolbarLord                                   toolbarLord;
    private DefinitionInformationPanel                              definitionInformationPanel;
    /**
     * Holds the editor of the definition being shown; it is handed to the panel, the actions and
     * each pane, and shuttingDown sets it to null before cleanup.
     */
    private CurrentMicroblockDefinitionEditorObserverable           currentMicroblockDefinitionEditorObserverable = new CurrentMicroblockDefinitionEditorObserverable(this);
    /**
     * Holds only the panes kept by addTabbedPane, in the order they become tabs; performCleanup
     * walks this same list.
     */
    private List<TabPane>                                           mainTabbedPanes                                     = new ArrayList<TabPane>();
    /**
     * Key under which PreferencesAssistant restores and saves the frame settings.
     */
    private static final String                                     PREF_ID                                     = "microblock-editor";
    /**
     * Boolean stored in the user preferences node for this class's package; a missing value reads
     * as true, so the help message shows.
     */
    private static final String                                     SHOW_HELP_MESSAGE_PREF        = "show-help-message";
    /**
     * Stays false until initializeAfterFoundationHasInitialized sets it, so nothing built before
     * then sees advanced mode.
     */
    private boolean                                                 isAdvancedMode;
    /**
     * True only when the embedding constructor asks for it; saveDefinition then always returns
     * false, and menus, toolbar and panes receive it too.
     */
    private boolean                                                 isReadOnly;
    private FrameParentHTMLViewer                                   frameParentHTMLViewer;
    private LanguageLocaleCorrelator                                languageLocaleCorrelator;

    public static void main(String[] args)
    {
        // Options are parsed before the constructor runs because initialization reads
        // forcedNonAdvanced and the definition name from them.
        CommandLineOptions commandLineOptions = parseCommandLine(args);
        BuilderUIHelper.setGlobalFonts();
        
        // The reference is not kept here; the rest of startup happens through the foundation
        // callbacks registered in the constructor.
        new MicroblockBuilderApplication (commandLineOptions);
    }

    /**
     * Standalone setup with its own resources, English language, skin and foundation;
     * shutdownFoundationOnClose is true, so closing ends the JVM.
     */
    public MicroblockBuilderApplication (CommandLineOptions commandLineOptions)
    {
        splashScreen = new SplashScreen(new File(Foundation.RESOURCES_DIRECTORY, "en" + File.separator + "microblock-builder-logo.jpg"));

        // A failure to set the native look and feel is only printed, and startup continues with
        // whatever look and feel is active.
        try
        {
            LookAndFeelManager.setLookAndFeel(LookAndFeelManager.NATIVE_LAF);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        this.commandLineOptions = commandLineOptions;

        ResourceLord resourceLord = new ResourceLordInstance();
        LanguageFontRelations languageFontRelations = new LanguageFontRelations();
        languageLocaleCorrelator = new BasicLanguageLocaleCorrelator(resourceLord, languageFontRelations);
        // Can be null when the font relations have no entry for English, because getLanguageInfo
        // returns null in that case.
        LanguageInfo languageInfo = languageLocaleCorrelator.getLanguageInfo(Locale.ENGLISH);

        try
        {
            // Resource loading errors are printed and startup continues, so later lookups may find
            // nothing.
            resourceLord.addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
            resourceLord.initialize();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        GlyphLordPlus.getInstance();

        SkinLord.setCurrentSkin(new EikonSkin(languageInfo));
        // Missing-resource reporting is off while this window runs; the embedded exit path turns
        // it back on.
        ResourceLordInstance.setReportMissingResources(false);
        this.languageInfo = languageInfo;
        foundation = new Foundation(new MicroblockBuilderApplicationContext());
        shutdownFoundationOnClose = true;
        isReadOnly = false;
        // Registered before initialize so the foundation's callbacks, including definitionsLoaded,
        // reach this object.
        foundation.addFoundationObserver(this, true);

        boolean isDeveloperMode = DeveloperMode.getInstance().isDeveloperModeEnabled();
        // The window is built only when the foundation later calls definitionsLoaded, not here.
        foundation.initialize(resourceLord, languageFontRelations, languageInfo, isDeveloperMode, null);
    }

    /**
     * Embedded setup reusing the caller's language objects and wrapping the given foundation in a
     * new one with this window's context. No splash screen is made and default command-line
     * options are used, so no definition opens at start. shutdownFoundationOnClose decides whether
     * exit shuts down the foundation and JVM or only closes this window.
     */
    public MicroblockBuilderApplication(LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo languageInfo, Foundation foundation, boolean shutdownFoundationOnClose, boolean isReadOnly)
    {
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.isReadOnly = isReadOnly;
        this.languageInfo = languageInfo;
        this.foundation = new Foundation(new MicroblockBuilderApplicationContext(), foundation);
        this.shutdownFoundationOnClose = shutdownFoundationOnClose;
        ResourceLordInstance.setReportMissingResources(false);
        commandLineOptions = new CommandLineOptions();
        foundation.addFoundationObserver(this, true);
    }

    /**
     * Context for the wrapped foundation: a fixed name, every restriction level and feature
     * accepted, and no name for default overrides.
     */
    private class MicroblockBuilderApplicationContext extends LogicBuilderApplicationContext
    {
        @Override
        public String getApplicationName()
        {
            return "MicroblockBuilder";
        }

        @Override
        public boolean supports(RestrictionLevel restrictionLevel)
        {
            return true;
        }

        @Override
        public String getMicroblockDefinitionDefaultOverridesName()
        {
            return null;
        }

        @Override
        public boolean supports(Feature feature)
        {
            return true;
        }
    }

    /**
     * Maps a locale to a LanguageInfo through the font relations, returning null for a locale with
     * no font relation.
     */
    private class BasicLanguageLocaleCorrelator implements LanguageLocaleCorrelator
    {
        private ResourceLord resourceLord;
        private LanguageFontRelations languageFontRelations;

        public BasicLanguageLocaleCorrelator(ResourceLord resourceLord, LanguageFontRelations languageFontRelations)
        {
            this.resourceLord = resourceLord;
            this.languageFontRelations = languageFontRelations;
        }

        public LanguageInfo getLanguageInfo(Locale locale)
        {
            LanguageFontRelation languageFontRelation = languageFontRelations.getLanguageFontRelation(locale);
            if (languageFontRelation == null)
                return null;

            LanguageInfo languageInfo = new LanguageInfo(resourceLord, languageFontRelation);
            return languageInfo;
        }
    }

    /**
     * Order matters: the help viewer must exist before the action lord and panes take it, the
     * action lord before menus, toolbar and panes, and the pane list before setupUI fills the
     * tabs.
     */
    private void initializeAfterFoundationHasInitialized()
    {
        // Advanced only for a developer product without -nonadvanced; for example, a developer
        // build started with -nonadvanced gets false.
        isAdvancedMode = CJProduct.isDeveloper() && !commandLineOptions.forcedNonAdvanced;

        // Working definitions come from the root librarian and are only handed to the information
        // panel.
        List<MicroblockDefinition> overriddenDefinitions = MicroblockDefinitionEditorService.loadWorkingDefinitions(foundation.getRootLibrarian(), languageInfo);

        actionLord = new DefinitionActionLord();
        menuLord = new DefinitionMenuLord();
        toolbarLord = new DefinitionToolbarLord();
        definitionInformationPanel = new DefinitionInformationPanel(currentMicroblockDefinitionEditorObserverable, languageInfo, overriddenDefinitions);

        HTMLViewer htmlViewer = new HTMLViewer(Application.getHelpPrefix(), Application.getHelpTranslations());
        frameParentHTMLViewer = new FrameParentHTMLViewer(frame, htmlViewer);

        ValueSetIdentifierLord valueSetIdentifierLord = new ValueSetIdentifierLord(languageLocaleCorrelator, languageInfo);
        ValueSetIdentifier defaultValueSetIdentifier = valueSetIdentifierLord.getDefaultValueSetIdentifier();
        actionLord.initialize(frame, foundation, currentMicroblockDefinitionEditorObserverable, languageInfo, isAdvancedMode, frameParentHTMLViewer, getAllHelpIDs(), this, defaultValueSetIdentifier);
        // Added after initialize so the exit action calls back into this object's exit.
        actionLord.add(new ExitAction(this, languageInfo));
        menuLord.initialize(actionLord, isAdvancedMode, isReadOnly);
        toolbarLord.initialize(actionLord, isAdvancedMode, isReadOnly);
        instantiateTabbedPanes();
        setupUI();

        // now try to open definition from command line, if fail then prompt user
        if (!openCommandLineDefinition())
            ((EditDefinitionAtStartupAction) actionLord.getAction(EditDefinitionAtStartupAction.class)).startupComplete();
        
        // Both run after the frame is visible; the overridden-defaults check may close the window
        // right after the help message.
        informUserHelpExists();
        verifyNoOverriddenDefaults();
    }

    /**
     * Builds the five candidate panes in tab order, each passing through the advanced-only filter.
     */
    private void instantiateTabbedPanes()
    {
        addTabbedPane(mainTabbedPanes, new PropertyBasedTabPane(frame, foundation, currentMicroblockDefinitionEditorObserverable, languageInfo, isReadOnly, isAdvancedMode, frameParentHTMLViewer, actionLord, this));
        addTabbedPane(mainTabbedPanes, new ShapeEditorTabPane(frame, currentMicroblockDefinitionEditorObserverable, languageInfo, foundation.getRootLibrarian().getImageLord(), this, isReadOnly));
        addTabbedPane(mainTabbedPanes, new CompilerTabPane(frame, currentMicroblockDefinitionEditorObserverable, languageInfo, this, isReadOnly, isAdvancedMode));
        addTabbedPane(mainTabbedPanes, new PropertyEditorHelpTabPane(frame, currentMicroblockDefinitionEditorObserverable, languageInfo, actionLord, this, isReadOnly, isAdvancedMode, foundation.getChoicesFilterLord(), frameParentHTMLViewer));
        addTabbedPane(mainTabbedPanes, new AdvancedTabPane(frame, languageInfo, currentMicroblockDefinitionEditorObserverable, this, isReadOnly));
    }

    private void addTabbedPane(List<TabPane> destinationList, TabPane tabPane)
    {
        // A pane is kept when advanced mode is on or the pane is not marked advanced-only; the
        // advanced-only ones are dropped otherwise.
        if (isAdvancedMode || !tabPane.isOnlyForAdvancedUsers())
            destinationList.add(tabPane);
    }

    private void setupUI()
    {
        frame.setTitle("MicroblockBuilder");
        setDefaultFrameSize();
        // Restored after the default size is set, so saved settings take precedence over the
        // full-screen default.
        PreferencesAssistant.restoreSettings(frame, PREF_ID, getClass());
        Image icon = languageInfo.getImage("microblock-editor.png");
        frame.setIconImage(icon);
        // The close button does nothing by itself so that exit decides between shutting the
        // foundation down and closing only this window.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                exit();
            }
        });

        frame.setJMenuBar(menuLord.getMenuBar());
        frame.getContentPane().add(getMainPanel());
        populateTabbedPane(mainTabbedPane, mainTabbedPanes);

        // The splash screen is null in the embedded constructor and after the first disposal,
        // hence the check.
        if (splashScreen != null)
        {
            splashScreen.dispose();
            splashScreen = null;
        }

        frame.setVisible(true);
    }

    /**
     * Sizes the frame to the screen minus its insets and then maximizes it; for a 1920x1080 screen
     * with a 40-pixel bottom inset, the frame is 1920x1040 at (0, 0).
     */
    private void setDefaultFrameSize()
    {
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        GraphicsConfiguration config = frame.getGraphicsConfiguration();
        Insets insets = kit.getScreenInsets(config);
        screenSize.width -= insets.left + insets.right;
        screenSize.height -= insets.top + insets.bottom;
        frame.setSize(screenSize);
        frame.setLocation(insets.left, insets.top);
        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
    }

    /**
     * Shown over the splash dialog, so it relies on the splash screen still being present.
     */
    public void reportStartupError(String errorMessage)
    {
        JOptionPane.showMessageDialog(splashScreen.getDialog(), errorMessage);
    }

    public void shutdownComplete()
    {
        performShutdown();
    }

    /**
     * Disposes the frame and ends the JVM with status 0 only in standalone use.
     * verifyNoOverriddenDefaults calls it without shuttingDown, so settings are not saved on that
     * path.
     */
    private void performShutdown()
    {
        frame.dispose();

        if (shutdownFoundationOnClose)
            System.exit(0);
    }

    /**
     * Clears the current editor first so panes no longer refer to a definition, then saves frame
     * settings, then cleans up the panel and each pane.
     */
    public void shuttingDown()
    {
        currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(null);
        PreferencesAssistant.saveSettings(frame, PREF_ID, getClass());
        performCleanup();
    }

    /**
     * Nothing is built here; the window waits for definitionsLoaded.
     */
    public void startupComplete()
    {
    }

    public void definitionsLoaded()
    {
        // Runs the whole window build, so it must happen once per instance.
        initializeAfterFoundationHasInitialized();
    }

    public void exit()
    {
        // Embedded: the observer is removed first so later foundation events do not reach this
        // closed window, then the shutdown steps run directly and missing-resource reporting is
        // restored.
        if(!shutdownFoundationOnClose)
        {
            foundation.removeFoundationObserver(this);
            shuttingDown();
            shutdownComplete();

            ResourceLordInstance.setReportMissingResources(true);
        } 
        else 
        {
            // Standalone: the foundation shuts down with an interaction that answers every save
            // prompt with the fixed value 70 without asking, ignores saved-file notices and
            // supplies no serialize-out interaction.
            foundation.shutdown(new CloseControlProgramService.CloseAllInteraction()
            {
                public CloseControlProgramService.CloseInteraction getCloseInteraction()
                {
                    return new CloseControlProgramService.CloseInteraction()
                    {
                        public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose)
                        {
                            return 70;
                        }

                        public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat)
                        {
                        }

                        public String getLastEditedBy()
                        {
                            return null;
                        }
                    };
                }

                public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(ControlProgram controlProgram)
                {
                    return null;
                }
            }, languageLocaleCorrelator);
        }
    }

    private void performCleanup()
    {
        definitionInformationPanel.performCleanup();

        for(TabPane tabPane : mainTabbedPanes)
        {
            tabPane.performCleanup();
        }
    }

    /**
     * Toolbar goes on top, definition information at the bottom, and the tabbed pane in the
     * center; mainTabbedPane is created here, so it is null until setupUI runs.
     */
    private Component getMainPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(toolbarLord.getToolbar(), BorderLayout.NORTH);
        panel.add(definitionInformationPanel.getMainPanel(), BorderLayout.SOUTH);

        mainTabbedPane = new JTabbedPane();
        panel.add(mainTabbedPane, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Rebuilds all tabs from the list and reselects the tab selected before; on the first fill
     * nothing was selected, so nothing is reselected.
     */
    private static void populateTabbedPane(JTabbedPane tabbedPane, java.util.List<TabPane> tabbedPanes)
    {
        Component selectedComponent = tabbedPane.getSelectedComponent();
        tabbedPane.removeAll();

        for (TabPane tabPane : tabbedPanes)
            tabbedPane.add(tabPane.getName(), tabPane.getComponent());

        // if previously had something selected then reselect it
        if (selectedComponent != null)
            tabbedPane.setSelectedComponent(selectedComponent);
    }

    /**
     * Decides whether a definition may be written: false when read-only, true without asking when
     * auto-save is on, otherwise a Yes/No dialog where closing the dialog counts as no.
     */
    public boolean saveDefinition(MicroblockDefinition definition)
    {
        if (isReadOnly)
            return false;

        if (toolbarLord.isAutoSaveEnabled()) 
            return true;

        int result = JOptionPane.showConfirmDialog(frame, "Save '" + definition.getDefinitionName() + "' definition to file?",
            "Save Definition", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        return result == JOptionPane.YES_OPTION;
    }

    /**
     * Arguments starting with a dash are flags, of which only -nonadvanced is recognized and the
     * rest are ignored; any other argument is a definition name, and the last one wins. For
     * example, "-nonadvanced A B" gives forcedNonAdvanced true and definition "B".
     */
    private static CommandLineOptions parseCommandLine(String[] arguments)
    {
        CommandLineOptions options = new CommandLineOptions();

        if (arguments == null || arguments.length == 0)
            return options;

        for (String argument : arguments)
        {
            if (argument.startsWith("-"))
            {
                if (argument.equals("-nonadvanced"))
                    options.forcedNonAdvanced = true;
            }
            else
            {
                options.commandLineDefinition = argument;
            }
        }

        return options;
    }

    /**
     * Defaults mean no definition to open and advanced mode not forced off.
     */
    private static class CommandLineOptions
    {
        String commandLineDefinition = null;
        boolean forcedNonAdvanced = false;
    }

    /**
     * The wait cursor is set on the event thread, directly or through invokeAndWait; any exception
     * is printed and reported as false, so the caller shows the startup prompt.
     */
    private boolean openCommandLineDefinition()
    {
        try
        {
            if (SwingUtilities.isEventDispatchThread())
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            else
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    }
                });

            boolean didOpen = openInitialDefinition();
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            return didOpen;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens a definition only when a name was given, the root librarian finds it and advanced mode
     * is on; every other case returns false so startup prompts the user instead.
     */
    private boolean openInitialDefinition()
    {
        SelectMicroblockDefinitionAction action = (SelectMicroblockDefinitionAction) actionLord.getAction(SelectMicroblockDefinitionAction.class);
        String definitionName = null;

        if (commandLineOptions.commandLineDefinition != null)
            definitionName = commandLineOptions.commandLineDefinition;

        if (definitionName == null)
            return false;

        MicroblockDefinitionInstance definition = (MicroblockDefinitionInstance) foundation.getRootLibrarian().getDefinition(definitionName);

        if (definition == null)
            return false;
        else
            if (isAdvancedMode)
            {
                action.selectDefinition(definition);
                return true;
            }
            else
                return false;
    }

    /**
     * Marks the error level on the tab showing the given pane; an index of -1 leaves all tabs
     * unchanged.
     */
    public void setErrorLevel(TabPane tabPane, ErrorLevel errorLevel)
    {
        int tabPaneIndex = PropertyBasedTabPane.getTabPaneIndex(mainTabbedPane, tabPane);

        if (tabPaneIndex != -1)
            PropertyBasedTabPane.setErrorOnTab(mainTabbedPane, errorLevel, tabPaneIndex, languageInfo);
    }

    public void selectDefinition(MicroblockDefinition definition)
    {
        SelectMicroblockDefinitionAction action = (SelectMicroblockDefinitionAction) MicroblockBuilderApplication.this.actionLord.getAction(SelectMicroblockDefinitionAction.class);
        // The definition is looked up again by name in the root librarian, so the action receives
        // the librarian's object rather than the one passed in.
        definition = (MicroblockDefinition) foundation.getRootLibrarian().getDefinition(definition.getDefinitionName());
        action.selectDefinition(definition);
    }

    /**
     * Returns the help translation keys sorted without regard to case; for example, "beta" and
     * "Alpha" come out as "Alpha", "beta".
     */
    public List<String> getAllHelpIDs()
    {
        HashMap<String, String> helpTranslations = Application.getHelpTranslations();
        List<String> helpIds = new ArrayList<String>();

        for (String key : helpTranslations.keySet())
            helpIds.add(key);

        Collections.sort(helpIds, new Comparator<String>()
        {
            public int compare(String o1, String o2)
            {
                return o1.compareToIgnoreCase(o2);
            }
        });

        return helpIds;
    }

    /**
     * Shown at every start until the user ticks the box, which stores false; nothing here sets it
     * back to true.
     */
    private void informUserHelpExists()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        boolean showHelp = prefs.getBoolean(SHOW_HELP_MESSAGE_PREF, true);

        if (!showHelp)
            return;

        String message = "There is extensive help for MicroblockBuilder accessed via the Help menu. MicroblockBuilder is\n" +
                         "meant to make editing microblocks EASIER, but its still very complicated.\n" +
                         "\n" +
                         "You will need access to the company intranet.";

        JPanel panel = new JPanel(new BorderLayout());
        JCheckBox checkBox = new JCheckBox("Don't show me this again.");
        checkBox.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(new MultilineLabel(message), BorderLayout.CENTER);
        panel.add(checkBox, BorderLayout.SOUTH);
        JOptionPane.showMessageDialog(frame, panel);

        if (checkBox.isSelected())
            prefs.putBoolean(SHOW_HELP_MESSAGE_PREF, false);
    }

    /**
     * When the root librarian reports overridden defaults, the user is told and the window closes
     * through performShutdown, which also ends the JVM in standalone use.
     */
    private void verifyNoOverriddenDefaults()
    {
        if (foundation.getRootLibrarian().hasOverriddenDefaults())
        {
            String message = "Your licensing is overridding microblock defaults. You cannot run MicroblockBuilder with overridden defaults.\n" +
                             "This can cause the microblock's defaults to become permanently altered. MicroblockBuilder will shut down.\n" +
                             "Try running with a different license or in stand-alone mode.";
            JOptionPane.showMessageDialog(frame, new MultilineLabel(message));
            performShutdown();
        }
    }

}
