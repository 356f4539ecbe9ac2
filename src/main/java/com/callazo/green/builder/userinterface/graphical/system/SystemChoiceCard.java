/*
 * Card where the user picks a system database file. The path field is read-only and is filled from
 * the session's system name or from the Browse dialog. Validation requires a non-blank path that
 * DatabaseProperties.doesFileRepresentSystem accepts, then passes it to the session through
 * setSystem, showing the rejection text or exception message in a red label. Going back onto this
 * card always asks the host panel to close the session.
 */
package com.callazo.green.builder.userinterface.graphical.system;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.FileChooserHelper;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.core.database.DatabaseProperties;

import java.awt.Color;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Provides the user with an option to navigate to the desired system
 * <p/>
 * Lets the user browse for a system database and choose it.
 */
public class SystemChoiceCard extends JPanel implements SystemCard
{
    private JTextField databasePath;
    private JButton browseButton;
    /**
     * Created on the first Browse and reused afterwards, so later dialogs keep its last directory.
     */
    private JFileChooser selectSystemChooser;

    private SystemSession sessionInfo = null;
    /**
     * Replaced on each failed validation; the initial empty pane is never added, and removing a
     * non-child from a Swing container has no effect.
     */
    private JScrollPane messageScroller = new JScrollPane();
    private MultilineLabel errorMessage = new MultilineLabel();
    private LanguageInfo languageInfo;

    /**
     * Read once in init and reused for every failed validation.
     */
    private String database_not_selected;//set in init

    public SystemChoiceCard(SystemSession sessionInfo, LanguageInfo languageInfo)
    {
        this.sessionInfo = sessionInfo;
        this.languageInfo = languageInfo;
        init();
    }

    public void init()
    {
        JLabel databaseLabel = new JLabel(languageInfo.getText("system.choice.database"));

        database_not_selected = languageInfo.getText("system.choice.error.database-not-selected");

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel databaseLabelPanel = new JPanel();
        databaseLabelPanel.setLayout(new BoxLayout(databaseLabelPanel, BoxLayout.X_AXIS));
        databaseLabelPanel.add(databaseLabel);
        databaseLabelPanel.add(Box.createHorizontalGlue());
        JPanel databaseFieldPanel = new JPanel();
        databaseFieldPanel.setLayout(new BoxLayout(databaseFieldPanel, BoxLayout.X_AXIS));
        databasePath = new JTextField();
        databasePath.setEditable(false);
        databasePath.setMaximumSize(STANDARD_DIMENSION);
        browseButton = new JButton();
        browseButton.setText("Browse...");
        browseButton.addActionListener(event -> selectSystem());
        // Shows the session's current system at build time; initialize refreshes it each time the
        // card is shown.
        setSelectedSystem(sessionInfo.getSystemName());
        databaseFieldPanel.add(databasePath);
        databaseFieldPanel.add(browseButton);
        databaseFieldPanel.add(Box.createHorizontalGlue());
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
        messagePanel.add(errorMessage);
        errorMessage.setForeground(Color.RED);
        messagePanel.add(Box.createHorizontalGlue());
        this.add(databaseLabelPanel);
        this.add(databaseFieldPanel);
        this.add(Box.createVerticalStrut(10));
        this.add(messagePanel);
        this.add(Box.createVerticalGlue());

    }

    private void selectSystem()
    {
        if (selectSystemChooser == null)
        {
            selectSystemChooser = FileChooserHelper.makeSelectSystemFileChooser("Select", DatabaseProperties::doesFileRepresentSystem);
        }

        boolean keepAsking = true;
        // Reopens the dialog as long as the user approves a file that is not a system. Cancelling,
        // or approving with no file, ends the loop without changing the path field.
        while (keepAsking)
        {
            if (selectSystemChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File file = selectSystemChooser.getSelectedFile();
                if (file == null)
                {
                    keepAsking = false;
                } else
                {
                    keepAsking = !DatabaseProperties.doesFileRepresentSystem(file);
                    if (keepAsking)
                    {
                        // A rejected file becomes the chooser's current directory, so the reopened
                        // dialog starts where the user left off.
                        selectSystemChooser.setCurrentDirectory(file);
                    } else
                    {
                        databasePath.setText(file.getPath());
                        errorMessage.setText("");
                    }
                }
            } else
            {
                keepAsking = false;
            }
        }
    }

    private void setSelectedSystem(String database)
    {
        databasePath.setText(database);
    }


    public boolean validateCard()
    {
        boolean isvalid = true;

        // Earlier error output is cleared first, so at most the pane added by this call remains
        // attached.
        resetValidity();
        String sysPath = databasePath.getText();
        // isBlank treats empty and whitespace-only paths alike; for example "   " fails here
        // without touching the file system.
        if (sysPath.isBlank() || (!DatabaseProperties.doesFileRepresentSystem(new File(sysPath))))
        {
            errorMessage.setText(database_not_selected);
            messageScroller = new JScrollPane(errorMessage);
            add(messageScroller);
            SwingUtilities.updateComponentTreeUI(this);
            isvalid = false;
        }
        if (isvalid)
        {
            try
            {
                // Reached only for a path that passed the system check; any exception from
                // setSystem fails the card and shows its message.
                sessionInfo.setSystem(sysPath);
            }
            catch (Exception e)
            {
                errorMessage.setText(e.getMessage(), false);
                messageScroller = new JScrollPane(errorMessage);
                add(messageScroller);
                SwingUtilities.updateComponentTreeUI(this);
                isvalid = false;
            }
        }
        return isvalid;
    }


    public void resetValidity()
    {
        errorMessage.setText(null);
        remove(messageScroller);
    }

    public boolean shouldCloseSession()
    {
        // Always true, so moving back onto this card closes any open session or database through
        // the panel's previous().
        return true;
    }


    public void initialize(View view)
    {
        // Resets the field to the session's system each time the card is shown, discarding a
        // browsed path that was never validated.
        setSelectedSystem(sessionInfo.getSystemName());
    }
}
