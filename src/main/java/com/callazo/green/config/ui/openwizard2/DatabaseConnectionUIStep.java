/*
 * Builds a wizard page with Swing editor fields for the server, port and instance of each
 * DBInfo.Set.DBType, plus one login and one password shared by all of them. Each field is bound to
 * an editor field supplied by an AbstractDatabaseConnectionStep, so typed values reach the step
 * through those bindings and saveCurrentStepValues has nothing to do. initialize must run before
 * getComponent or aboutToBeDisplayed, because it builds the panel and fills the per-type field
 * arrays. It also registers this object with the step's error observer lord, so each
 * errorStateChanged call makes the dialog re-evaluate its buttons.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.properties.fields.EditorFieldErrorObserverLord;
import com.callazo.green.config.foundation.services.AbstractDatabaseConnectionStep;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.toolscommon.properties.swing.fields.PasswordTextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class DatabaseConnectionUIStep implements SwingWizardDialog.WizardStep, EditorFieldErrorObserverLord.ErrorObserver
{
    /**
     * Supplies the editor fields and the error observer lord; it stays null until initialize is
     * called.
     */
    private AbstractDatabaseConnectionStep databaseConnectionStep;
    /**
     * Stays null until setupPanel runs, so getComponent returns null before initialize. A non-null
     * value tells setupPanel the layout already exists.
     */
    protected JPanel mainPanel = null;
    /**
     * These three arrays are indexed by DBType ordinal and sized to the number of constants. Each
     * slot is filled by layoutConnectStringPanel during setupPanel.
     */
    protected TextSwingEditorField[] serverTextField;
    protected TextSwingEditorField[] portTextField;
    protected TextSwingEditorField[] instanceTextField;
    protected TextSwingEditorField loginTextField;
    protected PasswordTextSwingEditorField passwordTextField;
    private SwingWizardDialog wizardDialog;

    public DatabaseConnectionUIStep(SwingWizardDialog wizardDialog)
    {
        this.wizardDialog = wizardDialog;
    }
    public Component getComponent()
    {
        return mainPanel;
    }

    /**
     * setupPanel must come first, because initializeFields dereferences the array slots it
     * creates. On a repeated call the layout is kept, but initializeFields rebinds every field to
     * the new step's editor fields.
     */
    public void initialize(AbstractDatabaseConnectionStep databaseConnectionStep)
    {
        this.databaseConnectionStep = databaseConnectionStep;
        setupPanel();
        initializeFields();
        databaseConnectionStep.getErrorObserverLord().addErrorObserver(this, true);
    }

    public WizardFoundationStep getWizardFoundationStep()
    {
        return databaseConnectionStep;
    }

    @Override
    public void saveCurrentStepValues()
    {
        // leaving empty as this appears to be done automatically by the SwingEditorFields
    }

    @Override
    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_DEFAULT.toString();
    }

    /**
     * The button update runs right away. The focus request is queued on the event dispatch thread,
     * so it runs after the events already pending there.
     */
    public void aboutToBeDisplayed()
    {
        // make sure the next button is enabled appropriately
        errorStateChanged();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                serverTextField[DBInfo.Set.DBType.Core.ordinal()].requestFocus();
            }
        });
    }

    private void setupPanel()
    {
        if (mainPanel != null)
            return; // we've already been here

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        // Every DBType constant must be laid out below, because initializeFields walks all the
        // values and uses each ordinal slot.
        serverTextField = new TextSwingEditorField[DBInfo.Set.DBType.values().length];
        portTextField = new TextSwingEditorField[DBInfo.Set.DBType.values().length];
        instanceTextField = new TextSwingEditorField[DBInfo.Set.DBType.values().length];

        // The order of the adds sets the top-to-bottom order of the groups: 10 px struts separate
        // them and 20 px comes before the user section.
        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Core, "Main Database Connect String:"));
        mainPanel.add(Box.createVerticalStrut(10));

        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Event, "Alarms Database Connect String:"));
        mainPanel.add(Box.createVerticalStrut(10));

        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Trend, "Trends Database Connect String:"));
        mainPanel.add(Box.createVerticalStrut(10));

        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Audit, "Audit Log Database Connect String:"));
        mainPanel.add(Box.createVerticalStrut(20));

        // create the lower panel with the db user details

        // note that we need this label inside of a panel to left justify it.
        mainPanel.add(PropertiesUtility.createLeftJustifiedComponent(new JLabel("Database User:")));
        mainPanel.add(getDbUserPanel());

        JPanel pushUpPanel = new JPanel(new BorderLayout());
        pushUpPanel.add(Box.createVerticalGlue(), BorderLayout.CENTER);  // This will push above contents up if there is more space available than the layout normally would show.
        mainPanel.add(pushUpPanel);
    }

    /**
     * Creates loginTextField and passwordTextField as a side effect, so setupPanel must call it
     * before initializeFields binds them. The height is clamped to 50 px so the vertical BoxLayout
     * of mainPanel never stretches this row, while the width may grow without limit.
     */
    private JPanel getDbUserPanel()
    {
        JPanel dbUserPanel = new JPanel();
        dbUserPanel.setLayout(new BoxLayout(dbUserPanel, BoxLayout.X_AXIS));

        loginTextField = new TextSwingEditorField("Login:", 'L');
        passwordTextField = new PasswordTextSwingEditorField("Password:");

        dbUserPanel.add(loginTextField.getComponent());
        dbUserPanel.add(Box.createHorizontalStrut(10));
        dbUserPanel.add(passwordTextField.getComponent());

        Border etchedBorder = BorderFactory.createEtchedBorder();
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        dbUserPanel.setBorder(new CompoundBorder(etchedBorder, emptyBorder));

        dbUserPanel.setMinimumSize(new Dimension(100, 50));
        dbUserPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));

        return dbUserPanel;
    }

    /**
     * Lays out a panel that holds all the connection details for a full connect string given a DBType and a String
     * that will provide the header label for this connect string.
     */
    private JPanel layoutConnectStringPanel(DBInfo.Set.DBType dbType, String headerText)
    {
        // The ordinal is used as the slot in all three arrays, so each DBType owns one server, one
        // port and one instance field.
        int index = dbType.ordinal();

        serverTextField[index] = new TextSwingEditorField("Server");
        portTextField[index] = new TextSwingEditorField("Port");
        instanceTextField[index] = new TextSwingEditorField("Instance");

        return layoutConnectStringPanel(serverTextField[index], portTextField[index], instanceTextField[index],
                                        headerText);
    }

    /**
     * Builds a header row whose horizontal glue pushes the label to the left. Below it, the three
     * fields are grouped by PropertiesUtility inside an etched border with 5 px padding, and both
     * rows are stacked vertically.
     */
    private JPanel layoutConnectStringPanel(TextSwingEditorField serverField, TextSwingEditorField portField,
                                            TextSwingEditorField instanceField, String headerText)
    {
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        JLabel header = new JLabel(headerText);
        headerPanel.add(header);
        headerPanel.add(Box.createHorizontalGlue());

        JPanel connectStringPanel = PropertiesUtility.createMultipleHorizontalFieldLayout(serverField, portField,
                                                                                          instanceField);
        // add etched border to this panel to further indicate it is grouping things
        Border etchedBorder = BorderFactory.createEtchedBorder();
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        connectStringPanel.setBorder(new CompoundBorder(etchedBorder, emptyBorder));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(headerPanel);
        panel.add(connectStringPanel);
        return panel;
    }

    /**
     * For each DBType, binds the Swing field in that ordinal slot to the step's editor field for
     * the same type. The login and password fields are bound once, for all types.
     */
    private void initializeFields()
    {
        for (DBInfo.Set.DBType dbType : DBInfo.Set.DBType.values())
        {
            int index = dbType.ordinal();
            serverTextField[index].setTextEditorField(databaseConnectionStep.getDatabaseServerEditorField(dbType));
            portTextField[index].setTextEditorField(databaseConnectionStep.getDatabasePortEditorField(dbType));
            instanceTextField[index].setTextEditorField(databaseConnectionStep.getDatabaseInstanceEditorField(dbType));
        }

        loginTextField.setTextEditorField(databaseConnectionStep.getDatabaseLoginEditorField());
        passwordTextField.setTextEditorField(databaseConnectionStep.getDatabasePasswordEditorField());
    }

    /**
     * Leaves the choice of which buttons are enabled to the wizard dialog.
     */
    public void updateNextPreviousAndCancelStates()
    {
        wizardDialog.enableButtonsAppropriately();
    }

    public void stepInitializationComplete()
    {
        // nothing to do
    }

    @Override
    public void errorStateChanged()
    {
        // when the error status changes, update the state of the next button (this might happen as url fields are
        // changed that would otherwise enable the next button).
        wizardDialog.enableButtonsAppropriately();
    }
}
