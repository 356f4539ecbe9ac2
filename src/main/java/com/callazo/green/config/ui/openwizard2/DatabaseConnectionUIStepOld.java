/*
 * Builds a wizard page of plain Swing text fields for the server, port and instance of each
 * DBInfo.Set.DBType, plus a shared login and password, and keeps them in step with an
 * AbstractDatabaseConnectionStepOld in both directions. Typing fires document listeners that write
 * the text into the step. When the step's ConnectionInfo reports a new value, the matching update
 * method sets the field text with isInitializing raised, so the change is not echoed back.
 * validationChanged recolours each per-type field from the step's validity checks and sets the
 * Next button from isNextEnabled. initialize must be called before any other method.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.DocumentAdapter;
import com.callazo.green.common.ui.ListFocusTraversalPolicy;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.AbstractDatabaseConnectionStepOld;
import com.callazo.green.config.foundation.services.opendatabase.ConnectionInfo;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.core.database.DBInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;

/**
 * User interface for database connection details
 */
public class DatabaseConnectionUIStepOld implements SwingWizardDialog.WizardStep, ConnectionInfo.ConnectionInfoObserver
{
    /**
     * The inner document adapters read this field each time they fire, so after a later initialize
     * they write into the newest step.
     */
    private AbstractDatabaseConnectionStepOld databaseConnectionStep;
    protected JPanel mainPanel = null;
    /**
     * These arrays are indexed by DBType ordinal and sized to the number of constants.
     * layoutConnectStringPanel fills one slot per type.
     */
    protected JTextField[] serverTextField = new JTextField[DBInfo.Set.DBType.values().length];
    protected JTextField[] portTextField = new JTextField[DBInfo.Set.DBType.values().length];
    protected JTextField[] instanceTextField = new JTextField[DBInfo.Set.DBType.values().length];
    protected JTextField loginTextField;
    protected JTextField passwordTextField;
    private SwingWizardDialog wizardDialog;

    private boolean isInitializing = false; // set while fields are filled in from code, so the changes aren't written back

    /**
     * These colours and borders are read from UIManager once, in the constructor, so they follow
     * the look and feel active at construction time.
     */
    private Color noErrorTextColor;
    private Color fatalErrorTextColor;
    private Border noErrorBorder;
    private Border fatalErrorBorder;

    public DatabaseConnectionUIStepOld(SwingWizardDialog wizardDialog)
    {
        this.wizardDialog = wizardDialog;

        noErrorTextColor = UIManager.getColor("TextField.foreground");
        fatalErrorTextColor = Color.red;

        noErrorBorder = UIManager.getBorder("TextField.border");
        // The error look is a one-pixel red line around 2 px of padding, applied together with red
        // text.
        fatalErrorBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(fatalErrorTextColor), BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }
    public Component getComponent()
    {
        return mainPanel;
    }

    /**
     * The step must be stored before setupPanel, because the layout calls getDatabaseType on it.
     * Listeners are added only when setupPanel actually built the panel, so repeated calls never
     * stack listeners. setDefaults then runs on every call to load the current step's values.
     */
    public void initialize(AbstractDatabaseConnectionStepOld databaseConnectionStep)
    {
        this.databaseConnectionStep = databaseConnectionStep;
        this.databaseConnectionStep.getConnectionInfo().addOpenDatabaseObserver(this, true);

        if (setupPanel())   // only want to do this if this is the first time we initialized the panel
        {
            addListeners();
        }
        setDefaults();
    }

    public WizardFoundationStep getWizardFoundationStep()
    {
        return databaseConnectionStep;
    }

    /**
     * Repeats the writes the login and password listeners already make on each keystroke, so the
     * step also holds the final text when the page is left.
     */
    @Override
    public void saveCurrentStepValues()
    {
        // save out the user name and password
        databaseConnectionStep.setDatabaseLogin(loginTextField.getText());
        databaseConnectionStep.setDatabasePassword(passwordTextField.getText());
    }

    @Override
    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_DEFAULT.toString();
    }

    /**
     * Focus goes to the Core server field, which is also the first entry in the tab order.
     */
    public void aboutToBeDisplayed()
    {
        // focus the first text field
        serverTextField[DBInfo.Set.DBType.Core.ordinal()].requestFocusInWindow();
        serverTextField[DBInfo.Set.DBType.Core.ordinal()].setVisible(true);

        // when we display the step, make sure the next button is in the appropriate state.
        validationChanged();
    }

    /**
     * Returns true only on the first call and false once mainPanel exists; initialize relies on
     * this to add listeners exactly once. Because the layout is built only once, a later
     * initialize with a different database type keeps the earlier layout.
     */
    private boolean setupPanel()
    {
        if (mainPanel != null)
            return false; // we've already been here

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        // set up the tab order by building this list along the way
        List<Component> tabOrderList = new ArrayList<Component>();
        // The list is passed to the policy before it is filled. Each helper below appends its
        // fields as it creates them, giving the order server, port, instance for Core, Event,
        // Trend and Audit, then login and password.
        mainPanel.setFocusTraversalPolicyProvider(true);
        mainPanel.setFocusTraversalPolicy(new ListFocusTraversalPolicy(tabOrderList));

        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Core, "Main Database Connect String:", tabOrderList));
        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Event, "Alarms Database Connect String:", tabOrderList));
        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Trend, "Trends Database Connect String:", tabOrderList));
        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Audit, "Audit Log Database Connect String:", tabOrderList));
        mainPanel.add(Box.createVerticalStrut(20));

        // create the lower panel with the db user details

        mainPanel.add(new JLabel("Database User:"));
        mainPanel.add(getDbUserPanel(tabOrderList));

        return true;
    }

    /**
     * Fixing both fields at 100 by 25 px stops the horizontal BoxLayout from stretching them. Left
     * alignment lines this row up with the other left-aligned rows in the vertical mainPanel.
     */
    private JPanel getDbUserPanel(List<Component> tabOrderList)
    {
        JPanel dbUserPanel = new JPanel();
        dbUserPanel.setLayout(new BoxLayout(dbUserPanel, BoxLayout.X_AXIS));

        loginTextField = new JTextField();
        loginTextField.setMaximumSize(new Dimension(100, 25));
        loginTextField.setMinimumSize(new Dimension(100, 25));
        loginTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
        passwordTextField = new JPasswordField();
        passwordTextField.setMaximumSize(new Dimension(100, 25));
        passwordTextField.setMinimumSize(new Dimension(100, 25));
        passwordTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

        tabOrderList.add(loginTextField);
        tabOrderList.add(passwordTextField);

        JLabel userLabel = new JLabel("Login:");
        JLabel pwdLabel = new JLabel("Password:");
        dbUserPanel.add(userLabel);
        dbUserPanel.add(Box.createHorizontalStrut(10));
        dbUserPanel.add(loginTextField);
        dbUserPanel.add(Box.createHorizontalStrut(35));
        dbUserPanel.add(pwdLabel);
        dbUserPanel.add(Box.createHorizontalStrut(10));
        dbUserPanel.add(passwordTextField);
        dbUserPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        Border etchedBorder = BorderFactory.createEtchedBorder();
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        dbUserPanel.setBorder(new CompoundBorder(etchedBorder, emptyBorder));

        dbUserPanel.setMinimumSize(new Dimension(100, 50));
        dbUserPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));

        return dbUserPanel;
    }

    private JPanel layoutConnectStringPanel(DBInfo.Set.DBType dbType, String headerText, List<Component> tabOrderList)
    {
        // The fields are created and added to the tab order even when the connect-string row is
        // not shown, so listeners and setDefaults always find every slot filled.
        int index = dbType.ordinal();
        serverTextField[index] = ComponentUtility.getTextField();
        portTextField[index] = ComponentUtility.getNumbersOnlyTextField();
        instanceTextField[index] = ComponentUtility.getTextField();

        tabOrderList.add(serverTextField[index]);
        tabOrderList.add(portTextField[index]);
        tabOrderList.add(instanceTextField[index]);

        return layoutConnectStringPanel(serverTextField[index], portTextField[index], instanceTextField[index], headerText);
    }

    private JPanel layoutConnectStringPanel(JTextField serverField, JTextField portField,
                                            JTextField instanceField, String headerText)
    {
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        JLabel header = new JLabel(headerText);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        headerPanel.add(header);
        headerPanel.add(Box.createHorizontalGlue());

        JPanel connectStringPanel = new JPanel();
        connectStringPanel.setLayout(new BoxLayout(connectStringPanel, BoxLayout.X_AXIS));
        connectStringPanel.add(new JLabel("Server:"));
        connectStringPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        connectStringPanel.add(serverField);
        connectStringPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        connectStringPanel.add(new JLabel("Port:"));
        connectStringPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        connectStringPanel.add(portField);
        connectStringPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        connectStringPanel.add(new JLabel("Instance:"));
        connectStringPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        connectStringPanel.add(instanceField);

        // add etched border to this panel to further indicate it is grouping things
        Border etchedBorder = BorderFactory.createEtchedBorder();
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        connectStringPanel.setBorder(new CompoundBorder(etchedBorder, emptyBorder));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        panel.add(headerPanel);
        // The server/port/instance row is shown only when the step's database type needs a connect
        // string and driver; otherwise only the header label appears.
        if (OpenDatabaseEditor.doesRequireConnectStringAndDriver(databaseConnectionStep.getDatabaseType()))
            panel.add(connectStringPanel);
        return panel;
    }

    /**
     * Raising isInitializing stops the server, port and instance adapters from writing these
     * values straight back into the step. The login and password adapters do not check the flag,
     * so their setText calls here pass the values on to the step.
     */
    private void setDefaults()
    {
        isInitializing = true;
        for (DBInfo.Set.DBType type : DBInfo.Set.DBType.values())
        {
            String server = databaseConnectionStep.getServerField(type);
            serverTextField[type.ordinal()].setText(server);
            String port = databaseConnectionStep.getPortField(type);
            portTextField[type.ordinal()].setText(port);
            String instance = databaseConnectionStep.getInstanceField(type);
            instanceTextField[type.ordinal()].setText(instance);
        }

        loginTextField.setText(databaseConnectionStep.getDatabaseLogin());
        passwordTextField.setText(databaseConnectionStep.getDatabasePassword());
        isInitializing = false;
    }

    /**
     * An inner class, so it reads the outer isInitializing flag and the current
     * databaseConnectionStep each time it fires. One instance per DBType routes edits to that
     * type's server value.
     */
    private class ServerDocumentAdapter extends DocumentAdapter
    {
        protected DBInfo.Set.DBType type;

        public ServerDocumentAdapter(DBInfo.Set.DBType type)
        {
            this.type = type;
        }

        public void actUponChange(DocumentEvent e)
        {
           if (isInitializing)
                return;

            databaseConnectionStep.setServerField( type, serverTextField[type.ordinal()].getText());
        }
    }

    private class InstanceDocumentAdapter extends DocumentAdapter
    {
        protected DBInfo.Set.DBType type;

        public InstanceDocumentAdapter(DBInfo.Set.DBType type)
        {
            this.type = type;
        }

        public void actUponChange(DocumentEvent e)
        {
           if (isInitializing)
                return;

            databaseConnectionStep.setInstanceField( type, instanceTextField[type.ordinal()].getText());
        }
    }

    private class PortDocumentAdapter extends DocumentAdapter
    {
        protected DBInfo.Set.DBType type;

        public PortDocumentAdapter(DBInfo.Set.DBType type)
        {
            this.type = type;
        }

        public void actUponChange(DocumentEvent e)
        {
         if (isInitializing)
                return;

            databaseConnectionStep.setPortField(type, portTextField[type.ordinal()].getText());
        }
    }

    /**
     * Unlike the per-type adapters, this one has no isInitializing check, so it forwards every
     * change, including those made by setDefaults.
     */
    private class LoginDocumentAdapter extends DocumentAdapter
    {
        public void actUponChange(DocumentEvent e)
        {
            // no validation to do here, just save it out
            databaseConnectionStep.setDatabaseLogin(loginTextField.getText());
        }
    }

    private class PasswordDocumentAdapter extends DocumentAdapter
    {
        public void actUponChange(DocumentEvent e)
        {
            // no validation to do here, just save it out
            databaseConnectionStep.setDatabasePassword(passwordTextField.getText());
        }
    }

    /**
     * Must run after setupPanel has filled every array slot and created the login and password
     * fields; otherwise getDocument would be called on null.
     */
    private void addListeners()
    {
        for (DBInfo.Set.DBType dbType : DBInfo.Set.DBType.values())
        {
            serverTextField[dbType.ordinal()].getDocument().addDocumentListener(new ServerDocumentAdapter(dbType));
            portTextField[dbType.ordinal()].getDocument().addDocumentListener(new PortDocumentAdapter(dbType));
            instanceTextField[dbType.ordinal()].getDocument().addDocumentListener(new InstanceDocumentAdapter(dbType));
        }

        loginTextField.getDocument().addDocumentListener(new LoginDocumentAdapter());
        passwordTextField.getDocument().addDocumentListener(new PasswordDocumentAdapter());
    }

    /**
     * Called when the step's ConnectionInfo reports a new value. The flag is raised around setText
     * so the document listener does not send the same value back to the step, which would notify
     * this observer again.
     */
    @Override
    public void updateInstanceField(DBInfo.Set.DBType type, String newValue)
    {
        isInitializing = true;
        instanceTextField[type.ordinal()].setText(newValue);
        isInitializing = false;
    }

    @Override
    public void updatePortField(DBInfo.Set.DBType type, String newValue)
    {
        isInitializing = true;
        portTextField[type.ordinal()].setText(newValue);
        isInitializing = false;
    }

    @Override
    public void updateServerField(DBInfo.Set.DBType type, String newValue)
    {
        isInitializing = true;
        serverTextField[type.ordinal()].setText(newValue);
        isInitializing = false;
    }

    /**
     * For every DBType, each of the three fields is marked from the step's own check. For example,
     * if only the Core port is invalid, that field gets red text and a red border, and the other
     * eleven go back to the look-and-feel defaults.
     */
    @Override
    public void validationChanged()
    {
        for (DBInfo.Set.DBType type : DBInfo.Set.DBType.values())
        {
            boolean isValid = databaseConnectionStep.isInstanceFieldValid(type);
            markValidationState(instanceTextField[type.ordinal()], isValid);
            isValid = databaseConnectionStep.isPortFieldValid(type);
            markValidationState(portTextField[type.ordinal()], isValid);
            isValid = databaseConnectionStep.isServerFieldValid(type);
            markValidationState(serverTextField[type.ordinal()], isValid);
        }

        // when the validation state changes, update the state of the next button (this might happen as database
        // fields are changed that would otherwise disable the next button).
        wizardDialog.enableNextButton(databaseConnectionStep.isNextEnabled());
    }

    /**
     * Swaps both the foreground colour and the border, so valid fields regain exactly the values
     * captured in the constructor.
     */
    private void markValidationState(JTextField textField, boolean isValid)
    {
        if (isValid)
        {
            textField.setForeground(noErrorTextColor);
            textField.setBorder(noErrorBorder);
        }
        else
        {
            textField.setForeground(fatalErrorTextColor);
            textField.setBorder(fatalErrorBorder);
        }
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
}
