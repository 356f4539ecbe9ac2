/*
 * Builds and runs the main Swing window of the configuration tool, bridging a
 * SiteBuilderController to the screen. The constructor creates the frame, wait cursor, controller
 * and plugin lord; setupUI lays out the panels, menus, status bar and shortcuts and restores the
 * saved geometry; init installs the blocking glass pane, initializes the controller with Swing
 * dialog interactions, notifies plugins and may show the window. After that, database, run-mode,
 * tree-view and debug-mode callbacks keep the trees, title, status text and read-only overlay up
 * to date. The frame, controller, split pane and main panel are shared by all of these paths.
 * Closing routes through closeApplication, which shuts the controller down on a worker thread, and
 * ends in shutdownComplete disposing the frame.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.BuilderUIHelper;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.plugin.PluginInfo;
import com.callazo.green.common.trace.TracerFrame;
import com.callazo.green.common.ui.ApplicationIconUtility;
import com.callazo.green.common.ui.BlockingGlassPane;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.LookAndFeelManager;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.Configurator;
import com.callazo.green.config.controller.ApplicationObserver;
import com.callazo.green.config.controller.DebugModeObserver;
import com.callazo.green.config.controller.EnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.StatusBar;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.controller.tasks.DebugTask;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.config.ui.plugin.SiteBuilderPlugin;
import com.callazo.green.config.ui.plugin.SiteBuilderPluginLord;
import com.callazo.green.config.ui.tree.ConfigSplitPane;
import com.callazo.green.config.ui.tree.ConfigView;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.toolscommon.utility.swing.placement.WindowPlacementHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * This is the main frame for the ConfigTool.
 */
public final class ConfigMainFrame
        implements DatabaseLord.DatabaseObserver, DatabaseLord.PreDatabaseObserver, RunMode.RunModeObserver, TreeViewObserver, ApplicationObserver, SiteBuilderController.UserInterface,
        DebugModeObserver, BlockingParent, CurrentFont {
    /**
     * The one top-level window; built in the constructor, closed only through closeApplication
     * because the default close operation does nothing, and disposed in shutdownComplete.
     */
    private JFrame frame;

    /**
     * Counts outstanding begin/end wait requests forwarded from the controller's status bar;
     * closeApplication reads the count to decide whether to ask before closing.
     */
    private WaitCursorAssistant waitCursor = null;

    /**
     * Created in setupUI and owner of every keyboard shortcut, so registerKeyboardAction and
     * enableDebugMode need setupUI to have run first.
     */
    private JPanel mainPanel;

    private EnableDisableLord enableDisableLord = new EnableDisableLord();
    private ConfigSplitPane splitterPane = new ConfigSplitPane();
    /**
     * Swing view of the status; the controller's StatusBar model pushes into it through the
     * observer registered at the end of setupUI.
     */
    private ConfigStatusBar statusBar;

    private MenuLord menuLord = new MenuLord();

    private SiteBuilderController siteBuilderController;

    private ActionLord actionLord = new ActionLord();

    /**
     * Built in setupUI and null before it; the getters just return the current value.
     */
    private EditNodeSwingInteraction editNodeSwingInteraction;
    private CreatePropertyEditorSwingUIInteraction createPropertyEditorSwingUIInteraction;

    private final static CJTrace trace = new CJTrace(ConfigMainFrame.class);

    /**
     * Created in the constructor but initialized only in init.
     */
    private SiteBuilderPluginLord siteBuilderPluginLord;
    private boolean hasHandledAdvancedDebugModeChange = true;

    /**
     * Installed as the frame's glass pane in init, so block only works after init.
     */
    private BlockingGlassPane blockingGlassPane;
    private ApplicationIconUtility applicationIconUtility;
    /**
     * Starts at the ComponentUtility default and changes only through setFont; this frame is the
     * target passed to issueFontChangeEvent in databaseLoaded.
     */
    private Font currentFont = ComponentUtility.getDefaultFont();

    public SiteBuilderController getSiteBuilderController() {
        return siteBuilderController;
    }

    public MenuLord getMenuLord() {
        return menuLord;
    }

    public Window getWindow() {
        return frame;
    }

    public Image getIconImage() {
        return null;
    }

    public void block(boolean block) {
        blockingGlassPane.block(block);
    }

    /**
     * Forwards to the main panel, so it requires setupUI to have run; with
     * JComponent.WHEN_IN_FOCUSED_WINDOW the stroke fires whenever the window has focus.
     */
    public void registerKeyboardAction(ActionListener action, KeyStroke idsMenuDisplayEnableAccelerator, int whenInFocusedWindow) {
        mainPanel.registerKeyboardAction(action, idsMenuDisplayEnableAccelerator, whenInFocusedWindow);
    }

    public EditNodeSwingInteraction getEditNodeSwingInteractionWithDialogAsChildOfMainFrame() {
        return editNodeSwingInteraction;
    }

    public CreatePropertyEditorSwingUIInteraction getCreatePropertyEditorSwingUIInteraction() {
        return createPropertyEditorSwingUIInteraction;
    }

    public SiteBuilderPluginLord getPluginLord() {
        return siteBuilderPluginLord;
    }

    public InternationalizationLord getInternationalizationLord() {
        // Delegates on every call; nothing is cached here.
        return siteBuilderController.getInternationalizationLord();
    }

    // The Constructor
    public ConfigMainFrame(ApplicationIconUtility applicationIconUtility) {
        // Kept for setIcons, which runs later from setupUI.
        this.applicationIconUtility = applicationIconUtility;

        // Attempt to put on the Native look and feel
        try {
            // A failure only reaches the trace when trace.general is on; the frame is still built
            // with whatever look and feel is current.
            LookAndFeelManager.setLookAndFeel(LookAndFeelManager.NATIVE_LAF);
        }
        catch (Exception e) {
            if (trace.general)
                trace.error("Error setting up look and feel: " + e.getMessage());
        }

        // Set up the Window Placement Helper before the immediate creation of the window just below
        WindowPlacementHelper.initialize();

        // The Main Frame 
        frame = new JFrame();
        // The close box never disposes the frame directly; the listener below routes it to
        // closeApplication, which may ask for confirmation and shuts down in the background.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeApplication();
            }
        });

        // Made before the controller so wait requests have somewhere to go; it is given the glass
        // pane the frame has at this moment.
        waitCursor = new WaitCursorAssistant(frame.getGlassPane(), frame);

        // The main controller
        siteBuilderController = new SiteBuilderController(this);

        // The siteBuilder Plugins controller
        siteBuilderPluginLord = new SiteBuilderPluginLord(this, siteBuilderController);

        siteBuilderController.addApplicationObserver(this);
        // enableDebugMode, reached from this callback, uses mainPanel and the split pane, so a
        // debug callback arriving before setupUI would find mainPanel unset.
        siteBuilderController.getFoundation().getDebugMode().addDebugModeObserver(this, true);
    }

    public void init() {
        // Normal mode also allows the window to be shown at the end of init if showMe agrees.
        init(RunMode.Mode.Normal);
    }

    public void init(RunMode.Mode runMode) {
        blockingGlassPane = new BlockingGlassPane(true);
        frame.setGlassPane(blockingGlassPane);

        // The split pane is handed to the controller; indicateRunModeInTree later casts
        // getTreeViewLord to ConfigSplitPane, so that lord must be a ConfigSplitPane.
        siteBuilderController.initialize(runMode, new RunMode.SetRunModeInteraction() {
            public boolean warnUserWhenMakingWritable(RunMode.WritableOptions writableOptions) {
                // No dialog is shown: making writable is always accepted and the warning is
                // requested again for next time.
                writableOptions.warnAgain = true;
                return true;
            }

            public void settingRunMode() {
            }

            public void completeSettingRunMode() {
            }
        }, new SiteBuilderController.ConcurrentRunModeInteraction() {
            public OpenDatabaseEditor.OpenDatabaseInteraction getOpenDatabaseInteraction() {
                // Each call returns a fresh interaction parented on the frame; the same class also
                // serves the close interaction below.
                return new SwingOpenDatabaseEditorInteraction(frame);
            }

            public DatabaseLord.CloseDatabaseInteraction getCoseDatabaseInteraction() {
                return new SwingOpenDatabaseEditorInteraction(frame);
            }

            public boolean promptForLogin(OpenDatabaseEditor editor) {
                // The login dialog is parented on the frame and given the INI file; its answer is
                // returned unchanged.
                SwingLoginPrompt prompt = new SwingLoginPrompt(editor, siteBuilderController.getINIFile(), frame);
                return prompt.promptForLogin();
            }
        }, splitterPane);
        // Plugins are initialized only after the controller has been initialized.
        siteBuilderPluginLord.initialize();

        // Inform each plugin that the initialization is complete
        Iterator<PluginInfo> pluginInfoIterator = siteBuilderPluginLord.getPluginLord().getPlugins().iterator();
        // Each plugin object is cast to SiteBuilderPlugin, so a plugin of any other type throws
        // ClassCastException here and the remaining plugins are not told.
        while (pluginInfoIterator.hasNext()) {
            PluginInfo pluginInfo = pluginInfoIterator.next();

            SiteBuilderPlugin plugin = (SiteBuilderPlugin) pluginInfo.getPlugin();
            plugin.startupComplete();
        }

        // Covers the starting mode; later changes arrive through the run-mode observer added in
        // setupUI.
        indicateRunModeInTree(runMode);

        // Show the UI in normal mode, or in other modes once a database is loaded
        if ((runMode == RunMode.Mode.Normal || siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded()) && siteBuilderController.showMe()) {
            frame.setVisible(true);
            // Runs after setVisible, in the same order showUI uses.
            splitterPane.initializeLocation();
        }
    }

    /**
     * Show the UI - by making it visible
     *
     * @param show the new value to assign to the flag
     */
    public void showUI(boolean show) {
        // Hiding leaves the split position untouched; only showing re-runs initializeLocation.
        frame.setVisible(show);
        if (show)
            splitterPane.initializeLocation();
    }

    public void setupUI() {
        BuilderUIHelper.setGlobalFonts();

        HelpLinks.initialize();

        // Reads the view-indicator flags from the Configurator section, defaulting to 2 when
        // absent; saveINISettings writes them back on exit.
        int defaultIndicatorFlags = siteBuilderController.getINIFile().getInt("Configurator", "ViewIndicate", 2);

        setIcons();

        mainPanel = new JPanel();
        // The status bar and split pane are set up before the interactions and lords that receive
        // this frame, and actionLord is initialized before menuLord, which is given it.
        this.statusBar = new ConfigStatusBar(this);
        this.splitterPane.initialize(this);
        editNodeSwingInteraction = new EditNodeSwingInteraction(frame, this);
        createPropertyEditorSwingUIInteraction = new CreatePropertyEditorSwingUIInteraction(this, editNodeSwingInteraction);
        actionLord.initialize(this, siteBuilderController);
        menuLord.initialize(this, siteBuilderController, actionLord, defaultIndicatorFlags);
        enableDisableLord.initialize(this, siteBuilderController);

        // The English language font is copied from the menu bar, so menuLord must already be
        // initialized.
        siteBuilderController.getInternationalizationLord().getLanguageFontRelations().setLanguageFont(menuLord.getMenuBar().getFont(), Locale.ENGLISH);
        siteBuilderController.getInternationalizationLord().setCurrentLocale(Locale.ENGLISH);

        // The main panel
        frame.getContentPane().setLayout(new BorderLayout(0, 0));
        // Only a starting size: pack below resizes to preferred sizes and restoreWindowPosition
        // may replace it.
        frame.setSize(800, 600);
        frame.setVisible(false);

        // The actual splitter pane for the viewing the two trees on the main frame
        mainPanel.setLayout(new BorderLayout(0, 0));
        // The string constraint is the same value as BorderLayout.CENTER.
        frame.getContentPane().add("Center", mainPanel);

        splitterPane.setAlignmentY(0.5f);
        splitterPane.setAlignmentX(0.5f);
        mainPanel.add(splitterPane);
        // This preferred size is what pack uses to size the frame.
        mainPanel.setPreferredSize(new Dimension(700, 520));

        // Two run-mode observers are registered: this frame updates the title, the anonymous one
        // swaps the read-only overlay.
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);
        this.splitterPane.addTreeViewObserver(this, true);
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(new RunMode.RunModeObserver() {
            public void runModeChanged(RunMode.Mode newMode) {
                indicateRunModeInTree(newMode);
            }
        }, true);

        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        // The pre-unload callback empties the trees before the database goes away.
        siteBuilderController.getFoundation().getDatabaseLord().addPreDatabaseObserver(this);

        frame.getContentPane().add("South", this.statusBar.asComponent());
        frame.setTitle("SiteBuilder");
        frame.setJMenuBar(getMenuLord().getMenuBar());
        frame.getContentPane().add("North", getMenuLord().getToolbar());
        // Needs mainPanel, which exists from the start of this method.
        setupKeyboardListeners();
        // Packed before restoring so the centering branch uses the packed size.
        frame.pack();

        // Attempt to restore the previous position of the window from the last run of the tool
        restoreWindowPosition();

        // The instance is not kept; only the effect of its constructor remains.
        new ComponentUtility(siteBuilderController.getPreferences());

        // Forward status bar updates and wait cursor requests to the UI
        siteBuilderController.getStatusBar().addStatusObserver(new StatusBar.StatusObserver() {
            public void update(StatusBar statusBar) {
                ConfigMainFrame.this.statusBar.update(statusBar);
            }

            public void beginWaitCursor() {
                waitCursor.beginWaitCursor();
            }

            public void endWaitCursor() {
                waitCursor.endWaitCursor();
            }
        });
    }

    private void setIcons() {
        // loads the shared icon tables the status bar, trees and editors read
        new ConfigIconContainer();
        // The icon list comes from the utility given to the constructor.
        frame.setIconImages(applicationIconUtility.getIcons());
    }

    private void setupKeyboardListeners() {
        // Ctrl+Shift+Alt+D turns debug mode on; enableDebugMode removes this stroke after its
        // first use.
        mainPanel.registerKeyboardAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                siteBuilderController.getFoundation().getDebugMode().setDebugMode(true);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Ctrl+Shift+Alt+A requests advanced debug mode.
        mainPanel.registerKeyboardAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                siteBuilderController.getFoundation().getDebugMode().setAdvancedDebugMode(true);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Ctrl+Shift+Alt+C toggles the core console's visibility and reports the new state in the
        // status bar.
        mainPanel.registerKeyboardAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JFrame gui = Configurator.getCoreFrame();
                if (gui.isVisible()) {
                    gui.setVisible(false);
                    siteBuilderController.getStatusBar().setStatusText("Core Console Disabled");
                } else {
                    gui.setVisible(true);
                    siteBuilderController.getStatusBar().setStatusText("Core Console Enabled");
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Action and keystroke both come from TracerFrame.
        mainPanel.registerKeyboardAction(TracerFrame.createToggleTracerAction(),
                                         TracerFrame.getDefaultToggleTracerKeyStroke(),
                                         JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Tell the debug mode observers about relevant state.
     *
     * @param isDebug              true if the SiteBuilder is in debug mode
     * @param isAdvancedDebugMode  true if the SiteBuilder is in Advanced debug mode
     */
    public void debugModeChanged(boolean isDebug, boolean isAdvancedDebugMode) {
        // Only true flags act; a false flag does nothing, so leaving debug mode keeps the debug
        // tree and menu item.
        if (isDebug) {
            enableDebugMode();
        }
        if (isAdvancedDebugMode) {
            enableAdvancedDebugMode();
        }
    }

    /**
     *  Enable region where debug properties, actions and events are viewed
     */
    public void enableDebugMode() {
        // Looks like the tree was already added
        TreeView existingDebugView = splitterPane.getTreeFromViewType(TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES.getViewType());
        // This guard makes repeat calls no-ops, so at most one debug tree and one menu item are
        // added.
        if (existingDebugView != null) {
            return;
        }

        // Setup the tree on the right
        siteBuilderController.getStatusBar().setStatusText("Debug Tab Enabled!");
        // The debug tree goes on the east side and is filled from the current session.
        TreeView debugView = splitterPane.createView(TreeViewLord.Side.East, TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES);
        debugView.populateTree(getSiteBuilderController().getFoundation().getDatabaseLord().getSession());

        // Remove listener after first use
        mainPanel.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK));

        MenuLord.ExternalMenuItemInfo externalMenuItemInfo = new MenuLord.ExternalMenuItemInfo();

        // The label comes from the "find-in-debug-tree" key; each click looks up the DebugTask
        // again before searching.
        externalMenuItemInfo.menuItem = new InternationalizedMenuItem(new InternationalizedAbstractAction(getInternationalizationLord().getCurrentApplicationLanguageInfo(), "find-in-debug-tree") {
            public void actionPerformed(ActionEvent e) {
                DebugTask debugTask = siteBuilderController.getTaskLord().getTask(DebugTask.class);
                debugTask.findSelectedNodeInDebugTree();
            }
        }, getInternationalizationLord().getCurrentApplicationLanguageInfo(), 1);

        getMenuLord().addExternalMenuItemInfo(externalMenuItemInfo);
    }

    /**
     *  Enable functionality that should only appear in Debug Mode
     */
    private void enableAdvancedDebugMode() {
        if (hasHandledAdvancedDebugModeChange)
            return;
        hasHandledAdvancedDebugModeChange = true;

        siteBuilderController.getStatusBar().setStatusText("Advanced Debug Mode Enabled!");

        mainPanel.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
    }

    /**
     * Application is about to exit
     */
    public void aboutToExit() {
        // Persists window geometry and view flags to the INI file.
        saveINISettings();
    }

    /**
     * The application is running
     */
    public void startupComplete() {
    }

    /**
     * The application visibility changed.
     *
     * @param isVisible specifies whether the application is currently visible
     */
    public void applicationIsVisible(boolean isVisible) {
    }

    /**
     * Application shutdown is complete.
     */
    public void shutdownComplete() {
        // Hides first, then releases the frame's native resources.
        frame.setVisible(false);
        frame.dispose();
    }

    public void closeApplicationInCallersThread() {
        // Runs shutdown synchronously on the calling thread with false, where closeApplication
        // passes true, bracketed by the wait cursor.
        siteBuilderController.getStatusBar().beginWaitCursor();
        siteBuilderController.shutdown(false, new SwingCloseDatabaseInteraction(frame));
        siteBuilderController.getStatusBar().endWaitCursor();
    }

    public void closeApplication() {
        // Ask for confirmation while work is still in progress
        if (waitCursor.getCursorWaitCount() > 0) {
            int result = JOptionPane.showConfirmDialog(frame, "The Application may still be busy, are you sure you wish to close?", "Close Application Warning!", JOptionPane.YES_NO_OPTION);

            if (result != JOptionPane.YES_OPTION)
                return;
        }

        // This wait request stays open until the worker finishes, so a second close attempt during
        // shutdown also asks for confirmation.
        siteBuilderController.getStatusBar().beginWaitCursor();

        // construct runs the shutdown off the event thread so the UI keeps painting; finished
        // releases the wait cursor back on the event thread.
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                siteBuilderController.shutdown(true, new SwingCloseDatabaseInteraction(frame));
                return null;
            }

            //Runs on the event-dispatching thread.
            public void finished() {
                siteBuilderController.getStatusBar().endWaitCursor();
            }
        };
        worker.start();
    }

    public void updateTitle() {
        // Null or empty parts are skipped; for example a non-normal run mode, database name Main
        // and no view text give "SiteBuilder - <mode name> - Main".
        StringBuffer buffer = new StringBuffer("SiteBuilder");
        RunMode runMode = siteBuilderController.getFoundation().getRunMode();
        if (!runMode.isNormal()) {
            buffer.append(" - ").append(runMode.getRunModeName());
        }

        String dbName = siteBuilderController.getFoundation().getDatabaseLord().getDatabaseName();
        if (dbName != null && dbName.length() != 0)
            buffer.append(" - ").append(dbName);

        String viewIndicate = getMenuLord().getViewIndicateText();
        if (viewIndicate != null && viewIndicate.length() != 0)
            buffer.append(" - ").append(viewIndicate);

        frame.setTitle(buffer.toString());
    }

    void saveINISettings() {
        // only record height and width if not maximized
        if (frame.getState() == JFrame.NORMAL) {
            Dimension size = frame.getSize();
            // Uses screen coordinates when the frame is showing, its stored location otherwise.
            Point location = frame.isShowing() ? frame.getLocationOnScreen() : frame.getLocation();

            siteBuilderController.getINIFile().setInt("Configurator", "windowHeight", size.height);
            siteBuilderController.getINIFile().setInt("Configurator", "windowWidth", size.width);

            siteBuilderController.getINIFile().setInt("Configurator", "windowXPosition", location.x);
            siteBuilderController.getINIFile().setInt("Configurator", "windowYPosition", location.y);
        }

        // The view flags are written in every case.
        siteBuilderController.getINIFile().setInt("Configurator", "ViewIndicate", menuLord.getViewIndicateFlags());
    }


    public void restoreWindowPosition() {
        Dimension size = new Dimension(); // window height and width
        Point location = new Point();    // window coordinates

        // Window size and position values will be used only when none of the sizes and
        // location coordinates is -1.
        size.height = siteBuilderController.getINIFile().getInt("Configurator", "windowHeight", -1);
        size.width = siteBuilderController.getINIFile().getInt("Configurator", "windowWidth", -1);

        location.x = siteBuilderController.getINIFile().getInt("Configurator", "windowXPosition", -1);
        location.y = siteBuilderController.getINIFile().getInt("Configurator", "windowYPosition", -1);

        // If not a valid window size and location, then position the new window
        // in the center of the screen.
        if ((size.height == -1) || (size.width == -1) || (location.x == -1) || (location.y == -1)) {
            // Center the frame in the Center of the screen
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension dim = tk.getScreenSize();
            // Centers using the current frame size; for example on a 1920x1080 screen an 800x600
            // frame goes to (560, 240).
            frame.setLocation((int) (dim.getWidth() / 2 - frame.getWidth() / 2), (int) (dim.getHeight() / 2 - frame.getHeight() / 2));
        } else {
            // Set the position and size of the window based on preference
            // values.
            frame.setLocation(location);
            // The saved size replaces the packed size.
            frame.setSize(size);
        }
    }

    public void activeViewChanged(TreeView tree) {
        // Two or more selected nodes show a count; zero or one shows the idle text.
        int count = tree.getSelectionCount();
        if (count > 1)
            siteBuilderController.getStatusBar().setStatusText(count + " nodes selected");
        else
            siteBuilderController.getStatusBar().displayIdleStatusText();
    }

    public void viewPopulated(TreeView view) {
        // Repaints so the freshly filled view appears.
        splitterPane.repaint();
    }

    public void treeSelectionChanged(TreeView tree) {
    }

    public void runModeChanged(RunMode.Mode newMode) {
        updateTitle();
    }

    public void databaseLoaded() {
        // Fonts are applied before the trees are filled from the new session.
        siteBuilderController.getPreferences().getLanguagePreferences().issueFontChangeEvent(this);

        siteBuilderController.getTreeViewLord().populateTrees(siteBuilderController.getFoundation().getDatabaseLord().getSession());
        // The view at index 1 becomes the active one after every load.
        getSiteBuilderController().getTreeViewLord().setActiveView(getSiteBuilderController().getTreeViewLord().getTreeView(1));
        updateTitle();
    }

    public void databaseUnloaded() {
        updateTitle();
    }

    public void databasePreUnloaded() {
        // Either way the trees are emptied on the event thread, and invokeAndWait blocks the
        // caller until that has finished.
        if (SwingUtilities.isEventDispatchThread()) {
            siteBuilderController.getTreeViewLord().populateTrees(null);
            frame.repaint();
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        siteBuilderController.getTreeViewLord().populateTrees(null);
                        frame.repaint();
                    }
                });
            } catch (Exception e) {
                // Failures, including interruption, are only printed and the unload goes on.
                e.printStackTrace();
            }
        }
    }

    public void databaseSaved() {
    }

    public void databasePreSaved() {
    }

    /**
     * At most one overlay is installed at a time.
     */
    private ReadOnlyDecorator currentRunModeDecorator;

    private void indicateRunModeInTree(RunMode.Mode runMode) {
        // Nuke the old one
        if (currentRunModeDecorator != null) {
            // The old overlay's image is flushed and it is detached from every view before any new
            // one is added.
            currentRunModeDecorator.dispose();
            ((ConfigSplitPane) siteBuilderController.getTreeViewLord()).removeDecoratorFromAllViews(currentRunModeDecorator);
            currentRunModeDecorator = null;
        }

        // Only ReadOnly gets an overlay; every other mode leaves the trees undecorated.
        if (runMode == RunMode.Mode.ReadOnly) {
            currentRunModeDecorator = new ReadOnlyDecorator();
        }

        if (currentRunModeDecorator != null) {
            ((ConfigSplitPane) siteBuilderController.getTreeViewLord()).addDecoratorToAllViews(currentRunModeDecorator);
        }
    }

    /**
     * Paints a pale red background tiled with the localized read-only text rotated 45 degrees; the
     * tile image is built on first paint and reused.
     */
    private class ReadOnlyDecorator implements ConfigView.Decorator {
        private Color backgroundColor;
        private Color fontColor;
        private Font font;
        private String text;
        private BufferedImage image;

        private ReadOnlyDecorator() {
            // The text is read once, in the current application language at construction.
            text = siteBuilderController.getInternationalizationLord().getCurrentApplicationLanguageInfo().getText("Read_Only");
            backgroundColor = new Color(255, 220, 220);
            fontColor = Color.white;
            font = new Font("Arial", Font.BOLD, 36);
        }

        public void paintDecorator(final Graphics2D graphics, ConfigView view) {
            // Builds the tile on the first paint only.
            createImage(graphics);

            // Drawing goes to a copy so color and font changes do not reach the caller's graphics.
            Graphics2D g = (Graphics2D) graphics.create();

            Rectangle size = view.getVisibleRect();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, size.width, size.height);

            g.setColor(fontColor);
            g.setFont(font);

            // Tiles from (10, 10) in steps of the image size; for example a 300x200 view with a
            // 150x150 tile draws at x 10 and 160 and y 10 and 160, four tiles.
            for (int x=10; x < size.width; x+=image.getWidth()) {
                for (int y=10; y < size.height; y+= image.getHeight()) {
                    g.drawImage(image, x, y, null);
                }
            }
        }

        private void createImage(final Graphics2D graphics) {
            // The cached tile keeps the font render context of the first graphics it saw.
            if (image != null) {
                return;
            }

            LineMetrics lineMetrics = font.getLineMetrics(text, graphics.getFontRenderContext());

            float baseline = lineMetrics.getAscent();
            Rectangle textBounds = font.getStringBounds(text, graphics.getFontRenderContext()).getBounds();

            AffineTransform transform = new AffineTransform();
            // Rotating the text bounds finds a box that holds the diagonal text; for example
            // 200x40 bounds become about 170x170, then 190x190 with the 20-pixel margin.
            transform.rotate(Math.toRadians(45.0));
            Shape transformedShape = transform.createTransformedShape(textBounds);
            Rectangle imageBounds = transformedShape.getBounds();
            imageBounds.width += 20;
            imageBounds.height += 20;

            int imageWidth = imageBounds.width;
            int imageHeight = imageBounds.height;

            // The drawing transform rotates about the image center so the text sits diagonally in
            // the middle of the tile.
            transform = AffineTransform.getRotateInstance(Math.toRadians(45.0),
                                                             imageWidth / 2,
                                                             imageHeight / 2);

            image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

            Graphics2D imageGraphics = (Graphics2D) image.getGraphics();
            imageGraphics.setTransform(transform);

            // drawString takes the baseline, so the ascent is added after centering; with a
            // 190x190 image, 200x40 text and ascent 33, textX is -5 and textY is 108.
            int textX = image.getWidth()/2 - textBounds.width/2;
            int textY = image.getHeight()/2 - textBounds.height/2 + (int) baseline;

            imageGraphics.setColor(fontColor);
            imageGraphics.setFont(font);

            imageGraphics.drawString(text, textX, textY);
            imageGraphics.dispose();
        }


        public void dispose() {
            // Frees the image's resources; the field keeps its reference.
            if (image != null) {
                image.flush();
            }
        }
    }

    // CurrentFont methods

    public Font getFont() {
        // Supplies the font last stored through setFont.
        return currentFont;
    }

    public void setFont(Font font) {
        currentFont = font;
    }
}
