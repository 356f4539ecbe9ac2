/*
 * Builds one wizard step that collects a server, port and instance for each of the Core, Event,
 * Trend and Audit databases, plus one shared login and password. Each per-database widget is
 * stored in an array slot indexed by the DBType ordinal, so every method finds a database's fields
 * by that ordinal. The constructor's order matters: it builds the panel, fills defaults, and only
 * then attaches listeners, so filling the defaults never triggers copying. After that, edits to a
 * Core field are copied into the matching Event, Trend and Audit fields until the user types in
 * one of those fields. The Next button is re-checked on every text change, and finish() runs a
 * stricter per-database check that shows an error dialog for the first empty required field.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.ui.DocumentAdapter;
import com.callazo.green.common.ui.ListFocusTraversalPolicy;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseProperties;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class ConnectStringStep implements StepInterface
{
    // initializable to default values
    protected JPanel mainPanel = null;
    /**
     * Each of these arrays holds one entry per DBType, indexed by ordinal(), and
     * layoutConnectStringPanel fills the Core, Event, Trend and Audit slots.
     */
    protected JCheckBox[] selectedCheckbox = new JCheckBox[DBInfo.Set.DBType.values().length];
    protected JTextField[] serverTextField = new JTextField[DBInfo.Set.DBType.values().length];
    protected JTextField[] portTextField = new JTextField[DBInfo.Set.DBType.values().length];
    protected JTextField[] instanceTextField = new JTextField[DBInfo.Set.DBType.values().length];
    protected JCheckBox copyFilesCheckbox = new JCheckBox("Copy system files (programs, views, etc.)");
    protected JTextField loginTextField;
    protected JPasswordField passwordTextField;
    /**
     * One flag per DBType for each field kind. A flag turns true after the first key release in
     * that non-Core field, and from then on Core edits stop overwriting that field unless its
     * database checkbox is showing and unchecked.
     */
    private boolean[] hasChangedServerField = new boolean[DBInfo.Set.DBType.values().length];
    private boolean[] hasChangedPortField = new boolean[DBInfo.Set.DBType.values().length];
    private boolean[] hasChangedInstanceField = new boolean[DBInfo.Set.DBType.values().length];
    // passed into constructor and used internally
    private StepManager stepManager = null;
    /**
     * Supplies the database type string and the change flag that displayed() polls to decide
     * whether to reapply defaults.
     */
    private ConnectStringInformation connectStringInformation = null;
    private boolean portRequired; // just check to make sure that the defaultPort is set: this db needs a port
    
    /**
     * Builds the step without per-database checkboxes and without the copy-files option.
     */
    public ConnectStringStep(ConnectStringInformation connectStringInformation, StepManager stepManager, DBInfo.Set dbSet)
    {
        this(connectStringInformation, stepManager, dbSet, false, false);
    }

    /**
     * When showCheckboxes is true, each database gets a checkbox that toggles whether its fields
     * can be edited. When requireCore is also true, the Core checkbox is forced on and disabled,
     * and the copy-files checkbox is shown already selected.
     */
    public ConnectStringStep(ConnectStringInformation connectStringInformation, StepManager stepManager, DBInfo.Set dbSet,
                      boolean showCheckboxes, boolean requireCore)
    {
        super();
        
        this.stepManager = stepManager;
        this.connectStringInformation = connectStringInformation;
        
        // This must run first because it creates every text field that setDefaults and
        // addListeners index into.
        setupPanel(showCheckboxes, requireCore);
        
        // Runs before addListeners, so the values placed here are not copied from Core into the
        // other databases.
        setDefaults(dbSet);
        
        addListeners();
    }

    /**
     * Reads the per-database checkbox. The checkbox always exists, even when it was not added to
     * the panel.
     */
    public boolean isSelected(DBInfo.Set.DBType dbType)
    {
        return selectedCheckbox[dbType.ordinal()].isSelected();
    }

    public boolean isCopyFilesSelected()
    {
        return copyFilesCheckbox.isSelected();
    }

    public String getServer(DBInfo.Set.DBType dbType)
    {
        return serverTextField[dbType.ordinal()].getText();
    }

    public String getPort(DBInfo.Set.DBType dbType)
    {
        return portTextField[dbType.ordinal()].getText();
    }

    public String getInstance(DBInfo.Set.DBType dbType)
    {
        return instanceTextField[dbType.ordinal()].getText();
    }

    public String getDbLogin()
    {
        return loginTextField.getText();
    }

    /**
     * Copies the password field's char array into a new String.
     */
    public String getDbPassword()
    {
        return String.valueOf(passwordTextField.getPassword());
    }

    // *********  StepInterface Interface Methods   ***********************
    public SwingWorker getWorker()
    {
        // This step hands the wizard no background worker.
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

    /**
     * Delegates to CoreDatabaseServer. When this returns false, the server/port/instance row is
     * left out of the layout and validation passes without checking any field.
     */
    public static boolean doesRequireConnectStringAndDriver(String databaseType)
    {
        return CoreDatabaseServer.isConnectStringRequired(databaseType);
    }

    // **********  end of StepInterface Interface Methods   *********************

    public boolean start() // Connect String: start
    {
        return true;
    }

    public boolean displayed()  // Connect String: displayed
    {
        // The type information may have changed since the step was built. If so, defaults are
        // reapplied with no DBInfo set, which only refreshes the port fields from the default-port
        // property, and the change flag is cleared so this runs once per change.
        if (connectStringInformation.hasChanged())
        {
            setDefaults(null);
            connectStringInformation.resetChange();
        }

        // The Next state is recomputed on each display because the fields may have changed while
        // the step was hidden.
        enableNextButtonAppropriately();

        if (selectedCheckbox[DBInfo.Set.DBType.Core.ordinal()] != null)
            selectedCheckbox[DBInfo.Set.DBType.Core.ordinal()].requestFocusInWindow();
        else
            serverTextField[DBInfo.Set.DBType.Core.ordinal()].requestFocusInWindow();

        return true;
    }

    public boolean finish() // Connect String: finish
    {
        // Checks the databases in a fixed order and stops at the first failure, so the user sees a
        // single error dialog focused on the first empty required field.
        return validateConnectString(DBInfo.Set.DBType.Core)
        && validateConnectString(DBInfo.Set.DBType.Event)
        && validateConnectString(DBInfo.Set.DBType.Trend)
        && validateConnectString(DBInfo.Set.DBType.Audit);
    }

    /**
     * Stacks the four database sections, the optional copy-files checkbox and the login row in a
     * vertical box. It also builds the tab order as components are created.
     */
    private void setupPanel(boolean showCheckboxes, boolean requireCore)
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        // The tab order is the order in which components are added here: for each database its
        // checkbox (only when shown), then server, port and instance; then login and password.
        List<Component> tabOrderList = new ArrayList<Component>();
        mainPanel.setFocusTraversalPolicyProvider(true);
        mainPanel.setFocusTraversalPolicy(new ListFocusTraversalPolicy(tabOrderList));

        // **********   Main Database Connect String   **************
        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Core,
                                               showCheckboxes, "Main Database Connect String:", tabOrderList));
        mainPanel.add(Box.createVerticalStrut(5));

        // **********   Event Database Connect String   **************
        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Event, showCheckboxes, "Alarms Database Connect String:", tabOrderList));
        mainPanel.add(Box.createVerticalStrut(5));


        // **********   Trend Database Connect String   **************
        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Trend, showCheckboxes, "Trends Database Connect String:", tabOrderList));
        mainPanel.add(Box.createVerticalStrut(5));

        // **********   Audit Database Connect String   **************
        mainPanel.add(layoutConnectStringPanel(DBInfo.Set.DBType.Audit, showCheckboxes, "Audit Log Database Connect String:", tabOrderList));

        // The copy-files option is only laid out, and only preselected, when requireCore is true.
        if (requireCore)
        {
            copyFilesCheckbox.setSelected(true);
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(copyFilesCheckbox);
        }

        // **********   Database User Information   **************
        mainPanel.add(Box.createVerticalStrut(20));
        mainPanel.add(new JLabel("Database User:"));
        mainPanel.add(getDbUserPanel(tabOrderList));

        mainPanel.add(Box.createVerticalGlue());

        // doClick fires the checkbox's action listener, unlike setSelected, so the Core fields
        // become editable and Core's text is copied into the other databases. Disabling the box
        // afterwards keeps the user from unchecking Core.
        if (showCheckboxes && requireCore)         // core is required, make sure it is checked by default
        {
            selectedCheckbox[DBInfo.Set.DBType.Core.ordinal()].doClick();
            selectedCheckbox[DBInfo.Set.DBType.Core.ordinal()].setEnabled(false);
        }
    }

    /**
     * Builds the horizontal Login/Password row. The mnemonics 'l' and 'p' move focus to the
     * labelled fields.
     */
    private JPanel getDbUserPanel(List<Component> tabOrderList)
    {
        JPanel dbUserPanel = new JPanel();
        dbUserPanel.setLayout(new BoxLayout(dbUserPanel, BoxLayout.X_AXIS));

        loginTextField = ComponentUtility.getTextField();
        passwordTextField = ComponentUtility.getPasswordField();

        tabOrderList.add(loginTextField);
        tabOrderList.add(passwordTextField);

        JLabel loginLabel = new JLabel("Login:");
        loginLabel.setDisplayedMnemonic('l');
        loginLabel.setLabelFor(loginTextField);

        dbUserPanel.add(loginLabel);
        dbUserPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        dbUserPanel.add(loginTextField);
        dbUserPanel.add(Box.createRigidArea(new Dimension(35, 0)));

        JLabel passwordLabel = new JLabel("Password:");
        passwordLabel.setDisplayedMnemonic('p');
        passwordLabel.setLabelFor(passwordTextField);

        dbUserPanel.add(passwordLabel);
        dbUserPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        dbUserPanel.add(passwordTextField);

        dbUserPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        dbUserPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return dbUserPanel;
    }

    /**
     * Creates and stores the four widgets for one database in the arrays at that database's
     * ordinal and registers them for tab order, then delegates the actual layout.
     */
    private JPanel layoutConnectStringPanel(DBInfo.Set.DBType dbType, boolean showCheckboxes, String headerText,
                                            List<Component> tabOrderList)
    {
        int i = dbType.ordinal();

        serverTextField[i] = ComponentUtility.getTextField();
        portTextField[i] = ComponentUtility.getNumbersOnlyTextField();
        instanceTextField[i] = ComponentUtility.getTextField();
        selectedCheckbox[i] = new JCheckBox();

        // A checkbox that is not shown is left out of the tab order but is still created, so the
        // array slot is never null.
        if (showCheckboxes)
            tabOrderList.add(selectedCheckbox[i]);
        tabOrderList.add(serverTextField[i]);
        tabOrderList.add(portTextField[i]);
        tabOrderList.add(instanceTextField[i]);
        
        return layoutConnectStringPanel(serverTextField[i], portTextField[i], instanceTextField[i], 
                selectedCheckbox[i], showCheckboxes, headerText);
    }

    /**
     * Lays out the optional checkbox, header and server/port/instance row for one database. The
     * parameters are final because the anonymous checkbox listener reads them.
     */
    private JPanel layoutConnectStringPanel(final JTextField serverField, final JTextField portField,
                                            final JTextField instanceField, final JCheckBox checkBox,
                                            boolean showCheckboxes,
                                            String headerText)
    {
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));

        JLabel header = new JLabel(headerText);
        header.setAlignmentX(JLabel.LEFT_ALIGNMENT);

        if (showCheckboxes)
        {
            // Toggling a database's checkbox makes its three fields editable or read-only to
            // match. It then re-runs the Core copy for every field kind, so an unchecked database
            // goes back to mirroring Core.
            checkBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    serverField.setEditable(checkBox.isSelected());
                    portField.setEditable(checkBox.isSelected());
                    instanceField.setEditable(checkBox.isSelected());

                    synchronizeStringsAppropriately(serverTextField, selectedCheckbox, hasChangedServerField);
                    synchronizeStringsAppropriately(portTextField, selectedCheckbox, hasChangedPortField);
                    synchronizeStringsAppropriately(instanceTextField, selectedCheckbox, hasChangedInstanceField);
                }
            });

            // With checkboxes shown, every database starts unchecked with read-only fields until
            // its box is ticked.
            serverField.setEditable(false);
            portField.setEditable(false);
            instanceField.setEditable(false);

            checkBox.setSelected(false);
            headerPanel.add(checkBox);
            headerPanel.add(Box.createHorizontalStrut(5));
        }

        headerPanel.add(header);
        headerPanel.add(Box.createHorizontalGlue());

        // ********* Horizontal Connect String Panel  ************************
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

        connectStringPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // ********* Main Connect String Panel  ************************
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        panel.add(headerPanel);
        // The header is always shown, but the field row is added only for database types that need
        // a connect string. The fields exist either way.
        if (doesRequireConnectStringAndDriver(connectStringInformation.getDatabaseType()))
            panel.add(connectStringPanel);

        return panel;
    }

    /**
     * Derives portRequired from the presence of a "<type>.port.default" property. For example, a
     * database type "Oracle" looks up "oracle.port.default". Stored values fill the fields unless
     * defaults are forced. Otherwise, if a default port exists, every database's port field gets
     * that value.
     */
    private void setDefaults(DBInfo.Set dbSet)
    {
        String dbType = connectStringInformation.getDatabaseType();
        String defPort = (String)DatabaseProperties.getProperties().get(dbType.toLowerCase() + ".port.default");
        portRequired = defPort != null;
        
        // A supplied set wins over the default port, so the default port is not written over
        // stored ports.
        if ((dbSet != null) && (!connectStringInformation.forceDefaultConnectStrings()))
        {
            setDefaultsForDb(DBInfo.Set.DBType.Core, dbSet.coreDb);
            setDefaultsForDb(DBInfo.Set.DBType.Event, dbSet.eventDb);
            setDefaultsForDb(DBInfo.Set.DBType.Trend, dbSet.trendDb);
            setDefaultsForDb(DBInfo.Set.DBType.Audit, dbSet.auditDb);
        }
        else if (defPort != null)
            for (DBInfo.Set.DBType type : DBInfo.Set.DBType.values())
                portTextField[type.ordinal()].setText(defPort);
        
        // Login and password come only from the Core database entry, and they are set even when
        // forced defaults skip the per-database fields.
        if (dbSet != null)
        {
            loginTextField.setText(dbSet.coreDb.getUser());
            passwordTextField.setText(dbSet.coreDb.getPassword());
        }
    }

    /**
     * Copies one stored DBInfo's server, port and instance into that database's three fields.
     */
    private void setDefaultsForDb(DBInfo.Set.DBType type, DBInfo dbInfo)
    {
        serverTextField[type.ordinal()].setText(dbInfo.getServer());
        portTextField[type.ordinal()].setText(dbInfo.getPort());
        instanceTextField[type.ordinal()].setText(dbInfo.getInstance());
    }

    /**
     * The host wizard supplies this. hasChanged and resetChange form a one-shot signal that
     * displayed() consumes.
     */
    public interface ConnectStringInformation
    {
        public String getDatabaseType();

        public boolean forceDefaultConnectStrings();

        public boolean hasChanged();

        public void resetChange();
    }

    /**
     * A single instance of this class is shared by every server, port and instance field, so any
     * text change re-evaluates the Next button.
     */
    private class Step2DocumentAdapter extends DocumentAdapter
    {
        public void actUponChange(DocumentEvent e)
        {
            enableNextButtonAppropriately();
        }
    }

    private void addListeners()
    {
        // Every DBType in values() is iterated here, so each type's array slots must already have
        // been filled by setupPanel.
        Step2DocumentAdapter temp = new Step2DocumentAdapter();

        for (DBInfo.Set.DBType dbType : DBInfo.Set.DBType.values())
        {
            serverTextField[dbType.ordinal()].getDocument().addDocumentListener(temp);
            portTextField[dbType.ordinal()].getDocument().addDocumentListener(temp);
            instanceTextField[dbType.ordinal()].getDocument().addDocumentListener(temp);
        }

        // The copy listeners are attached after the Next-button listeners. When Core changes, the
        // Next check may therefore run before the other fields receive the copied text.
        enableConnectStringSynchronizing();
    }

    /**
     * For Core, each field gets a listener that pushes its text into the other databases. For
     * every other database, each field gets a one-shot key listener that marks it as user-edited.
     * Calling this again resets the flags to false.
     */
    protected void enableConnectStringSynchronizing()
    {
        for (final DBInfo.Set.DBType dbType : DBInfo.Set.DBType.values())
        {
            hasChangedServerField[dbType.ordinal()] = false;
            hasChangedPortField[dbType.ordinal()] = false;
            hasChangedInstanceField[dbType.ordinal()] = false;

            // Only Core fields act as the copy source, so edits made in Event, Trend or Audit
            // fields never spread anywhere.
            if (dbType == DBInfo.Set.DBType.Core)   // if it's core, then sync automatically
            {
                serverTextField[dbType.ordinal()].getDocument().addDocumentListener(new DocumentAdapter() {
                    public void actUponChange(DocumentEvent e)
                    {
                        synchronizeStringsAppropriately(serverTextField, selectedCheckbox, hasChangedServerField);
                    }
                });

                portTextField[dbType.ordinal()].getDocument().addDocumentListener(new DocumentAdapter() {
                    public void actUponChange(DocumentEvent e)
                    {
                        synchronizeStringsAppropriately(portTextField, selectedCheckbox, hasChangedPortField);
                    }
                });

                instanceTextField[dbType.ordinal()].getDocument().addDocumentListener(new DocumentAdapter() {
                    public void actUponChange(DocumentEvent e)
                    {
                        synchronizeStringsAppropriately(instanceTextField, selectedCheckbox, hasChangedInstanceField);
                    }
                });
            }
            else    // mark the field as user-edited on the first key release
            {
                // The key listener removes itself after the first key release, so the flag is set
                // once and stays true. Text set from code never sets it, because only key events
                // do.
                serverTextField[dbType.ordinal()].addKeyListener(new KeyAdapter() {
                    public void keyReleased(KeyEvent e)
                    {
                        hasChangedServerField[dbType.ordinal()] = true;
                        serverTextField[dbType.ordinal()].removeKeyListener(this);
                    }
                });

                portTextField[dbType.ordinal()].addKeyListener(new KeyAdapter() {
                    public void keyReleased(KeyEvent e)
                    {
                        hasChangedPortField[dbType.ordinal()] = true;
                        portTextField[dbType.ordinal()].removeKeyListener(this);
                    }
                });

                instanceTextField[dbType.ordinal()].addKeyListener(new KeyAdapter() {
                    public void keyReleased(KeyEvent e)
                    {
                        hasChangedInstanceField[dbType.ordinal()] = true;
                        instanceTextField[dbType.ordinal()].removeKeyListener(this);
                    }
                });
            }
        }
    }

    /**
     * Copies one field kind (server, port or instance) from Core into Event, Trend and Audit, each
     * decided on its own by its flag and checkbox.
     */
    private static void synchronizeStringsAppropriately(JTextField[] fields, JCheckBox[] checkboxes, boolean[] flags)
    {
        // copy the core value into each of the other databases where appropriate
        synchronizeStringAppropriately(DBInfo.Set.DBType.Event.ordinal(), fields, checkboxes, flags);
        synchronizeStringAppropriately(DBInfo.Set.DBType.Trend.ordinal(), fields, checkboxes, flags);
        synchronizeStringAppropriately(DBInfo.Set.DBType.Audit.ordinal(), fields, checkboxes, flags);
    }

    /**
     * Overwrites the target in two cases: when the user has not typed in it, or when its checkbox
     * is on screen and unchecked. isShowing is false when checkboxes were not laid out, and then
     * only the flag decides. For example, typing "db1" in Core's server sets an untouched Event
     * server to "db1".
     */
    private static void synchronizeStringAppropriately(int ordinal, JTextField[] fields, JCheckBox[] checkboxes,
                                                       boolean[] flags)
    {
        if (!flags[ordinal] || (checkboxes[ordinal].isShowing() && !checkboxes[ordinal].isSelected()))
            fields[ordinal].setText(fields[DBInfo.Set.DBType.Core.ordinal()].getText());
    }

    /**
     * Next is enabled only if every database has a non-empty server and instance, checked without
     * trimming and only when the database type needs a connect string. The port is not checked
     * here; finish() handles stricter checks such as whitespace-only text.
     */
    private void enableNextButtonAppropriately()
    {
        boolean enableNext = true;

        for (DBInfo.Set.DBType dbType : DBInfo.Set.DBType.values())
        {
            if (doesRequireConnectStringAndDriver(connectStringInformation.getDatabaseType()) &&
                    ((serverTextField[dbType.ordinal()].getText().length() == 0) ||
                    (instanceTextField[dbType.ordinal()].getText().length() == 0)))
            {
                enableNext = false;
                break;
            }
        }

        // The loop breaks at the first empty field, and the single result is passed to the wizard.
        stepManager.enableNextButton(enableNext);
    }

    /**
     * Returns true straight away when no connect string is needed. Otherwise it checks server,
     * then port (only if a default port property exists), then instance, all after trimming. On
     * the first empty one it shows the same message and focuses that field.
     */
    private boolean validateConnectString(DBInfo.Set.DBType dbType)
    {
        if (!doesRequireConnectStringAndDriver(connectStringInformation.getDatabaseType()))
            return true;
        if (serverTextField[dbType.ordinal()].getText().trim().length() == 0)
        {
            JOptionPane.showMessageDialog(mainPanel, "The database connect string is required", "Error Validating Field",
                                          JOptionPane.ERROR_MESSAGE);
            serverTextField[dbType.ordinal()].requestFocus();
            return false;
        }
        // NOTE: if you see <port>.default in the file, it means that this is *required*
        if (portRequired && portTextField[dbType.ordinal()].getText().trim().length() == 0)
        {
            // The message is the same for port as for server and instance, so the focused field is
            // what tells the user which value is missing.
            JOptionPane.showMessageDialog(mainPanel, "The database connect string is required", "Error Validating Field",
                                          JOptionPane.ERROR_MESSAGE);
            portTextField[dbType.ordinal()].requestFocus();
            return false;
        }
        if (instanceTextField[dbType.ordinal()].getText().trim().length() == 0)
        {
            JOptionPane.showMessageDialog(mainPanel, "The database connect string is required", "Error Validating Field",
                                          JOptionPane.ERROR_MESSAGE);
            instanceTextField[dbType.ordinal()].requestFocus();
            return false;
        }

        // All required fields for this database are non-blank.
        return true;
    }
}
