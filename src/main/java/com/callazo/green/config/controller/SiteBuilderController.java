package com.callazo.green.config.controller;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ini.INIFile;
import com.callazo.green.config.controller.tasks.AssignEquipmentTask;
import com.callazo.green.config.controller.tasks.draganddrop.DragAndDropTask;
import com.callazo.green.config.controller.tasks.draganddrop.DragOperationFactory;
import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.Foundation;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.services.AttachEquipmentHelper;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.config.ui.NodeDisplayOptions;
import com.callazo.green.config.utility.preferences.SiteBuilderPreferences;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.sourcetree.AssignSourceEquipmentHelper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The controller of the site builder. It owns the foundation (database, run mode, debug mode),
 * the user session, the status bar, the clipboard, the stored preferences and INI settings, and
 * the tasks; the user interface and the tree views are handed to it and driven through their
 * interfaces, so it also runs with no real UI (see TestFoundation).
 */
public class SiteBuilderController
{
    private static final CJTrace trace = new CJTrace(SiteBuilderController.class);

    /**
     * Directory under the program data directory that holds both the preferences file and the INI
     * file.
     */
    private static final String SETTINGS_DIRECTORY_NAME = "sitebuilder";
    private static final String PREFERENCES_FILE_NAME = "sitebuilder.prefs";
    private static final String INI_FILE_NAME = "sitebuilder.ini";

    /**
     * The window (or its stand-in) the controller drives.
     */
    public interface UserInterface
    {
        /** Builds the user interface; the controller's parts all exist when this is called. */
        public void setupUI();

        public void showUI(boolean show);

        /** Called last in shutdown, once the database is closed and settings are saved. */
        public void shutdownComplete();
    }

    /**
     * Used when the site builder starts inside a running server (read-only or read-write run
     * mode): the server's open system is opened and the user has to log in.
     */
    public interface ConcurrentRunModeInteraction
    {
        public OpenDatabaseEditor.OpenDatabaseInteraction getOpenDatabaseInteraction();

        public DatabaseLord.CloseDatabaseInteraction getCoseDatabaseInteraction();

        /** @return true if the user logged in */
        public boolean promptForLogin(OpenDatabaseEditor editor);
    }

    /**
     * Builds each task on first request with the controller as its constructor argument (the
     * drag-and-drop task also with its operations, made from the assign task) and keeps it for
     * later requests.
     */
    public class TaskLord
    {
        /**
         * Keyed by the task's class, so each task exists at most once; only touched under
         * getTask's lock.
         */
        private final Map<Class<? extends Task>, Task> tasks = new HashMap<Class<? extends Task>, Task>();

        /**
         * Synchronized so two threads never build the same task twice. The lock is reentrant, so
         * the nested getTask for AssignEquipmentTask does not deadlock.
         */
        public synchronized <T extends Task> T getTask(Class<T> taskClass)
        {
            Task task = tasks.get(taskClass);
            if (task == null)
            {
                try
                {
                    // Built by hand because it also takes its operations. These share the cached
                    // AssignEquipmentTask, which is built first if it does not exist yet.
                    if (taskClass == DragAndDropTask.class)
                        task = new DragAndDropTask(SiteBuilderController.this, new DragOperationFactory(getTask(AssignEquipmentTask.class),
                            SiteBuilderController.this, new AttachEquipmentHelper(), new AssignSourceEquipmentHelper()));
                    else
                    {
                        // Every other task needs a public constructor taking exactly the
                        // controller, because getConstructor finds only public ones.
                        Constructor<T> constructor = taskClass.getConstructor(SiteBuilderController.class);
                        task = constructor.newInstance(SiteBuilderController.this);
                    }
                }
                catch (Exception e)
                {
                    // Any reflective failure (no such constructor, an abstract class, an exception
                    // thrown by the constructor) becomes unchecked. Nothing is cached, so a later
                    // call tries again.
                    throw new IllegalStateException("Cannot create task " + taskClass.getName(), e);
                }
                tasks.put(taskClass, task);
            }
            return taskClass.cast(task);
        }
    }

    private final UserInterface userInterface;
    private final Foundation foundation = new Foundation();
    private final StatusBar statusBar = new StatusBar();
    private final CoreNodeClipboard clipboard = new CoreNodeClipboard();
    private final SiteBuilderPreferences preferences = new SiteBuilderPreferences();
    private final NodeDisplayOptions nodeDisplayOptions = new NodeDisplayOptions();
    private final TaskLord taskLord = new TaskLord();
    private final ObserverLord<ApplicationObserver> applicationObserverLord = new ObserverLord<ApplicationObserver>();
    private final InternationalizationLord internationalizationLord = new InternationalizationLord();
    private INIFile iniFile;
    private ConfigUserSession userSession;
    private TreeViewLord treeViewLord;
    /**
     * Set by the first initialize; after that, initialize only applies the run mode.
     */
    private boolean initialized = false;
    private boolean shuttingDown = false;

    public SiteBuilderController(UserInterface userInterface)
    {
        this.userInterface = userInterface;
        // Creates the settings directory if it is missing; a failure there is only traced.
        iniFile = new INIFile(new File(getSettingsDirectory(), INI_FILE_NAME));
        userSession = createUserSession();
        foundation.getDatabaseLord().addDatabaseModifiedObserver(statusBar, false);
    }

    /**
     * Applies the run mode, loads the settings, builds the user interface and tells everyone that
     * startup is complete. Called again (the window is reused when the tool is launched a second
     * time, also after a shutdown) it only applies the run mode. Outside the normal run mode the system the server has open is opened, and the
     * user is asked to log in to it.
     */
    public void initialize(RunMode.Mode runMode, RunMode.SetRunModeInteraction setRunModeInteraction,
                           ConcurrentRunModeInteraction concurrentRunModeInteraction, TreeViewLord treeViewLord)
    {
        // Does nothing when the mode is already the requested one.
        foundation.getRunMode().setRunMode(runMode, setRunModeInteraction);

        if (!initialized)
        {
            // A tree view lord passed to later calls is ignored.
            this.treeViewLord = treeViewLord;
            // Preferences must be loaded before the display options are restored from them.
            loadSiteBuilderPreferences();
            nodeDisplayOptions.restoreSettings(preferences);

            userInterface.setupUI();
            // the observers the user interface registered learn the mode it starts in
            foundation.getRunMode().fireInitialStateMessage();

            foundation.initialize();
            // Set before observers are told, so an observer that calls initialize again does not
            // rebuild the UI.
            initialized = true;
            applicationObserverLord.notifyObservers(observer -> observer.startupComplete());
        }

        // Skipped when a database is already loaded, so a second launch keeps the one already
        // open.
        if (!foundation.getRunMode().isNormal(runMode) && concurrentRunModeInteraction != null
            && !foundation.getDatabaseLord().isDatabaseLoaded())
            openServerSystem(concurrentRunModeInteraction);
    }

    /**
     * Opens the system the server is running, then asks for a login; a refused login closes it
     * again.
     */
    private void openServerSystem(ConcurrentRunModeInteraction interaction)
    {
        File systemDirectory = Core.getSystemDirectory();
        if (systemDirectory == null)
        {
            if (trace.general)
                trace.error("No system is running, nothing to open");
            return;
        }

        OpenDatabaseEditor editor = new OpenDatabaseEditor(systemDirectory.getName(), foundation.getDatabaseLord(), userSession,
                                                           foundation.getRunMode(), interaction.getOpenDatabaseInteraction());
        // Either failure returns without asking for a login.
        if (!editor.initialize())
            return;

        if (editor.open() != OpenDatabaseEditor.OpenResults.Success)
            return;
        // the login prompt offers the system's operators, as openAndLogin does
        editor.fillInOperators();

        if (!interaction.promptForLogin(editor))
            foundation.getDatabaseLord().closeDatabase(interaction.getCoseDatabaseInteraction(), foundation.getRunMode());
    }

    /**
     * Asks whether the user interface may be shown.
     *
     * @return false while shutting down
     */
    public boolean showMe()
    {
        return !shuttingDown;
    }

    /**
     * Closes the database (the user may be asked to save it; a cancel stops the shutdown), saves
     * the settings, closes the user session and tells the user interface. With exitApplication
     * set, a site builder running on its own (normal run mode) also ends the process.
     */
    public void shutdown(boolean exitApplication, DatabaseLord.CloseDatabaseInteraction closeDatabaseInteraction)
    {
        // Set before the database is closed, so showMe refuses to show the UI while the user is
        // asked about saving.
        shuttingDown = true;
        if (!foundation.getDatabaseLord().closeDatabase(closeDatabaseInteraction, foundation.getRunMode()))
        {
            // The close was cancelled: nothing has been saved and the UI may be shown again.
            shuttingDown = false;
            return;
        }

        // Observers are told only once the shutdown can no longer be cancelled.
        applicationObserverLord.notifyObservers(observer -> observer.aboutToExit());

        // The display options go into the preferences before those are written.
        nodeDisplayOptions.saveSettings(preferences);
        saveSiteBuilderPreferences();
        iniFile.save();

        // Replaces the session with a fresh one, so the controller stays usable when the tool is
        // launched again.
        closeUserSession();
        userInterface.shutdownComplete();
        // Cleared so that a reused window can be shown on a later launch.
        shuttingDown = false;

        // In the other run modes the process keeps running.
        if (exitApplication && foundation.getRunMode().isNormal())
            System.exit(0);
    }

    /**
     * Ends the current user session and starts a fresh one for the next login.
     */
    public void closeUserSession()
    {
        userSession.close();
        // userSession is never left null; the replacement is made at once.
        userSession = createUserSession();
    }

    private ConfigUserSession createUserSession()
    {
        // Every session starts as the root operator and reports its errors to the status bar.
        ConfigUserSession session = new ConfigUserSession(Operator.getRootOperator());
        session.addErrorObserver(statusBar);
        return session;
    }

    protected void loadSiteBuilderPreferences()
    {
        preferences.load(new File(getSettingsDirectory(), PREFERENCES_FILE_NAME).getPath());
    }

    protected void saveSiteBuilderPreferences()
    {
        preferences.save();
    }

    private static File getSettingsDirectory()
    {
        File directory = new File(CJProductDirectories.getProgramDataDir(), SETTINGS_DIRECTORY_NAME);
        // A failed mkdirs is only traced, so the returned directory may not exist.
        if (!directory.isDirectory() && !directory.mkdirs() && trace.general)
            trace.error("Cannot create " + directory);
        return directory;
    }

    public void addApplicationObserver(ApplicationObserver observer)
    {
        applicationObserverLord.addObserver(observer, false);
    }

    public void removeApplicationObserver(ApplicationObserver observer)
    {
        applicationObserverLord.removeObserver(observer);
    }

    public Foundation getFoundation()
    {
        return foundation;
    }

    public TreeViewLord getTreeViewLord()
    {
        // Null until the first initialize.
        return treeViewLord;
    }

    public StatusBar getStatusBar()
    {
        return statusBar;
    }

    public TaskLord getTaskLord()
    {
        return taskLord;
    }

    public SiteBuilderPreferences getPreferences()
    {
        return preferences;
    }

    public ConfigUserSession getUserSession()
    {
        return userSession;
    }

    public INIFile getINIFile()
    {
        return iniFile;
    }

    public NodeDisplayOptions getNodeDisplayOptions()
    {
        return nodeDisplayOptions;
    }

    public InternationalizationLord getInternationalizationLord()
    {
        return internationalizationLord;
    }

    public CoreNodeClipboard getClipboard()
    {
        return clipboard;
    }
}
