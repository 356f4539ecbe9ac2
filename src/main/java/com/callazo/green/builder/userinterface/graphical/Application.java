/*
 * Hosts the builder's Swing desktop interface around a Foundation core. The constructor builds the
 * frame and the core, and start() only asks the core to initialize. The core then calls back into
 * startUpComplete, which builds and wires the directors, actions, menus, tool boxes and status bar
 * in a fixed order and shows the frame, or into shutdownComplete, which disposes the frame. The
 * nested ViewArea is the scrolled drawing surface: it follows the active view and tool through
 * observer callbacks, paints them, and forwards mouse, key and focus events to the tool. ViewMenus
 * swaps the menu bar and tool bar whenever another view becomes active.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.TipOfTheDay;
import com.callazo.green.builder.common.ViewScreenSizeChangeListener;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewChangeObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.EditFlowControlAction;
import com.callazo.green.builder.userinterface.graphical.actions.ExitApplicationAction;
import com.callazo.green.builder.userinterface.graphical.actions.GroupViewerToggleAction;
import com.callazo.green.builder.userinterface.graphical.actions.SetExpressionAction;
import com.callazo.green.builder.userinterface.graphical.actions.SetObjectNameAction;
import com.callazo.green.builder.userinterface.graphical.actions.ToggleControlPropertiesWindowAction;
import com.callazo.green.builder.userinterface.graphical.actions.ToggleSystemWindowAction;
import com.callazo.green.builder.userinterface.graphical.actions.ToggleToolPropertiesWindowAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.EditDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.EllipseDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.LineDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.PolygonDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.RectangleDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.paste.PasteAction;
import com.callazo.green.builder.userinterface.graphical.actions.paste.PasteInteractionDirector;
import com.callazo.green.builder.userinterface.graphical.actions.rules.ActionEnabler;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.ControlEditorLibrarian;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.editors.view.ViewPropertiesEditorLibrarian;
import com.callazo.green.builder.userinterface.graphical.menus.MenuFacility;
import com.callazo.green.builder.userinterface.graphical.menus.MenusDirector;
import com.callazo.green.builder.userinterface.graphical.menus.SharedUICache;
import com.callazo.green.builder.userinterface.graphical.plugin.ViewBuilderPluginLord;
import com.callazo.green.builder.userinterface.graphical.statusbar.StatusBar;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.Tool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBoxDirector;
import com.callazo.green.builder.userinterface.graphical.tools.ToolChangeObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolsDirector;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.viewbuilder.touchview.userinterface.action.TextEntryControlEditAction;
import com.callazo.viewbuilder.userinterface.view.ViewCreationEditorDirector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The graphics builder's desktop host: the main frame and the builder core (Foundation) it runs.
 * Observers are told when the user interface has started and when it is shutting down.
 */
public class Application implements BuilderUI, FoundationObserver
{
    /**
     * Told about the start and end of the user interface.
     */
    public interface ApplicationObserver
    {
        /**
         * Called at the very end of startUpComplete, after the frame has been made visible.
         */
        void uiStartupComplete();

        /**
         * Called from hide before the frame is hidden and disposed, so observers can still reach a
         * live frame.
         */
        void uiShuttingDown();
    }

    /**
     * Owns the dialogs and windows built in startUpComplete. Its close button does nothing by
     * itself; a window listener added at startup routes closing through the exit action.
     */
    private final JFrame mainFrame;
    private final InternationalizationLord internationalizationLord;
    /**
     * Created in the field initializer because the Foundation constructor needs it. Its init call
     * waits until startUpComplete, when the frame, view librarian and preferences are available.
     */
    private final ViewCreationEditorDirector viewCreationEditorDirector = new ViewCreationEditorDirector();
    private final Foundation foundation;
    /**
     * Start and shutdown listeners. They are notified over a copy of this list, so a listener that
     * removes itself during the callback does not break the iteration.
     */
    private final List<ApplicationObserver> observers = new ArrayList<>();
    /**
     * One surface for the application's whole lifetime. Until attach runs in startUpComplete it
     * has no view or tool, so it paints only its white background and ignores the mouse.
     */
    private final ViewArea viewArea = new ViewArea();

    /**
     * The start the launch file's mode calls: the core checks the licence, and only then are the
     * directors, the menus and the frame built and shown.
     */
    public static void main(String[] args)
    {
        // The title also heads startup error dialogs, because reportStartupError uses the frame's
        // title.
        new Application("ViewBuilder", new InternationalizationLord()).start();
    }

    public Application(String title, InternationalizationLord internationalizationLord)
    {
        mainFrame = new JFrame(title);
        // Until startUpComplete adds the window listener, pressing the close button has no effect.
        mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.internationalizationLord = internationalizationLord;
        // This object is passed twice because it implements both BuilderUI and FoundationObserver.
        foundation = new Foundation(this, this, internationalizationLord, viewCreationEditorDirector);
    }

    public JFrame getMainFrame()
    {
        return mainFrame;
    }

    public Foundation getFoundation()
    {
        return foundation;
    }

    public void addApplicationObserver(ApplicationObserver observer)
    {
        // Duplicates are not checked: an observer added twice is notified twice. remove takes out
        // only the first occurrence.
        observers.add(observer);
    }

    public void removeApplicationObserver(ApplicationObserver observer)
    {
        observers.remove(observer);
    }

    /**
     * Starts the builder core; the frame is shown once the core reports that it has started.
     */
    public void start()
    {
        // Only the core starts here. The frame stays empty and invisible until startUpComplete
        // runs.
        foundation.initialize();
    }

    /**
     * Ends the user interface: observers are told first, then the frame is closed.
     */
    public void hide()
    {
        // Iterates over a copy so observers may unregister during the callback.
        for (ApplicationObserver observer : new ArrayList<>(observers))
            observer.uiShuttingDown();
        mainFrame.setVisible(false);
        // Disposing releases the frame's native resources. Hiding alone would not.
        mainFrame.dispose();
    }

    @Override
    public Component getParent()
    {
        return mainFrame;
    }

    @Override
    public boolean shutdownInterface()
    {
        // Always reports success, since hide has no failing step.
        hide();
        return true;
    }

    @Override
    public void updateUI(Object obj)
    {
        // The argument is ignored; every update repaints the whole frame.
        mainFrame.repaint();
    }

    @Override
    public Locale getDefaultLocale()
    {
        // Returns the JVM's default locale, not the language held by the internationalization
        // object.
        return Locale.getDefault();
    }

    /**
     * The core has started: the directors, the actions the menus take, the shared menu items and
     * the menus are built, the drawing actions follow the tool boxes, the actions are enabled by
     * their rules, the menus of the first supported view type go into the frame (those of the
     * active view's type once a view is active), and the frame is shown.
     */
    @Override
    public void startUpComplete()
    {
        GlobalKeyManager.install();
        Foundation foundation = getFoundation();
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        ActuatorsDirector actuatorsDirector = foundation.getActuatorsDirector();
        ViewDirector viewDirector = foundation.getViewDirector();
        ModificationObservable modificationObservable = foundation.getModificationObservable();
        SystemSession systemSession = foundation.getSystemSessionInfo();
        PreferencesDirector preferencesDirector = new PreferencesDirector();
        PreferencesContainer preferences = new PreferencesContainer(preferencesDirector);
        // Restored before being handed to the editors, actions and tool boxes below, so they see
        // the stored values when they are constructed.
        preferences.restore();
        // A single file chooser helper, shared by the actions, the custom control editor, the
        // control editor librarian, the system window and the plugin lord.
        FileChooserAssistant fileChooserAssistant = new FileChooserAssistant(null);
        viewCreationEditorDirector.init(mainFrame, foundation.getViewLibrarian(), languageInfo, actuatorsDirector, preferences);
        CreationEditorDirector creationEditorDirector = new CreationEditorDirector(mainFrame, viewDirector, languageInfo, actuatorsDirector, preferences);
        ViewPropertiesEditorLibrarian viewPropertiesEditorLibrarian = new ViewPropertiesEditorLibrarian(this, actuatorsDirector,
                foundation.getLanguageFontRelations(), languageInfo, creationEditorDirector);

        // The action registry. Later steps add actions to it, and getAction looks them up by
        // class, so an action must be added before it is fetched.
        ActionsDirector actionsDirector = new ActionsDirector(this, internationalizationLord, viewArea, preferencesDirector, preferences, fileChooserAssistant,
                new TipOfTheDay(languageInfo), foundation, viewPropertiesEditorLibrarian, new HTMLViewer(new HashMap<>()));
        JPopupMenu setExpressionPopupMenu = new JPopupMenu();
        // The result of addAction goes straight into the pop-up menu. The same action is therefore
        // both registered in the director and the menu's only item.
        setExpressionPopupMenu.add(actionsDirector.addAction(new SetExpressionAction(systemSession, viewDirector, languageInfo, actuatorsDirector)));
        JPopupMenu setObjectNamePopupMenu = new JPopupMenu();
        setObjectNamePopupMenu.add(actionsDirector.addAction(new SetObjectNameAction(systemSession, viewDirector, languageInfo, actuatorsDirector)));
        CustomControlEditorDirector customControlEditorDirector = new CustomControlEditorDirector();
        // Built before the control editor librarian and the tool box director, because both take
        // it as an argument.
        customControlEditorDirector.init(mainFrame, viewDirector, modificationObservable, actuatorsDirector, foundation.getSerializationDirector(),
                languageInfo, preferencesDirector, fileChooserAssistant, foundation.getLanguageFontRelations(), viewArea, systemSession, actionsDirector);
        ControlEditorLibrarian controlEditorLibrarian = new ControlEditorLibrarian(mainFrame, viewDirector, actionsDirector, actuatorsDirector,
                internationalizationLord, fileChooserAssistant, creationEditorDirector, customControlEditorDirector,
                new UnitControlEditor(mainFrame, languageInfo, actuatorsDirector), setExpressionPopupMenu, setObjectNamePopupMenu, preferences);
        ToggleControlPropertiesWindowAction controlPropertiesAction = new ToggleControlPropertiesWindowAction(mainFrame, viewDirector, preferences,
                languageInfo, controlEditorLibrarian);
        // Registered before its UI is subscribed to entity changes just below.
        actionsDirector.addAction(controlPropertiesAction);
        // the control properties window shows the changes made elsewhere (set path, find and replace, undo)
        modificationObservable.addEntityObserver((EntityModificationObserver) controlPropertiesAction.getUI(), true);
        actionsDirector.addAction(new ToggleSystemWindowAction(mainFrame, actuatorsDirector, foundation.getViewLibrarian(), viewDirector, preferences,
                foundation.getLogicGraphicsProperties(), fileChooserAssistant, languageInfo, systemSession));
        actionsDirector.addAction(new GroupViewerToggleAction(mainFrame, viewDirector, modificationObservable, actuatorsDirector, preferences, languageInfo));
        StatusBar statusBar = new StatusBar(this, new ProgressOverlord(), viewDirector, modificationObservable, actionsDirector, internationalizationLord);
        // Initialized before being handed to the tool box director.
        statusBar.initialize();

        MenusDirector menusDirector = new MenusDirector(actionsDirector, foundation.getViewLibrarian(), internationalizationLord, viewArea,
                foundation.getRecentlyUsedListManager());
        // Needs the status bar, the menus director and the creation editor director, so those must
        // already exist.
        ToolBoxDirector toolBoxDirector = new ToolBoxDirector(foundation, viewArea, actionsDirector, languageInfo, customControlEditorDirector,
                statusBar, menusDirector, preferences, creationEditorDirector, modificationObservable, this);
        ToolsDirector toolsDirector = new ToolsDirector(toolBoxDirector.getToolBoxes());
        // The tools director follows view changes. The seven casts that follow assume getAction
        // returns an instance of each requested class; none of those actions is added in this
        // method.
        viewDirector.addViewObserver(toolsDirector);
        ((LineDrawingAction) actionsDirector.getAction(LineDrawingAction.class)).initToolBoxChangeObserver(toolsDirector);
        ((PolygonDrawingAction) actionsDirector.getAction(PolygonDrawingAction.class)).initToolBoxChangeObserver(toolsDirector);
        ((RectangleDrawingAction) actionsDirector.getAction(RectangleDrawingAction.class)).initToolBoxChangeObserver(toolsDirector);
        ((EllipseDrawingAction) actionsDirector.getAction(EllipseDrawingAction.class)).initToolBoxChangeObserver(toolsDirector);
        ((EditDrawingAction) actionsDirector.getAction(EditDrawingAction.class)).initToolBoxChangeObserver(toolsDirector);
        ((EditFlowControlAction) actionsDirector.getAction(EditFlowControlAction.class)).initToolBoxChangeObserver(toolsDirector);
        ((TextEntryControlEditAction) actionsDirector.getAction(TextEntryControlEditAction.class)).initToolBoxChangeObserver(toolsDirector);
        // Must follow the tools director's construction, since attach subscribes to it. From here
        // on, the view area receives tool changes and view events.
        viewArea.attach(viewDirector, modificationObservable, toolsDirector);
        // Screen size changes now reach the view area, which revalidates and repaints.
        foundation.setScreenSizeChangeListener(viewArea);
        actionsDirector.addAction(new ToggleToolPropertiesWindowAction(mainFrame, preferences, languageInfo, toolsDirector));
        // The paste interactions come from the tool boxes, so this step must follow the tool box
        // director.
        actionsDirector.addAction(new PasteAction(new PasteInteractionDirector(foundation, toolBoxDirector, languageInfo).getPasteInteractions(),
                this, viewDirector, languageInfo));

        ViewBuilderPluginLord pluginLord = new ViewBuilderPluginLord(foundation, this, viewDirector, actuatorsDirector, internationalizationLord,
                fileChooserAssistant);
        SharedUICache sharedUICache = new SharedUICache(this, actuatorsDirector, actionsDirector, viewDirector, foundation.getViewLibrarian(),
                modificationObservable, viewArea, languageInfo, pluginLord, foundation.getSharedSettings());
        // Needs the shared cache, so it comes right after its construction.
        actionsDirector.setupUndoRedoActionEnablers(sharedUICache);
        // every action the rules name is added by now, and undo and redo reach their tool bar buttons
        new ActionEnabler(viewDirector, modificationObservable, systemSession).initialize(actionsDirector);
        // Primed with the shared items before any menu facility is requested.
        menusDirector.prime(sharedUICache);

        // The first view class of the librarian supplies the menus shown until a view becomes
        // active.
        MenuFacility menuFacility = menusDirector.getMenuFacility(foundation.getViewLibrarian().getViewClass(0));
        mainFrame.setJMenuBar(menuFacility.getMenuBar());
        // ViewMenus later removes whatever sits in NORTH and puts its own tool bar there.
        mainFrame.getContentPane().add(menuFacility.getToolBar(), BorderLayout.NORTH);
        // Registered only after a tool bar is in NORTH, because activeViewChanged removes the
        // NORTH component.
        viewDirector.addViewObserver(new ViewMenus(menusDirector));
        // The scroll pane supplies the JViewport that ViewArea.viewport() finds as its ancestor.
        mainFrame.getContentPane().add(new JScrollPane(viewArea), BorderLayout.CENTER);
        mainFrame.getContentPane().add(statusBar, BorderLayout.SOUTH);
        mainFrame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // The close button runs the exit action with a null event instead of closing the
                // frame directly. This works because the default close operation does nothing.
                actionsDirector.getAction(ExitApplicationAction.class).actionPerformed(null);
            }
        });
        // A fixed initial size of 1024 by 768; it is not read from the preferences.
        mainFrame.setSize(1024, 768);
        mainFrame.setVisible(true);
        // Observers are told only once the frame is visible.
        for (ApplicationObserver observer : new ArrayList<>(observers))
            observer.uiStartupComplete();
    }

    /**
     * Also reached when the core could not start: the frame (owner of the error message) is then
     * closed, so the program ends.
     */
    @Override
    public void shutdownComplete()
    {
        // Same path as shutdownInterface: observers are notified, then the frame is hidden and
        // disposed.
        hide();
    }

    /**
     * Nothing to do ahead of shutdown; all the work happens in shutdownComplete.
     */
    @Override
    public void aboutToShutDown()
    {
    }

    @Override
    public void reportStartupError(String message, ErrorType type)
    {
        // Falls back to the error type's own text when no message is given. The frame owns the
        // dialog even though it may not be visible yet.
        JOptionPane.showMessageDialog(mainFrame, message != null ? message : type.getErrorMessage(), mainFrame.getTitle(),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the menu bar and tool bar of the active view's type, filled from the shared items (its
     * pop-up menu too), and sets them to the view's properties.
     */
    private class ViewMenus implements ViewObserver
    {
        private final MenusDirector menusDirector;

        ViewMenus(MenusDirector menusDirector)
        {
            this.menusDirector = menusDirector;
        }

        public void activeViewChanged(View view)
        {
            // A null view means none is active; the last menus then stay in place.
            if (view == null)
                return;
            // Here the facility is chosen by the view itself, whereas at startup it was chosen by
            // view class.
            MenuFacility menuFacility = menusDirector.getMenuFacility(view);
            // The facility is set to this view before its bars are shown.
            menuFacility.setViewProperties(view);
            // The cast holds because a JFrame's content pane uses BorderLayout by default.
            BorderLayout layout = (BorderLayout) mainFrame.getContentPane().getLayout();
            // The old tool bar is removed first, so only one tool bar sits in NORTH at a time.
            mainFrame.getContentPane().remove(layout.getLayoutComponent(BorderLayout.NORTH));
            mainFrame.getContentPane().add(menuFacility.getToolBar(), BorderLayout.NORTH);
            mainFrame.setJMenuBar(menuFacility.getMenuBar());
            // The frame is already showing, so swapping the menu bar and tool bar needs a new
            // layout pass and a repaint.
            mainFrame.getRootPane().revalidate();
            mainFrame.repaint();
        }

        public void viewOpened(View view)
        {
        }

        public void viewClosed(View view)
        {
        }

        public void viewSaved(View view)
        {
        }
    }

    /**
     * The drawing surface the menus and toolbars drive: it paints the view's background colour,
     * the active view, the active tool's marks over it and the debug grid, is as large as the view's workspace, scrolls within
     * the frame (each view keeps its own scrolled position) and hands the mouse, with points
     * relative to the view, the keys (the toolbar's arrow keys too) and the focus to the active
     * tool.
     */
    private static class ViewArea extends JPanel implements Artist, ToolChangeObserver, ViewObserver, ViewChangeObserver,
            ViewPropertiesModifiedObserver, EntityModificationObserver, SelectionObserver, ViewScreenSizeChangeListener
    {
        /**
         * Distance in pixels between debug grid lines, in view coordinates.
         */
        private static final int DEBUG_GRID_SPACING = 10;

        /**
         * Remembers each view's scrolled position. activeViewChanged reads its map directly to
         * check whether a view is still tracked.
         */
        private final UIViewInfoDirector viewInfoDirector = new UIViewInfoDirector();
        /**
         * Changed only through setDebugGridOn, which also repaints.
         */
        private boolean debugGridOn;
        /**
         * Null while no view is active. Painting, sizing and the mouse handlers all check for
         * this.
         */
        private View view;
        /**
         * Set only by toolChange. The mouse handlers reach it only after relative() has confirmed
         * it is non-null.
         */
        private Tool tool;
        /**
         * Press point in view coordinates, used by scroll as the anchor that follows the mouse. It
         * keeps its value until the next press.
         */
        private Point lastRelativePressPoint;

        ViewArea()
        {
            // This is the colour super.paintComponent fills when the view has no background colour
            // of its own.
            setBackground(Color.WHITE);
            // Focusable so that the key and focus listeners below receive events.
            setFocusable(true);
            // the tools move the focus between controls with the tab key
            setFocusTraversalKeysEnabled(false);
            MouseAdapter mouse = new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    // A press takes the focus, so the keys that follow go to the tool.
                    requestFocusInWindow();
                    Point point = relative(e);
                    if (point != null)
                    {
                        // Copied so that a tool changing the point it receives cannot move the
                        // scroll anchor.
                        lastRelativePressPoint = new Point(point);
                        tool.mousePressed(e, point);
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    Point point = relative(e);
                    if (point != null)
                        tool.mouseReleased(e, point);
                }

                @Override
                public void mouseClicked(MouseEvent e)
                {
                    Point point = relative(e);
                    if (point != null)
                        tool.mouseClicked(e, point);
                }

                @Override
                public void mouseDragged(MouseEvent e)
                {
                    Point point = relative(e);
                    if (point != null)
                        tool.mouseDragged(e, point);
                }

                @Override
                public void mouseMoved(MouseEvent e)
                {
                    Point point = relative(e);
                    if (point != null)
                        tool.mouseMoved(e, point);
                }
            };
            // A single MouseAdapter serves as both the mouse listener and the mouse motion
            // listener.
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            addKeyListener(new KeyListener()
            {
                public void keyPressed(KeyEvent e)
                {
                    if (tool != null)
                        tool.keyPressed(e);
                }

                public void keyReleased(KeyEvent e)
                {
                    if (tool != null)
                        tool.keyReleased(e);
                }

                public void keyTyped(KeyEvent e)
                {
                    if (tool != null)
                        tool.keyTyped(e);
                }
            });
            addFocusListener(new FocusListener()
            {
                public void focusGained(FocusEvent e)
                {
                    if (tool != null)
                        tool.focusGained(e);
                }

                public void focusLost(FocusEvent e)
                {
                    if (tool != null)
                        tool.focusLost(e);
                }
            });
        }

        /**
         * Follows the active view, its changes and the active tool.
         */
        void attach(ViewDirector viewDirector, ModificationObservable modificationObservable, ToolsDirector toolsDirector)
        {
            // Registers with every source that changes what is drawn or how large it is.
            toolsDirector.addToolChangeObserver(this);
            viewDirector.addViewObserver(this);
            viewDirector.addViewModifiedObserver(this);
            viewDirector.addSelectionObserver(this);
            modificationObservable.addViewFlagObserver(this, true);
            modificationObservable.addEntityObserver(this, true);
        }

        /**
         * @return the point of the event relative to the active view, or null when there is no
         *         view or no tool to take it
         */
        private Point relative(MouseEvent e)
        {
            if (view == null || tool == null)
                return null;
            // The view converts the panel point into its own coordinates. These are the same
            // coordinates the tool paints in after the translate in paintComponent.
            return view.makePointRelativeToView(e.getPoint());
        }

        @Override
        public Dimension getPreferredSize()
        {
            // Zero size when no view is active, so the scroll pane shows no scroll bars.
            return view == null ? new Dimension(0, 0) : view.getWorkspaceSize();
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // An opaque JPanel fills its background colour (white) here.
            super.paintComponent(g);
            if (view == null)
                return;
            if (view.getBackgroundColor() != null)
            {
                g.setColor(view.getBackgroundColor());
                // Fills the whole panel, not just the workspace, so any area the viewport shows
                // beyond the workspace also gets the view's colour.
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // A copy keeps the translation off the shared Graphics. It is disposed in finally even
            // if painting throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try
            {
                Point origin = view.getOriginOffset();
                // After this translate, the view, the tool marks and the grid all draw in view
                // coordinates.
                g2.translate(origin.x, origin.y);
                view.paint(g2);
                if (tool != null)
                    tool.paint(g2);
                if (debugGridOn)
                    paintDebugGrid(g2, origin);
            }
            finally
            {
                g2.dispose();
            }
        }

        private void paintDebugGrid(Graphics2D g2, Point origin)
        {
            Dimension workspace = view.getWorkspaceSize();
            g2.setColor(Color.LIGHT_GRAY);
            // Snaps to the first grid line at or left of the panel's edge. With origin.x 25: 25/10
            // is 2, so left is -20, which lands at panel x 5. right, which is workspace.width -
            // 25, is the panel's right edge in view coordinates.
            int left = -(origin.x / DEBUG_GRID_SPACING) * DEBUG_GRID_SPACING;
            int top = -(origin.y / DEBUG_GRID_SPACING) * DEBUG_GRID_SPACING;
            int right = workspace.width - origin.x;
            int bottom = workspace.height - origin.y;
            for (int x = left; x < right; x += DEBUG_GRID_SPACING)
                g2.drawLine(x, top, x, bottom);
            for (int y = top; y < bottom; y += DEBUG_GRID_SPACING)
                g2.drawLine(left, y, right, y);
        }

        private JViewport viewport()
        {
            // Null when the panel is not inside a viewport, for example before it is added to the
            // scroll pane.
            return (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
        }

        /**
         * Moves the viewport to the given top-left point of the workspace, kept inside it.
         */
        private void setViewPosition(Point position)
        {
            JViewport viewport = viewport();
            if (viewport == null)
                return;
            Dimension size = getPreferredSize();
            Dimension extent = viewport.getExtentSize();
            // Example: width 2000, extent 800 and x 1500 give min(1500, 1200) = 1200. If the
            // workspace (500) is narrower than the extent (800), min gives -300, which max raises
            // to 0.
            int x = Math.max(0, Math.min(position.x, size.width - extent.width));
            int y = Math.max(0, Math.min(position.y, size.height - extent.height));
            viewport.setViewPosition(new Point(x, y));
        }

        /**
         * Scrolling with the mouse (space bar held): the point of the view where the mouse was
         * pressed follows the mouse to the given point relative to the view.
         */
        public void scroll(Point location)
        {
            JViewport viewport = viewport();
            if (viewport == null || lastRelativePressPoint == null)
                return;
            Point position = viewport.getViewPosition();
            // Example: pressed at view x 100 and now at x 130, the position moves back by 30, so
            // the pressed point slides under the mouse.
            position.translate(lastRelativePressPoint.x - location.x, lastRelativePressPoint.y - location.y);
            setViewPosition(position);
        }

        public int scrollViewport(Rectangle rect)
        {
            // JComponent passes this request to the enclosing viewport. The return value is always
            // 0.
            scrollRectToVisible(rect);
            return 0;
        }

        public void resetViewScrollPosition(View view)
        {
            // Stores the initial focal point as that view's remembered position. The viewport
            // moves only if that view is the one shown.
            viewInfoDirector.setScrolledPosition(view, view.getInitialFocalPoint());
            if (view == this.view)
                setViewPosition(view.getInitialFocalPoint());
        }

        public Component getParentComponent()
        {
            return this;
        }

        public void keyPressed(KeyEvent keyEvent)
        {
            // Same forwarding as the key listener, for key events delivered from outside the
            // panel.
            if (tool != null)
                tool.keyPressed(keyEvent);
        }

        public boolean isDebugGridOn()
        {
            return debugGridOn;
        }

        public void setDebugGridOn(boolean debugGridOn)
        {
            this.debugGridOn = debugGridOn;
            repaint();
        }

        private void workspaceChanged()
        {
            revalidate();
            repaint();
        }

        /**
         * Takes the focus back to the view, unless an editor that changes the view itself has
         * asked to keep it this once.
         */
        private void resetFocus()
        {
            // getAndSet returns the flag's previous value and sets it back to true. If an editor
            // has set it to false, this call skips the focus request and the next call requests
            // the focus again.
            if (Artist.doResetFocus.getAndSet(true))
                requestFocusInWindow();
        }

        public void toolChange(Tool tool)
        {
            this.tool = tool;
            // Back to the default cursor; the new tool starts from a plain cursor.
            setCursor(Cursor.getDefaultCursor());
            repaint();
        }

        public void activeViewChanged(View view)
        {
            JViewport viewport = viewport();
            // Saves the outgoing view's position only while it is still tracked. A view already
            // dropped by viewClosed is not added back.
            if (this.view != null && viewport != null && viewInfoDirector.map.containsKey(this.view))
                viewInfoDirector.setScrolledPosition(this.view, viewport.getViewPosition());
            this.view = view;
            // Revalidates so the scroll pane picks up the new view's workspace size.
            revalidate();
            if (view != null)
            {
                // Makes sure the view is tracked before its position is read.
                viewInfoDirector.addView(view);
                Point position = viewInfoDirector.getScrolledPosition(view);
                // the viewport takes the position once it knows the new size
                SwingUtilities.invokeLater(() -> {
                    if (this.view == view)
                        setViewPosition(position);
                });
                resetFocus();
            }
            repaint();
        }

        public void viewOpened(View view)
        {
        }

        public void viewClosed(View view)
        {
            // Forgets the closed view's scrolled position.
            viewInfoDirector.removeView(view);
        }

        public void viewSaved(View view)
        {
        }

        /**
         * A view change may alter the workspace size and may have taken the focus, so both are
         * restored.
         */
        public void viewChange(View view)
        {
            workspaceChanged();
            resetFocus();
        }

        public void viewPropertiesModified(View view)
        {
            workspaceChanged();
        }

        public void screenSizeChanged()
        {
            workspaceChanged();
        }

        /**
         * Selection changes only what is drawn, not the size, so a repaint is enough.
         */
        public void selectionChanged(View view, Entity entity)
        {
            repaint();
        }

        /**
         * Creating, removing or changing entities can change the workspace size, so these
         * callbacks revalidate as well as repaint.
         */
        public void entityCreated(Entity entity, View view, Object context)
        {
            workspaceChanged();
        }

        public void entityRemoved(List entities, Object context, View view)
        {
            workspaceChanged();
        }

        public void entityModified(Entity entity, View view, Object context, EntityModificationHint hint)
        {
            workspaceChanged();
        }

        public void entitiesModified(List entities, View view, Object context, EntityModificationHint hint)
        {
            workspaceChanged();
        }
    }
}
