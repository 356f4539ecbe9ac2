/*
 * Drives the site-builder controller without a screen so tests can build and check systems in
 * code. The constructor picks the core product, then wires a controller to no-op UI and run-mode
 * stubs and a test tree view lord. Later helpers reuse that controller, its foundation and a
 * shared database interaction. Their work falls into three groups: create, extract, open, save,
 * close and delete Derby-backed systems; add nodes by filling property-editor fields and
 * completing editing; and verify nodes, fields and lists by throwing RuntimeException on any
 * mismatch. A test builds one instance, opens or creates a system, works with it, and must call
 * shutdown at the end.
 */
package com.callazo.green.config.controller.test;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.AssertUtil;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.DirectoryLocator;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.RefName;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.commontree.AssignmentFailure;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.controller.tasks.AddNodeTask;
import com.callazo.green.config.controller.tasks.AssignEquipmentTask;
import com.callazo.green.config.controller.tasks.EditNodePropertiesTask;
import com.callazo.green.config.controller.tasks.draganddrop.DragAndDropTask;
import com.callazo.green.config.controller.test.interactions.TestCreateDatabaseInteraction;
import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.CoreProductEx;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.DefinitionLord;
import com.callazo.green.config.foundation.Foundation;
import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteNode;
import com.callazo.green.config.foundation.nodes.bacnet.NetworkBACnetNode;
import com.callazo.green.config.foundation.nodes.ccn.EquipmentCCNNode;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.AreaPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.DebugPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.SitePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.BaseDeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceHalfRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.EquipmentBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.NetworkBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.ccn.EquipmentCCNPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.DeviceCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.DeviceRouterCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.EquipmentCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.NetworkCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.DebugAttributeField;
import com.callazo.green.config.foundation.properties.fields.GraphicsField;
import com.callazo.green.config.foundation.services.AddNodeService;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.config.foundation.services.CloseDatabaseEditor;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.config.foundation.services.DeleteNodeService;
import com.callazo.green.config.foundation.services.graphics.ViewFieldEditor;
import com.callazo.green.config.foundation.services.graphics.ViewNameField;
import com.callazo.green.config.foundation.services.newdatabase.NewDatabaseEditor;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.config.foundation.services.opendatabase.fields.BasicUserNameEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.UserPasswordEditorField;
import com.callazo.green.config.foundation.test.properties.TestEditNodeInteraction;
import com.callazo.green.config.foundation.test.properties.TestPropertiesEditorUI;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreCMnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreLinkNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.proxy.ProxyDeviceNode;
import com.callazo.green.core.tools.AutoBuilder;
import com.callazo.green.sourcetree.SourceTreeCoreHelper;
import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUtility;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.NumberEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * One instance owns one controller and its tree view lord for the life of a test. Callers open a
 * system before using the node helpers. Those helpers read the open database through
 * getDatabaseManager, which returns null roots or null directories when nothing is loaded.
 */
@SuppressWarnings({"JUnitTestCaseWithNoTests", "JUnitTestCaseWithNonTrivialConstructors", "JUnitTestClassNamingConvention", "UnusedDeclaration"})
public class TestFoundation
{
    private static final String TEST_RESOURCES_PATH = "";

    // Set only by shutdown and read only by finalize, which prints a reminder when the instance is
    // collected while this is still false.
    private boolean hasShutdown = false;
	// Built in the constructor and used for nearly everything else: the task lord that supplies
	// AddNodeTask and other tasks, the tree views used for selection, the user session and the
	// foundation.
	private SiteBuilderController siteBuilderController;
    // Cached once initialize has run. Some helpers use this field, while getFoundation and
    // getDatabaseManager ask the controller again each time.
    private Foundation foundation;
    // Passed to every DeleteNodeService call. Its flag starts false, so it refuses the
    // writable-mode questions until a test calls enterWritableMode(true) on it.
    private TestVerifyModificationInteraction verifyModificationInteraction = new TestVerifyModificationInteraction();
    // Answers save prompts with SaveResults.No. It is shared by shutdown,
    // closeDatabaseWithoutSaving and saveDatabase.
    private TestDatabaseInteraction mainDatabaseInteraction;
    // Handed to the controller during initialize and then initialized with that controller.
    // deleteNodes feeds it deletion and point-removal notices.
    private TestTreeViewLord treeViewLord;

    public TestFoundation()
    {
        // Passing null makes the other constructor reset the core product instead of setting one.
        this(null);
    }

    public TestFoundation(CoreProductEx.CoreProduct newCoreProduct)
    {

        // A null product selects CoreProductEx.reset. Any other value is installed with
        // setCoreProduct before the controller is created, so the controller starts with that
        // product already in place.
        if (newCoreProduct==null)
        {
            CoreProductEx.reset();
        }
        else
        {
            CoreProductEx.setCoreProduct(newCoreProduct);
        }
        // Created before the controller because shutdown, close and save all need this same
        // interaction later.
        mainDatabaseInteraction = new TestDatabaseInteraction(DatabaseLord.SaveResults.No);
        // The test subclass turns preference loading and saving into no-ops, and the test user
        // interface does nothing when asked to set up or show.
        siteBuilderController = new TestSiteBuilderController(new TestUserInterface());
        treeViewLord = new TestTreeViewLord();
        // The controller starts in normal run mode, and its run-mode interaction refuses the
        // warning about becoming writable. The tree view lord is passed in here but is only
        // initialized below.
        siteBuilderController.initialize(RunMode.Mode.Normal, new TestSetRunModeInteraction(), null, treeViewLord);
        // The foundation is read only after initialize, because it comes from the controller.
        foundation = siteBuilderController.getFoundation();
        // This second step gives the tree view lord its controller. It follows initialize, so the
        // controller already holds this lord when the lord learns about the controller.
        treeViewLord.initialize(siteBuilderController);
    }

    public SiteBuilderController getSiteBuilderController()
    {
        return siteBuilderController;
    }

    public Foundation getFoundation()
    {
        // Asks the controller on every call rather than returning the cached foundation field.
        return siteBuilderController.getFoundation();
    }

    public DatabaseLord getDatabaseManager()
    {
        // Gives the foundation's DatabaseLord. Open, close, save and most lookups in this class go
        // through it.
        return siteBuilderController.getFoundation().getDatabaseLord();
    }

    public ConfigUserSession getUserSession()
    {
        // The controller's user session, passed to editors, auto-builder pastes and node deletion.
        return siteBuilderController.getUserSession();
    }

    public DefinitionLord getDefinitionLoader()
    {
        // The definition lord hangs off the database lord, so its content follows whichever
        // database is loaded.
        return getDatabaseManager().getDefinitionLord();
    }

    public TestTreeViewLord getTreeViewLord()
    {
        return treeViewLord;
    }

    public TestVerifyModificationInteraction getVerifyModificationInteraction()
    {
        return verifyModificationInteraction;
    }

	// A controller subclass whose preference load and save do nothing, so a test run neither reads
	// stored preferences nor writes them back.
	private class TestSiteBuilderController extends SiteBuilderController
	{
		private TestSiteBuilderController(UserInterface userInterface)
		{
			super(userInterface);
		}

        protected void loadSiteBuilderPreferences() {}
        protected void saveSiteBuilderPreferences() {}
    }

    // Runs only if the garbage collector collects this object. It does no cleanup; it only prints
    // a warning when shutdown was never called.
    @Override
    public void finalize()
    {
        if (!hasShutdown)
            System.out.println("You forgot to shutdown the TestFoundation!! You must call TestFoundation.shutdown when you're finished with it.");
    }

    // The flag is set before the controller shuts down, so the finalize warning stays silent even
    // if shutdown throws. The shutdown uses the main interaction, which answers No to saving.
    public void shutdown()
    {
        hasShutdown = true;
        siteBuilderController.shutdown(false, mainDatabaseInteraction);
    }

	// Empty UI callbacks. The controller can call setupUI, showUI and shutdownComplete without any
	// window existing.
	private class TestUserInterface implements SiteBuilderController.UserInterface
	{
        public void setupUI() {}
        public void showUI(boolean show) {}
        public void shutdownComplete() {}
	}

	// Used only at construction. It returns false when asked to warn about becoming writable;
	// setRunMode supplies its own interaction that returns true.
	private class TestSetRunModeInteraction implements RunMode.SetRunModeInteraction
	{
        public boolean warnUserWhenMakingWritable(RunMode.WritableOptions writableOptions) {return false;}
        public void settingRunMode() {}
        public void completeSettingRunMode() {}
	}

    // Fills every NewDatabaseEditor field a new Derby system needs, under an administrator
    // account. The three starting numbers are all set to 1. It either returns true or throws with
    // the editor's error dump, so callers never see false.
    public boolean createDatabase(String name)
    {
        NewDatabaseEditor editor = new NewDatabaseEditor();
        // One local value goes into both the password and confirm fields so they always match.
        // openDatabaseDoNotUpgrade(String) logs in with the same value.
        String newAdminPassword = "12345678";
        editor.initialize(getDatabaseManager(), getUserSession(), foundation.getRunMode());
        editor.getSystemNameField().setValue(name);
        editor.getDatabaseTypeEditorField().setValue("Derby");
        editor.getAdministratorUserNameEditorField().setValue("administrator");
        editor.getAdministratorPasswordEditorField().setValue(newAdminPassword);
        editor.getAdministratorConfirmPasswordEditorField().setValue(newAdminPassword);
        editor.getStartingBaseDeviceInstanceNumberEditorField().setValue(1);
        editor.getStartingBaseNetworkNumberEditorField().setValue(1);
        editor.getServerBACnetDeviceInstanceNumberEditorField().setValue(1);
        // The create interaction is given SaveResults.No. Success is judged only by the editor's
        // boolean result.
        boolean result = editor.createDatabase(new TestCreateDatabaseInteraction(true, DatabaseLord.SaveResults.No, true));
        // The message includes dumpErrors from the editor so the failing fields show in the test
        // output.
        if (!result)
            throw new RuntimeException("Failed to create database '" + name + "'\nErrors:\n" + editor.dumpErrors());
        return result;
    }

    // Turns the blank template archive into a system named systemName and opens it. It deletes the
    // old unpacked "blank" directory and any old target directory, unpacks the archive into the
    // systems directory, renames the unpacked directory, and opens it with upgrade allowed. It
    // returns true whenever it returns.
    public boolean openBlankDatabase(String systemName)
    {
        File sourceZipFile = new File(Foundation.TEST_RESOURCES_DIRECTORY, "systems"+File.separator+"blank.zip");

        // The rename below expects the archive to unpack into this same "blank" system root.
        // Deleting it first means leftovers from an earlier run do not mix with the fresh copy.
        File unzippedDirectory = DatabaseProperties.getSystemRootDir("blank");
        CJFileUtils.deleteDirectory(unzippedDirectory);

        File destinationDirectory = DatabaseProperties.getSystemRootDir(systemName);
        // Clearing the target first matters because the rename cannot merge into an existing
        // directory.
        CJFileUtils.deleteDirectory(destinationDirectory);

        ZipFile zipFile;
        try
        {
            // An unreadable archive becomes a RuntimeException after its stack trace is printed,
            // so callers need not declare IOException.
            zipFile = new ZipFile(sourceZipFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Unexpected exception!");
        }
        ZipUtils.extractAllFilesFromZip(zipFile, CJProductDirectories.getSystemsDir());

        // The renameTo result is not checked. If the rename does not happen, the open below fails
        // on the missing system name instead.
        unzippedDirectory.renameTo(destinationDirectory); // Rename the unzipped system to the requested name.

        // Opens through openDatabaseAndUpgrade(String), which logs in as administrator with an
        // empty password and accepts any upgrade prompt.
        openDatabaseAndUpgrade(systemName);
        return true;
    }

    public String createSystemFromAutoBuilder(File autoLibFile)
    {
        // The system name is the library file name without its last extension. For example,
        // "plant.lib" gives "plant" and "a.b.lib" gives "a.b".
        String systemName = getFileNameMinusExtension(autoLibFile.getName());
        return createSystemFromAutoBuilder(autoLibFile, systemName);
    }

    // Builds a whole system from an auto-builder library. It creates a Derby system, opens it
    // through CoreDatabaseServer in tools mode, pastes the library's data into the current user
    // session, commits the root session and closes the builder. The returned name comes from the
    // directory Core reports as current, not from the systemName argument.
    public String createSystemFromAutoBuilder(File autoBuilderLibraryFile, String systemName)
    {
        AutoBuilder builder = AutoBuilder.createInstance(autoBuilderLibraryFile.getAbsolutePath(), true);
        // Progress feedback is discarded and hasCancelled always answers false, so the build runs
        // to the end or fails with an exception.
        builder.setFeedback(new LongOperationInteractionInterface()
        {
            public void addSteps(int numberOfSteps) {}
            public void stepComplete() {}
            public void endingOperation() {}
            public boolean hasCancelled() {return false;}
            public void operationHasBeenCanceled() {}
        });
        try
        {
            // This static switch is turned on only for the build. The finally block sets it back
            // to false, whether the build succeeds or throws.
            ProxyDeviceNode.disableIPNetworkCheck = true;
            builder.createNewSystem(systemName, "Derby", null, false);
            CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
            // These two static AutoBuilder settings are not restored afterwards. They stay as set
            // here for any later auto-builder use in the same JVM.
            AutoBuilder.useLatestDrivers = false;
            AutoBuilder.clearDownloadList = true;
            builder.readPasteData(null);
            builder.pasteNewSystem(getUserSession());
            // The root session is committed before the builder closes, so the pasted nodes are
            // written to the database.
            CoreDataSession.getRootSession().commitRootToDB();
            builder.close();
            // A null system directory means no system ended up open. That is reported as a failure
            // even though no exception occurred.
            File currentSystemFile = Core.getSystemDirectory();
            if (currentSystemFile==null)
                throw new RuntimeException("Failed to create auto-builder system");
            return currentSystemFile.getName();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to create auto-builder system.");
        }
        finally
        {
            ProxyDeviceNode.disableIPNetworkCheck = false;
        }
    }

    public void openDatabaseDoNotUpgrade(String name)
    {
        // Uses the administrator account and the same fixed password that createDatabase sets.
        openDatabaseDoNotUpgrade(name, "administrator", "12345678");
    }

    // Opens a system whose version must already match. The interaction is built with upgrades off,
    // so an upgrade prompt throws. No editor fields are set up front; the credentials reach the
    // editor only through TestLoginInteraction when it prompts. Afterwards the database lord's
    // current name must equal databaseName.
    public void openDatabaseDoNotUpgrade(String databaseName, String userName, String password)
    {
        TestOpenDatabaseInteraction openDatabaseInteraction = new TestOpenDatabaseInteraction(databaseName, false);
        OpenDatabaseEditor editor = new OpenDatabaseEditor(databaseName, getDatabaseManager(), getUserSession(), getFoundation().getRunMode(), openDatabaseInteraction);
        // A false result from initialize means the editor could not prepare to open anything. That
        // is treated as a test failure.
        if (!editor.initialize())
            throw new RuntimeException("Failed to initialize OpenDatabaseEditor");

        OpenDatabaseEditor.OpenResults openResults = editor.openAndLogin(new TestLoginInteraction(userName, password));
        if (openResults!= OpenDatabaseEditor.OpenResults.Success)
            throw new RuntimeException("Failed to open database '" + databaseName + "'. Return code: " + openResults);

        // The editor reported success, but this check also confirms that the loaded database is
        // the one that was asked for.
        String currentlyOpenDatabase = foundation.getDatabaseLord().getDatabaseName();
        if (!databaseName.equals(currentlyOpenDatabase))
            throw new RuntimeException("Expected to open '" + databaseName + "' but opened '" + currentlyOpenDatabase + "'");
    }

    // Answers a login prompt with fixed credentials. It fills both fields and returns true, so it
    // never cancels the login.
    public static class TestLoginInteraction implements OpenDatabaseEditor.LoginInteraction
    {
        private String userName;
        private String password;

        public TestLoginInteraction(String userName, String password)
        {
            this.userName = userName;
            this.password = password;
        }

        public boolean promptForUserNameAndPassword(BasicUserNameEditorField userNameEditorField, UserPasswordEditorField userPasswordEditorField)
        {
            userNameEditorField.setValue(userName);
            userPasswordEditorField.setValue(password);
            return true;
        }
    }

    // Turns every unexpected open-time dialog into a RuntimeException so the test stops at the
    // first surprise. The quiet answers are these: displayMessage is ignored, the save prompt
    // answers No, and the read-only server properties question answers false.
    private class TestOpenDatabaseInteraction implements OpenDatabaseEditor.OpenDatabaseInteraction
    {
        private String databaseName;
        /**
         * Chosen by the caller: openDatabaseAndUpgrade passes true and openDatabaseDoNotUpgrade
         * passes false.
         */
        boolean performUpgradeOnTheFly;
        /**
         * Set only inside informUserDatabaseRequiresUpgrade. openDatabaseAndUpgrade returns it
         * after a successful open.
         */
        boolean wasUpgradeAttempted;

        public TestOpenDatabaseInteraction(String databaseName, boolean performUpgradeOnTheFly)
        {
            this.databaseName = databaseName;
            this.performUpgradeOnTheFly = performUpgradeOnTheFly;
        }
        public boolean informUserNoSystemsAreAvailable() {throw new RuntimeException("No systems available!");}
        public void reportInvalidUserNameAndOrPassword(boolean passwordLockout, int lockoutDuration) {throw new RuntimeException("Invalid user name or password!");}
        public void displayMessage(String message) {}
        public void informUserLanguagePacksAreMissing(String message) {throw new RuntimeException("Language packs are missing!");}
        public void reportError(String message, String title) {throw new RuntimeException("Unexpected error: " + message);}

        /**
         * When upgrades are allowed, it records the attempt and accepts. Otherwise it throws a
         * message with the version, the mismatch text and whether an in-place upgrade is possible.
         */
        public boolean informUserDatabaseRequiresUpgrade(OpenDatabaseEditor.VersionMismatchInfo versionMismatchInfo)
        {
            if (performUpgradeOnTheFly)
            {
                wasUpgradeAttempted = true;
                return true;
            }
            throw new RuntimeException("Opening '" + databaseName + "'. Database version mismatch. Version: " + versionMismatchInfo.getVersion() + " '" + versionMismatchInfo.getMessage() + "'. Can upgrade in place: "+versionMismatchInfo.canUpgradeInPlace());
        }

        public boolean promptToOverrideLockedDatabase() {throw new RuntimeException("Did not expect a database to be locked!");}
        /**
         * Throws whatever performUpgradeOnTheFly holds, so this kind of mismatch notice always
         * ends the open with an error.
         */
        public void notifyDatabaseVersionMismatch(boolean isDowngrade, boolean canUpgradeInPlace, boolean isSubVersionMismatch, String versionNumber) {throw new RuntimeException("Version mismatch");}
        public DatabaseLord.SaveResults promptUserToConfirmSave() {return DatabaseLord.SaveResults.No;}
        public boolean informUserServerPropertiesIsReadOnly() {return false;}
    }

    public boolean openDatabaseAndUpgrade(String databaseName)
    {
        // Logs in as administrator with an empty password. That differs from the password
        // createDatabase sets, so use the three-argument form for systems made there.
        return openDatabaseAndUpgrade(databaseName, "administrator", "");
    }

    // Opens a system and accepts any upgrade it asks for. It first sets the system, user name and
    // password fields and reads each back, so a value the field did not accept fails right there.
    // TestLoginInteraction also supplies the same credentials if the editor prompts. It returns
    // true only when an upgrade prompt was answered during the open.
    public boolean openDatabaseAndUpgrade(String databaseName, String userName, String password)
    {
        TestOpenDatabaseInteraction openDatabaseInteraction = new TestOpenDatabaseInteraction(databaseName, true);
        OpenDatabaseEditor editor = new OpenDatabaseEditor(databaseName, getDatabaseManager(), getUserSession(), getFoundation().getRunMode(), openDatabaseInteraction);
        if (!editor.initialize())
            throw new RuntimeException("Failed to initialize OpenDatabaseEditor");

        editor.getSelectedSystemsEditorField().setValue(databaseName);
        // The system field only keeps a name it offers. Reading the value back catches a system
        // that is missing from the systems directory.
        AssertUtil.assertEquals("Failed to set database. Does it exist?",databaseName, editor.getSelectedSystemsEditorField().getValue());
        editor.getUserNameEditorField().setValue(userName);
        // The user name field holds a choice, so it is read back through the value of its current
        // choice rather than a plain value.
        AssertUtil.assertEquals("Failed to set user name",userName, editor.getUserNameEditorField().getValueOfCurrentChoice());
        editor.getUserPasswordEditorField().setValue(password);
        AssertUtil.assertEquals("Failed to set password",password, editor.getUserPasswordEditorField().getValue());

        OpenDatabaseEditor.OpenResults openResults = editor.openAndLogin(new TestLoginInteraction(userName, password));
        if (openResults != OpenDatabaseEditor.OpenResults.Success)
            throw new RuntimeException("Failed to open database '" + databaseName + "'. Return code: " + openResults);

        return openDatabaseInteraction.wasUpgradeAttempted;
    }

    public boolean isDatabaseOpen(String systemName)
    {
        // Core's current system directory may be null when nothing is open. equals then returns
        // false, since the system directory is never null here.
        File currentSystemFile = Core.getSystemDirectory();
        File systemDirectory = DatabaseProperties.getSystemRootDir(systemName);
        // File.equals compares path names, not files on disk, so two spellings of the same
        // directory count as different.
        return systemDirectory.equals(currentSystemFile);
    }

    public void closeDatabaseWithoutSaving()
    {
        // The close interaction answers No when asked to save, so unsaved changes are dropped.
        TestCloseInteraction closeInteraction = new TestCloseInteraction(CloseDatabaseEditor.CloseInteraction.SaveResult.No);
        CloseDatabaseEditor closeDatabaseEditor = new CloseDatabaseEditor();
        closeDatabaseEditor.close(siteBuilderController.getFoundation().getDatabaseLord(), mainDatabaseInteraction, siteBuilderController.getFoundation().getRunMode(), closeInteraction);
    }

    // Returns the same save answer, set at construction, every time the close asks about a
    // modified database.
    private class TestCloseInteraction implements CloseDatabaseEditor.CloseInteraction
    {
        private SaveResult saveResult;

        public TestCloseInteraction(SaveResult saveResult)
        {
            this.saveResult = saveResult;
        }

        public CloseDatabaseEditor.CloseInteraction.SaveResult databaseIsModifiedPromptForSave()
        {
            return saveResult;
        }
    }

    public void saveDatabase()
    {
        // Saves the loaded database through the main interaction. The true argument is passed as
        // given.
        getDatabaseManager().save(true, mainDatabaseInteraction);
    }

    // Closes the loaded system without saving and deletes its directory. It does nothing when no
    // database is loaded.
    public void deleteDatabase()
    {
        if (!getDatabaseManager().isDatabaseLoaded())
            return;
        // The directory is captured before closing because getCurrentDatabaseDirectory works from
        // the loaded database's name.
        File directory = getCurrentDatabaseDirectory();
        closeDatabaseWithoutSaving();
        deleteDirectory(directory);
    }

    // Deletes a system by name even when it is not the one loaded. It first shuts down four
    // embedded Derby databases under the system's "databases" folder so their files can be
    // removed. A null name does nothing.
    public void deleteDatabase(String database)
    {
        if (database==null)
            return;

        File file = DatabaseProperties.getSystemRootDir(database);

        String path = file.getPath();
        // The path now ends with a separator, so each name below is appended directly. For system
        // root R this gives R/databases/audit and so on.
        path += java.io.File.separator + "databases" + java.io.File.separator;

        closeDatabase(path + "audit");
        closeDatabase(path + "core");
        closeDatabase(path + "event");
        closeDatabase(path + "trend");

        deleteDirectory(file);
    }

    // Shuts down one embedded Derby database through the DriverManager URL form
    // "jdbc:derby:<path>;shutdown=true". Derby reports even a successful shutdown by throwing
    // SQLException, so the trace printed here is expected in normal runs.
    private void closeDatabase(String database)
    {
        try
        {
            DriverManager.getConnection("jdbc:derby:"+database+";shutdown=true");
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    // Deletes a file tree depth first: children are deleted before their parent. A missing path
    // does nothing. A plain file works too, since listFiles then returns null and the final delete
    // removes it. The results of the delete calls are not checked.
    public void deleteDirectory(File directory)
    {
        if (!directory.exists())
            return;

        final File[] files = directory.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++)
            {
                final File file = files[i];
                if (file.isDirectory())
                    deleteDirectory(file);
                else
                    file.delete();
            }
        directory.delete();
    }

    // Returns the root of the given tree type in the loaded database, or null when none is loaded.
    public CoreNode getSystemRoot(final int treeType)
    {
        if (!getDatabaseManager().isDatabaseLoaded())
            return null;
        CoreNode coreNode = getDatabaseManager().getTreeRootNode(treeType);
        return coreNode;
    }

    // Adds an area under parent the same way a user would. It selects parent, asks AddNodeTask for
    // an area editor, fills names and notations, optionally attaches a graphic, and completes
    // editing. It returns null when the editor refuses to complete. On success it looks up the new
    // node in the main session and checks that parent lists it as a child.
    public CoreNode addArea(CoreNode parent, String displayName, String referenceName, String graphicName, String notations)
    {
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        selectNodeInTree(parent);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        // The TestEditNodeInteraction captures the editor UI that the add task opens. That UI is
        // read on the next line and used to complete editing.
        AreaPropertiesEditor propertiesEditor = (AreaPropertiesEditor) addTask.addNode(NodeInfo.Area, testEditNodeInteraction, new TestCreatePropertyEditorUIInteraction());
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getNotationsField().setValue(notations);
        if (graphicName!=null)
            setViewInfoSettings(propertiesEditor.getGraphicsField(), new ViewInfoSettings(graphicName, false, true));
        if (!attemptToCompleteEditing(testEditorUI))
            return null;

        CoreNode newlyCreatedNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        verifyChildNodeIsPresent(parent, newlyCreatedNode);
        return newlyCreatedNode;
    }

    // Attaches one graphic by name to a graphics field. A null setting or an empty name does
    // nothing. An existing view is attached directly. A missing one is added as a phantom only
    // when allowed. Otherwise nothing is attached and the assertion fails. The download mark is
    // applied last.
    private void addGraphic(GraphicsField graphicsField, ViewInfoSettings viewInfoSettings)
    {
        if (viewInfoSettings==null || viewInfoSettings.graphicName.equals(""))
            return;
        ViewFieldEditor viewFieldEditor = graphicsField.getViewFieldEditor();
        ViewFieldEditor.ValidatedViewInfo validatedViewInfo = viewFieldEditor.getAvailableView(viewInfoSettings.graphicName);
        ViewFieldEditor.EditableViewInfo editableViewInfo = null;
        if (validatedViewInfo!=null)
        {
            viewFieldEditor.attach(validatedViewInfo);
            // The attached entry is looked up through the validated view's info, so this is the
            // same view that was just attached.
            editableViewInfo = viewFieldEditor.getAttachedView(validatedViewInfo.getViewInfo());
        }
        else if (viewInfoSettings.allowPhantomViews)
        {
            // The phantom-view callback just writes the wanted name and returns true, as if a user
            // typed it and pressed OK.
            viewFieldEditor.addPhantomView(new ViewFieldEditor.AddPhantomViewInteraction()
            {
                public boolean edit(ViewNameField viewNameField)
                {
                    viewNameField.setValue(viewInfoSettings.graphicName);
                    return true;
                }
            });
            // A phantom view has no validated info to look it up with, so its attached entry is
            // found by name.
            editableViewInfo = viewFieldEditor.getAttachedView(viewInfoSettings.graphicName);
        }
        AssertUtil.assertNotNull("Failed to attach view: "+viewInfoSettings.graphicName, editableViewInfo);
        editableViewInfo.setMarkedForDownload(viewInfoSettings.isDownloaded);
    }

    // expectedDisplayName must not be null, since equals is called on it. A null actual name fails
    // as a mismatch.
    public void verifyDisplayName(CoreNode coreNode, String expectedDisplayName)
    {
        if (!expectedDisplayName.equals(coreNode.getDisplayName()))
            throw new RuntimeException("Expected display name '" + expectedDisplayName + "' but found '" + coreNode.getDisplayName() + "'");
    }

    public void verifyReferenceName(CoreNode coreNode, String expectedReferenceName)
    {
        if (!expectedReferenceName.equals(coreNode.getReferenceName()))
            throw new RuntimeException("Expected reference name '" + expectedReferenceName + "' but found '" + coreNode.getReferenceName() + "'");
    }

    // Checks the graphics attached to a node against the given names. With no names (null, empty,
    // or one null) the node must have no views. Otherwise each name must match some attached view
    // by file name, with or without its last extension, and the counts must be equal. Matching is
    // not one-to-one, so the count check is what catches extra views.
    public void verifyGraphics(CoreNode coreNode, String... expectedGraphics)
    {
        List<ActionSetFileInfo> actualAttachedViews = getAttachedViews(coreNode);


        // Wrappers such as verifyArea pass a single String, so a null there arrives as a
        // one-element array holding null and is treated as "no graphics".
        if (expectedGraphics==null || expectedGraphics.length==0 || (expectedGraphics.length==1 && expectedGraphics[0]==null))
        {
            if (!actualAttachedViews.isEmpty())
                throw new RuntimeException("For '"+coreNode.getDisplayName()+"' Expected no graphics, but found\n:" + actualAttachedViews);
        }
        else
        {
            for (int i = 0; i < expectedGraphics.length; i++)
            {
                String expectedGraphic = expectedGraphics[i];
                if (getActionSetFileInfo(actualAttachedViews, expectedGraphic)==null)
                    throw new RuntimeException("For '"+coreNode.getDisplayName()+"' Failed to locate '"+expectedGraphic+"'. Actual graphics:\n" + dumpActionSetFileInfoList(actualAttachedViews));
            }
            // Example: expected {"a"} with attached views a.x and b.y finds "a", but the counts
            // are 1 and 2, so this throws.
            if (actualAttachedViews.size()!=expectedGraphics.length)
                throw new RuntimeException("For '"+coreNode.getDisplayName()+"' Length mismatch. Expected: " + Arrays.toString(expectedGraphics) + "\n but found: \n" + dumpActionSetFileInfoList(actualAttachedViews));
        }
    }

    public String dumpActionSetFileInfoList(java.util.List<ActionSetFileInfo> actionSets)
    {
        if (actionSets.isEmpty())
            return "<none>";

        StringBuilder builder = new StringBuilder();
        for (Iterator<ActionSetFileInfo> iterator = actionSets.iterator(); iterator.hasNext();)
        {
            ActionSetFileInfo actionSetFileInfo = iterator.next();
            if (actionSetFileInfo.getFile()!=null)
                builder.append(actionSetFileInfo.getFile().getAbsolutePath());
            else
                builder.append("no file. "+actionSetFileInfo.toString());
            builder.append("\n");
        }
        return builder.toString();
    }

    // Builds a new list holding only the node's attached action-set files that ViewFieldEditor
    // counts as views. Other attached files are dropped.
    public java.util.List<ActionSetFileInfo> getAttachedViews(CoreNode node)
    {
        java.util.List<ActionSetFileInfo> views = new ArrayList<ActionSetFileInfo>();
        ActionSetFileManager actionSetFileManager = new ActionSetFileManager(node);
        java.util.List<ActionSetFileInfo> attachedFiles = actionSetFileManager.getFiles();
        for (Iterator<ActionSetFileInfo> iterator = attachedFiles.iterator(); iterator.hasNext();)
        {
            ActionSetFileInfo actionSetFileInfo = iterator.next();
            if (ViewFieldEditor.isView(actionSetFileInfo))
                views.add(actionSetFileInfo);
        }
        return views;
    }

    // Returns the first entry whose file name equals soughtView, either in full or without its
    // last extension. For example, "lobby" matches "lobby.x". It returns null when nothing
    // matches, and every entry must have a file.
    private ActionSetFileInfo getActionSetFileInfo(java.util.List<ActionSetFileInfo> attachedViewInfoList, String soughtView)
    {
        for (Iterator<ActionSetFileInfo> iterator = attachedViewInfoList.iterator(); iterator.hasNext();)
        {
            ActionSetFileInfo actionSetFileInfo = iterator.next();
            String fullFileName = actionSetFileInfo.getFile().getName();
            if (soughtView.equals(fullFileName))
                return actionSetFileInfo;

            String fileNameSansExtension = getFileNameMinusExtension(fullFileName);
            if (soughtView.equals(fileNameSansExtension))
                return actionSetFileInfo;
        }
        return null;
    }

    // When the expected value is null, the node may have no notations at all or an empty string.
    // When it is not null, it must match exactly.
    public void verifyNotations(CoreNode coreNode, String expectedNotations)
    {
        String actualNotations = coreNode.getAttribute(CoreNodeConstants.NOTATIONS);
        if (expectedNotations==null)
        {
            if (!"".equals(actualNotations) && actualNotations!=null)
                throw new RuntimeException("Expected no notations, but found '" + actualNotations + "'");
        }
        else
        {
            if (!expectedNotations.equals(actualNotations))
                throw new RuntimeException("Expected notations '" + expectedNotations + "' but found '" + actualNotations + "'");
        }
    }

    // A null expected value demands the empty string, not null. A non-null expected value is
    // compared by calling equals on the actual name, so the node's screen file name must not be
    // null there.
    private void verifyScreenFile(CoreHWDevice node, String expectedScreenFile)
    {
        String screenFileName = node.getScreenFileName();
        if (expectedScreenFile==null)
        {
            if (!"".equals(screenFileName))
                throw new RuntimeException("Expected NO screen file but found '" + screenFileName + "'");
        }
        else
        {
            if (!screenFileName.equals(expectedScreenFile))
                throw new RuntimeException("Expected screen file '" + expectedScreenFile + "' but found '" + screenFileName + "'");
        }
    }

    public void verifyMACAddress(CoreNode node, String expectedAddress)
    {
        // On a mismatch, the message adds every attribute of the node, one per line, which helps
        // to find where the address actually went.
        String address = node.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        if (!expectedAddress.equals(address))
            throw new RuntimeException("Expected address '" + expectedAddress + "' but found '" + address + "'\n" + dumpAllNodeAttributes(node, false));
    }

    // Checks an area's two names, notations and a single graphic. A null graphic means the area
    // must have no views.
    public void verifyArea(CoreNode areaNode, String expectedDisplayName, String expectedReferenceName, String expectedGraphics, String expectedNotations)
    {
        verifyDisplayName(areaNode, expectedDisplayName);
        verifyReferenceName(areaNode, expectedReferenceName);
        verifyGraphics(areaNode, expectedGraphics);
        verifyNotations(areaNode, expectedNotations);
    }

    public AddNodeInfoHolder<EquipmentBACnetPropertiesEditor> beginAddingBACnetEquipment(CoreNode parent, boolean isPhantom)
    {
        // Uses the plain BACnet equipment node type, and the holder's editor type is narrowed for
        // the caller.
        return beginAddingBACnetEquipment(parent, NodeInfo.EquipmentBACnet, isPhantom);
    }

    // Starts an add but stops before filling fields, so callers can set fields and then call
    // attemptToCompleteEditing on the returned UI. A control program interaction is set in
    // advance. It answers the phantom-equipment question with isPhantom and always chooses change
    // option This. The CCN and CMnet equipment adders use this method as well.
    public AddNodeInfoHolder beginAddingBACnetEquipment(CoreNode parent, NodeInfo nodeInfo, boolean isPhantom)
    {
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        selectNodeInTree(parent);
        TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction = new TestCreatePropertyEditorUIInteraction();
        TestSetControlProgramInteraction testSetControlProgramInteraction = new TestSetControlProgramInteraction(isPhantom, ChangeDefinitionEditor.SetControlProgramInteraction.ChangeOption.This);
        createPropertyEditorUIInteraction.setSetControlProgramInteraction(testSetControlProgramInteraction);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        //noinspection unchecked
        PropertiesCoreNodeEditor propertiesEditor = addTask.addNode(nodeInfo, testEditNodeInteraction, createPropertyEditorUIInteraction);
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        // The create interaction is kept in the holder so callers can change its answers before
        // completing.
        return new AddNodeInfoHolder<PropertiesCoreNodeEditor>(propertiesEditor, testEditorUI, createPropertyEditorUIInteraction);
    }

    // Wraps a single graphic name. Null means no graphic. Otherwise the graphic is not marked for
    // download and phantom views are not allowed, so the view must already exist.
    public CoreEquipmentNode addBACnetEquipment(CoreNode parent, String displayName, String referenceName, String definition, int objectInstance, String graphicName, String notations, boolean isPhantom)
    {
        ViewInfoSettings viewInfoSettings = null;
        if (graphicName!=null)
        {
            viewInfoSettings = new ViewInfoSettings(graphicName, false, false);
        }
        // When graphicName was null, the varargs array holds one null element. setViewInfoSettings
        // passes it to addGraphic, which skips it.
        return addBACnetEquipment(parent, displayName, referenceName, definition, objectInstance, notations, isPhantom, viewInfoSettings);
    }

    // Fills the BACnet equipment editor and completes it. It returns null when editing is refused
    // and throws when no node results. It also checks the new node is parent's child and that its
    // phantom state equals isPhantom, the answer given to the phantom-creation question.
    public CoreEquipmentNode addBACnetEquipment(CoreNode parent, String displayName, String referenceName, String definition, int objectInstance, String notations, boolean isPhantom, ViewInfoSettings...viewInfoSettings)
    {
        AddNodeInfoHolder addNodeInfo = beginAddingBACnetEquipment(parent, NodeInfo.EquipmentBACnet, isPhantom);
        EquipmentBACnetPropertiesEditor propertiesEditor = (EquipmentBACnetPropertiesEditor) addNodeInfo.propertiesEditor;
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getNotationsField().setValue(notations);
        setViewInfoSettings(propertiesEditor.getGraphicsField(), viewInfoSettings);

        // The control program is set after the names and graphics and before the object instance,
        // and it is passed as plain text.
        propertiesEditor.getControlProgramField().setValue(definition);
        propertiesEditor.getObjectInstanceField().setValue(objectInstance);
        if (!attemptToCompleteEditing(addNodeInfo.testEditorUI))
            return null;

        CoreEquipmentNode coreEquipmentNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (coreEquipmentNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, coreEquipmentNode);

        // The phantom state follows the control program interaction's answer, so a mismatch means
        // the editor did not use that answer.
        if (isPhantom!=coreEquipmentNode.isPhantom())
            throw new RuntimeException("Expected "+(isPhantom ? "phantom" : "non-phantom") + " but found " + (coreEquipmentNode.isPhantom() ? "phantom" : "non-phantom"));
        return coreEquipmentNode;
    }

    // Adds CCN equipment the way the BACnet path does, never as a phantom. Bus and element go into
    // text fields, so they are converted with Integer.toString; for example bus 3 becomes "3".
    public CoreEquipmentNode addCCNEquipment(CoreNode parent, String displayName, String referenceName, String definition, int bus, int element, int objectInstance, String notations, ViewInfoSettings...viewInfoSettings)
    {
        AddNodeInfoHolder addNodeInfo = beginAddingBACnetEquipment(parent, EquipmentCCNNode.nodeInfo, false);
        EquipmentCCNPropertiesEditor propertiesEditor = (EquipmentCCNPropertiesEditor) addNodeInfo.propertiesEditor;
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getNotationsField().setValue(notations);
        setViewInfoSettings(propertiesEditor.getGraphicsField(), viewInfoSettings);

        propertiesEditor.getControlProgramField().setValue(definition);
        propertiesEditor.getObjectInstanceField().setValue(objectInstance);
        propertiesEditor.getBusNumberField().setValue(Integer.toString(bus));
        propertiesEditor.getElementNumberField().setValue(Integer.toString(element));

        if (!attemptToCompleteEditing(addNodeInfo.testEditorUI))
            return null;

        CoreEquipmentNode coreEquipmentNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (coreEquipmentNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, coreEquipmentNode);
        return coreEquipmentNode;
    }

    // Adds each setting's graphic in array order. A null array does nothing, and null elements are
    // skipped inside addGraphic.
    private void setViewInfoSettings(GraphicsField graphicsField, ViewInfoSettings...viewInfoSettings)
    {
        if (viewInfoSettings==null)
            return;
        for (int i = 0; i < viewInfoSettings.length; i++)
        {
            ViewInfoSettings viewInfoSetting = viewInfoSettings[i];
            addGraphic(graphicsField, viewInfoSetting);
        }
    }

    // Plain holder read by addGraphic. graphicName picks the view, isDownloaded becomes its
    // download mark, and allowPhantomViews allows adding a phantom when no such view exists.
    public static class ViewInfoSettings
    {
        public String graphicName;
        public boolean isDownloaded;
        public boolean allowPhantomViews;

        public ViewInfoSettings(String graphicName, boolean downloaded, boolean allowPhantomViews)
        {
            this.graphicName = graphicName;
            isDownloaded = downloaded;
            this.allowPhantomViews = allowPhantomViews;
        }
    }

    // Tries to finish an open editor. A null UI counts as failure. When editingComplete(true) is
    // refused, the field errors are collected first, then the editor is cancelled with
    // editingComplete(false) and the errors are printed. Callers see only false.
    public boolean attemptToCompleteEditing(TestPropertiesEditorUI testEditorUI)
    {
        if (testEditorUI==null)
            return false;
        if (testEditorUI.editingComplete(true))
            return true;

        String errors = PropertiesEditorUtility.dumpErrors(testEditorUI.getPropertiesEditor().getEditorFields());
        testEditorUI.editingComplete(false);
        System.out.println("Failed to complete editing:\n" + errors);
        return false;
    }

    // Same steps as the UI overload, but works on the editor directly and does not accept null.
    public boolean attemptToCompleteEditing(CancelablePropertiesEditor editor)
    {

        if (editor.editingComplete(true))
            return true;

        String errors = PropertiesEditorUtility.dumpErrors(editor.getEditorFields());
        editor.editingComplete(false);
        System.out.println("Failed to complete editing:\n" + errors);
        return false;
    }

    // Fixed answers for control program prompts. It throws on any displayed error, confirms
    // phantom creation per the flag, always returns the chosen change option, and supplies no
    // merge rules.
    public static class TestSetControlProgramInteraction implements ChangeDefinitionEditor.SetControlProgramInteraction
    {
        private boolean createPhantomEquipment = false;
        private ChangeOption changeOption = ChangeOption.This;

        public TestSetControlProgramInteraction(boolean createPhantomEquipment, ChangeOption changeOption)
        {
            this.createPhantomEquipment = createPhantomEquipment;
            this.changeOption = changeOption;
        }

        public void displayError(String message) {throw new RuntimeException(message);}
        public boolean confirmTheCreationOfPhantomEquipment(String controlProgram) {return createPhantomEquipment;}
        public ChangeOption promptForControlProgramChangeOptions(String newControlProgram, String oldControlProgram, boolean isDriver, CoreEquipmentNode myEquipment, java.util.List<CoreEquipmentNode> otherEquipment) {return changeOption;}
        public AttributeMergeRule getControlProgramMergeRules(CoreEquipmentNode node) {return null;}
    }

    // Maps a node from any session onto its counterpart in the main database session. A missing
    // counterpart becomes a RuntimeException instead of a checked exception.
    public CoreNode getCorrespondingCoreNode(CoreNode node)
    {
        CoreNode targetNode;
        try
        {
            targetNode = getDatabaseManager().getSession().getCorrespondingCoreNode(node);
        }
        catch (CoreNotFoundException e)
        {
            throw new RuntimeException("failed to find node in main database session session");
        }
        return targetNode;
    }

    // Checks the names, graphic and notations, then the exact node type, then the definition name
    // reported by ControlProgramService, and finally the phantom flag, throwing at the first
    // mismatch.
    public void verifyEquipment(CoreEquipmentNode equipmentNode, short expectedNodeType, String expectedDisplayName, String expectedReferenceName, String expectedDefinition, String expectedGraphics, String expectedNotations, boolean expectedPhantom)
    {
        verifyDisplayName(equipmentNode, expectedDisplayName);
        verifyReferenceName(equipmentNode, expectedReferenceName);
        verifyGraphics(equipmentNode, expectedGraphics);
        verifyNotations(equipmentNode, expectedNotations);

        if (equipmentNode.getNodeType() != expectedNodeType)
            throw new RuntimeException("Expected node type " + NodeType.toString(expectedNodeType) + " but found " + NodeType.toString(equipmentNode.getNodeType()));

        String definitionDisplayName = ControlProgramService.getCurrentDefinitionName(equipmentNode);
        if (!expectedDefinition.equals(definitionDisplayName))
            throw new RuntimeException("Expected definition '" + expectedDefinition + "' but found '" + definitionDisplayName + "'");

        if (expectedPhantom != equipmentNode.isPhantom())
            throw new RuntimeException("Expected " + (expectedPhantom ? "phantom" : "non-phantom") + " but found " + (equipmentNode.isPhantom() ? "phantom" : "non-phantom"));
    }

    // Copies a file from the test resource tree into a subdirectory of the open system and returns
    // the copy. For example, ("views/a.txt", "graphics") copies <resources>/views/a.txt to
    // <system>/graphics/a.txt. Only the source's file name is kept at the destination, and the
    // directories are created as needed.
    public File copyResourceFile(String filePathFromResourcesRoot, String systemSubDirectory)
    {
        File currentDatabaseDirectory = getCurrentDatabaseDirectory();
        // Guards against having no system loaded, because the destination is built from the loaded
        // system's directory.
        if (currentDatabaseDirectory==null)
            throw new RuntimeException("Attempting to copy a resource to a system directory when no system is open. Open a system first.");

        File sourceFile = new File(getResourcesFileRootDirectory(), filePathFromResourcesRoot);
        File destinationDirectory = new File(currentDatabaseDirectory, systemSubDirectory);
        File destinationFile = new  File(destinationDirectory, sourceFile.getName());

        if (!sourceFile.exists())
            throw new RuntimeException("Source file doesn't exist: " + sourceFile.getAbsolutePath());

        destinationDirectory.mkdirs();
        try
        {
            // The two boolean flags are passed to CJFileUtils as given. Any IOException becomes a
            // RuntimeException that names both paths.
            CJFileUtils.fileCopy(sourceFile, destinationFile,true,false);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to copy file '" + sourceFile.getAbsolutePath() + "' to\n'" + destinationFile.getAbsolutePath() + "'");
        }
        // The destination is checked again because a copy that raises no exception is not taken as
        // proof the file was written.
        if (!destinationFile.exists())
            throw new RuntimeException("Failed to copy file '" + sourceFile.getAbsolutePath() + "' to\n'" + destinationFile.getAbsolutePath() + "'");
        return destinationFile;
    }


    public void deleteNode(CoreNode coreNodeToDelete)
    {
        List<CoreNode> coreNodesToDelete = new ArrayList<CoreNode>();
        coreNodesToDelete.add(coreNodeToDelete);
        deleteNodes(coreNodesToDelete);
    }

    // Deletes nodes through DeleteNodeService with the shared modification interaction. The tree
    // view lord is told about deleted nodes and about parents whose points were removed, so its
    // views stay in step with the data.
    public void deleteNodes(List<CoreNode> coreNodesToDelete)
    {
        DeleteNodeService.deleteNodes(foundation, getUserSession(), coreNodesToDelete, verifyModificationInteraction, new DeleteNodeService.DeleteInteraction()
        {
            public void aboutToDeleteNode(CoreNode node) {}
            public void aboutToDeletePoints() {}
            public void nodesDeleted(List<CoreNode> nodes) {treeViewLord.nodesDeleted(nodes);}
            public void pointsDeletedFromNodes(List<CoreNode> parents) {treeViewLord.updateNodes(parents);}
        });
    }

    // Varargs form that wraps the nodes in a fixed-size list view.
    public void deleteNodes(CoreNode...coreNodes)
    {
        deleteNodes(Arrays.asList(coreNodes));
    }

    // Deletes one node and checks the complete set of nodes the service reports deleted. Each
    // reported node is mapped into the main session, must still be in the remaining expected list,
    // and is then removed from it. Anything left over at the end also fails. For example, expected
    // [A, B] with only A reported throws "not deleted" for B.
    public void deleteNodeTestAffectedNodes(CoreNode coreNodeToDelete, List<CoreNode> expectedNodesToDeleteSource)
    {
        // Nodes in category 64 are rejected before anything is deleted.
        if (coreNodeToDelete.isInCategory(64))
            throw new RuntimeException("This function doesn't work with points!");

        // A copy is made because matches are removed from it. The caller's list stays unchanged.
        final List<CoreNode> expectedNodesToDelete = new ArrayList<CoreNode>(expectedNodesToDeleteSource);
        List<CoreNode> coreNodesToDelete = new ArrayList<CoreNode>();
        coreNodesToDelete.add(coreNodeToDelete);

        // Unlike deleteNodes, this callback does not notify the tree view lord.
        DeleteNodeService.deleteNodes(foundation, getUserSession(), coreNodesToDelete, verifyModificationInteraction, new DeleteNodeService.DeleteInteraction()
        {
            public void aboutToDeleteNode(CoreNode node){}
            public void aboutToDeletePoints() {}
            public void pointsDeletedFromNodes(List<CoreNode> parents) {}

            public void nodesDeleted(List<CoreNode> nodes)
            {
                for (Iterator<CoreNode> coreNodeIterator = nodes.iterator(); coreNodeIterator.hasNext();)
                {
                    CoreNode deletedNodeOriginal = coreNodeIterator.next();
                    CoreNode deletedNode = getCorrespondingCoreNode(deletedNodeOriginal);
                    if (!expectedNodesToDelete.contains(deletedNode))
                    {
                        throw new RuntimeException("Unexpectedly deleted '" + deletedNode + "'. Expected:\n" + dumpCoreNodePaths(expectedNodesToDelete));
                    }
                    // Removing the match means that reporting the same node twice fails the second
                    // time.
                    expectedNodesToDelete.remove(deletedNode);
                }
            }
        });
        if (!expectedNodesToDelete.isEmpty())
            throw new RuntimeException("Expected nodes were not deleted:\n" + dumpCoreNodePaths(expectedNodesToDelete));
    }

    // A single switch answers both of the run mode's questions: whether to accept the change
    // warning and whether to enter writable mode. Both start false. The one-argument overload of
    // enterWritableMode changes the switch; the no-argument one reads it.
    private class TestVerifyModificationInteraction implements RunMode.VerifyModificationInteraction
    {
        private boolean enterWritableMode = false;

        public boolean warnUserOfChange(RunMode.WritableOptions writableOptions)
        {
            return enterWritableMode;
        }

        public boolean enterWritableMode()
        {
            return enterWritableMode;
        }

        public void enterWritableMode(boolean enterWritableMode)
        {
            this.enterWritableMode = enterWritableMode;
        }
    }

    // Callback that addPhantomPoint runs on the new point's editor after it opens and before
    // editing is completed, so a test can fill the point's fields.
    public interface PhantomPointInteraction
    {
        void editPhantomPoint(PropertiesCoreNodeEditor propertiesEditor);
    }

    // The child is first mapped into parent's session and then looked up among parent's children.
    // A child with no counterpart there fails with a hint that it may not have been saved.
    public void verifyChildNodeIsPresent(CoreNode parentNode, CoreNode expectedChildNode)
    {
        if (expectedChildNode==null)
            throw new RuntimeException("Expected a child of '" + parentNode + "' but the child is null.");

        try
        {
            expectedChildNode = parentNode.getSession().getCorrespondingCoreNode(expectedChildNode);
        }
        catch (CoreNotFoundException e)
        {
            throw new RuntimeException("When getting corresponding node, expected '" + expectedChildNode + "' to be a child of '" + parentNode + "' but didn't find it. This might mean it wasn't saved yet.");
        }

        final List<CoreNode> children = parentNode.getChildren();
        if (!children.contains(expectedChildNode))
            throw new RuntimeException("Expected '" + expectedChildNode + "' to be a child of '" + parentNode + "' but didn't find it.");
    }


    // The child must still exist in parent's session, so a deleted node cannot be checked with
    // this overload. Use the reference-name overload for that.
    public void verifyChildNodeIsNotPresent(CoreNode parentNode, CoreNode expectedChildNode)
    {
        if (expectedChildNode==null)
            throw new RuntimeException("Checking for a child of '" + parentNode + "' but the child is null. You need to handle the case separately as your test probably isn't setup properly.");

        try
        {
            expectedChildNode = parentNode.getSession().getCorrespondingCoreNode(expectedChildNode);
        }
        catch (CoreNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Unexpected exception");
        }

        final List<CoreNode> children = parentNode.getChildren();
        if (children.contains(expectedChildNode))
            throw new RuntimeException("Did NOT expected '" + expectedChildNode + "' to be a child of '" + parentNode + "' but it is.");
    }

    // Success here means getChild threw CoreNotFoundException. Finding the child turns into the
    // RuntimeException below, and that is not caught by the catch.
    public void verifyChildNodeIsNotPresent(CoreNode parentNode, String expectedChildReferenceName)
    {
        try
        {
            parentNode.getChild(expectedChildReferenceName);
            throw new RuntimeException("Erronously found child node '" + expectedChildReferenceName + "' of " + parentNode.getPath());
        }
        catch (CoreNotFoundException e)
        {
            // We're supposed to reach this point since we didn't expect to find this child node.
            return;
        }
    }

    // Adds a point to equipment through AddNodeTask.addPoint. The point type is picked by its
    // definition text, the callback fills the fields, and editing is completed. It returns null
    // when completion is refused. It returns the child found under equipmentParent by the new
    // point's reference name, so the result belongs to the parent's session.
    public CoreNode addPhantomPoint(final CoreEquipmentNode equipmentParent, String pointDefinition, PhantomPointInteraction phantomPointInteraction)
    {
        selectNodeInTree(equipmentParent);
        TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction = new TestCreatePropertyEditorUIInteraction();
        // The control program interaction here never confirms phantom equipment and always chooses
        // change option This.
        TestSetControlProgramInteraction testSetControlProgramInteraction = new TestSetControlProgramInteraction(false, ChangeDefinitionEditor.SetControlProgramInteraction.ChangeOption.This);
        createPropertyEditorUIInteraction.setSetControlProgramInteraction(testSetControlProgramInteraction);
        TestAddPointNodeInteraction editNodeInteraction = new TestAddPointNodeInteraction(pointDefinition);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        PropertiesCoreNodeEditor propertiesEditor = addTask.addPoint(editNodeInteraction, createPropertyEditorUIInteraction);
        TestPropertiesEditorUI testEditorUI = editNodeInteraction.getPropertiesEditorUI();
        phantomPointInteraction.editPhantomPoint(propertiesEditor);

        if (!attemptToCompleteEditing(testEditorUI))
            return null;
        CoreNode newPoint = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (newPoint==null)
            throw new RuntimeException("Failed to add phantom point to definition");
        try
        {
            CoreNode returnedNode = equipmentParent.getChild(newPoint.getReferenceName());
            return returnedNode;
        }
        catch (CoreNotFoundException e)
        {
            throw new RuntimeException("Expected '" + newPoint.getReferenceName() + "' to be a child of '" + equipmentParent + "' but didn't find it.");
        }
    }

    // Edit interaction that also answers the point-type prompt. Because it extends
    // TestEditNodeInteraction, it still captures the editor UI that addPhantomPoint completes.
    private class TestAddPointNodeInteraction extends TestEditNodeInteraction implements AddNodeTask.AddPointNodeInteraction
    {
        private String pointDefinition;

        private TestAddPointNodeInteraction(String pointDefinition)
        {
            this.pointDefinition = pointDefinition;
        }

        public AddNodeService.PointInfo promptForAPointTypeToAdd(List<AddNodeService.PointInfo> availablePoints)
        {
            return getPointInfo(pointDefinition, availablePoints);
        }

        /**
         * Returns the first offered point whose definition equals the wanted one, or null when
         * none does. What a null choice does is left to AddNodeTask.
         */
        private AddNodeService.PointInfo getPointInfo(String pointDefinition, List<AddNodeService.PointInfo> availablePoints)
        {
            for (Iterator<AddNodeService.PointInfo> iterator = availablePoints.iterator(); iterator.hasNext();)
            {
                AddNodeService.PointInfo pointInfo = iterator.next();
                if (pointInfo.getDefinition().equals(pointDefinition))
                {
                    return pointInfo;
                }
            }
            return null;
        }
    }

    // Checks the display name exactly. A null expected reference name skips the reference-name
    // check. The definition is then compared as described below.
    public void verifyPoint(CoreNode pointNode, String expectedDefinition, String expectedDisplayName, String expectedReferenceName)
    {
        if (!expectedDisplayName.equals(pointNode.getDisplayName()))
            throw new RuntimeException("Expected display name '" + expectedDisplayName + "' but found '" + pointNode.getDisplayName() + "'");

        if (expectedReferenceName!=null && !expectedReferenceName.equals(pointNode.getReferenceName()))
            throw new RuntimeException("Expected reference name '" + expectedReferenceName + "' but found '" + pointNode.getReferenceName() + "'");

        String definitionName;
        try
        {
            // The definition name is the reference name of the grandparent of the node held in the
            // point's DEFINITION attribute.
            definitionName = pointNode.getCoreNodeAttribute(CoreNode.DEFINITION).getParent().getParent().getReferenceName();
        }
        catch (CoreNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Unexpected exception while determining point definition");
        }
        if (!expectedDefinition.equals(definitionName))
            throw new RuntimeException("Expected definition '"+expectedDefinition+"' but found '"+definitionName+"'");
    }

    public File getResourcesFileRootDirectory()
    {
        // The "sitebuilder" test directory. copyResourceFile resolves its source paths against it.
        return DirectoryLocator.getTestDirectory("sitebuilder");
    }

    // Derived only from the loaded database's name. Null or empty means no system is loaded, and
    // the result is null.
    public File getCurrentDatabaseDirectory()
    {
        String name = getDatabaseManager().getDatabaseName();
        if (name == null || "".equals(name))
            return null;    // no database open.
        File file = DatabaseProperties.getSystemRootDir(name);
        return file;
    }

    public CoreSiteNode addSite(CoreNode parent, String displayName, String referenceName, int siteNumber, String notations)
    {
        // Same as the full overload, without an observer.
        return addSite(parent, displayName, referenceName, siteNumber, notations, null);
    }

    // Selects parent and opens a site editor without filling it, returning the editor, its
    // captured UI and the create interaction.
    public AddNodeInfoHolder<SitePropertiesEditor> beginAddingSite(CoreNode parent)
    {
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        selectNodeInTree(parent);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction = new TestCreatePropertyEditorUIInteraction();
        SitePropertiesEditor propertiesEditor = (SitePropertiesEditor) addTask.addNode(SiteNode.nodeInfo, testEditNodeInteraction, createPropertyEditorUIInteraction);
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        return new AddNodeInfoHolder<SitePropertiesEditor>(propertiesEditor, testEditorUI, createPropertyEditorUIInteraction);
    }

    // Fills and completes a site editor. The optional observer is registered before any field is
    // set. It returns null when editing is refused and throws when no node results. The result is
    // the site's counterpart in parent's session, not the node the editor returned.
    public CoreSiteNode addSite(CoreNode parent, String displayName, String referenceName, int siteNumber, String notations, PropertiesCoreNodeEditor.PropertiesCoreNodeEditorObserver propertiesCoreNodeEditorObserver)
    {
        AddNodeInfoHolder<SitePropertiesEditor> addNodeInfo = beginAddingSite(parent);
        SitePropertiesEditor propertiesEditor = addNodeInfo.propertiesEditor;
        if (propertiesCoreNodeEditorObserver!=null)
            propertiesEditor.addPropertiesCoreNodeEditorObserver(propertiesCoreNodeEditorObserver);
        TestPropertiesEditorUI testEditorUI = addNodeInfo.testEditorUI;
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getNotationsField().setValue(notations);
        propertiesEditor.getSiteNumberField().setValue(siteNumber);

        if (!attemptToCompleteEditing(testEditorUI))
            return null;

        CoreSiteNode newlyCreatedNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (newlyCreatedNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, newlyCreatedNode);
        try
        {
            // Mapping through the parent's session keeps the returned node in the same session as
            // parent, which the later verify helpers compare against.
            return (CoreSiteNode) parent.getSession().getCorrespondingCoreNode(newlyCreatedNode);
        }
        catch (CoreNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException("nope");
        }
    }

    // Checks the names, notations, peer-caching state and site number. With caching expected on,
    // the group cache must not be None, a device must be returned, and its path must equal the
    // expected path exactly. With caching expected off, the cache must be None.
    public void verifySite(CoreSiteNode siteNode, String expectedDisplayName, String expectedReferenceName, String expectedNotations, int expectedSiteNumber, boolean expectedPeerCachingUsage, String expectedPeerCachingDevicePath)
    {
        verifyDisplayName(siteNode, expectedDisplayName);
        verifyReferenceName(siteNode, expectedReferenceName);
        verifyNotations(siteNode, expectedNotations);

        if (expectedPeerCachingUsage)
        {
            if (siteNode.isGroupCacheSetToNone())
                throw new RuntimeException("Expected peer caching to be ON, but it's OFF.");
            CoreBACnetHWDevice device = siteNode.getGroupCacheNode();
            if (device==null)
                throw new RuntimeException("Expected peer caching to be ON, but found no device");
            String devicePath = device.getPath();
            if (!devicePath.equals(expectedPeerCachingDevicePath))
                throw new RuntimeException("Expected device path to be:\n" + expectedPeerCachingDevicePath + "\nbut found it at:\n" + devicePath);
        }
        else
        {
            if (!siteNode.isGroupCacheSetToNone())
                throw new RuntimeException("Expected peer caching to be OFF, but it's ON.");
        }

        final String siteNumberString = siteNode.getAttribute(CoreNodeConstants.SITE_NUMBER);
        // The site number is stored as text. A non-numeric value makes parseInt throw
        // NumberFormatException instead of a mismatch message.
        int siteNumberAsInt = Integer.parseInt(siteNumberString);
        if (siteNumberAsInt!=expectedSiteNumber)
            throw new RuntimeException("Expected site number " + expectedSiteNumber + " but found " + siteNumberAsInt);
    }

    // Adds a BACnet network and then checks every value just entered through verifyNetworkBACnet,
    // so a field the editor changed or dropped fails at once.
    public CoreBACnetNetwork addBACnetNetwork(CoreNode parent, String displayName, String referenceName, int networkNumber, MediaType mediaType, String notations)
    {
        AddNodeInfoHolder<NetworkBACnetPropertiesEditor> addNodeInfo = beginAddingBACnetNetwork(parent);
        NetworkBACnetPropertiesEditor propertiesEditor = addNodeInfo.propertiesEditor;
        TestPropertiesEditorUI testEditorUI = addNodeInfo.testEditorUI;
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getNotationsField().setValue(notations);
        // The media type is set through its internal value, the enum constant's toString, rather
        // than its display text.
        propertiesEditor.getMediaTypeEditorField().setValueFromInternalValue(mediaType.toString());
        propertiesEditor.getNetworkNumberEditorField().setValue(networkNumber);

        if (!attemptToCompleteEditing(testEditorUI))
            return null;

        CoreBACnetNetwork newlyCreatedNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (newlyCreatedNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, newlyCreatedNode);
        verifyNetworkBACnet(newlyCreatedNode, displayName, referenceName, networkNumber, mediaType, notations);
        return newlyCreatedNode;
    }

    // Selects parent and opens a BACnet network editor without filling it.
    public AddNodeInfoHolder<NetworkBACnetPropertiesEditor> beginAddingBACnetNetwork(CoreNode parent)
    {
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        selectNodeInTree(parent);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction = new TestCreatePropertyEditorUIInteraction();
        NetworkBACnetPropertiesEditor propertiesEditor = (NetworkBACnetPropertiesEditor) addTask.addNode(NetworkBACnetNode.nodeInfo, testEditNodeInteraction, createPropertyEditorUIInteraction);
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        return new AddNodeInfoHolder<NetworkBACnetPropertiesEditor>(propertiesEditor, testEditorUI, createPropertyEditorUIInteraction);
    }

    // Compares the network number as an int and the media type with equals, after the common name
    // and notation checks.
    public void verifyNetworkBACnet(CoreBACnetNetwork node, String expectedDisplayName, String expectedReferenceName, int expectedNetworkNumber, MediaType expectedMediaType, String expectedNotations)
    {
        verifyDisplayName(node, expectedDisplayName);
        verifyReferenceName(node, expectedReferenceName);
        verifyNotations(node, expectedNotations);
        int networkNumber = node.getNetworkNumber();
        if (networkNumber!=expectedNetworkNumber)
            throw new RuntimeException("Expected network number: " + expectedNetworkNumber + " but found " + networkNumber);
        if (!expectedMediaType.equals(node.getMediaType()))
            throw new RuntimeException("Expected media type '" + expectedMediaType + "' but found '" + node.getMediaType() + "'");
    }

    // Adds a CMnet network with only names and notations, then checks it is a child of parent.
    public CoreCMnetNetwork addCMnetNewtork(CoreNode parent, String displayName, String referenceName, String notations)
    {
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        selectNodeInTree(parent);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        NetworkCMnetPropertiesEditor propertiesEditor = (NetworkCMnetPropertiesEditor) addTask.addNode(NodeInfo.NetworkCMnet, testEditNodeInteraction, new TestCreatePropertyEditorUIInteraction());
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getNotationsField().setValue(notations);
        if (!attemptToCompleteEditing(testEditorUI))
            return null;

        CoreCMnetNetwork newlyCreatedNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (newlyCreatedNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, newlyCreatedNode);
        return newlyCreatedNode;
    }

    public void verifyCMnetNewtork(CoreCMnetNetwork node, String expectedDisplayName, String expectedReferenceName, String expectedNotations)
    {
        verifyDisplayName(node, expectedDisplayName);
        verifyReferenceName(node, expectedReferenceName);
        verifyNotations(node, expectedNotations);
    }


    // Adds a CMnet gateway. The device-type prompt is given the driver file
    // <system>/drivers/<definitionFileName>.driver, so the file must already be in the open
    // system; for example, "gw" gives drivers/gw.driver. execVersion fills the device type field.
    // On refused editing, the editor's errors are printed and null is returned.
    public CoreCMnetHWDevice addCMnetGateway( CoreCMnetNetwork parent, String displayName, String referenceName, String execVersion, String definitionFileName, int address, boolean useDefaultIP, int deviceInstance, String screenFile, String notations)
    {
        selectNodeInTree(parent);
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction = new TestCreatePropertyEditorUIInteraction();
        File deviceDefinitionFile = new File(getCurrentDatabaseDirectory(), "drivers" + File.separator + definitionFileName + ".driver");
        createPropertyEditorUIInteraction.setDeviceTypePromptFile(deviceDefinitionFile);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        DeviceRouterCMnetPropertiesEditor propertiesEditor = (DeviceRouterCMnetPropertiesEditor) addTask.addNode(NodeInfo.DeviceRouterCMnet, testEditNodeInteraction, createPropertyEditorUIInteraction);
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDeviceAddressField().setValue(address);
        propertiesEditor.getUseDefaultIPField().setValue(useDefaultIP);
        propertiesEditor.getDeviceInstanceField().setValue(deviceInstance);
        propertiesEditor.getDeviceTypeField().setValue(execVersion);
        propertiesEditor.getScreenFileField().setValue(screenFile);
        propertiesEditor.getNotationsField().setValue(notations);

        if (!attemptToCompleteEditing(testEditorUI))
        {
            System.out.println("Errors exist. Node not added.\n" + propertiesEditor.dumpErrors());
            return null;
        }

        CoreCMnetHWDevice newlyCreatedNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (newlyCreatedNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, newlyCreatedNode);
        return newlyCreatedNode;
    }

    // The address is checked as its decimal text through the MAC address attribute; for example, 5
    // must be stored as "5". expectedExecVersion is compared with the device's own definition, and
    // expectedDefinition with the definition of its driver child.
    public void verifyGatewayCMnet( CoreCMnetHWDevice node, String expectedDisplayName, String expectedReferenceName, String expectedExecVersion, String expectedDefinition, int expectedAddress, boolean expectedUseDefaultIP, int expectedDeviceInstance, String expectedScreenFile , String expectedNotations )
    {
        verifyDisplayName(node, expectedDisplayName);
        verifyReferenceName(node, expectedReferenceName);
        verifyNotations(node, expectedNotations);
        verifyMACAddress(node, Integer.toString(expectedAddress));
        verifyCMnetUseDefaultIP(node, expectedUseDefaultIP);
        verifyDeviceInstance(node, expectedDeviceInstance);
        verifyDefinition(node, expectedExecVersion);
        verifyCMnetDefinition(node, expectedDefinition);
        verifyScreenFile(node, expectedScreenFile);
    }

    // Evaluates the path "driver/device/use_default_ip" relative to the device and reads that
    // node's VALUE as a boolean. A path that cannot be evaluated becomes a RuntimeException.
    private void verifyCMnetUseDefaultIP(CoreCMnetHWDevice node, boolean expectedUseDefaultIP)
    {
        CoreNode useDefaultIPNode = null;
        try
        {
            useDefaultIPNode = node.evalToNode("driver/device/use_default_ip");
        }
        catch (CoreExpressionException e)
        {
            throw new RuntimeException("Failed to locate use_default_ip node.");
        }
        boolean useDefaultIP = useDefaultIPNode.getBooleanAttribute(CoreNodeConstants.VALUE);
        if (expectedUseDefaultIP!=useDefaultIP)
            throw new RuntimeException("For 'use default IP', expected " + expectedUseDefaultIP + " but found " + useDefaultIP);
    }

    // The definition here is the REFERENCE_NAME of the node held in the DEFINITION attribute of
    // the device's driver child. The comparison treats nulls as equal only to each other.
    private void verifyCMnetDefinition(CoreHWDevice node, String expectedDefinition)
    {
        String actualDefinition = null;
        try
        {
            CoreNode driverNode = node.getChild(RefName.DRIVER);
            CoreNode driverDefinitionNode = driverNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            actualDefinition = driverDefinitionNode.getAttribute(CoreNode.REFERENCE_NAME);
        }
        catch (CoreNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Unexpected exception!");
        }

        if (!areEqual(actualDefinition, expectedDefinition))
        {
            throw new RuntimeException("Expected '" + expectedDefinition + "' but found '" + actualDefinition + "'");
        }
    }

    // Same steps as addCMnetGateway, except there is no default-IP field and the node type is a
    // CMnet device.
    public CoreCMnetHWDevice addCMnetDevice(CoreCMnetNetwork parent, String displayName, String referenceName, String execVersion, String definitionFileName, int address, int deviceInstance, String screenFile, String notations)
    {
        selectNodeInTree(parent);
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction = new TestCreatePropertyEditorUIInteraction();
        File deviceDefinitionFile = new File(getCurrentDatabaseDirectory(), "drivers" + File.separator + definitionFileName + ".driver");
        createPropertyEditorUIInteraction.setDeviceTypePromptFile(deviceDefinitionFile);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        DeviceCMnetPropertiesEditor propertiesEditor = (DeviceCMnetPropertiesEditor) addTask.addNode(NodeInfo.DeviceCMnet, testEditNodeInteraction, createPropertyEditorUIInteraction);
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDeviceAddressField().setValue(address);
        propertiesEditor.getDeviceInstanceField().setValue(deviceInstance);
        propertiesEditor.getDeviceTypeField().setValue(execVersion);
        propertiesEditor.getScreenFileField().setValue(screenFile);
        propertiesEditor.getNotationsField().setValue(notations);

        if (!attemptToCompleteEditing(testEditorUI))
        {
            System.out.println("Errors exist. Node not added.\n" + propertiesEditor.dumpErrors());
            return null;
        }

        CoreCMnetHWDevice newlyCreatedNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (newlyCreatedNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, newlyCreatedNode);
        return newlyCreatedNode;
    }

    // Same checks as verifyGatewayCMnet, without the default-IP check.
    public void verifyDeviceCMnet( CoreCMnetHWDevice node, String expectedDisplayName, String expectedReferenceName, String expectedExecVersion, String expectedDefinition, int expectedAddress, int expectedDeviceInstance, String expectedScreenFile, String expectedNotations )
    {
        verifyDisplayName(node, expectedDisplayName);
        verifyReferenceName(node, expectedReferenceName);
        verifyNotations(node, expectedNotations);
        verifyMACAddress(node, Integer.toString(expectedAddress));
        verifyDeviceInstance(node, expectedDeviceInstance);
        verifyDefinition(node, expectedExecVersion);
        verifyCMnetDefinition(node, expectedDefinition);
        verifyScreenFile(node, expectedScreenFile);
    }

    // Wraps a single graphic name the same way addBACnetEquipment does. Null means none, and
    // phantom views are not allowed.
    public CoreEquipmentNode addCMnetEquipment(CoreNode parent, String displayName, String referenceName, String definition, String notations, String graphicName)
    {
        ViewInfoSettings viewInfoSettings = null;
        if (graphicName!=null)
        {
            viewInfoSettings = new ViewInfoSettings(graphicName, false, false);
        }
        return addCMnetEquipment(parent, displayName, referenceName, definition, notations, viewInfoSettings);
    }
    // Reuses beginAddingBACnetEquipment with the CMnet equipment type and no phantom, then sets
    // the names, notations, graphics and control program before completing.
    public CoreEquipmentNode addCMnetEquipment(CoreNode parent, String displayName, String referenceName, String definition, String notations, ViewInfoSettings...viewInfoSettings)
    {
        AddNodeInfoHolder addNodeInfo = beginAddingBACnetEquipment(parent, NodeInfo.EquipmentCMnet, false);
        EquipmentCMnetPropertiesEditor propertiesEditor = (EquipmentCMnetPropertiesEditor) addNodeInfo.propertiesEditor;
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getNotationsField().setValue(notations);
        setViewInfoSettings(propertiesEditor.getGraphicsField(), viewInfoSettings);
        propertiesEditor.getControlProgramField().setValue(definition);
        if (!attemptToCompleteEditing(addNodeInfo.testEditorUI))
            return null;

        CoreEquipmentNode coreEquipmentNode = (CoreEquipmentNode) propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (coreEquipmentNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, coreEquipmentNode);
        return coreEquipmentNode;
    }

    // Two nulls are equal, one null against a string is not, and anything else uses String.equals.
    public static boolean areEqual(String string1, String string2)
    {
        if (string1==null || string2==null)
            return string2==string1;
        return string1.equals(string2);
    }

    // Nodes count as equal when their dbids match, so the same stored node seen from two sessions
    // compares equal. Two nulls are also equal.
    public static boolean areEqual(CoreNode coreNode1, CoreNode coreNode2)
    {
        if (coreNode1==null || coreNode2==null)
            return coreNode1==coreNode2;
        return coreNode1.getDbid()==coreNode2.getDbid();
    }

    // Returns the node's counterpart in the given tree type. If it is missing, it throws with the
    // tree's name.
    public static CoreNode findInTree(CoreNode coreNode, int treeType)
    {
        try
        {
            return coreNode.findInTree(treeType);
        }
        catch (CoreNotFoundException e)
        {
            throw new RuntimeException("Failed to find node in '" + TreeType.toString(treeType) + "' tree");
        }
    }

    // Fails whether the lookup throws or returns null. The empty catch sends the thrown case into
    // the null check below.
    public static void verifyIsInTree(CoreNode coreNode, int treeType)
    {
        CoreNode otherCoreNode = null;
        try
        {
            otherCoreNode = coreNode.findInTree(treeType);
        }
        catch (CoreNotFoundException e)
        {
            // we'll handle below.
        }
        if (otherCoreNode==null)
            throw new RuntimeException("Failed to find node in '" + TreeType.toString(treeType) + "' tree");
    }

    public CoreHWDevice addBACnetDeviceOnIPNetwork(CoreBACnetNetwork parent, String displayName, String referenceName, String defChoice, String defRefname, int dialSettingAddress, Integer deviceInstance, String screenFile, String notations)
    {
        // IP-network form: defChoice selects the device type and defRefname is what the created
        // node's definition must match. The dial setting becomes the last part of the IP address
        // in setBaseBACnetProperties.
        return addBACnetDevice(parent, displayName, referenceName, defChoice, defRefname, Boolean.TRUE, dialSettingAddress, null, null, null, deviceInstance, screenFile, notations);
    }

    public CoreHWDevice addBACnetDeviceOnArcnetNetwork(CoreBACnetNetwork parent, String displayName, String referenceName, String definition, int dialSettingAddress, Integer deviceInstance, String screenFile, String notations)
    {
        // Arcnet form: the same definition text is used both to choose the device type and to
        // verify it, and the dial setting fills the non-IP address field.
        return addBACnetDevice(parent, displayName, referenceName, definition, definition, null, dialSettingAddress, null, null, null, deviceInstance, screenFile, notations);
    }

    // Selects the network and opens a BACnet device editor without filling it.
    public AddNodeInfoHolder<DeviceBACnetPropertiesEditor> beginAddingBACnetDevice(CoreBACnetNetwork parent)
    {
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        selectNodeInTree(parent);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction = new TestCreatePropertyEditorUIInteraction();
        DeviceBACnetPropertiesEditor propertiesEditor = (DeviceBACnetPropertiesEditor) addTask.addNode(NodeInfo.DeviceBACnet, testEditNodeInteraction, createPropertyEditorUIInteraction);
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        return new AddNodeInfoHolder<DeviceBACnetPropertiesEditor>(propertiesEditor, testEditorUI, createPropertyEditorUIInteraction);
    }

    // Fills a BACnet device editor through setBaseBACnetProperties and completes it. It returns
    // null on refused editing. It then checks both names, checks the definition against defRefname
    // in lower case, and checks that parent lists the device. defRefname must not be null.
    public CoreHWDevice addBACnetDevice(CoreBACnetNetwork parent, String displayName, String referenceName, String deviceChoice, String defRefname, Boolean useDefaultAddress, Integer dialSettingAddress, String fullIPAddress, String subnetMask, String defaultGatewayIPAddress, Integer deviceInstance, String screenFile, String notations)
    {
        AddNodeInfoHolder<DeviceBACnetPropertiesEditor> addNodeInfo = beginAddingBACnetDevice(parent);
        DeviceBACnetPropertiesEditor propertiesEditor = addNodeInfo.propertiesEditor;
        setBaseBACnetProperties(propertiesEditor, displayName, referenceName, deviceChoice, useDefaultAddress, dialSettingAddress, fullIPAddress, subnetMask, defaultGatewayIPAddress, deviceInstance, screenFile, notations);

        if (!attemptToCompleteEditing(addNodeInfo.testEditorUI))
            return null;

        CoreBACnetHWDevice newlyCreatedNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (newlyCreatedNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyDisplayName(newlyCreatedNode, displayName);
        verifyReferenceName(newlyCreatedNode, referenceName);
        // Lower-casing means "ABC" passes for a stored definition "abc" but fails for "Abc".
        verifyDefinition(newlyCreatedNode, defRefname.toLowerCase());
        verifyChildNodeIsPresent(parent, newlyCreatedNode);
        return newlyCreatedNode;
    }

    // The expected definition is lower-cased before comparing, as at creation time. The address is
    // compared as text through the MAC address attribute.
    public void verifyDeviceBACnet(CoreHWDevice node, String expectedDisplayName, String expectedReferenceName, String expectedDefinition, String expectedAddress, int expectedDeviceInstance, String expectedScreenFile, String expectedNotations)
    {
        verifyDisplayName(node, expectedDisplayName);
        verifyReferenceName(node, expectedReferenceName);
        verifyNotations(node, expectedNotations);
        verifyMACAddress(node, expectedAddress);
        verifyDefinition(node, expectedDefinition.toLowerCase());
        verifyDeviceInstance(node, expectedDeviceInstance);
        verifyScreenFile(node, expectedScreenFile);
    }

    public CoreHWDevice addBACnetDeviceRouterOnIPNetwork(CoreBACnetNetwork parent, String displayName, String referenceName, String definition, int dialSettingAddress, Integer deviceInstance, String screenFile, String notations)
    {
        // Router on an IP network: dial setting and instance are set; the explicit IP, subnet and
        // gateway values are left null.
        return addBACnetDeviceRouter(parent, displayName, referenceName, definition, Boolean.TRUE, dialSettingAddress, null, null, null, deviceInstance, screenFile, notations);
    }

    public CoreHWDevice addBACnetDeviceRouterOnArcnetNetwork(CoreBACnetNetwork parent, String displayName, String referenceName, String definition, int dialSettingAddress, Integer deviceInstance, String screenFile, String notations)
    {
        return addBACnetDeviceRouter(parent, displayName, referenceName, definition, null, dialSettingAddress, null, null, null, deviceInstance, screenFile, notations);
    }

    // Returned by the begin-adding methods. It holds the open editor, the UI the edit interaction
    // captured, and the create interaction, so a test can set fields and then call
    // attemptToCompleteEditing on testEditorUI.
    public class AddNodeInfoHolder<T extends PropertiesCoreNodeEditor>
    {
        public T propertiesEditor;
        public TestPropertiesEditorUI testEditorUI;
        public TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction;

        public AddNodeInfoHolder(T propertiesEditor, TestPropertiesEditorUI testEditorUI, TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction)
        {
            this.propertiesEditor = propertiesEditor;
            this.testEditorUI = testEditorUI;
            this.createPropertyEditorUIInteraction = createPropertyEditorUIInteraction;
        }
    }

    // Callback for createEditorSimulateUI. Returning true tries to complete editing, and returning
    // false cancels it.
    public interface SimulateUIInteraction
    {
        boolean edit(PropertiesEditorUI propertiesEditorUI);
    }

    // Selects parent and opens a BACnet router editor without filling it.
    public AddNodeInfoHolder<DeviceRouterBACnetPropertiesEditor> beginAddingBACnetDeviceRouter(CoreBACnetNetwork parent)
    {
        selectNodeInTree(parent);
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        TestCreatePropertyEditorUIInteraction createPropertyEditorUIInteraction = new TestCreatePropertyEditorUIInteraction();
        DeviceRouterBACnetPropertiesEditor propertiesEditor = (DeviceRouterBACnetPropertiesEditor) addTask.addNode(NodeInfo.DeviceRouterBACnet, testEditNodeInteraction, createPropertyEditorUIInteraction);
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        return new AddNodeInfoHolder<DeviceRouterBACnetPropertiesEditor>(propertiesEditor, testEditorUI, createPropertyEditorUIInteraction);
    }

    // Same steps as addBACnetDevice, but for a router. On refused editing it prints the editor's
    // errors, and it does not re-check the names or definition after creation.
    public CoreBACnetHWDevice addBACnetDeviceRouter(CoreBACnetNetwork parent, String displayName, String referenceName, String definition, Boolean useDefaultAddress, Integer dialSettingAddress, String fullIPAddress, String subnetMask, String defaultGatewayIPAddress, Integer deviceInstance, String screenFile, String notations)
    {
        AddNodeInfoHolder<DeviceRouterBACnetPropertiesEditor> routerBACnetPropertiesEditorAddNodeInfoHolder = beginAddingBACnetDeviceRouter(parent);
        DeviceRouterBACnetPropertiesEditor propertiesEditor = routerBACnetPropertiesEditorAddNodeInfoHolder.propertiesEditor;
        setBaseBACnetProperties(propertiesEditor, displayName, referenceName, definition, useDefaultAddress, dialSettingAddress, fullIPAddress, subnetMask, defaultGatewayIPAddress, deviceInstance, screenFile, notations);
        if (!attemptToCompleteEditing(routerBACnetPropertiesEditorAddNodeInfoHolder.testEditorUI))
        {
            System.out.println("Errors exist. Node not added.\n" + propertiesEditor.dumpErrors());
            return null;
        }
        CoreBACnetHWDevice newlyCreatedNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (newlyCreatedNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, newlyCreatedNode);
        return newlyCreatedNode;
    }

    // Sets only the names, device type, dial address and instance. Every IP-related argument, the
    // screen file and the notations are passed as null.
    public void setBaseArcnetProperties(BaseDeviceBACnetPropertiesEditor propertiesEditor, String displayName, String referenceName, String definition, Integer dialSettingAddress, Integer deviceInstance)
    {
        setBaseBACnetProperties(propertiesEditor, displayName, referenceName, definition, null, dialSettingAddress, null, null, null, deviceInstance, null, null);
    }

    // Fills the common BACnet device fields. The device type must resolve to a choice, or it
    // throws. Dynamic IP is switched off where that field exists. A dial setting goes either into
    // the full IP field, as a fixed prefix with the dial number as the last octet, or into the
    // non-IP address field. Explicit IP, subnet and gateway values are applied only when not null.
    public void setBaseBACnetProperties(BaseDeviceBACnetPropertiesEditor propertiesEditor, String displayName, String referenceName, String definition, Boolean useDefaultAddress, Integer dialSettingAddress, String fullIPAddress, String subnetMask, String defaultGatewayIPAddress, Integer deviceInstance, String screenFile, String notations)
    {
        propertiesEditor.getReferenceNameField().setValue(referenceName);
        propertiesEditor.getDisplayNameField().setValue(displayName);
        propertiesEditor.getNotationsField().setValue(notations);
        propertiesEditor.getDeviceTypeField().setValue(definition);
        // A null current choice means the text did not match any offered device type, so the
        // editor would have no definition.
        if (propertiesEditor.getDeviceTypeField().getCurrentChoice()==null)
            throw new RuntimeException("Failed to set definition.");
        if (propertiesEditor.getUseDynamicIPAddressField()!=null)
        {
            propertiesEditor.getUseDynamicIPAddressField().setValue(false);
        }
        if (deviceInstance!=null)
        {
            propertiesEditor.getDeviceInstanceField().setValue(deviceInstance.intValue());
        }
        if (dialSettingAddress!=null)
        {
            // The IP field is tried first, so an editor that has both fields gets the IP form. For
            // example, dial 7 ends the address in ".7".
            if (propertiesEditor.getDeviceIPAddressFullySpecifiedField()!=null)
            {
                propertiesEditor.getDeviceIPAddressFullySpecifiedField().setValue("192.168.168." + dialSettingAddress.intValue());
            }
            else if (propertiesEditor.getDeviceNonIPAddressField()!=null)
            {
                propertiesEditor.getDeviceNonIPAddressField().setValue(dialSettingAddress.intValue());
            }
            else
                throw new RuntimeException("Problem! You've specified a 'dial setting' address but neither of these fields is available.");
        }
        // Set after the dial-derived address, so an explicit address wins when both are given. The
        // editor must have the full IP field here.
        if (fullIPAddress!=null)
        {
            propertiesEditor.getDeviceIPAddressFullySpecifiedField().setValue(fullIPAddress);
        }
        if (subnetMask!=null)
        {
            propertiesEditor.getSubnetMaskIPAddressField().setValue(subnetMask);
        }
        if (defaultGatewayIPAddress!=null)
        {
            propertiesEditor.getDefaultGatewayIPAddressField().setValue(defaultGatewayIPAddress);
        }
    }

    // Same checks as verifyDeviceBACnet, for routers.
    public void verifyDeviceRouterBACnet(CoreHWDevice node, String expectedDisplayName, String expectedReferenceName, String expectedDefinition, String expectedAddress, int expectedDeviceInstance, String expectedScreenFile, String expectedNotations)
    {
        verifyDisplayName(node, expectedDisplayName);
        verifyReferenceName(node, expectedReferenceName);
        verifyNotations(node, expectedNotations);
        verifyMACAddress(node, expectedAddress);
        verifyDefinition(node, expectedDefinition.toLowerCase());
        verifyDeviceInstance(node, expectedDeviceInstance);
        verifyScreenFile(node, expectedScreenFile);
    }

    public CoreHWDevice addBACnetDeviceHalfRouterOnIPNetwork(CoreBACnetNetwork parent, String displayName, String referenceName, String definition, int dialSettingAddress, Integer deviceInstance, String screenFile, String notations)
    {
        // Half router on an IP network, with the dial setting and instance only.
        return addBACnetDeviceHalfRouter(parent, displayName, referenceName, definition, Boolean.TRUE, dialSettingAddress, null, null, null, deviceInstance, screenFile, notations);
    }

    public CoreHWDevice addBACnetDeviceHalfRouterOnArcnetNetwork(CoreBACnetNetwork parent, String displayName, String referenceName, String definition, int dialSettingAddress, Integer deviceInstance, String screenFile, String notations)
    {
        return addBACnetDeviceHalfRouter(parent, displayName, referenceName, definition, null, dialSettingAddress, null, null, null, deviceInstance, screenFile, notations);
    }

    // Opens a half-router editor directly, without a begin-adding step, then fills it through
    // setBaseBACnetProperties and completes it. It returns null on refused editing.
    public CoreHWDevice addBACnetDeviceHalfRouter(CoreBACnetNetwork parent, String displayName, String referenceName, String definition, Boolean useDefaultAddress, Integer dialSettingAddress, String fullIPAddress, String subnetMask, String defaultGatewayIPAddress, Integer deviceInstance, String screenFile, String notations)
    {
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        selectNodeInTree(parent);
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        DeviceHalfRouterBACnetPropertiesEditor propertiesEditor = (DeviceHalfRouterBACnetPropertiesEditor) addTask.addNode(NodeInfo.DeviceHalfRouterBACnet, testEditNodeInteraction, new TestCreatePropertyEditorUIInteraction());
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        setBaseBACnetProperties(propertiesEditor, displayName, referenceName, definition, useDefaultAddress, dialSettingAddress, fullIPAddress, subnetMask, defaultGatewayIPAddress, deviceInstance, screenFile, notations);
        if (!attemptToCompleteEditing(testEditorUI))
            return null;

        CoreBACnetHWDevice newlyCreatedNode = propertiesEditor.getEditedNode(getDatabaseManager().getSession());
        if (newlyCreatedNode==null)
            throw new RuntimeException("Failed to add node '" + displayName + "'");
        verifyChildNodeIsPresent(parent, newlyCreatedNode);
        return newlyCreatedNode;
    }

    // Same checks as verifyDeviceBACnet, for half routers.
    public void verifyDeviceHalfRouterBACnet(CoreHWDevice node, String expectedDisplayName, String expectedReferenceName, String expectedDefinition, String expectedAddress, int expectedDeviceInstance, String expectedScreenFile, String expectedNotations)
    {
        verifyDisplayName(node, expectedDisplayName);
        verifyReferenceName(node, expectedReferenceName);
        verifyNotations(node, expectedNotations);
        verifyMACAddress(node, expectedAddress);
        verifyDefinition(node, expectedDefinition.toLowerCase());
        verifyDeviceInstance(node, expectedDeviceInstance);
        verifyScreenFile(node, expectedScreenFile);
    }

    // Compares the reference name of the node held in the device's DEFINITION attribute. A missing
    // attribute node becomes a RuntimeException, and nulls are compared with areEqual.
    public void verifyDefinition(CoreHWDevice node, String expectedDefinition)
    {
        CoreNode definitionNode = null;
        try
        {
            definitionNode = node.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        }
        catch (CoreNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Unexpected exception!");
        }
        String actualDefinition = definitionNode.getReferenceName();
        if (!areEqual(actualDefinition, expectedDefinition))
        {
            throw new RuntimeException("Expected '" + expectedDefinition + "' but found '" + actualDefinition + "'");
        }
    }

    private void verifyDeviceInstance(CoreHWDevice node, int expectedDeviceInstance)
    {
        // The instance is read through getDeviceNumber and compared as an int.
        int actualDeviceNumber = node.getDeviceNumber();
        if (actualDeviceNumber != expectedDeviceInstance)
        throw new RuntimeException("Expected device instance " + expectedDeviceInstance + " but found " + actualDeviceNumber);
    }

    @SuppressWarnings("unchecked")
    public <T extends PropertiesCoreNodeEditor> T createEditor(CoreNode node)
    {
        // Opens an editor on an existing node with a fresh test create interaction.
        return createEditor(node, new TestCreatePropertyEditorUIInteraction());
    }

    // Builds a properties editor on an existing node without going through the tree or a task. The
    // session manager's edit callback does nothing and its error callback throws. The result is
    // cast unchecked to T, so asking for the wrong editor type fails with ClassCastException where
    // the caller uses it. The AffectedNodes collector is not returned.
    @SuppressWarnings("unchecked")
    public <T extends PropertiesCoreNodeEditor> T createEditor(CoreNode node, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction)
    {
        EditNodePropertiesTask.EditingNodeSessionManager sessionManager = new EditNodePropertiesTask.EditingNodeSessionManager(node, new EditNodePropertiesTask.EditNodeInteraction()
                {
                    public void edit(PropertiesEditorUI propertiesEditorUI) {}
                    public void reportError(String error)
                    {
                        throw new RuntimeException("Unexpected error: " + error);
                    }
                }, siteBuilderController);
        AffectedNodes affectedNodes = new AffectedNodes();

        return (T) PropertyEditorService.createPropertiesEditor(node, node, false, sessionManager, true, createPropertyEditorInteraction, affectedNodes);
    }

    // Edits a node through EditNodePropertiesTask the way the UI does. It selects the node,
    // activates its tree view, and lets the callback act on the opened editor UI. A true result
    // tries to complete editing, whose result is not checked. A false result cancels.
    public void createEditorSimulateUI(CoreNode node, final SimulateUIInteraction interaction)
    {
        selectNodeInTree(node);
        getTreeViewLord().setActiveView(node.getTreeType());
        EditNodePropertiesTask editNodePropertiesTask = getTask(EditNodePropertiesTask.class);
        editNodePropertiesTask.editSelectedNodesProperties(new EditNodePropertiesTask.EditNodeInteraction()
        {
            public void edit(PropertiesEditorUI propertiesEditorUI)
            {
                PropertiesCoreNodeEditor coreNodeEditor = (PropertiesCoreNodeEditor) propertiesEditorUI.getEditor();
                boolean result = interaction.edit(propertiesEditorUI);
                if (result)
                    attemptToCompleteEditing(coreNodeEditor);
                else
                    coreNodeEditor.editingComplete(false);
            }
            public void reportError(String error)
            {
                throw new RuntimeException("Unexpected error: " + error);
            }
        }, new TestCreatePropertyEditorUIInteraction());
    }

    // Throws when the field currently reports any error, and includes that error's text.
    public void verifyFieldHasNoError(EditorField editorField)
    {
        if (editorField.getError()!=null)
            throw new RuntimeException("Found unexpected error: " + editorField.getError().toString());
    }

    public void verifyFieldHasError(EditorField editorField)
    {
        // With no level given, the expected error level is Fatal.
        verifyFieldHasError(editorField, ErrorLevel.Fatal);
    }

    // Requires an error on the field, and requires that error's level to equal the expected one
    // exactly.
    public void verifyFieldHasError(EditorField editorField, ErrorLevel expectedErrorLevel)
    {
        if (editorField.getError()==null)
            throw new RuntimeException("Expected an error, but found none.");
        if (editorField.getError().getErrorLevel()!=expectedErrorLevel)
            throw new RuntimeException("Expected a " + expectedErrorLevel + " error, but found " + editorField.getError().getErrorLevel());
    }

    public void verifyFieldIsDisabled(EditorField editorField)
    {
        if (editorField.isEnabled())
            throw new RuntimeException("Expected the field to be disabled, but it's enabled.");
    }

    public void verifyFieldIsEnabled(EditorField editorField)
    {
        if (!editorField.isEnabled())
            throw new RuntimeException("Expected the field to be enabled, but it's disabled.");
    }

    // Compares the toString of the current choice's value. When no choice is selected, the actual
    // value is null, which matches only a null expectation.
    public void verifyValue(EnumerationEditorField editorField, String expectedValue)
    {
        String actualValue = null;
        if (editorField.getValueOfCurrentChoice()!=null)
            actualValue = editorField.getValueOfCurrentChoice().toString();
        if (!areEqual(expectedValue, actualValue))
            throw new RuntimeException("Expected '" + expectedValue + "' but found '" + actualValue + "'");
    }

    public void verifyValue(TextEditorField editorField, String expectedValue)
    {
        // Text values are compared null-safely through areEqual.
        String actualValue = editorField.getValue();
        if (!areEqual(expectedValue, actualValue))
            throw new RuntimeException("Expected '" + expectedValue + "' but found '" + actualValue + "'");
    }
    
    public void verifyValue(BooleanEditorField editorField, boolean expectedValue)
    {
        boolean actualValue = editorField.getValue();
        if (expectedValue!=actualValue)
            throw new RuntimeException("Expected '" + expectedValue + "' but found '" + actualValue + "'");
    }

    public void verifyValue(NumberEditorField editorField, int expectedValue)
    {
        // The number field is read through getNumericValue and compared as an int.
        int actualValue = editorField.getNumericValue();
        if (expectedValue!=actualValue)
            throw new RuntimeException("Expected '" + expectedValue + "' but found '" + actualValue + "'");
    }

    @SuppressWarnings("unchecked")
    public <T extends Task> T getTask(Class<T> taskClass)
    {
        // Thin pass-through to the controller's task lord, used where a test needs a task
        // directly.
        return siteBuilderController.getTaskLord().getTask(taskClass);
    }

    // Compares by reference, not dbid, so the expected node must be the very instance the active
    // view holds.
    public void verifySingleSelectionInTree(CoreNode expectedSelectedNode)
    {
        CoreNode selectedCoreNode = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();
        if (expectedSelectedNode!=selectedCoreNode)
            throw new RuntimeException("Selection differences. Expected '" + expectedSelectedNode + "' but found '" + selectedCoreNode + "'");
    }

    // Picks the tree view that matches the node's tree type, makes it active, and then selects the
    // node. The add helpers call this first so the task works on that node.
    public void selectNodeInTree(CoreNode nodeToSelect)
    {
        TreeView treeView = siteBuilderController.getTreeViewLord().getTreeView(nodeToSelect.getTreeType());
        siteBuilderController.getTreeViewLord().setActiveView(treeView);
        treeView.setSelectedCoreNode(nodeToSelect);
    }

    // Strips the text after the last dot only when the dot is not the first character. For
    // example, "a.b.c" gives "a.b", ".hidden" stays ".hidden", and "plain" stays "plain".
    public static String getFileNameMinusExtension(String fileName)
    {
        String result = fileName;
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot >0)
            result = fileName.substring(0, indexOfDot);
        return result;
    }

    // Returns the text after the last dot, with the same rule about a leading dot. For example,
    // "a.b.c" gives "c", and "plain", ".hidden" and "a." all give "".
    public static String getFileNameExtension(String fileName)
    {
        String result = fileName;
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot >0)
            result = fileName.substring(indexOfDot+1, result.length());
        else
            result = "";
        return result;
    }

    // Extracts a system archive from the test resources' "systems" folder. A name with no
    // extension gets ".zip" added, so "plant" and "plant.zip" both open plant.zip. It returns the
    // system name from the File overload.
    public static String extractTestSystem(String zipFileName, boolean deleteExistingSystemFirst)
    {
        String extension = getFileNameExtension(zipFileName);
        if (extension==null || extension=="")
        {
            zipFileName = zipFileName+".zip";
        }
        File sourceZipFile = new File(Foundation.TEST_RESOURCES_DIRECTORY, "systems"+File.separator+ zipFileName);
        return extractTestSystem(sourceZipFile, deleteExistingSystemFirst);
    }

    // Unpacks the archive into the systems directory and returns the archive's base name as the
    // system name. Callers rely on the archive holding a directory with that name. When asked, the
    // existing system of that name is deleted first, but only if the file name has an extension.
    public static String extractTestSystem(File sourceZipFile, boolean deleteExistingSystemFirst)
    {
        if (deleteExistingSystemFirst)
        {
            String fileName = sourceZipFile.getName();
            int indexOfDot = fileName.lastIndexOf('.');
            if (indexOfDot>0)
            {
                fileName = fileName.substring(0, indexOfDot);
                File destinationDirectory = DatabaseProperties.getSystemRootDir(fileName);
                CJFileUtils.deleteDirectory(destinationDirectory);
            }
        }
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(sourceZipFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Unexpected exception!");
        }
        // The name is computed before extraction but depends only on the file name, not on what
        // the archive contains.
        final String systemName = getFileNameMinusExtension(sourceZipFile.getName());
        ZipUtils.extractAllFilesFromZip(zipFile, CJProductDirectories.getSystemsDir());
        return systemName;
    }

    public CoreDataSession getRootSession()
    {
        return CoreDataSession.getRootSession();
    }

    // Maps each node onto its counterpart in the root session through SourceTreeCoreHelper.
    public <T extends CoreNode> List<T> getCorrespondingCoreNodes(List<T> coreNodes)
    {
        return SourceTreeCoreHelper.getCorrespondingCoreNodes(getRootSession(), coreNodes);
    }

    // Switches run mode with an interaction that accepts the writable warning, unlike the
    // constructor's interaction, which refuses it.
    public void setRunMode(RunMode.Mode newRunMode)
    {
        getFoundation().getRunMode().setRunMode(newRunMode, new RunMode.SetRunModeInteraction()
        {
            public boolean warnUserWhenMakingWritable(RunMode.WritableOptions writableOptions){return true;}
            public void settingRunMode() {}
            public void completeSettingRunMode() {}
        });
    }

    // One path per node, each followed by a newline. An empty list gives an empty string.
    public String dumpCoreNodePaths(List<CoreNode> nodes)
    {
        StringBuilder builder = new StringBuilder();
        for (Iterator<CoreNode> iterator = nodes.iterator(); iterator.hasNext();)
        {
            CoreNode coreNode = iterator.next();
            builder.append(coreNode.getPath()).append('\n');
        }
        return builder.toString();
    }

    // Describes a node's site-builder children, each on one line with all its attributes.
    // Top-level children get no indent, and each deeper level adds three spaces when recursion is
    // on.
    public String dumpAllChildren(CoreNode coreNode, boolean recursively)
    {
        StringBuilder builder = new StringBuilder();
        dumpAllChildren(builder, coreNode, recursively, 0);
        return builder.toString();
    }

    private void dumpAllChildren(StringBuilder builder, CoreNode coreNode, boolean recursively, int indentionLevel)
    {
        // Walks SiteBuilderUtility's children, the ones the site builder shows, rather than
        // getChildren. This dump can therefore differ from verifyChildNodeIsPresent.
        for (Iterator<CoreNode> iterator = SiteBuilderUtility.getSiteBuilderChildren(coreNode).iterator(); iterator.hasNext();)
        {
            CoreNode child = iterator.next();
            appendIndention(builder, indentionLevel);
            builder.append(dumpAllNodeAttributes(child, true)).append('\n');
            if (recursively)
                dumpAllChildren(builder, child, recursively, indentionLevel+1);
        }
    }

    // Appends three spaces per level; level 2 gives six.
    public void appendIndention(StringBuilder builder, int indentionLevel)
    {
        for (int i = 0; i < indentionLevel; i++)
        {
            builder.append("   ");
        }
    }

    // Writes the node type followed by each stored attribute as NAME='raw', with a readable form
    // in parentheses when one exists. The attributes are sorted by DebugPropertiesEditor's order,
    // and are separated by spaces or by newlines.
    public String dumpAllNodeAttributes(CoreNode coreNode, boolean onASingleLine)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(NodeType.toString(coreNode.getNodeType())).append(' ');
        List<NodeAttribute> attributes = coreNode.getDbNodeData().getNodeAttributes();
        // The sort works on the list returned by getNodeAttributes.
        DebugPropertiesEditor.sortNodeAttributes(attributes);
        for (Iterator iterator = attributes.iterator(); iterator.hasNext();)
        {
            NodeAttribute nodeAttribute = (NodeAttribute) iterator.next();
            builder.append(nodeAttribute.toString()).append('=');
            String rawValue = coreNode.getAttribute(nodeAttribute);
            String value = generateHumanReadableValue(coreNode, nodeAttribute, rawValue);
            builder.append(value);
            if (onASingleLine)
                builder.append(' ');
            else
                builder.append('\n');
        }

        return builder.toString();
    }

    // Always quotes the raw value and adds the readable form only when it is not empty. For
    // example, raw "1" with readable "On" gives "'1' (On)", and with no readable form gives "'1'".
    private String generateHumanReadableValue(CoreNode coreNode, NodeAttribute nodeAttribute, String attributeRawValue)
    {
        String humanReadableValue = DebugAttributeField.getHumanReadableAttributeValue(coreNode, nodeAttribute, attributeRawValue);
        String value = "'" + attributeRawValue + "'";
        if (humanReadableValue!=null && !humanReadableValue.equals(""))
        {
            value += " ("+humanReadableValue+")";
        }
        return value;
    }

    // Turns any drag-and-drop error or failed assignment into a RuntimeException. The failed
    // assignments are listed in the message; the reported error text is not.
    public static class TestDragAndDropInteraction implements DragAndDropTask.DragAndDropInteraction
    {
        public void reportError(String errorMessage)
        {
            throw new RuntimeException("Unexpected error");
        }

        public void reportFailedAssignments(List<AssignmentFailure> failedAssignments)
        {
            throw new RuntimeException("Failed assignments found: " + TestFoundation.dumpList(failedAssignments));
        }
    }

    // Assigns one node to a destination through AssignEquipmentTask and returns the node's
    // counterpart in the destination's tree type. A false result from the task throws. findInTree
    // already throws when the node is not found, so the null check below only covers a null
    // return.
    public CoreNode assignEquipment(CoreNode nodeToAssign, CoreNode whereToAssignNode)
    {
        AssignEquipmentTask assignEquipmentTask = getTask(AssignEquipmentTask.class);
        List<CoreNode> nodesToAssign = new ArrayList<CoreNode>();
        nodesToAssign.add(nodeToAssign);
        boolean result = assignEquipmentTask.assignEquipment(whereToAssignNode, nodesToAssign, false, new TestDragAndDropInteraction());
        if (!result)
            throw new RuntimeException("Failed to attach nodes");

        final CoreNode referenceNode = findInTree(nodeToAssign, whereToAssignNode.getTreeType());
        if (referenceNode==null)
            throw new RuntimeException("Failed to find assigned node in destination tree.");
        return referenceNode;
    }

    public CoreNode findNode(String nodePath)
    {
        try
        {
            // The path is evaluated as an expression from the database lord's root. An expression
            // failure becomes a RuntimeException naming the path.
            return foundation.getDatabaseLord().getRoot().evalToNode(nodePath);
        }
        catch (CoreExpressionException e)
        {
            throw new RuntimeException("Failed to locate node at '" + nodePath + "'");
        }
    }

    // Resolves the paths in order into a list of the same order. The first unresolvable path
    // throws before any later one is tried.
    public List<CoreNode> findNodes(String...nodePath)
    {
        List<CoreNode> nodes = new ArrayList<CoreNode>();
        for (int i = 0; i < nodePath.length; i++)
        {
            String path = nodePath[i];
            CoreNode coreNode = findNode(path);
            nodes.add(coreNode);
        }
        return nodes;
    }

    // Expands the tree view from its root down to, but not into, the nodes that stop the recursion
    // below.
    public void expandToEquipment(TreeView treeView)
    {
        TreeViewNode rootNode = treeView.getRootNode();
        expandRecursively(treeView, rootNode);
    }

    // Nodes in category 8192 are neither expanded nor descended into. Every other node is expanded
    // first, and its children are read only afterwards.
    private void expandRecursively(TreeView treeView, TreeViewNode parent)
    {
        if (NodeType.isInCategory(parent.getCoreNode().getNodeType(), 8192))
            return;

        treeView.expand(parent);
        for (Iterator<TreeViewNode> nodeIterator = parent.getChildren().iterator(); nodeIterator.hasNext();)
        {
            TreeViewNode child = nodeIterator.next();
            expandRecursively(treeView, child);
        }
    }

    public void compareAffectedNodesFromPath(AffectedNodes affectedNodes, String...expectedNodePaths)
    {
        // Each path is resolved with findNode, so a bad path fails before any comparison.
        List<CoreNode> expectedNodes = findNodes(expectedNodePaths);
        compareAffectedNodes(affectedNodes, expectedNodes);
    }

    // Every expected node must be in the affected set, and then the sizes must match. For example,
    // two expected nodes against an affected set of three throws the "Extra" message.
    public void compareAffectedNodes(AffectedNodes affectedNodes, List<CoreNode> expectedNodes)
    {
        for (int i = 0; i < expectedNodes.size(); i++)
        {
            CoreNode expectedAffectedNode = expectedNodes.get(i);
            if (!affectedNodes.hasNode(expectedAffectedNode))
                throw new RuntimeException("Failed to locate '" + expectedAffectedNode.getPath() + "'\n" + affectedNodes.dumpDebugText());
        }
        if (expectedNodes.size()!=affectedNodes.getSize())
        {
            throw new RuntimeException("Extra, unexpected affected nodes. Expected:\n" + dumpCoreNodePaths(expectedNodes) + "\nfound:\n" + affectedNodes.dumpDebugText());
        }
    }

    public void verifyLinkExistsToNode(CoreNode parentOfLink, CoreNode linkedNode)
    {
        CoreNode link = getLink(parentOfLink, linkedNode);
        if (link==null)
            throw new RuntimeException("Failed to locate link or reference node");
    }

    // Scans only the direct children of parentOfLink for link or reference nodes whose target has
    // the same dbid as linkedNode. It returns the first such child, or null when none matches.
    public static CoreNode getLink(CoreNode parentOfLink, CoreNode linkedNode)
    {
        linkedNode.getPath();
        for (Iterator<CoreNode> iterator = parentOfLink.getChildren().iterator(); iterator.hasNext();)
        {
            CoreNode childCoreNode = iterator.next();

            if ((childCoreNode instanceof CoreLinkNode) || (childCoreNode instanceof CoreReferenceNode))
            {
                final CoreNode targetCoreNode = CoreNodeUtility.getTargetCoreNode(childCoreNode);
                if (targetCoreNode!=null && targetCoreNode.getDbid()==linkedNode.getDbid())
                    return childCoreNode;
            }
        }
        return null;
    }

    // Non-generic holder returned by addAndBeginEditingNode: the open editor plus the UI captured
    // by the edit interaction.
    public class EditorInfo
    {
        public PropertiesCoreNodeEditor propertiesEditor;
        public TestPropertiesEditorUI testEditorUI;

        public EditorInfo(PropertiesCoreNodeEditor propertiesEditor, TestPropertiesEditorUI testEditorUI)
        {
            this.propertiesEditor = propertiesEditor;
            this.testEditorUI = testEditorUI;
        }
    }


    // Equality-only contract used by the list assertions. It is not java.util.Comparator and gives
    // no ordering.
    public interface Comparator<T>
    {
        public boolean equals(T object1, T object2);
    }

    public EditorInfo addAndBeginEditingNode(CoreNode parent, NodeInfo nodeTypeToAdd)
    {
        // Uses a fresh test create interaction for the editor.
        return addAndBeginEditingNode(parent, nodeTypeToAdd, new TestCreatePropertyEditorUIInteraction());
    }

    // Selects parent and opens an editor for the given node type, but neither fills nor completes
    // it. The caller must finish or cancel through the returned UI.
    public EditorInfo addAndBeginEditingNode(CoreNode parent, NodeInfo nodeTypeToAdd, PropertyEditorService.CreatePropertyEditorUIInteraction propertyEditorInteraction)
    {
        selectNodeInTree(parent);
        TestEditNodeInteraction testEditNodeInteraction = new TestEditNodeInteraction();
        AddNodeTask addTask = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        //noinspection unchecked
        PropertiesCoreNodeEditor propertiesEditor = addTask.addNode(nodeTypeToAdd, testEditNodeInteraction, propertyEditorInteraction);
        TestPropertiesEditorUI testEditorUI = testEditNodeInteraction.getPropertiesEditorUI();
        return new EditorInfo(propertiesEditor, testEditorUI);
    }

    public static <T> void assertListContents(List<T> actualDefinitions, T...expectedDefinitionsArray)
    {
        // Varargs form of the unordered check, using equals with null-safe handling.
        assertListContents(actualDefinitions, Arrays.asList(expectedDefinitionsArray));
    }

    public static <T> void assertListContents(List<T> actualDefinitions, java.util.List<T> expectedDefinitions)
    {
        assertListContents(actualDefinitions, expectedDefinitions, new BasicObjectComparator<T>());
    }

    public static <T extends CoreNode> void assertCoreNodeListContents(List<T> actualDefinitions, T...expectedDefinitionsArray)
    {
        assertCoreNodeListContents(actualDefinitions, Arrays.asList(expectedDefinitionsArray));
    }

    // Unordered check that matches CoreNodes by dbid, so the lists may come from different
    // sessions.
    public static <T extends CoreNode> void assertCoreNodeListContents(List<T> actualDefinitions, java.util.List<T> expectedDefinitions)
    {
        assertListContents(actualDefinitions, expectedDefinitions, new CoreNodeComparator<T>());
    }

    // Order-free check. Each expected item must equal at least one actual item under the
    // comparator, and the sizes must match. For example, expected [a, b] against actual [b, a]
    // passes, while expected [a] against actual [a, a] fails the size check, 1 against 2.
    public static <T> void assertListContents(List<T> actualDefinitions, java.util.List<T> expectedDefinitions, Comparator<T> comparator)
    {
        java.util.List<T> expectedDefinitionsList = new ArrayList<T>(expectedDefinitions);  //copying the list because we modify it below.
        while (!expectedDefinitionsList.isEmpty())
        {
            T expectedDefinition = expectedDefinitionsList.remove(0);
            if (!contains(expectedDefinition, actualDefinitions, comparator))
                throw new RuntimeException("Failed to locate definition. Sought definition:\n" + expectedDefinition + "\n\nExpected:\n" + dumpList(expectedDefinitions) + "\nActual:\n" + dumpList(actualDefinitions));
        }
        if (actualDefinitions.size()!=expectedDefinitions.size())
            throw new RuntimeException("Expected " + expectedDefinitions.size() + " items but found " + actualDefinitions.size() + "\nExpected:\n" + dumpList(expectedDefinitions) + "\nActual:\n" + dumpList(actualDefinitions));
    }

    // The comparator is called with the list item first and the sought object second.
    private static <T> boolean contains(T soughtObject, List<T> listOfObjects, Comparator<T> comparator)
    {
        for (Iterator<T> iterator= listOfObjects.iterator(); iterator.hasNext();)
        {
            T object = iterator.next();
            if (comparator.equals(object, soughtObject))
                return true;
        }
        return false;
    }

    // Accepts null as empty. Any element makes it throw with the list's contents.
    public static void assertListContentsEmpty(List actualDefinitions)
    {
        if (actualDefinitions==null)
            return;
        if (!actualDefinitions.isEmpty())
            throw new RuntimeException("Expected an empty list but found:\n" + dumpList(actualDefinitions));
    }

    public static <T> void assertListContentsOrdered(List<T> actualDefinitions, T...expectedDefinitionsArray)
    {
        assertListContentsOrdered(actualDefinitions, Arrays.asList(expectedDefinitionsArray));
    }

    public static <T> void assertListContentsOrdered(List<T> actualDefinitions, java.util.List<T> expectedDefinitionsList)
    {
        assertListContentsOrdered(actualDefinitions, expectedDefinitionsList, new BasicObjectComparator<T>());
    }

    public static <T extends CoreNode> void assertCoreNodeListContentsOrdered(List<T> actualDefinitions, T...expectedDefinitionsArray)
    {
        assertCoreNodeListContentsOrdered(actualDefinitions, Arrays.asList(expectedDefinitionsArray));
    }

    public static <T extends CoreNode> void assertCoreNodeListContentsOrdered(List<T> actualDefinitions, List<T> expectedDefinitionsList)
    {
        assertListContentsOrdered(actualDefinitions, expectedDefinitionsList, new CoreNodeComparator<T>());
    }

    // Sizes are checked first, then items index by index. For example, expected [a, b] against
    // actual [b, a] fails at index 0.
    public static <T> void assertListContentsOrdered(List<T> actualDefinitions, java.util.List<T> expectedDefinitionsList, Comparator<T> comparator)
    {
        if (actualDefinitions.size()!=expectedDefinitionsList.size())
            throw new RuntimeException("Expected " + expectedDefinitionsList.size() + " items but found " + actualDefinitions.size() + "\nExpected:\n" + dumpList(expectedDefinitionsList) + "\nActual:\n" + dumpList(actualDefinitions));
        for (int i = 0; i < expectedDefinitionsList.size(); i++)
        {
            T expected = expectedDefinitionsList.get(i);
            T actual = actualDefinitions.get(i);
            if (!comparator.equals(actual, expected))
                throw new RuntimeException("Failed to locate ordered item. At index "+i+", expected item:\n" + expected.toString() + "\n\nbut found item:\n" + actual.toString() + "\n -- Entire lists: --\nExpected:\n" + dumpList(expectedDefinitionsList) + "\nActual:\n" + dumpList(actualDefinitions));
        }
    }

    // Two nulls are equal, and a null against a non-null object is not. Otherwise the first
    // object's equals decides.
    private static class BasicObjectComparator<T> implements Comparator<T>
    {
        public boolean equals(T object1, T object2)
        {
            if (object1==null || object2==null)
                return object2==object1;
            return object1.equals(object2);
        }
    }

    // Delegates to areEqual for CoreNodes, so equality means the same dbid.
    private static class CoreNodeComparator<T extends CoreNode> implements Comparator<T>
    {
        public boolean equals(CoreNode object1, CoreNode object2)
        {
            return areEqual(object1, object2);
        }
    }

    // Null gives "[null]" and empty gives "[empty]". Otherwise each element's toString goes on its
    // own line, and null elements get a marker line instead of throwing.
    public static String dumpList(java.util.List list)
    {
        if (list==null)
            return "[null]";
        if (list.isEmpty())
            return "[empty]";
        StringBuilder builder = new StringBuilder();
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Object object = iterator.next();
            if (object==null)
            {
                builder.append("**** [null object in list] ****\n");
                continue;
            }
            builder.append(object.toString()).append('\n');
        }
        return builder.toString();
    }


    // Array counterpart of dumpList, with the same markers for null, empty and null elements.
    public static String dumpArray(Object[] array)
    {
        if (array==null)
            return "[null]";
        if (array.length==0)
            return "[empty]";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++)
        {
            Object object = array[i];
            if (object==null)
            {
                builder.append("**** [null object in array] ****\n");
                continue;
            }
            builder.append(object.toString()).append('\n');
        }
        return builder.toString();
    }

    // The month is passed straight to Calendar.set, so it follows Calendar's numbering, where 0 is
    // January. Hour, minute and second stay at the current time, so the cutoff is that day at the
    // present time of day. It returns true once now is after that moment.
    public static boolean isPastDate(int day, int month, int year)
    {
        Calendar testCalendar = Calendar.getInstance();
        testCalendar.set(year, month, day);
        Date expireTime = testCalendar.getTime();

        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();
        return currentTime.after(expireTime);
    }

    // Searches only the direct children that the site builder shows under parent, matching by core
    // reference name. A null parent, or no match, gives null.
    public com.callazo.green.config.foundation.nodes.SiteBuilderNode getChildVisibleInSiteBuilder(com.callazo.green.config.foundation.nodes.SiteBuilderNode parent, String referenceName)
    {
        if (parent!=null)
        {
            for (Iterator<SiteBuilderNode> iterator = parent.getChildren().iterator(); iterator.hasNext();)
            {
                SiteBuilderNode childNode = iterator.next();
                if (referenceName.equals(childNode.getCoreNode().getReferenceName()))
                    return childNode;
            }
        }
        return null;
    }

    // Returns the direct child with that reference name. A missing child becomes a
    // RuntimeException.
    public CoreNode getChild(CoreNode parent, String referenceName)
    {
        try
        {
            return parent.getChild(referenceName);
        }
        catch (CoreNotFoundException e)
        {
            throw new RuntimeException("Failed to find child node: " + referenceName);
        }
    }

    // Cancels every queued download task through DownloadQueueManager, passing true. A CJException
    // becomes a RuntimeException carrying its message.
    public void clearDownloadList()
    {
        try
        {
            DownloadQueueManager.getInstance().cancelAllTasks(true);
        }
        catch (CJException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Unexpected exception: " + e.getMessage());
        }
    }

    // Returns the download tasks seen from the root session, copied into a new ArrayList that the
    // caller may change.
    public List<CoreNode> getDownloadTasks()
    {
        try
        {
            return new ArrayList<CoreNode>(DownloadQueueManager.getInstance().getAllDownloadTasks(getRootSession()));
        }
        catch (CoreNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Unexpected exception: " + e.getMessage());
        }
    }
}
