/*
 * Lets the user pick a database system for the TouchView session. The path field starts with the
 * session's system name. The browse button repeats a file chooser until it gets a file that
 * represents a system or the dialog is dismissed. validateCard checks the path and opens that
 * system in the session. Failures appear as red text in a scroll pane added under the form, which
 * resetValidity removes at the start of the next check.
 */
package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.system.SystemCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.graphic.GraphicSystemChoiceCard;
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
 * This card is nearly the same class as the SystemChoiceCard, but it presents
 * the labels from the languageInfo
 */
public class TouchViewSystemChoiceCard extends JPanel implements SystemCard
{
    private JTextField databasePath;
    private JButton browseButton;

    /**
     * Created on the first browse and then kept, so later dialogs reopen where the last one left
     * off.
     */
    private JFileChooser selectSystemChooser;

    private SystemSession sessionInfo = null;

    /**
     * Starts as an empty pane so that resetValidity has something to remove before any error has
     * been shown. Each failure replaces it with a new pane that wraps errorMessage.
     */
    private JScrollPane messageScroller = new JScrollPane();
    private MultilineLabel errorMessage = new MultilineLabel();

    private LanguageInfo languageInfo;

    /**
     * Localized message for a path that is blank or is not a system; it is read once in init.
     */
    private String database_not_selected;

    public TouchViewSystemChoiceCard(SystemSession sessionInfo, LanguageInfo languageInfo)
    {
        super();
        this.sessionInfo = sessionInfo;
        this.languageInfo = languageInfo;
        init();
    }

    public void init()
    {
        JLabel databaseLabel = new JLabel(languageInfo.getText("system.choice.database"));
        database_not_selected = languageInfo.getText("system.choice.error.database-not-selected");

        // main card setup
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // label panel
        JPanel databaseLabelPanel = new JPanel();
        databaseLabelPanel.setLayout(new BoxLayout(databaseLabelPanel, BoxLayout.X_AXIS));
        databaseLabelPanel.add(databaseLabel);
        databaseLabelPanel.add(Box.createHorizontalGlue());

        // database panel
        JPanel databasePanel = new JPanel();
        databasePanel.setLayout(new BoxLayout(databasePanel, BoxLayout.X_AXIS));
        databasePath = new JTextField();
        databasePath.setEditable(false);
        databasePath.setMaximumSize(STANDARD_DIMENSION);
        browseButton = new JButton();
        browseButton.setText("Browse...");
        browseButton.addActionListener(event -> selectSystem());
        // The session's current system fills the field, so the card can be accepted without
        // browsing.
        setSelectedSystem(sessionInfo.getSystemName());
        databasePanel.add(databasePath);
        databasePanel.add(browseButton);
        databasePanel.add(Box.createHorizontalGlue());

        // message panel
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
        messagePanel.add(errorMessage);
        errorMessage.setForeground(Color.RED);
        messagePanel.add(Box.createHorizontalGlue());

        // add panels to card
        this.add(databaseLabelPanel);
        this.add(databasePanel);
        this.add(Box.createVerticalStrut(10));
        this.add(messagePanel);
        this.add(Box.createVerticalGlue());
    }

    /**
     * This method is invoked when the browse button is clicked.
     * Select a database system to be read from
     */
    private void selectSystem()
    {
        if (selectSystemChooser == null)
        {
            selectSystemChooser = FileChooserHelper.makeSelectSystemFileChooser("Select", DatabaseProperties::doesFileRepresentSystem);

        }

        boolean keepAsking = true;
        File file;

        while (keepAsking)
        {
            // Cancelling or closing the dialog ends the loop and leaves the path and the error
            // text unchanged.
            if (selectSystemChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
                keepAsking = false;
            else
            {
                file = selectSystemChooser.getSelectedFile();
                if (file == null)
                    keepAsking = false;
                else
                {
                    // A pick that is not a system reopens the dialog at that location so the user
                    // can keep navigating. A valid pick is stored and any earlier error is
                    // cleared.
                    keepAsking = !DatabaseProperties.doesFileRepresentSystem(file);
                    if (keepAsking)
                        selectSystemChooser.setCurrentDirectory(file);
                    else
                    {
                        databasePath.setText(file.getPath());
                        errorMessage.setText("");
                    }
                }
            }
        }
    }

    public GraphicSystemChoiceCard.SystemChoice getSystemChoice()
    {
        return GraphicSystemChoiceCard.SystemChoice.Database;
    }

    private void setSelectedSystem(String database)
    {
        databasePath.setText(database);
    }


    @Override
    public boolean validateCard()
    {
        // Removes the scroller left by a previous run first, so repeated checks do not stack error
        // panes.
        resetValidity();
        boolean isValid = true;

        if (getSystemChoice() == GraphicSystemChoiceCard.SystemChoice.Database)
        {
            String sysPath = databasePath.getText();
            // isBlank is tested first, so an empty field never reaches the file test.
            if (sysPath.isBlank() || !DatabaseProperties.doesFileRepresentSystem(new File(sysPath)))
            {
                errorMessage.setText(database_not_selected);
                messageScroller = new JScrollPane(errorMessage);
                add(messageScroller);
                SwingUtilities.updateComponentTreeUI(this);

                isValid = false;
            }
            if (isValid)
            {
                try
                {
                    // Opening the system can still throw for a path that passed the check. The
                    // exception message is then shown and the card stays invalid.
                    sessionInfo.setSystem(sysPath);
                } catch (Exception e)
                {
                    errorMessage.setText(e.getMessage(), false);
                    messageScroller = new JScrollPane(errorMessage);
                    add(messageScroller);
                    SwingUtilities.updateComponentTreeUI(this);
                    isValid = false;
                }
            }
        } else
        {
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void resetValidity()
    {
        errorMessage.setText(null);
        // Paired with validateCard, which adds the current scroller on each failure.
        remove(messageScroller);
    }

    @Override
    public boolean shouldCloseSession()
    {
        return true;
    }

    @Override
    public void initialize(View view)
    {
        // Refreshes the field from the session so it shows the system that is open now.
        setSelectedSystem(sessionInfo.getSystemName());
    }

}
