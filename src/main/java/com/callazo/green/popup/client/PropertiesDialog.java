/*
 * Builds a modal settings dialog with three tabs: server connection details, the destination used
 * when browsing to equipment, and three alarm sound files with their check boxes. The constructor
 * lays out every component and wires the listeners. Callers then call showDialog, which blocks
 * until the dialog is disposed and returns the result code, and read the entered values through
 * the getters. OK runs doOK, which disposes with result 0 only when the host, port, user name and
 * sound files all pass; Cancel or Escape disposes with result 2. soundFilesValid marks each sound
 * field valid or invalid and can switch to the sound tab with an error message.
 */
package com.callazo.green.popup.client;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.common.ui.ListFocusTraversalPolicy;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

public class PropertiesDialog extends JDialog
{
    /**
     * Client-property key under which makeRadioButton stores each radio button's constant;
     * getBrowseTo and setBrowseTo read it back with the same key.
     */
    private static final String CONSTANT_PROPERTY_KEY = "CONSTANT";

    private ValidatableTextField hostName;
    private JTextField hostPort;
    private ValidatableTextField userName;
    private JTextField password;

    private JCheckBox normalSoundEnabled;
    private ValidatableTextField normalSoundLocation;
    private JCheckBox criticalSoundEnabled;
    private ValidatableTextField criticalSoundLocation;
    private JCheckBox noconnectSoundEnabled;
    private ValidatableTextField noconnectSoundLocation;
    private JCheckBox continuousSoundEnabled;

    private JTabbedPane tabs;
    /**
     * Return value of showDialog. It starts at 2 and stays 2 after Cancel, Escape or closing the
     * window; only doOK sets it to 0, once every check passes.
     */
    private int result = 2;

    /**
     * Holds three or four buttons, depending on whether the Logic choice is offered, in the order
     * they appear on screen.
     */
    private JRadioButton[] browseToButtons;

    DisablablePanel soundPanel; // a field so it can be accessed for locking

    // tab indexes
    private static int CONNECTION_PANEL = 0;
    /**
     * These indexes must match the order of the addTab calls in the constructor (connection,
     * browse-to, sounds), because doOK and soundFilesValid select tabs by them.
     */
    private static int BROWSER_PANEL = 1;
    private static int NOTIFICATION_SOUNDS_PANEL = 2;

    /**
     * Lists the sound file types accepted. Each extension is used both for the chooser filters in
     * browseHelper and for the exact string match in soundFilesValid.
     */
    public enum ValidFileTypes {
        AU("au", "Au Files (*.au)"),
        WAV("wav", "Wav Files (*.wav)");

        String extension;
        String displayText;

        ValidFileTypes (String extension, String displayText) {
            this.extension = extension;
            this.displayText = displayText;
        }
        String getExtension() {return extension;}
        String getDisplayText() {return displayText;}
    }

    /**
     * The three sound File arguments must be non-null, since getPath is called on each of them.
     * browseTo is matched by reference against the radio button constants. lockPanels disables
     * editing on all tabs.
     */
    public PropertiesDialog(MainFrame parent,
                            // connection settings
                            String host, boolean allowEditHost,
                            int port, boolean allowEditPort,
                            String user, boolean allowEditUser,
                            String pass, boolean allowEditPass,

                            // where to go when browse-to-equipment is clicked
                            NumericConstant browseTo,

                            // notification sounds
                            boolean normalSoundPlayed, File normalSoundFile,
                            boolean criticalSoundPlayed, File criticalSoundFile,
                            boolean noconnectSoundPlayed, File noconnectSoundFile,
                            boolean contSoundEnabled,
                            boolean lockPanels) // whether the panels are locked (true) or not (false)

    {
        super(parent, "Settings", true);
        JButton okButtonHolder = new JButton(); // to disable the button when locked


        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Server Connection panel ----------------------------------------------
        DisablablePanel connectionPanel = new DisablablePanel();
        connectionPanel.setLayout(new BoxLayout(connectionPanel, BoxLayout.Y_AXIS));

        // Connection - text panel
        JPanel topText = new JPanel();
        topText.setLayout(new BoxLayout(topText, BoxLayout.Y_AXIS));
        topText.setAlignmentX(Component.LEFT_ALIGNMENT);
        topText.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        topText.add(new MultilineLabel("Enter the server computer's host name or IP address.  For example webserver or 192.168.168.218."));
        topText.add(Box.createRigidArea(new Dimension(0, 10)));
        topText.add(Box.createHorizontalGlue());

        // Connection - combination of labels and text fields
        final JPanel innerPanel = new JPanel();
        innerPanel.setEnabled(false);
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
        innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        innerPanel.setFocusTraversalPolicyProvider(true);

        // Connection - labels
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(new JLabel("Server:"));
        labelPanel.add(Box.createRigidArea(new Dimension(0, 15)));
        labelPanel.add(new JLabel("Name:"));
        labelPanel.add(Box.createRigidArea(new Dimension(0, 15)));
        labelPanel.add(new JLabel("Password:"));

        // Connection - textFields
        JPanel textFieldPanel = new DisablablePanel();
        textFieldPanel.setLayout(new BoxLayout(textFieldPanel, BoxLayout.Y_AXIS));
        JPanel hostPanel = new JPanel();
        hostPanel.setLayout(new BoxLayout(hostPanel, BoxLayout.X_AXIS));
        hostName = new HostNameTextField(host);
        hostName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        hostName.setEnabled(allowEditHost);
        // The port is shown as text. It is checked for a parseable int only when OK is pressed.
        hostPort = new JTextField(String.valueOf(port));
        hostPort.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        hostPort.setEnabled(allowEditPort);
        hostPanel.add(hostName);
        hostPanel.add(Box.createRigidArea(new Dimension(20, 0)));
        hostPanel.add(new JLabel("Port:"));
        hostPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        hostPanel.add(hostPort);
        userName = new ValidatableTextField(user);
        userName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        userName.setEnabled(allowEditUser);
        password = new JPasswordField(pass);
        password.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        password.setEnabled(allowEditPass);
        textFieldPanel.add(hostPanel);
        textFieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        textFieldPanel.add(userName);
        textFieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        textFieldPanel.add(password);

        innerPanel.add(labelPanel);
        innerPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        innerPanel.add(textFieldPanel);

        // Connection - bottom text panel
        JPanel bottomText = new JPanel();
        bottomText.setLayout(new BoxLayout(bottomText, BoxLayout.Y_AXIS));
        bottomText.setAlignmentX(Component.LEFT_ALIGNMENT);
        bottomText.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        bottomText.add(new MultilineLabel("Optional: Leave the Password blank to require the user to log in each " +
                "time he browses to the equipment that generated an alarm."));
        bottomText.add(Box.createRigidArea(new Dimension(0, 10)));
        bottomText.add(Box.createHorizontalGlue());

        // connection panel
        connectionPanel.add(topText);
        connectionPanel.add(innerPanel);
        connectionPanel.add(bottomText);


        // Browse To panel ----------------------------------------------

        DisablablePanel browseToPanel = new DisablablePanel();
        browseToPanel.setLayout(new BoxLayout(browseToPanel, BoxLayout.Y_AXIS));
        browseToPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // browse-to - labels
        JPanel browseLabelPanel = new JPanel();
        browseLabelPanel.setLayout(new BoxLayout(browseLabelPanel, BoxLayout.Y_AXIS));
        browseLabelPanel.add(new JLabel("When browsing to source equipment, go to:"));

        // browse-to - choices
        JPanel choicePanel = new JPanel();
        choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.Y_AXIS));
        // The buttons are collected in a list first because the Logic choice is conditional, then
        // copied into an array of the resulting length.
        List<JRadioButton> browseButtons = new ArrayList<>();
        browseButtons.add(makeRadioButton(MainFrame.BROWSE_TO_GRAPHICS, "Graphics"));
        if (CJProduct.doesLiveGFB()) { // Logic is only offered when the product supports live GFB
            browseButtons.add(makeRadioButton(MainFrame.BROWSE_TO_LOGIC, "Logic"));
        }
        browseButtons.add(makeRadioButton(MainFrame.BROWSE_TO_ALARMS, "Alarms"));
        browseButtons.add(makeRadioButton(MainFrame.BROWSE_TO_PROPERTIES, "Properties"));
        browseToButtons = browseButtons.toArray(new JRadioButton[browseButtons.size()]);

        ButtonGroup buttonGroup = new ButtonGroup();
        for (int i = 0; i < browseToButtons.length; ++i)
        {
            buttonGroup.add(browseToButtons[i]);
            choicePanel.add(browseToButtons[i]);
        }
        // This must run after browseToButtons is filled. If browseTo matches no button, none is
        // selected, and getBrowseTo then falls back to Graphics.
        setBrowseTo(browseTo);

        // putting it all together
        browseToPanel.add(browseLabelPanel);
        browseToPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        browseToPanel.add(choicePanel);

        // Notification Sounds panel ------------------------------------

        soundPanel = new DisablablePanel();
        soundPanel.setLayout(new BoxLayout(soundPanel, BoxLayout.Y_AXIS));


        final JPanel soundInnerPanel = new JPanel();
        soundInnerPanel.setLayout(new BoxLayout(soundInnerPanel, BoxLayout.X_AXIS));
        soundInnerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The three createSoundButtonPanel calls below append to this list in order: normal,
        // critical, then connection failure, each as check box, location field, Test, Browse. The
        // continuous-sound check box is never added.
        List<Component> tabOrderList = new ArrayList<>();
        soundInnerPanel.setFocusTraversalPolicyProvider(true);
        soundInnerPanel.setFocusTraversalPolicy(new ListFocusTraversalPolicy(tabOrderList));

        normalSoundEnabled = new JCheckBox("Play Normal Alarm", normalSoundPlayed);
        // Each location field starts with the path of the file it was passed.
        // createSoundButtonPanel then enables it only if its check box is ticked.
        normalSoundLocation = new ValidatableTextField(normalSoundFile.getPath());
        normalSoundLocation.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        final JPanel normalButtonPanel = createSoundButtonPanel(normalSoundEnabled, normalSoundLocation, tabOrderList);

        criticalSoundEnabled = new JCheckBox("Play Critical Alarm", criticalSoundPlayed);
        criticalSoundLocation = new ValidatableTextField(criticalSoundFile.getPath());
        criticalSoundLocation.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        final JPanel criticalButtonPanel = createSoundButtonPanel(criticalSoundEnabled, criticalSoundLocation, tabOrderList);

        noconnectSoundEnabled = new JCheckBox("Play Connection Failure", noconnectSoundPlayed);
        noconnectSoundLocation = new ValidatableTextField(noconnectSoundFile.getPath());
        noconnectSoundLocation.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        final JPanel noconnectButtonPanel = createSoundButtonPanel(noconnectSoundEnabled, noconnectSoundLocation, tabOrderList);

        continuousSoundEnabled = new JCheckBox("Play Sound Until Silenced", contSoundEnabled);

        final JPanel enablePanel = new JPanel();
        enablePanel.setLayout(new BoxLayout(enablePanel, BoxLayout.Y_AXIS));
        enablePanel.add(normalSoundEnabled);
        // Each spacer is as tall as the matching button panel in the location column. Together
        // with the 10-pixel gap on both sides, this keeps every check box level with its location
        // field in the neighbouring column.
        enablePanel.add(Box.createRigidArea(new Dimension(0, normalButtonPanel.getPreferredSize().height)));
        enablePanel.add(Box.createRigidArea(new Dimension(0, 10)));
        enablePanel.add(criticalSoundEnabled);
        enablePanel.add(Box.createRigidArea(new Dimension(0, criticalButtonPanel.getPreferredSize().height)));
        enablePanel.add(Box.createRigidArea(new Dimension(0, 10)));
        enablePanel.add(noconnectSoundEnabled);
        enablePanel.add(Box.createRigidArea(new Dimension(0, noconnectButtonPanel.getPreferredSize().height)));
        // The continuous-sound option has no file or buttons, so it sits last and has no
        // counterpart in the location column.
        enablePanel.add(continuousSoundEnabled);

        final JPanel locationPanel = new JPanel();
        locationPanel.setLayout(new BoxLayout(locationPanel, BoxLayout.Y_AXIS));
        locationPanel.add(normalSoundLocation);
        locationPanel.add(normalButtonPanel);
        locationPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        locationPanel.add(criticalSoundLocation);
        locationPanel.add(criticalButtonPanel);
        locationPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        locationPanel.add(noconnectSoundLocation);
        locationPanel.add(noconnectButtonPanel);

        soundInnerPanel.add(enablePanel);
        soundInnerPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        soundInnerPanel.add(locationPanel);

        soundPanel.add(soundInnerPanel);

        // OK and Cancel --------------------------------------------------------
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        JButton okButton = new JButton("Ok");
        okButtonHolder = okButton; // keep a reference for locking the panels
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doOK();
            }
        });
        // Pressing Enter in the dialog triggers OK, so it runs the same validation as clicking the
        // button.
        getRootPane().setDefaultButton(okButton);

        final JButton cancelButton = new JButton("Cancel"); // copy into inline ActionListener below
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The values typed in stay in the fields after Cancel. Callers are expected to
                // check the result before reading the getters.
                result = 2;
                dispose();
            }
        });
        // Escape clicks Cancel anywhere in the window, so it also leaves result at 2.
        getRootPane().registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelButton.doClick();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        // put it all together ------------------------------------------------


        tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        tabs.addTab("Server Connection", connectionPanel);
        tabs.addTab("Browse To", browseToPanel);
        tabs.addTab("Notification Sounds", soundPanel);

        // when locked, disable the components of all panels and the OK button
        if (lockPanels)
        {
            connectionPanel.setComponentsEnabled(false);
            browseToPanel.setComponentsEnabled(false);
            soundPanel.setComponentsEnabled(false);
            // Cancel is outside the tab panels and stays enabled, so a locked dialog can only end
            // with result 2.
            okButtonHolder.setEnabled(false);
        }

        mainPanel.add(tabs);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(Box.createVerticalGlue());
        mainPanel.add(buttonPanel);
        setContentPane(mainPanel);
    }

    /**
     * Attaches the constant to the button itself, so getBrowseTo and setBrowseTo can map between
     * buttons and constants without a separate table.
     */
    private JRadioButton makeRadioButton(NumericConstant constant, String displayName)
    {
        JRadioButton button = new JRadioButton(displayName);
        button.putClientProperty(CONSTANT_PROPERTY_KEY, constant);
        return button;
    }

    /**
     * Builds the Test and Browse buttons for one sound row and ties their enabled state, and that
     * of the location field, to the row's check box. It also appends the row's components to the
     * shared tab-order list. Returns the button panel so the caller can place it under the
     * location field.
     */
    private JPanel createSoundButtonPanel(final JCheckBox soundEnabled, final ValidatableTextField soundLocation, List<Component> tabOrderList)
    {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        final JButton testButton = new JButton("Test");
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Verify the value in the file name field before testing
                if (!soundFilesValid(soundLocation, true))
                    return;
                // By this point only this one field has passed the existence and extension check.
                // A failure there has already switched tabs and shown the error message.
                File file = new File(soundLocation.getText());
                try {
                    // Any failure while building or playing the clip is reported in an error
                    // dialog instead of propagating out of the listener.
                    AudioClip sound = Applet.newAudioClip(file.toURL());
                    sound.play();
                } catch (Exception e1) {
                    JOptionPane.showMessageDialog(PropertiesDialog.this, "Error executing test: " + e1.getMessage(), "Test Failed", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        final JButton browseButton = new JButton("Browse...");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // browseHelper returns null when the chooser is cancelled, and then the field text
                // is left as it was.
                File newLoc = browseHelper(new File(soundLocation.getText()));
                if (newLoc != null) {
                    String path;
                    try {
                        // make the path relative when it lies below the current directory
                        path = newLoc.getCanonicalPath();
                        // Example: if the current directory is /opt/app and /opt/app/sounds/a.wav
                        // is chosen, the field gets sounds/a.wav. A file outside /opt/app keeps
                        // its full canonical path.
                        String curPath = new File(".").getCanonicalPath() + File.separator;
                        if (path.startsWith(curPath))
                            path = path.substring(curPath.length());
                    } catch (IOException e1) {
                        // fall back to the absolute path
                        path = newLoc.getAbsolutePath();
                    }
                    // After this point all three location fields are re-validated, not only this
                    // one, whether or not a file was chosen.
                    soundLocation.setText(path);
                }

                // Check the new file name
                soundFilesValid(true);
            }
        });
        // The order of these calls sets the tab order within this row.
        tabOrderList.add(soundEnabled);
        tabOrderList.add(soundLocation);
        tabOrderList.add(testButton);
        tabOrderList.add(browseButton);

        // Ticking or clearing the check box enables or disables the field and both buttons
        // together.
        soundEnabled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = soundEnabled.isSelected();
                soundLocation.setEnabled(selected);
                testButton.setEnabled(selected);
                browseButton.setEnabled(selected);
            }
        });
        // The listener fires only on a change, so the starting state has to be applied here by
        // hand.
        if (!soundEnabled.isSelected())
        {
            soundLocation.setEnabled(false);
            testButton.setEnabled(false);
            browseButton.setEnabled(false);
        }

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(testButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(browseButton);

        return buttonPanel;
    }

    /**
     * Passes null and true to the private overload, which checks all three location fields and
     * shows the error message if any field fails.
     */
    public boolean soundFilesValid(boolean displayErrorMessage)
    {
        return soundFilesValid(null, true);
    }

    /**
     * Validate the sound files.
     * @param checkField Field to check, if null then check all fields.
     * @param displayErrorMessage Whether or not to show a message if the field is in error.
     * @return true if all checked files are valid
     */
    private boolean soundFilesValid(ValidatableTextField checkField, boolean displayErrorMessage)
    {
        // With a null field, all three location fields are checked, including those whose check
        // box is cleared.
        List<ValidatableTextField> textFields = new ArrayList<ValidatableTextField>();
        if (checkField == null) {
            textFields.add(normalSoundLocation);
            textFields.add(criticalSoundLocation);
            textFields.add(noconnectSoundLocation);
        }
        else {
            textFields.add(checkField);
        }

        boolean validFile = true;
        boolean errorFound = false;

        for (ValidatableTextField validatableField : textFields) {
            // Verify that the file exists and that the file name ends with a valid extension (.au or .wav)
            File file = new File(validatableField.getText());
            // validFile is reset for each field, so one bad field does not mark the next one.
            // errorFound, however, stays true once any field fails.
            validFile = true;

            if (!file.exists())
                validFile = false;
            String fileName = file.toString();
            // The extension is the text after the last dot, compared exactly. Example:
            // "sounds/alarm.wav" gives "wav" and passes, "alarm.WAV" gives "WAV" and fails, and a
            // name with no dot is compared whole.
            String fileExtension = fileName.substring((fileName.lastIndexOf('.') + 1), (fileName.length()));
            boolean hasValidExtension = false;
            for (ValidFileTypes type : ValidFileTypes.values()) {
                if (fileExtension.equals(type.getExtension())) {
                    hasValidExtension = true;
                }
            }
            if (!hasValidExtension)
                validFile = false;
            
            // Each field's valid or invalid state is set on every check, so a field that was fixed
            // is marked valid again.
            if (!validFile)
            {
                validatableField.setStateValid(false);
                errorFound = true;
            }
            else
                validatableField.setStateValid(true);
            new JTextField().getBorder();
        }

        // Returns false if any checked field failed. The message and the tab switch happen only
        // when displayErrorMessage is true.
        if (errorFound)
        {
            if (displayErrorMessage)
            {
                tabs.setSelectedIndex(NOTIFICATION_SOUNDS_PANEL);
                JOptionPane.showMessageDialog(this, "Notification sound files are missing or invalid.  Please select a new file.", "Error", JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }

        return true;
    }

    /**
     * Opens a chooser at the current file, or at its parent directory if the file does not exist.
     * JFileChooser treats a null directory, such as the parent of a bare file name, as the user's
     * default directory. Returns the approved file, or null on cancel.
     */
    private File browseHelper(File startLoc)
    {
        if (!startLoc.exists())
            startLoc = startLoc.getParentFile();
        JFileChooser browser = new JFileChooser(startLoc);
        // One filter is added per entry in ValidFileTypes, and each filter shows that entry's
        // display text.
        for (ValidFileTypes type : ValidFileTypes.values()) {
            FileNameExtensionFilter fileFilter = new FileNameExtensionFilter(type.getDisplayText(), type.getExtension());
            browser.addChoosableFileFilter(fileFilter);
        }
        if(browser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION && browser.getSelectedFile() != null)
            return browser.getSelectedFile();
        else
            return null;
    }


    /**
     * Because the dialog is modal, setVisible blocks here until doOK or Cancel disposes it, or
     * until the window is closed. result is read only after that.
     */
    public int showDialog()
    {
        setSize(500, 335);
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return result;
    }

    public String getHostName()
    {
        return hostName.getText();
    }

    /**
     * After showDialog returns 0, this text has passed isPortValid, so parsing succeeds. After a
     * cancel it may throw NumberFormatException.
     */
    public int getHostPort()
    {
        return Integer.parseInt(hostPort.getText());
    }

    public String getUserName()
    {
        return userName.getText();
    }

    public String getPassword()
    {
        return password.getText();
    }

    /**
     * Always returns false; nothing in the dialog sets it.
     */
    public boolean getUseAutoUrl() { return false; }

    public boolean getNormalSoundEnabled()
    {
        return normalSoundEnabled.isSelected();
    }

    /**
     * Builds a new File from the current field text, which may be relative after a Browse.
     */
    public File getNormalSoundFile()
    {
        return new File(normalSoundLocation.getText());
    }

    public boolean getCriticalSoundEnabled()
    {
        return criticalSoundEnabled.isSelected();
    }

    public File getCriticalSoundFile()
    {
        return new File(criticalSoundLocation.getText());
    }

    public boolean getNoconnectSoundEnabled()
    {
        return noconnectSoundEnabled.isSelected();
    }

    public File getNoconnectSoundFile()
    {
        return new File(noconnectSoundLocation.getText());
    }

    public boolean getContinuousSoundEnabled()
    {
        return continuousSoundEnabled.isSelected();
    }

    /**
     * Checks run in order: host, port, user, then sounds. The first failure switches tabs and keeps the
     * dialog open. Only when all pass is result set to 0.
     */
    private void doOK()
    {
        hostName.validateField();

        // host name
        if (!hostName.isStateValid())
        {
            tabs.setSelectedIndex(CONNECTION_PANEL);
            JOptionPane.showMessageDialog(this, hostName.getErrorMsg());
        }
        // port
        else if (!isPortValid())
        {
            tabs.setSelectedIndex(CONNECTION_PANEL);
            JOptionPane.showMessageDialog(this, "Port must be a number");
        }
        // user name
        else if (getUserName().length() == 0)
        {
            // Only an empty string fails; a name made only of spaces passes. The field is marked
            // invalid before the message is shown.
            userName.setStateValid(false);
            tabs.setSelectedIndex(CONNECTION_PANEL);
            JOptionPane.showMessageDialog(this, "User name cannot be empty");
        }
        else if (!soundFilesValid(true))
        {
            // soundFilesValid(true) has already selected this tab and shown its own error message.
            tabs.setSelectedIndex(NOTIFICATION_SOUNDS_PANEL);
        }
        else
        {
            // Only this branch sets result to 0; every failure above leaves the dialog open.
            result = 0;
            dispose();
        }
    }

    /**
     * Any text Integer.parseInt accepts passes, including negatives such as "-5". Blank text or
     * "80a" fails.
     */
    private boolean isPortValid()
    {
        try {
            Integer.parseInt(hostPort.getText());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the constant of the selected button, or Graphics when no button is selected.
     */
    public NumericConstant getBrowseTo()
    {
        for (JRadioButton button : browseToButtons) {
            if (button.isSelected()) {
                return (NumericConstant)button.getClientProperty(CONSTANT_PROPERTY_KEY);
            }
        }
        return MainFrame.BROWSE_TO_GRAPHICS;
    }

    /**
     * Matching uses reference equality on the stored constants. A constant that matches no button,
     * such as Logic when that choice is not offered, changes nothing.
     */
    public void setBrowseTo(NumericConstant def)
    {
        for (JRadioButton button : browseToButtons) {
            NumericConstant constant = (NumericConstant)button.getClientProperty(CONSTANT_PROPERTY_KEY);
            if (constant == def) {
                button.setSelected(true);
            }
        }
    }
}
