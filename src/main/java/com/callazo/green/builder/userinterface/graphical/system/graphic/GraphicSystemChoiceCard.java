/*
 * A wizard card that lets the user pick a system source: a database, chosen through a browse
 * dialog, or an equipment/logic file, chosen through a file field. The radio buttons enable only
 * the control that belongs to the current choice. validateCard checks that choice. A file must
 * exist and yield properties, which are loaded into the shared LogicGraphicsProperties. A database
 * path must represent a system and is then handed to the SystemSession. Problems are shown in a
 * red label, which is cleared when a new file value or an accepted database is picked.
 */
package com.callazo.green.builder.userinterface.graphical.system.graphic;

import com.callazo.green.builder.common.BuilderFileField;
import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.system.SystemCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.FileChooserHelper;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.core.database.DatabaseProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class GraphicSystemChoiceCard extends JPanel implements SystemCard
{
    public enum SystemChoice
    {
        Database,
        logicProperties,
    }

    /**
     * Not editable by the user; it is filled only from the session's system name or from an
     * accepted browse selection.
     */
    private JTextField databasePath;
    private JButton browseButton;
    /**
     * Created lazily on the first Browse click, then reused, so later dialogs open in the last
     * visited directory.
     */
    private JFileChooser selectSystemChooser;

    private SystemSession sessionInfo = null;

    private MultilineLabel errorMessage = new MultilineLabel();
    private LanguageInfo languageInfo;
    /**
     * Localized message fetched once in init and shown when no valid database path is set.
     */
    private String database_not_selected;
    private BuilderFileField equipmentFileField;
    private LogicGraphicsProperties logicGraphicsProperties;
    private ButtonGroup choiceButtonGroup = new ButtonGroup();
    private JRadioButton logicFileButton;

    public GraphicSystemChoiceCard(LogicGraphicsProperties logicGraphicsProperties, SystemSession sessionInfo, FileChooserAssistant fileChooserAssistant, LanguageInfo languageInfo)
    {
        this.logicGraphicsProperties = logicGraphicsProperties;
        this.sessionInfo = sessionInfo;
        this.languageInfo = languageInfo;

        init(fileChooserAssistant);
    }

    /**
     * Last display value seen from the equipment file field; lets the listener tell a changed
     * value from a repeated event.
     */
    private Object LogicFileSelection = null;

    private class LogicFileFieldActionListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Clears the error only when the value differs from the previous one, so re-firing
            // with the same file keeps an earlier validation message visible.
            if (LogicFileSelection == null || !LogicFileSelection.equals(equipmentFileField.getDisplayValue()))
            {
                errorMessage.setText("");
            }

            LogicFileSelection = equipmentFileField.getDisplayValue();
        }
    }

    /**
     * Instance initializers run before the constructor body, so both listeners already exist when
     * the constructor calls init and registers them.
     */
    private LogicFileFieldActionListener logicFileFieldActionListener = new LogicFileFieldActionListener();

    private class ChoiceButtonActionListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            SystemChoice systemChoice = getSystemChoice();
            enableFieldSelecion(systemChoice);
        }
    }

    private ChoiceButtonActionListener choiceButtonActionListener = new ChoiceButtonActionListener();

    /**
     * Enables exactly one input: Browse for Database, the file field for logicProperties. The
     * database text field itself stays non-editable either way.
     */
    private void enableFieldSelecion(SystemChoice systemChoice)
    {
        browseButton.setEnabled(systemChoice == SystemChoice.Database);
        equipmentFileField.setEnabled(systemChoice == SystemChoice.logicProperties);
    }

    /**
     * Expects languageInfo and sessionInfo to be set already, as the constructor does, since it
     * reads text keys and the session's system name.
     */
    public void init(FileChooserAssistant fileChooserAssistant)
    {
        database_not_selected = languageInfo.getText("system.choice.error.database-not-selected");

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // The database option starts selected, matching the enableFieldSelecion(Database) call at
        // the end of init.
        final JRadioButton databaseButton = new JRadioButton(languageInfo.getText("database"),true);
        databaseButton.addActionListener(choiceButtonActionListener);
        logicFileButton = new JRadioButton(languageInfo.getText("equipment-file"));
        logicFileButton.addActionListener(choiceButtonActionListener);

        choiceButtonGroup.add(databaseButton);
        choiceButtonGroup.add(logicFileButton);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        buttonPanel.add(databaseButton);
        buttonPanel.add(Box.createVerticalStrut(10));
        buttonPanel.add(logicFileButton);

        JPanel databaseFieldPanel = new JPanel();
        databaseFieldPanel.setLayout(new BoxLayout(databaseFieldPanel, BoxLayout.X_AXIS));
        databasePath = new JTextField();
        databasePath.setEditable(false);
        browseButton = new JButton();
        browseButton.setText("Browse...");
        browseButton.addActionListener(e -> selectSystem());

        databaseFieldPanel.add(databasePath);
        databaseFieldPanel.add(Box.createHorizontalStrut(10));
        databaseFieldPanel.add(browseButton);

        databaseFieldPanel.setMaximumSize(STANDARD_DIMENSION);

        // Must follow the creation of databasePath so the session's current system is shown from
        // the start.
        setSelectedSystem(sessionInfo.getSystemName());

        // Listed with All Files first, then the equipment filter; the file field receives them in
        // this order.
        ArrayList fileFilters = new ArrayList();
        fileFilters.add(new AllFileFilter());
        fileFilters.add(new EquipmentFileFilter());

        equipmentFileField = new BuilderFileField(fileChooserAssistant, fileFilters, false, null, languageInfo, true);

        equipmentFileField.setMaximumSize(STANDARD_DIMENSION);
        equipmentFileField.addActionListener(logicFileFieldActionListener);

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        fieldPanel.add(databaseFieldPanel);
        fieldPanel.add(Box.createVerticalStrut(10));
        fieldPanel.add(equipmentFileField);

        JPanel choicePanel = new JPanel();
        choicePanel.setAlignmentY(Component.CENTER_ALIGNMENT);
        choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.X_AXIS));
        choicePanel.add(buttonPanel);
        choicePanel.add(fieldPanel);

        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
        messagePanel.add(errorMessage);
        errorMessage.setForeground(Color.RED);
        messagePanel.add(Box.createHorizontalGlue());

        add(choicePanel);
        add(Box.createVerticalStrut(10));
        add(messagePanel);
        add(Box.createVerticalGlue());

        // Runs last because it touches both browseButton and equipmentFileField, which must be
        // constructed by now.
        enableFieldSelecion(SystemChoice.Database);
    }

    /**
     * Keeps reopening the chooser until the user cancels or approves with no file, or picks a file
     * that DatabaseProperties accepts as a system. Only an accepted file updates the path and
     * clears the error.
     */
    private void selectSystem()
    {
        if (selectSystemChooser == null)
        {
            selectSystemChooser = FileChooserHelper.makeSelectSystemFileChooser("Select", (File file) -> DatabaseProperties.doesFileRepresentSystem(file));
        }
        boolean keepAsking = true;
        while (keepAsking)
        {
            if (selectSystemChooser.showOpenDialog(GraphicSystemChoiceCard.this) != JFileChooser.APPROVE_OPTION)
            {
                keepAsking = false;
            }
            else
            {
                File file = selectSystemChooser.getSelectedFile();
                if (file == null)
                {
                    keepAsking = false;
                }
                else
                {
                    keepAsking = !DatabaseProperties.doesFileRepresentSystem(file);
                    if (keepAsking)
                    {
                        // Per JFileChooser, a rejected directory becomes the new current
                        // directory, and a rejected plain file puts the dialog in that file's
                        // parent. The next pass then reopens there, letting the user drill into
                        // folders.
                        selectSystemChooser.setCurrentDirectory(file);
                    }
                    else
                    {
                        databasePath.setText(file.getPath());
                        errorMessage.setText("");
                    }
                }
            }
        }
    }

    /**
     * Database is returned whenever the logic file button is not selected, so the group's default
     * selection maps to Database.
     */
    public SystemChoice getSystemChoice()
    {
        if (logicFileButton.isSelected())
        {
            return SystemChoice.logicProperties;
        }

        return SystemChoice.Database;
    }

    private void setSelectedSystem(String database)
    {
        databasePath.setText(database);
    }

    /**
     * Clears the message first, then checks only the current choice. For a logic file, an empty
     * value, a missing file and a file with no properties each set their own message. For example,
     * a path to an existing .logic file with no properties fails with no-properties-found-message.
     * Loading changes the shared LogicGraphicsProperties even when validation fails.
     */
    public boolean validateCard()
    {
        resetValidity();
        boolean isvalid = true;

        SystemChoice systemChoice = getSystemChoice();
        if (systemChoice == SystemChoice.logicProperties)
        {
            String logicFileString = equipmentFileField.getDisplayValue();
            if (logicFileString.length() > 0)
            {
                File logicFile = new File(logicFileString);
                if (logicFile.exists())
                {
                    logicGraphicsProperties.loadProperties(logicFile);
                    if (!logicGraphicsProperties.hasProperties())
                    {
                        errorMessage.setText(languageInfo.getText("no-properties-found-message"), false);
                        isvalid = false;
                    }
                }
                else
                {
                    errorMessage.setText(languageInfo.getText("file-does-not-exist-message"), false);
                    isvalid = false;
                }
            }
            else
            {
                errorMessage.setText(languageInfo.getText("equipment-file-not-specified-message"), false);
                isvalid = false;
            }
        }
        else if (systemChoice == SystemChoice.Database)
        {   // must select a database system
            String sysPath = databasePath.getText();
            // A blank path or one that does not represent a system fails here; setSystem is then
            // skipped because isvalid is false.
            if (sysPath.isBlank() || !DatabaseProperties.doesFileRepresentSystem(new File(sysPath)))
            {
                errorMessage.setText(database_not_selected);
                SwingUtilities.updateComponentTreeUI(this);
                isvalid = false;
            }

            if (isvalid)
            {
                try
                {
                    sessionInfo.setSystem(sysPath);
                }
                catch (Exception e)
                {
                    // Any failure while opening the system in the session is shown using the
                    // exception's own message, and the card stays invalid.
                    errorMessage.setText(e.getMessage(), false);
                    isvalid = false;
                }
            }
        }
        else
        {
            isvalid = false;
        }

        return isvalid;
    }

    /**
     * Setting null empties the label; validateCard calls this first so old messages never survive
     * a new check.
     */
    public void resetValidity()
    {
        errorMessage.setText(null);
    }

    public boolean shouldCloseSession()
    {
        return true;
    }

    /**
     * Resyncs the path field with the session's current system name, replacing any path picked by
     * browsing that was not yet validated.
     */
    public void initialize(View view)
    {
        setSelectedSystem(sessionInfo.getSystemName());
    }

    /**
     * Accepts directories so the user can navigate, and accepts files by a case-insensitive
     * extension check, e.g. "Plant.LOGIC" or "a.equipment".
     */
    protected class EquipmentFileFilter extends FileFilter
    {

        private String name = "Equipment Files";

        public EquipmentFileFilter()
        {
        }

        public boolean accept(File f)
        {
            if (f.isDirectory())
            {
                return true;
            }
            final String name = f.getName().toLowerCase();
            return name.endsWith(".logic") || name.endsWith(".equipment");
        }

        public String getDescription()
        {
            return name;
        }
    }

    /**
     * Accepts every file and directory, offering an unfiltered view alongside the equipment
     * filter.
     */
    protected class AllFileFilter extends FileFilter
    {

        private String name = "All Files";

        public AllFileFilter()
        {
        }

        public boolean accept(File f)
        {
            return true;
        }

        public String getDescription()
        {
            return name;
        }

    }
}
