/*
 * Runs a modal wizard that relocates, migrates or replicates the four databases (main, alarms,
 * trends, audit log) and, when replicating, can also copy the system files. The outer class
 * implements StepOrderAssistant: StepManager asks getNextStep for each next page, and the intro
 * choice plus the chosen database type decide which pages appear and in what order. The step
 * objects share one wizard reference and read each other's fields, and the interrogation methods
 * turn their inputs into DBInfo objects. The verification page tests the new databases on a
 * background worker. The progress page then creates them, replicates data into them through
 * ReplicationWorker, copies files and writes the properties, and the completion page reports the
 * result. showDialog must run before any page is shown, because it loads the current database
 * settings that most pages read.
 */
package com.callazo.green.config.ui.migratewizard;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.DBLock;
import com.callazo.green.common.IndeterminateProgressIndicator;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SortedComboBox;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.ui.ConnectStringStep;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.config.utility.wizard.MainWizardPanel;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.config.utility.wizard.StepOrderAssistant;
import com.callazo.green.config.utility.wizard.WizardDialog;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.CoreJdbcBridgeFactoryImpl;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DBType;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.DatabaseOperationCancelledException;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.replicate.ReplicationWorker;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.MetaDataObjectBeanFactoryImpl;
import com.callazo.green.core.utility.CJAboutInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Builds each page on first use and decides the page order. It holds the database settings read in
 * showDialog, and every step uses that snapshot to compare against the user's new choices.
 */
public class ConfigDatabaseMigrateWizard implements StepOrderAssistant
{
    private StepManager            stepManager;
    private WizardDialog           dialog;
    /**
     * Package-private so the nested steps can read it. It stays null until showDialog fills it,
     * and after that it always holds all four current DBInfo entries.
     */
    DBInfo.Set currentDbInfoSet;

    /**
     * Each page is built once on first use and reused, except connectStringStep, which
     * getConnectStringStep replaces every time the page order reaches it.
     */
    private IntroStep              introStep;
    private SelectDbTypeStep       selectDbTypeStep;
    private ChooseReplicationDBsStep chooseReplicationDBsStep;
    private ConnectStringStep      connectStringStep;
    private VerificationStep       verificationStep;
    private ProgressStep           progressStep;
    private CompletionStep         completionStep;
    /**
     * Static because the nested step classes are static and still need an owner window for their
     * message boxes; each call to create overwrites it.
     */
    private static Window parentFrame;


    public static ConfigDatabaseMigrateWizard create(final Window parentFrame)
    {
        // The order of construction matters: StepManager needs the wizard, the dialog needs the
        // StepManager, and setupUI needs both to be in place.
        ConfigDatabaseMigrateWizard wizard = new ConfigDatabaseMigrateWizard();

        ConfigDatabaseMigrateWizard.parentFrame = parentFrame;
        wizard.stepManager = new StepManager(wizard);
        // Document-modal, so the dialog blocks input to its owner's document while it is open, and
        // showDialog returns only after it closes.
        wizard.dialog = new WizardDialog(parentFrame, Dialog.ModalityType.DOCUMENT_MODAL, wizard.stepManager, true);
        wizard.dialog.setTitle("Migrate or Replicate Database");
        wizard.dialog.setSize(470, 445);
        // Runs last because it adds the wizard panel to the content pane of the dialog built just
        // above.
        wizard.setupUI();

        return wizard;
    }

    public StepInterface getNextStep(StepInterface currentStep)
    {
        // Branch order is significant. For example, a migrate to a type that needs a connect
        // string goes intro, select type, connect string, verification, progress, completion. A
        // replicate to a type without connect strings goes intro, select type, replication
        // choices, verification. The server-connection-only test comes before the connect-string
        // test so that such a migration skips the connect string page.
        if (currentStep == null)
        {
            // here at the very beginning -- we always start with the intro step
            return getIntroStep();
        }
        else if (currentStep == introStep && introStep.getChoice() != IntroStep.RELOCATE_DB)
        {
            // choice made on intro screen -- ask for:
            return getSelectDbTypeStep();   // type of database (after migrate or replicate selected)

        } else if( currentStep == introStep &&
                   ConnectStringStep.doesRequireConnectStringAndDriver(currentDbInfoSet.coreDb.getType()))
        {
            // connect string (only type selected to relocate)
            return getConnectStringStep(currentDbInfoSet.coreDb.getType());

        }
        else if (currentStep == selectDbTypeStep && introStep.getChoice() == IntroStep.REPLICATE_DB &&
                    ! ConnectStringStep.doesRequireConnectStringAndDriver(selectDbTypeStep.getDatabaseType()))
        {
            // which databases and files to replicate
            return  getChooseReplicationDBsStep();

        }
        else if (currentStep == selectDbTypeStep && isServerConnectionOnlyMigration())
        {
            //change server but no actual migration:  skip connection string
            return  getVerificationStep();

        }
        else if (currentStep==selectDbTypeStep && ConnectStringStep.doesRequireConnectStringAndDriver(selectDbTypeStep.getDatabaseType()))
        {
            // connect string
            return  getConnectStringStep(selectDbTypeStep.getDatabaseType());

        } else if (currentStep == selectDbTypeStep || currentStep == chooseReplicationDBsStep
                || currentStep == connectStringStep)
        {
            // check to see if we have a valid type and perhaps connection to it
            return getVerificationStep();
        } else if (currentStep == verificationStep)
        {
            // actually migrate
            return getProgressStep();

        } else if (currentStep == progressStep)
        {
            // inform success or failure
            return getCompletionStep(progressStep.error);
        }
        // No page follows the completion page, which isFinishStep recognises by identity.
        return null;
    }

    private boolean isSqlServer(String dbType) {
        // The comparison ignores case, so any capitalisation of either of the two type names
        // counts. isServerConnectionOnlyMigration needs both the old and the new type to pass this
        // test.
        return dbType.equalsIgnoreCase("SqlServer") || dbType.equalsIgnoreCase("SqlServerWithSSL");
    }

    public boolean isFinishStep(StepInterface currentStep)
    {
        // This is an identity comparison, so it is false for every page until getCompletionStep
        // has built the completion step.
        return currentStep == completionStep;
    }

    public int showDialog()
    {
        // read the existing db settings
        String currentSystem = Core.getSystemDirectory().getPath();
        currentDbInfoSet = new DBInfo.Set();
        try {
            currentDbInfoSet.auditDb = (DatabaseProperties.getAuditDBInfo(currentSystem));
            currentDbInfoSet.coreDb = (DatabaseProperties.getCoreDBInfo(currentSystem));
            currentDbInfoSet.eventDb = (DatabaseProperties.getEventDBInfo(currentSystem));
            currentDbInfoSet.trendDb = (DatabaseProperties.getTrendDBInfo(currentSystem));
        } catch (CoreDatabaseException e) {
            // If the settings can't be read, the fault is logged and 2 is returned without
            // starting the step manager or showing the dialog.
            CJProduct.logFault("Unable to get DBInfo for \"" + currentSystem + "\"", e);
            return 2;
        }
        // start comes first so that the step manager can ask getNextStep(null) for the intro page
        // before the modal dialog begins to block.
        stepManager.start();
        return dialog.showDialog();
    }

    private void setupUI()
    {
        // The panel and the step manager refer to each other, and the dialog is registered so the
        // step manager can drive its buttons; the empty border only pads the page area.
        MainWizardPanel wizardPanel = new MainWizardPanel(stepManager);
        wizardPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        stepManager.setMainWizardPanel(wizardPanel);
        stepManager.setWizardDialog(dialog);
        dialog.getContentPane().add(wizardPanel);
    }

    private StepInterface getIntroStep()
    {
        // Built once, so going back to the intro page keeps the earlier radio selection. The other
        // lazy getters below follow the same pattern.
        if (introStep == null)
            introStep = new IntroStep(this);
        return introStep;
    }

    private StepInterface getSelectDbTypeStep() {
        if (selectDbTypeStep == null)
            selectDbTypeStep = new SelectDbTypeStep(this);
        return selectDbTypeStep;
    }

    private StepInterface getChooseReplicationDBsStep() {
        if (chooseReplicationDBsStep == null)
            chooseReplicationDBsStep = new ChooseReplicationDBsStep(this);
        return chooseReplicationDBsStep;
    }

    private StepInterface getConnectStringStep(final String type)
    {
        // Current settings prefill the page only when not replicating and the page's type equals
        // the current main type. Relocating with type X, where the current type is X, passes
        // currentDbInfoSet. Migrating to Y or replicating passes null. For relocate the type is
        // always the current main type, so dbInfoSet is never null in the relocate checks below.
        final DBInfo.Set dbInfoSet;
        if (introStep.getChoice() != IntroStep.REPLICATE_DB && type.equalsIgnoreCase(currentDbInfoSet.coreDb.getType())) {
            dbInfoSet = currentDbInfoSet;
        } else {
            dbInfoSet = null;
        }
        // A new page is built on every visit, so values entered there do not survive going back to
        // the type page and forward again. Of the last two flags, the first is true for relocate
        // and replicate and the second for replicate only.
        connectStringStep = new ConnectStringStep(new ConnectStringStep.ConnectStringInformation()
        {
            public String getDatabaseType() {
                return type;
            }

            // Only relocate forces default connect strings, because it keeps the current database
            // type.
            public boolean forceDefaultConnectStrings() {
                return introStep.getChoice() == IntroStep.RELOCATE_DB;
            }

            public boolean hasChanged() {
                return false;
            }

            public void resetChange() {
            }
        }, stepManager, dbInfoSet, introStep.getChoice() != IntroStep.MIGRATE_DB, introStep.getChoice() == IntroStep.REPLICATE_DB) {

            // The parent's own validation runs first, and if it fails the page stays open before
            // the relocate checks are reached.
            @Override
            public boolean finish() {
                if (!super.finish())
                    return false;

                // Relocate needs both that something is selected and that each selected database
                // really moves, so that replication does not copy a database onto itself.
                if (introStep.getChoice() == IntroStep.RELOCATE_DB) {
                    // make sure that at least one database is selected
                    if (!selectedCheckbox[DBInfo.Set.DBType.Core.ordinal()].isSelected()
                            && !selectedCheckbox[DBInfo.Set.DBType.Event.ordinal()].isSelected()
                            && !selectedCheckbox[DBInfo.Set.DBType.Trend.ordinal()].isSelected()
                            && !selectedCheckbox[DBInfo.Set.DBType.Audit.ordinal()].isSelected()) {
                        JOptionPane.showMessageDialog(parentFrame, "At least one database must be selected to be relocated",
                                "Error Validating Field", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }

                    // ensure that options are different that current settings
                    if (selectedCheckbox[DBInfo.Set.DBType.Core.ordinal()].isSelected()
                            && serverTextField[DBInfo.Set.DBType.Core.ordinal()].getText().equalsIgnoreCase(dbInfoSet.coreDb.getServer())
                            && portTextField[DBInfo.Set.DBType.Core.ordinal()].getText().equalsIgnoreCase(dbInfoSet.coreDb.getPort())
                            && instanceTextField[DBInfo.Set.DBType.Core.ordinal()].getText().equalsIgnoreCase(dbInfoSet.coreDb.getInstance()))
                    {
                        JOptionPane.showMessageDialog(parentFrame, "The new connect string for Main must differ from what is currently in use.",
                                "Error Validating Field", JOptionPane.ERROR_MESSAGE);
                        // Focus goes to the server field of the failing database so the user can
                        // correct it at once.
                        serverTextField[DBInfo.Set.DBType.Core.ordinal()].requestFocus();
                        return false;
                    }

                    // The alarms, trends and audit databases get the same rule in that order, and
                    // the first failure stops validation with its own message.
                    if (selectedCheckbox[DBInfo.Set.DBType.Event.ordinal()].isSelected()
                            && serverTextField[DBInfo.Set.DBType.Event.ordinal()].getText().equalsIgnoreCase(dbInfoSet.eventDb.getServer())
                            && portTextField[DBInfo.Set.DBType.Event.ordinal()].getText().equalsIgnoreCase(dbInfoSet.eventDb.getPort())
                            && instanceTextField[DBInfo.Set.DBType.Event.ordinal()].getText().equalsIgnoreCase(dbInfoSet.eventDb.getInstance()))
                    {
                        JOptionPane.showMessageDialog(parentFrame, "The new connect string for Alarms must differ from what is currently in use.",
                                "Error Validating Field", JOptionPane.ERROR_MESSAGE);
                        serverTextField[DBInfo.Set.DBType.Event.ordinal()].requestFocus();
                        return false;
                    }

                    if (selectedCheckbox[DBInfo.Set.DBType.Trend.ordinal()].isSelected()
                            && serverTextField[DBInfo.Set.DBType.Trend.ordinal()].getText().equalsIgnoreCase(dbInfoSet.trendDb.getServer())
                            && portTextField[DBInfo.Set.DBType.Trend.ordinal()].getText().equalsIgnoreCase(dbInfoSet.trendDb.getPort())
                            && instanceTextField[DBInfo.Set.DBType.Trend.ordinal()].getText().equalsIgnoreCase(dbInfoSet.trendDb.getInstance()))
                    {
                        JOptionPane.showMessageDialog(parentFrame, "The new connect string for Trends must differ from what is currently in use.",
                                "Error Validating Field", JOptionPane.ERROR_MESSAGE);
                        serverTextField[DBInfo.Set.DBType.Trend.ordinal()].requestFocus();
                        return false;
                    }

                    if (selectedCheckbox[DBInfo.Set.DBType.Audit.ordinal()].isSelected()
                            && serverTextField[DBInfo.Set.DBType.Audit.ordinal()].getText().equalsIgnoreCase(dbInfoSet.auditDb.getServer())
                            && portTextField[DBInfo.Set.DBType.Audit.ordinal()].getText().equalsIgnoreCase(dbInfoSet.auditDb.getPort())
                            && instanceTextField[DBInfo.Set.DBType.Audit.ordinal()].getText().equalsIgnoreCase(dbInfoSet.auditDb.getInstance()))
                    {
                        JOptionPane.showMessageDialog(parentFrame, "The new connect string for Audit Log must differ from what is currently in use.",
                                "Error Validating Field", JOptionPane.ERROR_MESSAGE);
                        serverTextField[DBInfo.Set.DBType.Audit.ordinal()].requestFocus();
                        return false;
                    }
                }
                // Migrate and replicate need only the parent's validation.
                return true;
            }
        };
        return connectStringStep;
    }

    private StepInterface getVerificationStep()
    {
        if (verificationStep == null)
            verificationStep = new VerificationStep(this);
        return verificationStep;
    }

    private StepInterface getProgressStep()
    {
        if (progressStep == null)
            progressStep = new ProgressStep(this);
        return progressStep;
    }

    private StepInterface getCompletionStep(Exception error)
    {
        if (completionStep == null)
            completionStep = new CompletionStep(this);
        // The error is reset on every visit, so the completion page always reflects the latest
        // progress run, and a null error means success.
        completionStep.setError(error);
        return completionStep;
    }

    // ============ Interrogation Methods =============


    public boolean isMainDatabaseChanged() {
        // Relocate reads the main database checkbox on the connect string page. Migrate compares
        // the entered server, port and instance with the snapshot, ignoring case, and any
        // difference means changed. Replicate reads the connect string page for connect-string
        // types; for other types the replication page always answers yes for the main database.
        switch (introStep.getChoice()) {
            case IntroStep.RELOCATE_DB:
                return connectStringStep.isSelected(DBInfo.Set.DBType.Core);
            case IntroStep.MIGRATE_DB:
                // a server-connection-only migration leaves the database itself unchanged
                if( isServerConnectionOnlyMigration())
                    return false;
                else
                    return  ! connectStringStep.getServer(DBInfo.Set.DBType.Core).equalsIgnoreCase(currentDbInfoSet.coreDb.getServer())
                            || ! connectStringStep.getPort(DBInfo.Set.DBType.Core).equalsIgnoreCase(currentDbInfoSet.coreDb.getPort())
                            || ! connectStringStep.getInstance(DBInfo.Set.DBType.Core).equalsIgnoreCase(currentDbInfoSet.coreDb.getInstance());
            case IntroStep.REPLICATE_DB:
                if( ConnectStringStep.doesRequireConnectStringAndDriver(selectDbTypeStep.getDatabaseType()))
                    // connect string types choose the databases on the connect string step
                    return connectStringStep.isSelected(DBInfo.Set.DBType.Core);

                // otherwise say yes only if user wants this option
                return chooseReplicationDBsStep.isMainDatabaseSelected();
            // getChoice only returns the three constants, so this branch is a guard against a new
            // constant that is not handled here.
            default:
                throw new IllegalStateException("Unexpected operation :" + introStep.getChoice());

        }

    }

    /**
     * The same decision as for the main database, applied to the alarms database. On the
     * replication page its checkbox is cleared each time the page is entered going forward.
     */
    public boolean isEventDatabaseChanged() {
        switch (introStep.getChoice()) {
            case IntroStep.RELOCATE_DB:
                return connectStringStep.isSelected(DBInfo.Set.DBType.Event);
            case IntroStep.MIGRATE_DB:
                // a server-connection-only migration leaves the database itself unchanged
                if( isServerConnectionOnlyMigration())
                    return false;
                else
                    return  ! connectStringStep.getServer(DBInfo.Set.DBType.Event).equalsIgnoreCase(currentDbInfoSet.eventDb.getServer())
                            || ! connectStringStep.getPort(DBInfo.Set.DBType.Event).equalsIgnoreCase(currentDbInfoSet.eventDb.getPort())
                            || ! connectStringStep.getInstance(DBInfo.Set.DBType.Event).equalsIgnoreCase(currentDbInfoSet.eventDb.getInstance());
            case IntroStep.REPLICATE_DB:
                if( ConnectStringStep.doesRequireConnectStringAndDriver(selectDbTypeStep.getDatabaseType()))
                    return connectStringStep.isSelected(DBInfo.Set.DBType.Event);

                return chooseReplicationDBsStep.isEventDatabaseSelected();
            default:
                throw new IllegalStateException("Unexpected operation :" + introStep.getChoice());

        }

    }

    /**
     * The same decision as for the main database, applied to the trends database and its snapshot
     * entry.
     */
    public boolean isTrendDatabaseChanged() {
        switch (introStep.getChoice()) {
            case IntroStep.RELOCATE_DB:
                return connectStringStep.isSelected(DBInfo.Set.DBType.Trend);
            case IntroStep.MIGRATE_DB:
                // a server-connection-only migration leaves the database itself unchanged
                if( isServerConnectionOnlyMigration())
                    return false;
                else
                    return  ! connectStringStep.getServer(DBInfo.Set.DBType.Trend).equalsIgnoreCase(currentDbInfoSet.trendDb.getServer())
                            || ! connectStringStep.getPort(DBInfo.Set.DBType.Trend).equalsIgnoreCase(currentDbInfoSet.trendDb.getPort())
                            || ! connectStringStep.getInstance(DBInfo.Set.DBType.Trend).equalsIgnoreCase(currentDbInfoSet.trendDb.getInstance());
            case IntroStep.REPLICATE_DB:
                if( ConnectStringStep.doesRequireConnectStringAndDriver(selectDbTypeStep.getDatabaseType()))
                    return connectStringStep.isSelected(DBInfo.Set.DBType.Trend);

                return chooseReplicationDBsStep.isTrendDatabaseSelected();
            default:
                throw new IllegalStateException("Unexpected operation :" + introStep.getChoice());

        }

    }
    /**
     * The same decision as for the main database, applied to the audit log database and its
     * snapshot entry.
     */
    public boolean isAuditDatabaseChanged() {
        switch (introStep.getChoice()) {
            case IntroStep.RELOCATE_DB:
                return connectStringStep.isSelected(DBInfo.Set.DBType.Audit);
            case IntroStep.MIGRATE_DB:
                // a server-connection-only migration leaves the database itself unchanged
                if( isServerConnectionOnlyMigration())
                    return false;
                else
                    return  ! connectStringStep.getServer(DBInfo.Set.DBType.Audit).equalsIgnoreCase(currentDbInfoSet.auditDb.getServer())
                            || ! connectStringStep.getPort(DBInfo.Set.DBType.Audit).equalsIgnoreCase(currentDbInfoSet.auditDb.getPort())
                            || ! connectStringStep.getInstance(DBInfo.Set.DBType.Audit).equalsIgnoreCase(currentDbInfoSet.auditDb.getInstance());
            case IntroStep.REPLICATE_DB:
                if( ConnectStringStep.doesRequireConnectStringAndDriver(selectDbTypeStep.getDatabaseType()))
                    return connectStringStep.isSelected(DBInfo.Set.DBType.Audit);
                return chooseReplicationDBsStep.isAuditDatabaseSelected();
            default:
                throw new IllegalStateException("Unexpected operation :" + introStep.getChoice());

        }

    }

    public boolean isCopySystemFiles()
    {
        // Files are copied only into a new system, so relocate and migrate never copy them.
        if (introStep.getChoice() != IntroStep.REPLICATE_DB)
            return false;

        // connect string types choose this on the connect string step, others on the replication step
        if( ConnectStringStep.doesRequireConnectStringAndDriver(selectDbTypeStep.getDatabaseType()))
            return connectStringStep.isCopyFilesSelected();

        return chooseReplicationDBsStep.isSystemFilesSelected();
    }

    public String getNewDatabaseType()
    {
        // Relocate keeps the current type. The other choices use the type picked on the type page,
        // which must exist by then.
        if (introStep.getChoice() == IntroStep.RELOCATE_DB)
            return currentDbInfoSet.coreDb.getType();
        return selectDbTypeStep.getDatabaseType();
    }

    // ======== Copy and Creation Methods ==========

    public DBInfo.Set getNewDatabaseInfoSet()
    {
        // Builds a new set on every call. A null entry means that database gets no new DBInfo. The
        // progress page counts, creates and opens only the non-null entries.
        DBInfo.Set dbSet = new DBInfo.Set();

        String newType = getNewDatabaseType();
        String destDir = Core.getSystemDirectory().getPath();
        // A replica goes under the new system's path made from the parent directory and the name.
        // Relocate and migrate keep the active system directory.
        if( introStep.getChoice() == IntroStep.REPLICATE_DB)
            destDir = selectDbTypeStep.getSystemPath();

        if (isServerConnectionOnlyMigration())
        {
            // Server, port, instance, user and password are copied unchanged from the snapshot
            // with only the type replaced, so the same databases are reached through the new
            // driver.
            dbSet.coreDb = createDBInfoCopy(newType, convertDbType(DBInfo.Set.DBType.Core), currentDbInfoSet.coreDb, destDir);
            // each one may reside on distinct boundries
            dbSet.trendDb = createDBInfoCopy(newType, convertDbType(DBInfo.Set.DBType.Trend), currentDbInfoSet.trendDb, destDir);
            dbSet.eventDb = createDBInfoCopy(newType, convertDbType(DBInfo.Set.DBType.Event), currentDbInfoSet.eventDb, destDir);
            dbSet.auditDb = createDBInfoCopy(newType, convertDbType(DBInfo.Set.DBType.Audit), currentDbInfoSet.auditDb, destDir);
            return dbSet;
        }
        // A type without connect strings gets all four entries whatever was selected. For example,
        // replicating with only the main database checked still yields four non-null entries, so
        // the progress page creates four databases but replicates data only into the main one.
        boolean required = ConnectStringStep.doesRequireConnectStringAndDriver(newType);
        if (!required ||isMainDatabaseChanged())
            dbSet.coreDb = createDBInfo(newType, DBInfo.Set.DBType.Core, destDir);
        if (!required ||isEventDatabaseChanged())
            dbSet.eventDb = createDBInfo(newType, DBInfo.Set.DBType.Event, destDir);
        if (!required ||isTrendDatabaseChanged())
            dbSet.trendDb = createDBInfo(newType, DBInfo.Set.DBType.Trend, destDir);
        if (!required ||isAuditDatabaseChanged())
            dbSet.auditDb = createDBInfo(newType, DBInfo.Set.DBType.Audit, destDir);
        return dbSet;
    }

    private DBInfo createDBInfo(String dbBrand, DBInfo.Set.DBType dbType, String destDir)
    {
        // Server, port, instance, login and password are taken from the connect string page when
        // that page object exists, and are null otherwise, leaving the defaults to
        // DatabaseProperties.createDBInfo.
        if (connectStringStep == null)
            return DatabaseProperties.createDBInfo(dbBrand, convertDbType(dbType), null, null, null, destDir, null, null);
        return DatabaseProperties.createDBInfo(dbBrand,
                convertDbType(dbType),
                connectStringStep.getServer(dbType),
                connectStringStep.getPort(dbType),
                connectStringStep.getInstance(dbType),
                destDir,
                connectStringStep.getDbLogin(),
                connectStringStep.getDbPassword());
    }

    private DBInfo createDBInfoCopy(String dbBrand, DBType dbType, DBInfo copyMe, String destDir) {
        // The copy takes every connection value from copyMe, so copyMe must not be null; the
        // snapshot always supplies all four entries.
        return DatabaseProperties.createDBInfo(dbBrand,
                dbType,
                copyMe.getServer(),
                copyMe.getPort(),
                copyMe.getInstance(),
                destDir,
                copyMe.getUser(),
                copyMe.getPassword());
    }
    // ======= Utility Classes =========

    @NotNull
    private DBType convertDbType(DBInfo.Set.DBType dbType)
    {
        // Maps the wizard's four-value enum one to one onto the core DBType constants used by
        // DatabaseProperties.
        DBType otherDBType = null;
        switch (dbType)
        {
            case Core:
                otherDBType = DBType.CORE_DB;
                break;
            case Event:
                otherDBType = DBType.EVENT_DB;
                break;
            case Trend:
                otherDBType = DBType.TREND_DB;
                break;
            case Audit:
                otherDBType = DBType.AUDIT_DB;
                break;
        }
        return otherDBType;
    }

    /**
     * The first page, with three radio buttons in one ButtonGroup. Other steps call getChoice on
     * it at any time to learn which operation is in progress.
     */
    private static class IntroStep implements StepInterface
    {
        private JPanel mainPanel = null;
        JRadioButton relocateRadioButton;
        JLabel migrateSameTypeDescLabel;
        JRadioButton migrateRadioButton;
        JRadioButton replicateDbRadioButton;
        private ConfigDatabaseMigrateWizard wizard;
        // operation chosen on this step
        public static final int RELOCATE_DB = 1;
        public static final int MIGRATE_DB = 2;
        public static final int REPLICATE_DB = 3;

        private IntroStep(ConfigDatabaseMigrateWizard wizard) {
            this.wizard = wizard;
            setupPanel();
        }

        public int getChoice() {
            // Exactly one button is selected, because they share a group and relocate starts
            // selected. Neither of the first two being selected therefore means replicate.
            if (relocateRadioButton.isSelected())
                return RELOCATE_DB;
            else if (migrateRadioButton.isSelected())
                return MIGRATE_DB;
            else
                return REPLICATE_DB;
        }

        private void setupPanel() {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

            relocateRadioButton = new JRadioButton("Relocate database(s) using same database type");
            migrateSameTypeDescLabel = new MultilineLabel(
                    "Choose this option to change the location of one or more of the databases.  "
                            + "For example, move the trends database to a seperate machine.  "
                            + "(Not available when using Derby.)");
            migrateRadioButton = new JRadioButton("Migrate to a different database type");
            JLabel migrateNewTypeDescLabel = new MultilineLabel(
                    "Choose this option to change the database used by " + ConfigResource.IDS_PRODUCT_NAME + ".  "
                            + "For example, change from using Access to SQL Server.");
            replicateDbRadioButton = new JRadioButton("Replicate database (does not affect the current system)");
            JLabel replicateDbDescLabel = new MultilineLabel(
                    "Choose this option to copy one or more of the databases.  "
                            + "For example, replicate the main database and system files for sending to Technical Support.");

            ButtonGroup bg = new ButtonGroup();
            bg.add(relocateRadioButton);
            bg.add(migrateRadioButton);
            bg.add(replicateDbRadioButton);
            // Relocate is the default, but displayed moves the selection to migrate when relocate
            // is disabled.
            relocateRadioButton.setSelected(true);

            mainPanel.add(createDescPanel(relocateRadioButton, migrateSameTypeDescLabel));
            mainPanel.add(Box.createVerticalStrut(20));
            mainPanel.add(createDescPanel(migrateRadioButton, migrateNewTypeDescLabel));
            mainPanel.add(Box.createVerticalStrut(20));
            mainPanel.add(createDescPanel(replicateDbRadioButton, replicateDbDescLabel));
        }

        private JPanel createDescPanel(JRadioButton radioButton, JLabel label) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            JPanel innerPanel = new JPanel();
            innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
            // The 22-pixel strut indents each description under its radio button, and both
            // children are left-aligned so that the vertical BoxLayout lines them up.
            innerPanel.add(Box.createHorizontalStrut(22));
            innerPanel.add(label);

            radioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(radioButton);
            panel.add(innerPanel);
            return panel;
        }

        public SwingWorker getWorker() {
            // None of the page objects supplies a worker here. The verification and progress pages
            // start their own workers from start.
            return null;
        }

        public String getHelpID() {
            return HelpLinks.HELP_LINK_23.toString();
        }

        public boolean isDynamicStep() {
            return true;
        }

        public boolean isCancelable() {
            return false;
        }

        public boolean cancel() {
            return true;
        }

        public JPanel getPanel() {
            return mainPanel;
        }

        public boolean displayed() {
            // Runs each time the page is shown. Relocate stays enabled only when the current type
            // needs a connect string, and a disabled but selected relocate is moved to migrate so
            // the user can't carry on with an option that is greyed out.
            String curType = wizard.currentDbInfoSet.coreDb.getType();
            // note: upgrade can go from a variety of sources but relocate cannot
            boolean allowSameType = ConnectStringStep.doesRequireConnectStringAndDriver(curType);
            relocateRadioButton.setEnabled(allowSameType);
            migrateSameTypeDescLabel.setEnabled(allowSameType);
            if (!allowSameType && relocateRadioButton.isSelected())
                migrateRadioButton.setSelected(true);

            return true;
        }

        public boolean finish() {
            return true;
        }

        public boolean start() {
            return true;
        }
    }

    /**
     * Collects the target database type and, for replicate, the parent directory and name of the
     * new system. The progress and verification pages read these values back through the getters.
     */
    private static class SelectDbTypeStep implements StepInterface
    {
        private JPanel mainPanel;
        private JLabel infoLabel;
        private JPanel systemNamePanel;
        private JTextField systemDirField;
        private JButton browseButton;
        private JTextField systemNameField;
        private JComboBox dbTypeComboBox;
        private ConfigDatabaseMigrateWizard wizard;

        private SelectDbTypeStep(ConfigDatabaseMigrateWizard wizard)
        {
            this.wizard = wizard;
            setupPanel();
        }

        public String getSystemName()
        {
            return systemNameField.getText();
        }

        public String getSystemPath()
        {
            // Joins the parent directory and the typed name; for example, parent "/systems" and
            // name "copy1" give "/systems/copy1". The result is the destination that the progress
            // page deletes and recreates when replicating.
            return new File(getSystemDirFile(), systemNameField.getText()).getPath();
        }

        public String getDatabaseType()
        {
            // String.valueOf turns an empty selection into the text "null" instead of throwing.
            return String.valueOf(dbTypeComboBox.getSelectedItem());
        }

        private void setupPanel()
        {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

            infoLabel = new MultilineLabel();
            systemNameField = new JTextField();
            dbTypeComboBox = new SortedComboBox();
            systemDirField = new JTextField();
            // The field starts at the systems directory and can't be typed into, so it changes
            // only through the Browse dialog, which checks the location first.
            systemDirField.setText(CJProductDirectories.getSystemsDir().getPath());
            systemDirField.setEditable(false);
            browseButton = new JButton();
            browseButton.setText("Browse...");
            browseButton.addActionListener(e -> selectDir());
            systemNamePanel = ComponentUtility.getComponentWithHeaderPanel(
                    systemNameField, "New System Name:");
            systemNamePanel.add(Box.createVerticalStrut(10));

            mainPanel.add(infoLabel);
            mainPanel.add(Box.createVerticalStrut(20));
            mainPanel.add(ComponentUtility.getSideBySideComponentsWithHeaderPanel(
                    "System Parent Directory:", systemDirField, browseButton));

            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(systemNamePanel);
            mainPanel.add(ComponentUtility.getComponentWithHeaderPanel(
                    dbTypeComboBox, "Database Type:"));
        }

        private void selectDir() {
            JFileChooser jFileChooser = new JFileChooser(getSystemDirFile());
            jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            // The chooser reopens after each rejected directory until the user picks a valid one
            // or cancels. Cancelling leaves the previous value in place.
            while (jFileChooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION) {
                File selectedFile = jFileChooser.getSelectedFile();
                if (DatabaseProperties.isFileUnderExistingSystem(selectedFile)) {
                    JOptionPane.showMessageDialog(parentFrame, "Parent directory cannot be at/under an existing system.",
                            "Invalid Directory", JOptionPane.ERROR_MESSAGE);
                } else if (DatabaseProperties.isFileInvalidSystemLocation(selectedFile)) {
                    JOptionPane.showMessageDialog(parentFrame, "Parent directory cannot be at/under system installation files except 'programdata/systems'.",
                            "Invalid Directory", JOptionPane.ERROR_MESSAGE);
                } else {
                    systemDirField.setText(selectedFile.getPath());
                    break;
                }
            }
        }

        private File getSystemDirFile() {
            final String curValue = systemDirField.getText();
            // A blank field falls back to the systems directory, so the chooser and getSystemPath
            // always get a usable parent.
            if (curValue.isBlank())
                return CJProductDirectories.getSystemsDir();
            else
                return new File(curValue);
        }

        private void populateDbTypes() {
            dbTypeComboBox.removeAllItems();
            // Migrate asks for its own list of supported types and every other choice asks for the
            // replicate list. The combo box sorts its items.
            List dbNames = DatabaseProperties.getSupportedDatabaseNames(
                    wizard.introStep.getChoice() == IntroStep.MIGRATE_DB ? "migrate" : "replicate");
            for (int i = 0; i < dbNames.size(); i++)
                dbTypeComboBox.addItem(dbNames.get(i));

            // Migrating to the current type makes no sense, so that type is removed and the first
            // remaining entry is chosen. Replicate preselects the turnkey type instead.
            if (wizard.introStep.getChoice() == IntroStep.MIGRATE_DB) {
                // remove current type from list
                String curType = wizard.currentDbInfoSet.coreDb.getType();
                dbTypeComboBox.removeItem(curType);
                dbTypeComboBox.setSelectedIndex(0);
            } else
                dbTypeComboBox.setSelectedItem(CoreDatabaseServer.getTurnkeyDatabaseType());
        }


        public SwingWorker getWorker()
        {
            return null;
        }

        public String getHelpID()
        {
            return HelpLinks.HELP_LINK_DEFAULT.toString();
        }

        public boolean isDynamicStep()
        {
            return true;
        }

        public boolean isCancelable()
        {
            return false;
        }

        public boolean cancel()
        {
            return true;
        }

        public JPanel getPanel()
        {
            return mainPanel;
        }

        public boolean displayed()
        {
            // Only forward arrival rebuilds the page. Coming back from a later page keeps the
            // user's type, name and directory, while arriving from the intro page resets them to
            // defaults for the current choice.
            if (wizard.stepManager.isGoingForward()) {
                if (wizard.introStep.getChoice() == IntroStep.MIGRATE_DB) {
                    systemNamePanel.setVisible(false);
                    infoLabel.setText("Select the type of database to which you are changing.");
                } else {
                    // replicate
                    systemNamePanel.setVisible(true);
                    // The default name is "replicant_of_" followed by the name of the active
                    // system directory.
                    systemNameField.setText("replicant_of_" + Core.getSystemDirectory().getName());
                    infoLabel.setText("Select a system parent directory, system name and the type of database to which you wish to replicate.");
                }
                populateDbTypes();

            }
            return true;
        }

        public boolean finish()
        {
            // Only replicate creates a new system, so only then are the name and destination
            // checked before leaving the page.
            if (wizard.introStep.getChoice() == IntroStep.REPLICATE_DB) {
                String systemName = systemNameField.getText();
                try {
                    // A name the core rejects is reported with the core's own message, and focus
                    // returns to the name field.
                    CoreDatabaseServer.validateSystemDirectory(systemName);
                } catch (CoreDatabaseException exception) {
                    JOptionPane.showMessageDialog(parentFrame, exception.getMessage(), "Error Validating Field", JOptionPane.ERROR_MESSAGE);
                    systemNameField.requestFocus();
                    return false;
                }
                File file = new File(getSystemDirFile(), systemName);
                // An existing system at the destination is deleted in full by the progress page,
                // so the user must confirm here, and any answer but Yes keeps the page open.
                if (DatabaseProperties.doesFileRepresentSystem(file)) {
                    int ret = JOptionPane.showConfirmDialog(wizard.dialog,
                            "A system with the name " + systemName + " already exists.  "
                                    + "Continuing will overwrite all existing data. Do you want to continue?",
                            "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                    if (ret != JOptionPane.YES_OPTION)
                        return false;
                }
            }

            return true;
        }

        public boolean start()
        {
            return true;
        }
    }

    // choose which databases and files to replicate
    private static class ChooseReplicationDBsStep implements StepInterface {
        private JPanel mainPanel;
        private JCheckBox eventDatabaseCheckbox;
        private JCheckBox trendDatabaseCheckbox;
        private JCheckBox auditDatabaseCheckbox;
        private JCheckBox systemFilesCheckbox;

        private ConfigDatabaseMigrateWizard wizard;

        private ChooseReplicationDBsStep(ConfigDatabaseMigrateWizard wizard) {
            this.wizard = wizard;
            setupPanel();
        }

        /**
         * The main database is always replicated, which is why its checkbox is created checked and
         * disabled.
         */
        public boolean isMainDatabaseSelected() {
            return true;
        }

        public boolean isEventDatabaseSelected() {
            return eventDatabaseCheckbox.isSelected();
        }

        public boolean isTrendDatabaseSelected() {
            return trendDatabaseCheckbox.isSelected();
        }
        public boolean isAuditDatabaseSelected() {
            return auditDatabaseCheckbox.isSelected();
        }

        public boolean isSystemFilesSelected() {
            return systemFilesCheckbox.isSelected();
        }

        private void setupPanel() {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

            JCheckBox mainDatabaseCheckbox = new JCheckBox("Replicate main database");
            mainDatabaseCheckbox.setSelected(true);
            mainDatabaseCheckbox.setEnabled(false);
            eventDatabaseCheckbox = new JCheckBox("Replicate alarms database");
            trendDatabaseCheckbox = new JCheckBox("Replicate trends database");
            auditDatabaseCheckbox = new JCheckBox("Replicate audit log database");
            systemFilesCheckbox = new JCheckBox("Copy system files (programs, views, etc.)");

            mainPanel.add(mainDatabaseCheckbox);
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(eventDatabaseCheckbox);
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(trendDatabaseCheckbox);
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(auditDatabaseCheckbox);
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(systemFilesCheckbox);
        }

        public SwingWorker getWorker() {
            return null;
        }

        public String getHelpID() {
            return HelpLinks.HELP_LINK_DEFAULT.toString();
        }

        public boolean isDynamicStep() {
            return true;
        }

        public boolean isCancelable() {
            return false;
        }

        public boolean cancel() {
            return true;
        }

        public JPanel getPanel() {
            return mainPanel;
        }

        public boolean displayed() {
            if (wizard.stepManager.isGoingForward()) {
                // set system files to true but all others to false
                systemFilesCheckbox.setSelected(true);
                eventDatabaseCheckbox.setSelected(false);
                trendDatabaseCheckbox.setSelected(false);
                auditDatabaseCheckbox.setSelected(false);
            }
            return true;
        }

        public boolean finish() {
            return true;
        }

        public boolean start() {
            return true;
        }
    }

    /**
     * Shows what will change and, for connect-string types, opens each new database on a worker
     * thread to test the connection and lock before Next is enabled.
     */
    private static class VerificationStep implements StepInterface {
        private JPanel mainPanel;
        private JLabel waitLabel;
        private JLabel actionLabel;
        private MultilineLabel mainLabel;
        private MultilineLabel eventLabel;
        private MultilineLabel trendLabel;
        private MultilineLabel auditLabel;
        private MultilineLabel filesLabel;
        private ConfigDatabaseMigrateWizard wizard;

        private VerificationStep(ConfigDatabaseMigrateWizard wizard) {
            this.wizard = wizard;
            setupPanel();
        }

        private void setupPanel() {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

            waitLabel = new JLabel("Checking new databases... please wait");
            waitLabel.setForeground(Color.RED);
            waitLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            actionLabel = new MultilineLabel();
            mainLabel = new MultilineLabel();
            mainLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            eventLabel = new MultilineLabel();
            eventLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            trendLabel = new MultilineLabel();
            trendLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            auditLabel = new MultilineLabel();
            auditLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            filesLabel = new MultilineLabel();

            mainPanel.add(waitLabel);
            mainPanel.add(actionLabel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 20)));
            mainPanel.add(mainLabel);
            mainPanel.add(eventLabel);
            mainPanel.add(trendLabel);
            mainPanel.add(auditLabel);
            mainPanel.add(filesLabel);
        }

        public SwingWorker getWorker() {
            return null;
        }

        public String getHelpID() {
            return HelpLinks.HELP_LINK_DEFAULT.toString();
        }

        public boolean isDynamicStep() {
            return true;
        }

        public boolean isCancelable() {
            return false;
        }

        public boolean cancel() {
            return true;
        }

        public JPanel getPanel() {
            return mainPanel;
        }

        public boolean displayed() {
            // Arriving backwards skips straight to the previous page, so Previous from a later
            // page never stops here.
            if (!wizard.stepManager.isGoingForward()) {
                wizard.stepManager.goPrevious();
                return true;
            }
            // Everything is read through the wizard's interrogation methods, so this summary
            // matches what the progress page will do.
            boolean main = wizard.isMainDatabaseChanged();
            boolean event = wizard.isEventDatabaseChanged();
            boolean trend = wizard.isTrendDatabaseChanged();
            boolean audit = wizard.isAuditDatabaseChanged();
            boolean files = wizard.isCopySystemFiles();
            String dbType;

            if (wizard.isServerConnectionOnlyMigration())
            {

                // A server-connection-only migration touches no data, so it gets its own text and
                // the current type.
                actionLabel.setText("The database connection will change to use a new type of driver to connect to the same database. \n\n" +
                        " The actual database will not migrate or change in any way");
                dbType = wizard.currentDbInfoSet.coreDb.getType();

            }
            else if (wizard.introStep.getChoice() == IntroStep.RELOCATE_DB) {
                actionLabel.setText("The following database locations will be changed to:");
                // undoubtedly true and its value is unimportant to subsequent checks
                dbType = wizard.currentDbInfoSet.coreDb.getType();
            }
            else if (wizard.introStep.getChoice() == IntroStep.MIGRATE_DB) {
                actionLabel.setText("The database type will be changed to " + wizard.selectDbTypeStep.getDatabaseType() + ".");
                dbType = wizard.selectDbTypeStep.getDatabaseType();
            }
            else {
                // replicate new system
                actionLabel.setText("<html>The following will be copied to the new system \"" +
                        wizard.selectDbTypeStep.getSystemName() + "\" at<br>" +
                        wizard.selectDbTypeStep.getSystemPath() + "</html>");
                dbType = wizard.selectDbTypeStep.getDatabaseType();
            }

            // Summary lines show server:port/instance only for connect-string types, for example
            // "Main database to dbhost:5000/prod"; other types show just the database name.
            boolean hasConnStr = ConnectStringStep.doesRequireConnectStringAndDriver(dbType);

            // Each label is shown only for a database that will change, so a relocate of the
            // trends database alone lists one line.
            mainLabel.setVisible(main);
            if (main) {
                mainLabel.setText("Main database" +
                        (hasConnStr ?
                        " to " + wizard.connectStringStep.getServer(DBInfo.Set.DBType.Core) + ":" +
                        wizard.connectStringStep.getPort(DBInfo.Set.DBType.Core) + "/" +
                        wizard.connectStringStep.getInstance(DBInfo.Set.DBType.Core) : ""));
            }
            eventLabel.setVisible(event);
            if (event) {
                eventLabel.setText("Alarms database" + (hasConnStr ?
                        " to " + wizard.connectStringStep.getServer(DBInfo.Set.DBType.Event) + ":" +
                        wizard.connectStringStep.getPort(DBInfo.Set.DBType.Event) + "/" +
                        wizard.connectStringStep.getInstance(DBInfo.Set.DBType.Event) : ""));
            }
            trendLabel.setVisible(trend);
            if (trend) {
                trendLabel.setText("Trends database" + (hasConnStr ?
                        " to " + wizard.connectStringStep.getServer(DBInfo.Set.DBType.Trend) + ":" +
                        wizard.connectStringStep.getPort(DBInfo.Set.DBType.Trend) + "/" +
                        wizard.connectStringStep.getInstance(DBInfo.Set.DBType.Trend) : ""));
            }
            auditLabel.setVisible(audit);
            if (audit) {
                auditLabel.setText("Audit Log database" + (hasConnStr ?
                        " to " + wizard.connectStringStep.getServer(DBInfo.Set.DBType.Audit) + ":" +
                        wizard.connectStringStep.getPort(DBInfo.Set.DBType.Audit) + "/" +
                        wizard.connectStringStep.getInstance(DBInfo.Set.DBType.Audit) : ""));
            }
            filesLabel.setVisible(files);
            if (files) {
                filesLabel.setText("All system files (including drivers, programs, reports, views)");
            }

            // these will be enabled after valid connections have been made
            wizard.stepManager.enableNextButton(!waitLabel.isVisible());
            wizard.stepManager.enableCancelButton(!waitLabel.isVisible());
            wizard.stepManager.enablePreviousButton(!waitLabel.isVisible());

            return true;
        }

        public boolean finish() {
            return true;
        }

        public boolean start() {
            // verify connectivity of all currently selected databases
            DBInfo.Set dbSet = wizard.getNewDatabaseInfoSet();

            // the type of the first changed database decides whether a connection check is needed
            String type;
            // The first changed database in the order main, alarms, trends, audit supplies the
            // type. If none is marked changed, the audit entry is used.
            if (wizard.isMainDatabaseChanged())
                    type = dbSet.coreDb.getType();
            else if (wizard.isEventDatabaseChanged())
                    type = dbSet.eventDb.getType();
            else if (wizard.isTrendDatabaseChanged())
                    type = dbSet.trendDb.getType();
            else
                    type = dbSet.auditDb.getType();

            // Types without connect strings need no connection test, so the wait notice is hidden
            // and the page is ready at once.
            if (! CoreDatabaseServer.isConnectStringRequired(type))
            {
                waitLabel.setVisible(false);
                return true;
            }

            waitLabel.setVisible(true);
            SwingWorker worker = new SwingWorker()
            {
                public Object construct() {
                    // Checks run in order and stop at the first failure. For example, a failed
                    // main database check leaves the alarms, trends and audit databases untested.
                    boolean allowNext = true;
                    if (wizard.isMainDatabaseChanged()) {
                        CoreDB newCoreDB = new CoreDB(new CoreJdbcBridgeFactoryImpl());
                        if (!checkDb(newCoreDB, dbSet.coreDb, CoreDatabaseServer.getCoreDB(), mainLabel))
                            allowNext = false;
                    }
                    if (wizard.isEventDatabaseChanged() && allowNext) {
                        EventDB newEventDB = new EventDB(new CoreJdbcBridgeFactoryImpl());
                        if (!checkDb(newEventDB, dbSet.eventDb, CoreDatabaseServer.getEventDB(), eventLabel))
                            allowNext = false;
                    }
                    if (wizard.isTrendDatabaseChanged() && allowNext) {
                        TrendDB newTrendDB = new TrendDB(dbSet.trendDb, new CoreJdbcBridgeFactoryImpl(), new MetaDataObjectBeanFactoryImpl());
                        if (!checkDb(newTrendDB, dbSet.trendDb, CoreDatabaseServer.getTrendDB(), trendLabel))
                            allowNext = false;
                    }
                    if (wizard.isAuditDatabaseChanged() && allowNext) {
                        AuditDB newAuditDB = new AuditDB(new CoreJdbcBridgeFactoryImpl());
                        if (!checkDb(newAuditDB, dbSet.auditDb, CoreDatabaseServer.getAuditDB(), auditLabel))
                            allowNext = false;
                    }
                    return allowNext;
                }

                public void finished() {

                    // Next is enabled only when every check passed, while Previous and Cancel are
                    // always re-enabled so the user can correct the inputs.
                    boolean allowNext = (Boolean) getValue();
                    waitLabel.setVisible(false);
                    if (allowNext)
                        wizard.stepManager.enableNextButton(true);
                    wizard.stepManager.enablePreviousButton(true);
                    wizard.stepManager.enableCancelButton(true);
                }
            };
            worker.start();
            return true;
        }

        /**
         * Open failure reports the message and blocks. With the database open, no lock means
         * accepted. A lock that differs from the active database's lock warns of another user but
         * allows going on. The same lock warns for relocate but blocks migrate and replicate. The
         * finally block closes the test connection on every path after a successful open,
         * including the early return.
         */
        private boolean checkDb(BaseDB db, DBInfo info, BaseDB existingDb, final MultilineLabel label) {
            try {
                db.open(info);
            } catch (DatabaseException e) {
                updateLabel(label, e.getMessage());
                return false;
            }
            try {
                DBLock lock = getDbLock(db,false);
                if (lock == null)
                    return true;
                // The active database's lock is read with reconnect allowed, while the new
                // database's lock is read without it.
                if (!lock.equals(getDbLock(existingDb,true)))  // allow reconnect
                    updateLabel(label, "The destination database is in use by another application.  Continuing may cause valuable data to be overwritten.");
                else if (wizard.introStep.getChoice() == IntroStep.RELOCATE_DB)
                    updateLabel(label, "The destination and source databases are possibly the same.  If so, this will result in data corruption.");
                else {
                    updateLabel(label, "The destination database is the same as the source database.");
                    return false;
                }
            } finally {
                db.close();
            }
            return true;
        }
        private DBLock getDbLock (BaseDB db, boolean tryReconnect)  {
            try {
                // A failure to read the lock is mapped to null, which checkDb treats the same as
                // no lock.
                return db.getLock(tryReconnect);
            } catch (DatabaseException e) {
                return null;
            }
        }

        private void updateLabel(final MultilineLabel label, final String msg) {
            // checkDb runs on the worker thread, so label changes go to the event dispatch thread.
            // The message is appended in red after the label's original text.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    label.setText(label.getOrigText() + "<DIV style=\"color: red\">" + msg + "</DIV>");
                }
            });
        }
    }

    /**
     * Does the actual work on a worker thread. The page disables navigation, creates and opens the
     * new databases, replicates data into them, copies files if asked, writes the properties, and
     * on success swaps the active databases. Any failure is kept in error for the completion page.
     */
    private static class ProgressStep implements StepInterface
    {
        private JPanel              mainPanel                    = null;
        private JProgressBar        createDatabasesProgress      = null;
        private IndeterminateProgressIndicator indeterminateProgress =  null;
        private JProgressBar        coreDatabaseProgress         = null;
        private JProgressBar        eventDatabaseProgress        = null;
        private JProgressBar        trendDatabaseProgress        = null;
        private JProgressBar        auditDatabaseProgress        = null;
        private JProgressBar        copySystemFilesProgress      = null;
        private ConfigDatabaseMigrateWizard wizard;
        /**
         * Written by the worker and read by getNextStep when it builds the completion page. It is
         * cleared at the start of each forward run.
         */
        private Exception           error;

        private ProgressStep(ConfigDatabaseMigrateWizard wizard)
        {
            this.wizard = wizard;
            setupPanel();
            // Bars start at zero maximum so each Feedback's addSteps sets the real step count.
            resetProgressBars();
        }

        private void setupPanel()
        {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

            createDatabasesProgress = new JProgressBar();
            createDatabasesProgress.setString("Create databases progress");
            createDatabasesProgress.setStringPainted(true);
            JPanel indeterminateProgressPanel = new JPanel();
            indeterminateProgressPanel.setLayout(new BoxLayout(indeterminateProgressPanel, BoxLayout.X_AXIS));
            indeterminateProgress = new IndeterminateProgressIndicator(1000,50);
            indeterminateProgressPanel.add(Box.createHorizontalGlue());
            indeterminateProgressPanel.add(indeterminateProgress);
            indeterminateProgressPanel.add(Box.createHorizontalGlue());
            coreDatabaseProgress = new JProgressBar();
            coreDatabaseProgress.setString("Main database progress");
            coreDatabaseProgress.setStringPainted(true);
            eventDatabaseProgress = new JProgressBar();
            eventDatabaseProgress.setString("Alarms database progress");
            eventDatabaseProgress.setStringPainted(true);
            trendDatabaseProgress = new JProgressBar();
            trendDatabaseProgress.setString("Trends database progress");
            trendDatabaseProgress.setStringPainted(true);
            auditDatabaseProgress = new JProgressBar();
            auditDatabaseProgress.setString("Audit Log database progress");
            auditDatabaseProgress.setStringPainted(true);
            copySystemFilesProgress = new JProgressBar();
            copySystemFilesProgress.setString("Copy system files progress");
            copySystemFilesProgress.setStringPainted(true);

            mainPanel.add(createDatabasesProgress);
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(Box.createVerticalGlue());
            mainPanel.add(indeterminateProgressPanel);
            mainPanel.add(Box.createVerticalGlue());
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(coreDatabaseProgress);
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(eventDatabaseProgress);
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(trendDatabaseProgress);
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(auditDatabaseProgress);
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(copySystemFilesProgress);
        }

        private void resetProgressBars()
        {
            createDatabasesProgress.setEnabled(true);
            createDatabasesProgress.setMinimum(0);
            createDatabasesProgress.setMaximum(0);
            createDatabasesProgress.setValue(0);
            createDatabasesProgress.setToolTipText(null);

            coreDatabaseProgress.setEnabled(true);
            coreDatabaseProgress.setMinimum(0);
            coreDatabaseProgress.setMaximum(0);
            coreDatabaseProgress.setValue(0);
            coreDatabaseProgress.setToolTipText(null);

            auditDatabaseProgress.setEnabled(true);
            auditDatabaseProgress.setMinimum(0);
            auditDatabaseProgress.setMaximum(0);
            auditDatabaseProgress.setValue(0);
            auditDatabaseProgress.setToolTipText(null);

            eventDatabaseProgress.setEnabled(true);
            eventDatabaseProgress.setMinimum(0);
            eventDatabaseProgress.setMaximum(0);
            eventDatabaseProgress.setValue(0);
            eventDatabaseProgress.setToolTipText(null);

            trendDatabaseProgress.setEnabled(true);
            trendDatabaseProgress.setMinimum(0);
            trendDatabaseProgress.setMaximum(0);
            trendDatabaseProgress.setValue(0);
            trendDatabaseProgress.setToolTipText(null);

            copySystemFilesProgress.setEnabled(true);
            copySystemFilesProgress.setMinimum(0);
            copySystemFilesProgress.setMaximum(0);
            copySystemFilesProgress.setValue(0);
            copySystemFilesProgress.setToolTipText(null);
        }

        public SwingWorker getWorker()
        {
            return null;
        }

        public String getHelpID()
        {
            return HelpLinks.HELP_LINK_DEFAULT.toString();
        }

        public boolean isDynamicStep()
        {
            return true;
        }

        public boolean isCancelable()
        {
            return false;
        }

        public boolean cancel()
        {
            // Returns false, so this page refuses to be cancelled through the step interface while
            // work may be running.
            return false;
        }

        public JPanel getPanel()
        {
            return mainPanel;
        }

        public boolean displayed()
        { if( ! wizard.stepManager.isGoingForward())
            {
                wizard.stepManager.goPrevious();
                return true;
            }
            wizard.stepManager.enableNextButton(false);
            wizard.stepManager.enablePreviousButton(false);
            wizard.stepManager.enableCancelButton(false);

            // Bars are hidden for databases that will not change and for files that will not be
            // copied, so only work that will be done is shown.
            if(! wizard.isMainDatabaseChanged())
                coreDatabaseProgress.setVisible(false);

            if(! wizard.isEventDatabaseChanged())
            	eventDatabaseProgress.setVisible(false);

            if(! wizard.isTrendDatabaseChanged())
            	trendDatabaseProgress.setVisible(false);

            if(! wizard.isAuditDatabaseChanged())
            	auditDatabaseProgress.setVisible(false);

            if(! wizard.isCopySystemFiles())
            	copySystemFilesProgress.setVisible(false);

            return true;
        }

        public boolean finish()
        {
            return true;
        }

        public boolean start()
        {
            // Work starts only on forward arrival. The outcome reaches the completion page through
            // error.
            if (wizard.stepManager.isGoingForward())
            {
                error = null;
                SwingWorker worker = new SwingWorker()
                {
                    public Object construct()
                    {
                        resetProgressBars();
                        try
                        {
                            new CJAboutInfo().snapshot();

                            // A server-connection-only migration creates and copies nothing, so it
                            // takes its own short path and returns.
                            if( wizard.isServerConnectionOnlyMigration() )
                            {
                                handleServerConnectionOnlyMigration( );
                                return true;
                            }

                             // dbSet, database name, and directory will have to agree (determined from wizard data in earlier step)
                            DBInfo.Set dbSet = wizard.getNewDatabaseInfoSet();
                            boolean copyCore = wizard.isMainDatabaseChanged();
                            boolean copyEvent = wizard.isEventDatabaseChanged();
                            boolean copyTrend = wizard.isTrendDatabaseChanged();
                            boolean copyAudit = wizard.isAuditDatabaseChanged();
                            boolean copyFiles = wizard.isCopySystemFiles();

                            String databaseName;
                            // The type page exists for migrate and replicate but not for relocate,
                            // which falls back to the active system directory. destSystem matters
                            // only when replicating, where it is deleted, recreated and receives
                            // the copied files.
                            if(wizard.selectDbTypeStep != null)
                                databaseName = wizard.selectDbTypeStep.getSystemPath();
                            else
                                databaseName = (Core.getSystemDirectory().getPath());
                            File destSystem = DatabaseProperties.getSystemRootDir(databaseName);

                            // delete everything first if replicating but not if upgrading
                            boolean updateActiveConnection = wizard.introStep.getChoice() != IntroStep.REPLICATE_DB;
                            // The replicate destination is wiped and recreated. Empty entries then
                            // share the main database's settings, so all four databases are
                            // created in the new system even if only some receive data.
                            if (!updateActiveConnection)
                            {
                                if (destSystem.exists())
                                    CJFileUtils.delete(destSystem);
                                destSystem.mkdirs();
                                // when replicating, databases that were not set up share the main database's settings
                                if (dbSet.eventDb == null)
                                    dbSet.eventDb = dbSet.coreDb;
                                if (dbSet.trendDb == null)
                                    dbSet.trendDb = dbSet.coreDb;
                                if (dbSet.auditDb == null)
                                    dbSet.auditDb = dbSet.coreDb;
                            }

                            LongOperationInteractionInterface coreFeedback = new Feedback(coreDatabaseProgress);
                            LongOperationInteractionInterface eventFeedback = new Feedback(eventDatabaseProgress);
                            LongOperationInteractionInterface trendFeedback = new Feedback(trendDatabaseProgress);
                            LongOperationInteractionInterface auditFeedback = new Feedback(auditDatabaseProgress);
                            LongOperationInteractionInterface filesFeedback = new Feedback(copySystemFilesProgress);

                            CoreDB newCoreDB = null;
                            EventDB newEventDB = null;
                            TrendDB newTrendDB = null;
                            AuditDB newAuditDB = null;
                            try
                            {
                                LongOperationInteractionInterface createFeedback = new Feedback(createDatabasesProgress);
                                indeterminateProgress.start();
                                // Counts the non-null entries. For example, a migrate that changes
                                // the main and trends databases gives 2, so the bar shows 50.00%
                                // and then 100.00% in the default locale.
                                int createSteps = 0;
                                createSteps += (dbSet.coreDb == null ? 0 : 1);
                                createSteps += (dbSet.eventDb == null ? 0 : 1);
                                createSteps += (dbSet.trendDb == null ? 0 : 1);
                                createSteps += (dbSet.auditDb == null ? 0 : 1);
                                createFeedback.addSteps(createSteps);
                                if (dbSet.coreDb != null)
                                {
                                    // Each new database is created and then opened. The open
                                    // handles are kept for replication, handover and closing.
                                    newCoreDB = new CoreDB(new CoreJdbcBridgeFactoryImpl());
                                    newCoreDB.create(dbSet.coreDb);
                                    newCoreDB.open(dbSet.coreDb);
                                    createFeedback.stepComplete();
                                }
                                if (dbSet.eventDb != null)
                                {
                                    newEventDB = new EventDB(new CoreJdbcBridgeFactoryImpl());
                                    newEventDB.create(dbSet.eventDb);
                                    newEventDB.open(dbSet.eventDb);
                                    createFeedback.stepComplete();
                                }
                                if (dbSet.trendDb != null)
                                {
                                    newTrendDB = new TrendDB(dbSet.trendDb, new CoreJdbcBridgeFactoryImpl(), new MetaDataObjectBeanFactoryImpl());
                                    newTrendDB.create(dbSet.trendDb);
                                    newTrendDB.open(dbSet.trendDb);
                                    createFeedback.stepComplete();
                                }
                                if (dbSet.auditDb != null)
                                {
                                    newAuditDB = new AuditDB(new CoreJdbcBridgeFactoryImpl());
                                    newAuditDB.create(dbSet.auditDb);
                                    newAuditDB.open(dbSet.auditDb);
                                    createFeedback.stepComplete();
                                }
                                createFeedback.endingOperation();
                            }
                            catch (DatabaseOperationCancelledException e) {
                                // Cancellation while creating ends the worker without setting
                                // error, and finished still advances.
                                return null;
                            } catch (DatabaseException e)
                            {
                                // Other database failures are wrapped and thrown, then caught by
                                // the outer catch into error.
                                throw new CoreDatabaseException(e.getMessage(), e);
                            }
                            try
                            {
                                // replication *is* the migration process
                                ReplicationWorker repWorker = new ReplicationWorker();
                                // Each pair reads from the matching active database and writes
                                // into the new one, with its own progress bar.
                                if (copyCore) {
                                    repWorker.addReplicationPair(
                                            CoreDatabaseServer.getCoreDB().getReplicationProducer(),
                                            newCoreDB.getReplicationConsumer(),
                                            coreFeedback);
                                }
                                if (copyEvent) {
                                    repWorker.addReplicationPair(
                                            CoreDatabaseServer.getEventDB().getReplicationProducer(),
                                            newEventDB.getReplicationConsumer(),
                                            eventFeedback);
                                }
                                if( copyTrend)
                                    repWorker.addReplicationPair(
                                            CoreDatabaseServer.getTrendDB().getReplicationProducer(),
                                            newTrendDB.getReplicationConsumer(),
                                            trendFeedback);
                                if( copyAudit)
                                    repWorker.addReplicationPair(
                                            CoreDatabaseServer.getAuditDB().getReplicationProducer(),
                                            newAuditDB.getReplicationConsumer(),
                                            auditFeedback);
                                // Files are copied after replication has been started and before
                                // waitForDone blocks until replication ends.
                                repWorker.startReplication();

                                if(copyFiles)
                                {
                                    CJFileUtils.fileCopy(Core.getSystemDirectory(), destSystem, CJFileUtils.PreserveTimestamp.YES, false, true,
                                            filesFeedback,
                                        (dir, name) ->
                                        {
                                            // The filter uses the active main database's type. For
                                            // one named type it skips files ending in .mdf or
                                            // .ldf. For another it skips the top-level "databases"
                                            // entry of the system directory. Every other type
                                            // copies everything.
                                            String dbType = CoreDatabaseServer.getCoreDB().getDbInfo().getType();
                                            if (dbType.equalsIgnoreCase("sqlserverexpress"))
                                                return !name.toLowerCase().endsWith(".mdf") && !name.toLowerCase().endsWith(".ldf");
                                            if (dbType.equalsIgnoreCase("derby") && dir.equals(Core.getSystemDirectory()))
                                                return !name.equalsIgnoreCase("databases");
                                            return true;
                                        });
                                }

                                repWorker.waitForDone();

                                // Any cancelled replication turns into an InterruptedException,
                                // which the outer catch stores as the error.
                                if (coreFeedback.hasCancelled() ||
                                        eventFeedback.hasCancelled() ||
                                        trendFeedback.hasCancelled() ||
                                        auditFeedback.hasCancelled())
                                {
                                    throw new InterruptedException("Operation was cancelled");
                                }
                                // Version stamps are written only after every database has its
                                // data.
                                if (newCoreDB != null) newCoreDB.setVersionToCurrent();
                                if (newEventDB != null) newEventDB.setVersionToCurrent();
                                if (newTrendDB != null) newTrendDB.setVersionToCurrent();
                                if (newAuditDB != null) newAuditDB.setVersionToCurrent();
                                if( updateActiveConnection)
                                {

                                    // The new databases become the active ones. Their handles are
                                    // set to null so the finally block leaves them open. Unchanged
                                    // databases are read back from the current settings so the
                                    // properties file lists all four.
                                    CoreDatabaseServer.replaceActiveDatabases(newCoreDB, newEventDB, newTrendDB, newAuditDB);
                                    String sysdir = Core.getSystemDirectory().getPath();
                                    // databases now in use must not be closed below; unchanged ones are read back from the current settings
                                    if (newCoreDB != null) {
                                        newCoreDB = null;
                                    } else
                                        dbSet.coreDb = DatabaseProperties.getCoreDBInfo(sysdir);
                                    if (newEventDB != null) {
                                        newEventDB = null;
                                    } else
                                        dbSet.eventDb = DatabaseProperties.getEventDBInfo(sysdir);
                                    if (newTrendDB != null) {
                                        newTrendDB = null;
                                    } else
                                        dbSet.trendDb = DatabaseProperties.getTrendDBInfo(sysdir);
                                    if (newAuditDB != null)
                                    {
                                        newAuditDB = null;
                                    } else
                                        dbSet.auditDb = DatabaseProperties.getAuditDBInfo(sysdir);
                                    DatabaseProperties.createDbProperties(sysdir, dbSet);
                                }
                                else
                                {
                                    // A replica's properties go into its own system directory and
                                    // the running system is left as it is.
                                    DatabaseProperties.createDbProperties(dbSet.coreDb.getSystemDir(), dbSet);
                                }
                            }
                            finally
                            {
                                // Closes only the new databases that were not handed over, which
                                // is all of them when replicating.
                                if (newCoreDB != null) newCoreDB.close();
                                if (newEventDB != null) newEventDB.close();
                                if (newTrendDB != null) newTrendDB.close();
                                if (newAuditDB != null) newAuditDB.close();
                            }
                            // Relocate and migrate reuse the existing directories, so only a new
                            // replica needs them created.
                            if( ! updateActiveConnection)
                                // already part of the updating scheme
                                CoreDatabaseServer.createSystemDirectories(dbSet.coreDb.getSystemDir());
                        }
                        catch (Exception e) {
                            // Any exception is stored for the completion page; finished still runs
                            // and moves the wizard on.
                            error = e;
                        }
                        return null;
                    }

                    // The properties are written first. The four databases are then opened without
                    // being created and replace the active ones, with a fixed four steps shown on
                    // the bar.
                    private void handleServerConnectionOnlyMigration( ) throws CoreDatabaseException, DatabaseException {

                        // we're going to pretend everything is created for this step in the main database directory
                        LongOperationInteractionInterface createFeedback = new Feedback(createDatabasesProgress);
                        createFeedback.addSteps(4);
                        DBInfo.Set dbSet = wizard.getNewDatabaseInfoSet();
                        // set up properties
                        DatabaseProperties.createDbProperties(dbSet.coreDb.getSystemDir(), dbSet);

                        CoreDB newCoreDB = new CoreDB(new CoreJdbcBridgeFactoryImpl());
                        newCoreDB.open(dbSet.coreDb);
                        createFeedback.stepComplete();
                        EventDB newEventDB = new EventDB(new CoreJdbcBridgeFactoryImpl());
                        newEventDB.open(dbSet.eventDb);
                        createFeedback.stepComplete();
                        TrendDB newTrendDB = new TrendDB(dbSet.trendDb, new CoreJdbcBridgeFactoryImpl(), new MetaDataObjectBeanFactoryImpl());
                        newTrendDB.open(dbSet.trendDb);
                        createFeedback.stepComplete();
                        AuditDB newAuditDB = new AuditDB(new CoreJdbcBridgeFactoryImpl());
                        newAuditDB.open(dbSet.auditDb);
                        createFeedback.stepComplete();
                        CoreDatabaseServer.replaceActiveDatabases(newCoreDB, newEventDB, newTrendDB, newAuditDB);
                    }

                    public void finished()
                    {
                        // Stops the spinner and advances, and getNextStep hands the completion
                        // page the stored error.
                        indeterminateProgress.stop();
                        wizard.stepManager.goNext();
                    }
                };
                worker.start();
            }
            return true;
        }

        /**
         * Shows the progress of a long operation on a progress bar.
         */
        private class Feedback implements LongOperationInteractionInterface
        {
            private JProgressBar currentBar;
            private String baseStr;
            private NumberFormat nf;

            private Feedback(JProgressBar currentBar)
            {
                this.currentBar = currentBar;
                // The bar's base text is saved so that each update rebuilds the label rather than
                // appending percentages to the previous one.
                baseStr = currentBar.getString();
                nf = NumberFormat.getPercentInstance();
                // Percentages are shown with at least two decimal places, for example 0.5 as
                // 50.00% in the default locale.
                nf.setMinimumFractionDigits(2);
            }

            public void addSteps(int numberOfSteps)
            {
                // Steps add to the current maximum with at least one per call, so addSteps(0)
                // still adds 1 and the bar never divides by a zero range.
                currentBar.setMaximum(currentBar.getMaximum() + Math.max(numberOfSteps,1));
            }

            public void stepComplete()
            {
                // Each step also nudges the spinner so it shows activity while long creates run.
                currentBar.setValue(currentBar.getValue() + 1);
                indeterminateProgress.tickle();
                String str = baseStr + "  (" + nf.format(currentBar.getPercentComplete()) + ")";
                currentBar.setString(str);
                currentBar.setToolTipText(currentBar.getValue() + " of " + currentBar.getMaximum() + " steps complete");
            }

            public void endingOperation()
            {
                // The bar is forced to full and loses its percentage suffix even when fewer steps
                // were reported.
                currentBar.setValue(currentBar.getMaximum());
                currentBar.setString(baseStr);
                if (!hasCancelled())
                    currentBar.setToolTipText(currentBar.getMaximum() + " steps complete");
            }

            public boolean hasCancelled()
            {
                // Cancellation state lives in the step manager, so every Feedback sees the same
                // flag.
                return wizard.stepManager.hasCancelled();
            }

            public void operationHasBeenCanceled()
            {
                wizard.stepManager.operationHasBeenCanceled();
            }
        }
    }

    private boolean isServerConnectionOnlyMigration()
    {
        // old and new types are both SQL Server variants: only the driver used to connect to the same database changes
        return ( introStep.getChoice() == IntroStep.MIGRATE_DB && isSqlServer(currentDbInfoSet.coreDb.getType())
                && isSqlServer(selectDbTypeStep.getDatabaseType()));
    }



    /**
     * The last page, which shows either the stored error or a success message that fits the
     * operation.
     */
    private static class CompletionStep implements StepInterface
    {
        private JPanel mainPanel;
        private JLabel infoLabel;
        private ConfigDatabaseMigrateWizard wizard;
        private Exception error;

        private CompletionStep(ConfigDatabaseMigrateWizard wizard)
        {
            this.wizard = wizard;
            setupPanel();
        }

        private void setupPanel()
        {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

            infoLabel = new MultilineLabel();

            mainPanel.add(infoLabel);
        }

        public SwingWorker getWorker()
        {
            return null;
        }

        public String getHelpID()
        {
            return HelpLinks.HELP_LINK_DEFAULT.toString();
        }

        public boolean isDynamicStep()
        {
            return true;
        }

        public boolean isCancelable()
        {
            return false;
        }

        public boolean cancel()
        {
            return true;
        }

        public JPanel getPanel()
        {
            return mainPanel;
        }

        public void setError(Exception e)
        {
            error = e;
        }

        public boolean displayed()
        {
            // Arriving backwards skips this page.
            if( ! wizard.stepManager.isGoingForward())
            {
                wizard.stepManager.goPrevious();
                return true;
            }
            String msg;
            if (error != null)
            {
                // A failure names the operation as replicating or migrating and adds the
                // exception's message.
                if (wizard.introStep.getChoice() == IntroStep.REPLICATE_DB)
                    msg = "Error Replicating Database:\n\n" + error.getMessage();
                else
                    msg = "Error Migrating Database:\n\n" + error.getMessage();
            }
            else {
                // After success Cancel is disabled, since the work is already done.
                wizard.stepManager.enableCancelButton(false);
                if (wizard.isServerConnectionOnlyMigration())
                    msg = "Migrated the database connection to use a new type of driver to connect to the same database.\n\n " +
                            "The actual database has not migrated or changed in any way.";
                else if (wizard.introStep.getChoice() == IntroStep.REPLICATE_DB)
                {
                    msg = "<html>The database has been sucessfully replicated.\n\n" +
                            "A new system named\n\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>" + wizard.selectDbTypeStep.getSystemName() +
                            "</b>\n\nhas been created at<br> <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                            wizard.selectDbTypeStep.getSystemPath() + "<br> <br>";
                    // The replica message says whether system files were copied, using the same
                    // test that drove the copy.
                    if( wizard.isCopySystemFiles())
                        msg += "This is a completely functional system and all external files have been copied (such as control programs or views).";
                    else
                        msg += "This is copy of the selected databases only and does not include any external files (such as control programs or views).";

                    msg += "</html>";
                }
                else
                    msg = "The database has been successfully migrated.\n\n" +
                            "SiteBuilder is now using the new database.  The old database has been left " +
                            "unaltered, you may delete it to conserve space or keep it as a backup.";
            }
            infoLabel.setText(msg);
            return true;
        }

        public boolean finish()
        {
            return true;
        }

        public boolean start()
        {
            return true;
        }
    }
}
