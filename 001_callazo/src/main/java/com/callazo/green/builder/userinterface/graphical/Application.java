package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.TipOfTheDay;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.ExitApplicationAction;
import com.callazo.green.builder.userinterface.graphical.actions.GroupViewerToggleAction;
import com.callazo.green.builder.userinterface.graphical.actions.SetExpressionAction;
import com.callazo.green.builder.userinterface.graphical.actions.SetObjectNameAction;
import com.callazo.green.builder.userinterface.graphical.actions.ToggleControlPropertiesWindowAction;
import com.callazo.green.builder.userinterface.graphical.actions.ToggleSystemWindowAction;
import com.callazo.green.builder.userinterface.graphical.actions.ToggleToolPropertiesWindowAction;
import com.callazo.green.builder.userinterface.graphical.actions.paste.PasteAction;
import com.callazo.green.builder.userinterface.graphical.actions.paste.PasteInteractionDirector;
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
import com.callazo.green.builder.userinterface.graphical.tools.ToolBoxDirector;
import com.callazo.green.builder.userinterface.graphical.tools.ToolsDirector;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.userinterface.view.ViewCreationEditorDirector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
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
        void uiStartupComplete();

        void uiShuttingDown();
    }

    private final JFrame mainFrame;
    private final InternationalizationLord internationalizationLord;
    private final ViewCreationEditorDirector viewCreationEditorDirector = new ViewCreationEditorDirector();
    private final Foundation foundation;
    private final List<ApplicationObserver> observers = new ArrayList<>();
    private final ViewArea viewArea = new ViewArea();

    /**
     * The start the launch file's mode calls: the core checks the licence, and only then are the
     * directors, the menus and the frame built and shown.
     */
    public static void main(String[] args)
    {
        new Application("ViewBuilder", new InternationalizationLord()).start();
    }

    public Application(String title, InternationalizationLord internationalizationLord)
    {
        mainFrame = new JFrame(title);
        mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.internationalizationLord = internationalizationLord;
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
        foundation.initialize();
    }

    /**
     * Ends the user interface: observers are told first, then the frame is closed.
     */
    public void hide()
    {
        for (ApplicationObserver observer : new ArrayList<>(observers))
            observer.uiShuttingDown();
        mainFrame.setVisible(false);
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
        hide();
        return true;
    }

    @Override
    public void updateUI(Object obj)
    {
        mainFrame.repaint();
    }

    @Override
    public Locale getDefaultLocale()
    {
        return Locale.getDefault();
    }

    /**
     * The core has started: the directors, the actions the menus take, the shared menu items and
     * the menus are built, the menus of the first supported view type go into the frame, and the
     * frame is shown.
     */
    @Override
    public void startUpComplete()
    {
        Foundation foundation = getFoundation();
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        ActuatorsDirector actuatorsDirector = foundation.getActuatorsDirector();
        ViewDirector viewDirector = foundation.getViewDirector();
        ModificationObservable modificationObservable = foundation.getModificationObservable();
        SystemSession systemSession = foundation.getSystemSessionInfo();
        PreferencesDirector preferencesDirector = new PreferencesDirector();
        PreferencesContainer preferences = new PreferencesContainer(preferencesDirector);
        preferences.restore();
        FileChooserAssistant fileChooserAssistant = new FileChooserAssistant(null);
        viewCreationEditorDirector.init(mainFrame, foundation.getViewLibrarian(), languageInfo, actuatorsDirector, preferences);
        CreationEditorDirector creationEditorDirector = new CreationEditorDirector(mainFrame, viewDirector, languageInfo, actuatorsDirector, preferences);
        ViewPropertiesEditorLibrarian viewPropertiesEditorLibrarian = new ViewPropertiesEditorLibrarian(this, actuatorsDirector,
                foundation.getLanguageFontRelations(), languageInfo, creationEditorDirector);

        ActionsDirector actionsDirector = new ActionsDirector(this, internationalizationLord, viewArea, preferencesDirector, preferences, fileChooserAssistant,
                new TipOfTheDay(languageInfo), foundation, viewPropertiesEditorLibrarian, new HTMLViewer(new HashMap<>()));
        JPopupMenu setExpressionPopupMenu = new JPopupMenu();
        setExpressionPopupMenu.add(actionsDirector.addAction(new SetExpressionAction(systemSession, viewDirector, languageInfo, actuatorsDirector)));
        JPopupMenu setObjectNamePopupMenu = new JPopupMenu();
        setObjectNamePopupMenu.add(actionsDirector.addAction(new SetObjectNameAction(systemSession, viewDirector, languageInfo, actuatorsDirector)));
        CustomControlEditorDirector customControlEditorDirector = new CustomControlEditorDirector();
        customControlEditorDirector.init(mainFrame, viewDirector, modificationObservable, actuatorsDirector, foundation.getSerializationDirector(),
                languageInfo, preferencesDirector, fileChooserAssistant, foundation.getLanguageFontRelations(), viewArea, systemSession, actionsDirector);
        ControlEditorLibrarian controlEditorLibrarian = new ControlEditorLibrarian(mainFrame, viewDirector, actionsDirector, actuatorsDirector,
                internationalizationLord, fileChooserAssistant, creationEditorDirector, customControlEditorDirector,
                new UnitControlEditor(mainFrame, languageInfo, actuatorsDirector), setExpressionPopupMenu, setObjectNamePopupMenu, preferences);
        actionsDirector.addAction(new ToggleControlPropertiesWindowAction(mainFrame, viewDirector, preferences, languageInfo, controlEditorLibrarian));
        actionsDirector.addAction(new ToggleSystemWindowAction(mainFrame, actuatorsDirector, foundation.getViewLibrarian(), viewDirector, preferences,
                foundation.getLogicGraphicsProperties(), fileChooserAssistant, languageInfo, systemSession));
        actionsDirector.addAction(new GroupViewerToggleAction(mainFrame, viewDirector, modificationObservable, actuatorsDirector, preferences, languageInfo));
        StatusBar statusBar = new StatusBar(this, new ProgressOverlord(), viewDirector, modificationObservable, actionsDirector, internationalizationLord);

        MenusDirector menusDirector = new MenusDirector(actionsDirector, foundation.getViewLibrarian(), internationalizationLord, viewArea,
                foundation.getRecentlyUsedListManager());
        ToolBoxDirector toolBoxDirector = new ToolBoxDirector(foundation, viewArea, actionsDirector, languageInfo, customControlEditorDirector,
                statusBar, menusDirector, preferences, creationEditorDirector, modificationObservable, this);
        ToolsDirector toolsDirector = new ToolsDirector(toolBoxDirector.getToolBoxes());
        viewDirector.addViewObserver(toolsDirector);
        actionsDirector.addAction(new ToggleToolPropertiesWindowAction(mainFrame, preferences, languageInfo, toolsDirector));
        actionsDirector.addAction(new PasteAction(new PasteInteractionDirector(foundation, toolBoxDirector, languageInfo).getPasteInteractions(),
                this, viewDirector, languageInfo));

        ViewBuilderPluginLord pluginLord = new ViewBuilderPluginLord(foundation, this, viewDirector, actuatorsDirector, internationalizationLord,
                fileChooserAssistant);
        SharedUICache sharedUICache = new SharedUICache(this, actuatorsDirector, actionsDirector, viewDirector, foundation.getViewLibrarian(),
                modificationObservable, viewArea, languageInfo, pluginLord, foundation.getSharedSettings());
        actionsDirector.setupUndoRedoActionEnablers(sharedUICache);
        menusDirector.prime(sharedUICache);

        MenuFacility menuFacility = menusDirector.getMenuFacility(foundation.getViewLibrarian().getViewClass(0));
        mainFrame.setJMenuBar(menuFacility.getMenuBar());
        mainFrame.getContentPane().add(menuFacility.getToolBar(), BorderLayout.NORTH);
        mainFrame.getContentPane().add(new JScrollPane(viewArea), BorderLayout.CENTER);
        mainFrame.getContentPane().add(statusBar, BorderLayout.SOUTH);
        mainFrame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                actionsDirector.getAction(ExitApplicationAction.class).actionPerformed(null);
            }
        });
        mainFrame.setSize(1024, 768);
        mainFrame.setVisible(true);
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
        hide();
    }

    @Override
    public void aboutToShutDown()
    {
    }

    @Override
    public void reportStartupError(String message, ErrorType type)
    {
        JOptionPane.showMessageDialog(mainFrame, message != null ? message : type.getErrorMessage(), mainFrame.getTitle(),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The drawing surface the menus and toolbars drive: it scrolls within the frame, keeps the
     * debug grid flag and hands the arrow keys of the toolbar to its key listeners.
     */
    private static class ViewArea extends JPanel implements Artist
    {
        private boolean debugGridOn;

        public void scroll(Point location)
        {
            scrollRectToVisible(new Rectangle(location.x, location.y, 1, 1));
        }

        public int scrollViewport(Rectangle rect)
        {
            scrollRectToVisible(rect);
            return 0;
        }

        public void resetViewScrollPosition(View view)
        {
            scroll(new Point(0, 0));
        }

        public Component getParentComponent()
        {
            return this;
        }

        public void keyPressed(KeyEvent keyEvent)
        {
            for (KeyListener listener : getKeyListeners())
                listener.keyPressed(keyEvent);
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
    }
}
