/*
 * Provides the upgrade wizard's page for choosing an existing system directory to upgrade, a
 * parent directory and a name for the upgraded copy, and whether to upgrade in place or make the
 * result the default system. It is a view over a SelectDatabaseToUpgradeStep, and nearly every
 * method and listener uses that step, so initialize must run before the page is displayed or any
 * control is used. User actions reach the step through the browse dialogs, the in-place checkbox
 * and a document listener on the name field. The step pushes changes back through the
 * StepInteraction callbacks, several of which are queued onto the Swing event thread. Fields are
 * reloaded from the step each time the page is shown, and the default-system choice is written
 * back only in saveCurrentStepValues.
 */
package com.callazo.green.config.ui.upgradewizard;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileChooserHelper;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.upgradedatabase.SelectDatabaseToUpgradeStep;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseWizard;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.ui.utility.ForceLowerCaseKeyAdapter;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.core.database.DatabaseProperties;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One instance serves both as the dialog's page and as the callback target the foundation step
 * uses to update the view.
 */
class SelectDatabaseToUpgradeUIStep implements SwingWizardDialog.WizardStep, SelectDatabaseToUpgradeStep.StepInteraction
{
    private static final CJTrace trace = new CJTrace(SelectDatabaseToUpgradeUIStep.class);

    private JPanel mainPanel = new JPanel();
    private JTextField systemToUpgrade = new JTextField();
    private JTextField newSystemDir = new JTextField();
    private JTextField newSystemNameField = new JTextField();
    /**
     * Kept as a field so setNewSystemNameFieldText can detach it while the name is changed from
     * code and then attach it again.
     */
    private DocumentListener newSystemNameChangeListener;
    private JTextField databaseTypeField = new JTextField();
    private JButton browseButton = new JButton();
    private JButton browseNewDirButton = new JButton();
    private JCheckBox defaultSystemCheckBox = new JCheckBox(ConfigResource.IDS_FILE_NEW_DEFAULT_SYSTEM);
    private JCheckBox upgradeInPlaceCheckBox = new JCheckBox("Upgrade existing system folder. System files are NOT copied.");
    /**
     * Both choosers are created on the first browse and then reused, so a reopened chooser starts
     * from the directory set on it earlier.
     */
    private JFileChooser selectSystemChooser;
    private JFileChooser newDirChooser;
    private SwingWizardDialog wizardDialog;
    private SelectDatabaseToUpgradeStep selectDatabaseToUpgradeStep;

    /**
     * The step is still null here, so the listeners registered now must not fire before initialize
     * has been called.
     */
    public SelectDatabaseToUpgradeUIStep(SwingWizardDialog wizardDialog)
    {
        this.wizardDialog = wizardDialog;

        setupPanel();

        addListeners();
    }


    /**
     * Takes the step from the wizard and shows the parent directory the step already holds, before
     * the page is first displayed.
     */
    public void initialize(final UpgradeDatabaseWizard upgradeDatabaseWizard)
    {
        selectDatabaseToUpgradeStep = upgradeDatabaseWizard.getSelectDatabaseStep();
        newSystemDir.setText(selectDatabaseToUpgradeStep.getNewSystemDir());
    }

    @SuppressWarnings({"ConstantConditions"})
    private void setupPanel()
    {
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        // Display-only field, filled from the step when the page is shown or when the step reports
        // a new directory.
        systemToUpgrade.setEnabled(false);
        systemToUpgrade.setPreferredSize(new Dimension(350,25));

        browseButton.setText("Browse...");
        browseNewDirButton.setText("Browse...");

        // An unbounded width with a fixed height lets the vertical BoxLayout stretch the field
        // sideways without making it taller.
        newSystemNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        databaseTypeField.setEnabled(false);

        mainPanel.add(ComponentUtility.getSideBySideComponentsWithHeaderPanel("System to Upgrade:", systemToUpgrade, browseButton));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(ComponentUtility.getCheckBoxPanel(upgradeInPlaceCheckBox, false));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(ComponentUtility.getSideBySideComponentsWithHeaderPanel("System Parent Directory:", newSystemDir, browseNewDirButton));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(ComponentUtility.getComponentWithHeaderPanel(newSystemNameField, "New System Name:"));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(ComponentUtility.getComponentWithHeaderPanel(databaseTypeField, "Database Type:"));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(getDefaultSystemCheckboxPanel());
    }

    private JPanel getDefaultSystemCheckboxPanel()
    {
        return ComponentUtility.getCheckBoxPanel(defaultSystemCheckBox, false);
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public void aboutToBeDisplayed()
    {
        // A null directory, meaning nothing has been chosen yet, shows as empty text.
        File file = selectDatabaseToUpgradeStep.getSystemDirectoryToUpgrade();
        if(file == null)
            systemToUpgrade.setText("");
        else
            systemToUpgrade.setText(file.getAbsolutePath());

        // Goes through the detach helper so loading the step's own name is not echoed back to the
        // step as a user edit.
        setNewSystemNameFieldText(selectDatabaseToUpgradeStep.getNewSystemName());
        // The parent directory can change only through the browse dialog or the in-place update,
        // never by typing.
        newSystemDir.setEditable(false);

        newSystemNameField.setEditable(selectDatabaseToUpgradeStep.canSetNewSystemName());

        updateDefaultSystemOption();

        databaseTypeField.setText(selectDatabaseToUpgradeStep.getDatabaseType());

        browseButton.requestFocus();
    }

    private void setNewSystemNameFieldText(String text)
    {
        // JTextField.setText replaces the content with a remove followed by an insert, so without
        // detaching, the step would first receive an empty name and then the new one.
        newSystemNameField.getDocument().removeDocumentListener(newSystemNameChangeListener);
        newSystemNameField.setText(text);
        newSystemNameField.getDocument().addDocumentListener(newSystemNameChangeListener);
    }

    public WizardFoundationStep getWizardFoundationStep()
    {
        return selectDatabaseToUpgradeStep;
    }

    public void saveCurrentStepValues()
    {
        selectDatabaseToUpgradeStep.setMakeDefaultSystem(defaultSystemCheckBox.isSelected());
    }

    public void updateNextPreviousAndCancelStates()
    {
        wizardDialog.enableButtonsAppropriately();
    }

    /**
     * The step decides both whether the option may be changed and whether it is selected, so the
     * checkbox always mirrors the step's state.
     */
    public void updateDefaultSystemOption()
    {
        defaultSystemCheckBox.setEnabled(selectDatabaseToUpgradeStep.isMakeDefaultSystemOptionAvailable());
        defaultSystemCheckBox.setSelected(selectDatabaseToUpgradeStep.makeDefaultSystem());
    }

    /**
     * Name editing and choosing a new parent directory are enabled or disabled together.
     */
    public void updateNewSystemNameAvailability(boolean canEdit)
    {
        newSystemNameField.setEditable(canEdit);

        browseNewDirButton.setEnabled(canEdit);

        if (!canEdit) // means it's upgrade in place
        {
            // Relies on a system directory with a parent already being set on the step; for
            // example, upgrading /data/systems/plant1 in place sets the parent to /data/systems.
            String parentPath = selectDatabaseToUpgradeStep.getSystemDirectoryToUpgrade().getParentFile().getPath();
            newSystemDir.setText(parentPath);
            selectDatabaseToUpgradeStep.setNewSystemDir(parentPath);
        }

    }

    public void setUpgradeInPlace(boolean upgradeInPlace, boolean canSet)
    {
        upgradeInPlaceCheckBox.setSelected(upgradeInPlace);
        upgradeInPlaceCheckBox.setEnabled(canSet);
    }

    /**
     * Queued on the Swing event thread, so the field changes only after the current event has been
     * handled; the helper keeps the listener from sending the name back to the step.
     */
    public void updateNewSystemName(final String newSystemName)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setNewSystemNameFieldText(newSystemName);
            }
        });
    }

    public void updateDatabaseType(final String newDatabaseType)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                databaseTypeField.setText(newDatabaseType);
            }
        });
    }

    /**
     * The directory must be non-null, since the queued task calls getAbsolutePath on it.
     */
    public void updateSystemToUpgrade(final File directory)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                systemToUpgrade.setText(directory.getAbsolutePath());
            }
        });
    }

    private void addListeners()
    {
        if (browseButton != null)
        {
            browseButton.addActionListener(event -> selectSystemToUpgrade());
        }

        if (browseNewDirButton != null)
        {
            browseNewDirButton.addActionListener(event -> selectNewDir());
        }
        // Sends the new checkbox state to the step, which decides what follows from it.
        upgradeInPlaceCheckBox.addActionListener(e -> selectDatabaseToUpgradeStep.upgradeInPlaceCheckBoxModified(upgradeInPlaceCheckBox.isSelected()));

        newSystemNameField.addKeyListener(new ForceLowerCaseKeyAdapter());

        // All three callbacks send the whole current text, so after any edit the step's name
        // matches the field.
        newSystemNameChangeListener = new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e)
            {
                selectDatabaseToUpgradeStep.setNewSystemName(newSystemNameField.getText());
            }

            public void insertUpdate(DocumentEvent e)
            {
                selectDatabaseToUpgradeStep.setNewSystemName(newSystemNameField.getText());
            }

            public void removeUpdate(DocumentEvent e)
            {
                selectDatabaseToUpgradeStep.setNewSystemName(newSystemNameField.getText());
            }
        };

        newSystemNameField.getDocument().addDocumentListener(newSystemNameChangeListener);
    }

    /**
     * Repeats the open dialog until the user cancels, approves with no selection, or picks a file
     * the step accepts; a rejected pick opens the dialog again.
     */
    private void selectSystemToUpgrade()
    {
        if(selectSystemChooser == null)
            selectSystemChooser = FileChooserHelper.makeSelectSystemFileChooser(ConfigResource.IDS_UPGRADE_DIALOG_UPGRADE_SYSTEM, DatabaseProperties::doesFileRepresentSystem);

        boolean done = false;
        while (!done)
        {
            int retval = selectSystemChooser.showOpenDialog(mainPanel);

            if (retval != JFileChooser.APPROVE_OPTION)
            {
                done = true;
                continue;
            }

            File file = selectSystemChooser.getSelectedFile();

            if (file == null)
            {
                done = true;
                continue;
            }

            if (selectDatabaseToUpgradeStep.setSystemDirectoryToUpgrade(file)) // returns true if ok
            {
                done = true;
            }

            // When the rejected pick is a directory, the next dialog opens inside it so the user
            // can look further down.
            if (!done && file.isDirectory())
                selectSystemChooser.setCurrentDirectory(file);
        }
    }

    /**
     * Loops until the user cancels or picks a directory that passes both location checks; each
     * failed check shows an error and reopens the dialog.
     */
    private void selectNewDir()
    {
        if(newDirChooser == null)
            newDirChooser = FileChooserHelper.makeSelectSystemFileChooser("System Directory Name:", candidate -> false);

        while (true)
        {
            int retval = newDirChooser.showOpenDialog(mainPanel);

            if (retval != JFileChooser.APPROVE_OPTION)
            {
                break;
            }

            File file = newDirChooser.getSelectedFile();

            if (DatabaseProperties.isFileUnderExistingSystem(file))
            {
                JOptionPane.showMessageDialog(mainPanel, "Parent directory cannot be at/under an existing system.", "Invalid Directory", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            if (DatabaseProperties.isFileInvalidSystemLocation(file))
            {
                JOptionPane.showMessageDialog(mainPanel, "Parent directory cannot be at/under system installation files except 'programdata/systems'.", "Invalid Directory", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            // An approved selection that is not a directory reopens the dialog without a message.
            if (file.isDirectory())
            {
                String newSystemDirPath = file.getPath();

                newSystemDir.setText(newSystemDirPath);
                // The path is written to both the field and the step, so the view and the step
                // agree without another callback.
                selectDatabaseToUpgradeStep.setNewSystemDir(newSystemDirPath);
                break;
            }
        }
    }

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_4.toString();
    }

    /**
     * Only an explicit Yes confirms the overwrite. No, or closing the dialog, which returns
     * CLOSED_OPTION, declines.
     */
    public boolean promptUserToConfirmOverwrite(String systemName)
    {
        String msg = MessageFormat.format("A system named {0} already exists.  Do you want to overwrite it?", systemName);
        // Parented on the wizard dialog, so the prompt stays modal over it.
        final int ret = JOptionPane.showConfirmDialog(wizardDialog.getDialog(), msg, "Overwrite Existing System", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        return ret == JOptionPane.YES_OPTION;
    }
}
