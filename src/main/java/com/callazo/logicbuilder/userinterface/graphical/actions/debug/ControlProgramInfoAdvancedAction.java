/*
 * Provides a Swing action that opens a read-only, tabbed dialog of advanced details about
 * whichever control program the view info lord reports as current. actionPerformed fetches that
 * program, builds the inner dialog lazily on first use, and hands it the program along with the
 * current application language. The dialog creates all its text fields once. On each show it fills
 * them from the program, its VersionInfo, statistics gathered by NativeSerializer and, when ZN
 * rules are overridden, ZNOverrideService. Closing through the button or the window frame saves
 * settings under PREF_ID, and showing restores them before the dialog appears.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.VersionInfo;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.ZNOverrideService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Holds the collaborators needed at click time and keeps one dialog instance for the action's
 * lifetime, so later clicks reuse its components instead of rebuilding them.
 */
public class ControlProgramInfoAdvancedAction extends InternationalizedAbstractAction
{
    /**
     * Owner frame for the dialog, read only when the dialog is first created, so the dialog keeps
     * the frame it was given at that moment.
     */
    private JFrame parent;
    /**
     * Used only when a program has overridden ZN rules, to fetch ZNOverrideService.
     */
    private ServiceDirector serviceDirector;
    @SuppressWarnings({"FieldCanBeLocal"})
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    /**
     * Queried on every click rather than once, so each display uses the application language that
     * is current at that moment.
     */
    private InternationalizationLord internationalizationLord;
    /**
     * Null until the first click that finds a current program; after that the same instance is
     * shown again.
     */
    private ControlProgramInfoDialog controlProgramInfoDialog;
    /**
     * Key given to PreferencesAssistant both when saving in close and when restoring in show, so
     * the two calls must keep using the same value.
     */
    private static final String PREF_ID = "control-program-info-advanced";
    /**
     * Supplies the application name built into the Version tab's captions; those captions are
     * created once with the dialog and are not refreshed afterwards.
     */
    private Foundation.ApplicationContext applicationContext;

    /**
     * Stores the collaborators without building any UI. The language info passed to the superclass
     * is read once here, together with a resource key, while each later display fetches the
     * language again.
     */
    public ControlProgramInfoAdvancedAction(JFrame parent, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord internationalizationLord, Foundation.ApplicationContext applicationContext)
    {
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "control-program-info");
        this.parent = parent;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;
        this.applicationContext = applicationContext;
    }

    /**
     * Does nothing when no program is current, so the dialog is not even created in that case.
     * JDialog(Frame) makes a non-modal dialog, so a click while the dialog is already open
     * repopulates and reshows the same window for the now-current program.
     */
    public void actionPerformed(ActionEvent e)
    {
        ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (currentControlProgram == null)
            return;
        if (controlProgramInfoDialog == null)
            controlProgramInfoDialog = new ControlProgramInfoDialog(parent);

        controlProgramInfoDialog.show(currentControlProgram, internationalizationLord.getCurrentApplicationLanguageInfo());
    }

    /**
     * Wraps one JDialog and the read-only fields of its five tabs. Every field is assigned while
     * the constructor builds the UI, and populateFields relies on this because it writes to all of
     * them without null checks.
     */
    private class ControlProgramInfoDialog
    {
        private JDialog dialog;
        private JTextField fileField;
        private JTextField fileNameField;
        private JTextField lastEquipmentClassificationField;
        private JTextField lastSavedFileNameField;
        private JTextField fileWhenOriginallyOpenedField;
        private JTextField structureModifiedDateField;
        private JTextField propertyModifiedDateField;
        private JTextField propertyPageModifiedDateField;
        private JTextField fileCreationDateField;
        private JTextField fileModifiedDateField;
        private JTextField isLockedFromUserEditingField;
        private JTextField wasLockedWhenFirstOpenedField;
        private JTextField areZNRulesOverridden;
        private JTextField signedBy;
        private JTextField signature;
        private JTextField signedDate;
        private JTextField isGeneric;
        private JTextField creationLogicBuilderVersionField;
        private JTextField modifiedLogicBuilderVersionField;
        private JTextField fileFormatVersonField;
        private JTextField lastSavedFileFormatVersonField;
        private JTextField isPrereleaseVersionField;
        private JTextField numberOfAnyMicroblocksField;
        private JTextField numberOfRealMicroblocksField;
        private JTextField numberOfWiresField;
        private JTextField numberOfLabelsField;
        private JTextField numberOfFiguresField;
        private JTextField createdByField;
        private JTextField lastModifiedByField;

        /**
         * Builds the full component tree immediately, so show can be called right after
         * construction.
         */
        public ControlProgramInfoDialog(JFrame parent)
        {
            setupUI(parent);
        }

        private void setupUI(JFrame parent)
        {
            dialog = new JDialog(parent);
            // The default close is disabled so the frame's close button goes through close, just
            // like the Close button, saving settings and only hiding the dialog. The dialog is
            // never disposed, which lets the action reuse it.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    close();
                }
            });
            JPanel panel = new JPanel(new BorderLayout());
            dialog.getContentPane().add(panel);



            // The tabs fill the centre and the Close button row sits at the bottom.
            panel.add(getMainInfoPanel(), BorderLayout.CENTER);
            panel.add(getButtonPanel(), BorderLayout.SOUTH);

            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            dialog.setTitle("Advanced Control Program Information");
            // The initial size and centring over the owner are applied at construction, before
            // show restores any saved settings.
            dialog.setSize(500, 500);
            dialog.setLocationRelativeTo(dialog.getParent());
        }

        /**
         * Each tab builder also creates and stores its own fields, so these calls must stay in the
         * construction path ahead of any populateFields call.
         */
        private Component getMainInfoPanel()
        {
            JPanel panel = new JPanel(new BorderLayout());

            JTabbedPane tabbedPane = new JTabbedPane();
            panel.add(tabbedPane);

            tabbedPane.add("File Info", getFileInfoPanel());
            tabbedPane.add("Modification", getModifiedPanel());
            tabbedPane.add("Version", getVersionPanel());
            tabbedPane.add("Statistics", getStatisticsPanel());
            tabbedPane.add("Miscellaneous", getMiscellaneousPanel());

            return panel;
        }

        /**
         * Stacks the captioned fields vertically with 5-pixel struts between them;
         * getComponentWithHeaderPanel is given each field together with its caption.
         */
        private Component getFileInfoPanel()
        {
            fileField = new JTextField();
            fileNameField = new JTextField();
            lastEquipmentClassificationField = new JTextField();
            lastSavedFileNameField = new JTextField();
            fileWhenOriginallyOpenedField = new JTextField();
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            fileField.setEditable(false);
            fileNameField.setEditable(false);
            lastEquipmentClassificationField.setEditable(false);
            lastSavedFileNameField.setEditable(false);
            fileWhenOriginallyOpenedField.setEditable(false);

            panel.add(AddResourcePanel.getComponentWithHeaderPanel(fileNameField, "File Name:"));
            panel.add(Box.createVerticalStrut(5));
            panel.add(AddResourcePanel.getComponentWithHeaderPanel(fileField, "File Path:"));
            panel.add(Box.createVerticalStrut(5));
            // Shows the program's equipment classification, which populateFields replaces with a
            // not-compiled placeholder when it is null.
            panel.add(AddResourcePanel.getComponentWithHeaderPanel(lastEquipmentClassificationField, "Last Compiled Type:"));
            panel.add(Box.createVerticalStrut(5));
            panel.add(AddResourcePanel.getComponentWithHeaderPanel(lastSavedFileNameField, "Last Saved File Name:"));
            panel.add(Box.createVerticalStrut(5));
            panel.add(AddResourcePanel.getComponentWithHeaderPanel(fileWhenOriginallyOpenedField, "File When Initially Opened:"));

            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            return panel;
        }

        /**
         * Lays out a two-column grid of captions and fields inside an X_AXIS box, with glue after
         * the grid taking up spare width on the right.
         */
        private Component getModifiedPanel()
        {
            createdByField = new JTextField();
            lastModifiedByField = new JTextField();
            structureModifiedDateField = new JTextField();
            propertyModifiedDateField = new JTextField();
            propertyPageModifiedDateField = new JTextField();
            fileCreationDateField = new JTextField();
            fileModifiedDateField = new JTextField();
            isLockedFromUserEditingField = new JTextField();
            wasLockedWhenFirstOpenedField = new JTextField();

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

            structureModifiedDateField.setEditable(false);
            propertyModifiedDateField.setEditable(false);
            propertyPageModifiedDateField.setEditable(false);
            fileCreationDateField.setEditable(false);
            fileModifiedDateField.setEditable(false);
            createdByField.setEditable(false);
            lastModifiedByField.setEditable(false);
            isLockedFromUserEditingField.setEditable(false);
            wasLockedWhenFirstOpenedField.setEditable(false);

            JPanel panel = new JPanel();
            // The constraints below use rows 0 to 8 and columns 0 to 1, in step with the 9 and 2
            // given here, so adding a row should keep them in step.
            panel.setLayout(new TableLayout(9, 2, 0, 10));
            mainPanel.add(panel);
            mainPanel.add(Box.createHorizontalGlue());

            panel.add(new JLabel("Created By:"), new TableLayout.Constraints(0, 0));
            panel.add(createdByField, new TableLayout.Constraints(0, 1));
            panel.add(new JLabel("Last Modified By:"), new TableLayout.Constraints(1, 0));
            panel.add(lastModifiedByField, new TableLayout.Constraints(1, 1));
            panel.add(new JLabel("File Creation Date:"), new TableLayout.Constraints(2, 0));
            panel.add(fileCreationDateField, new TableLayout.Constraints(2, 1));
            panel.add(new JLabel("File Modified Date:"), new TableLayout.Constraints(3, 0));
            panel.add(fileModifiedDateField, new TableLayout.Constraints(3, 1));
            panel.add(new JLabel("Structure Modified Date:"), new TableLayout.Constraints(4, 0));
            panel.add(structureModifiedDateField, new TableLayout.Constraints(4, 1));
            panel.add(new JLabel("Property Modified Date:"), new TableLayout.Constraints(5, 0));
            panel.add(propertyModifiedDateField, new TableLayout.Constraints(5, 1));
            panel.add(new JLabel("Property Page Modified Date:"), new TableLayout.Constraints(6, 0));
            panel.add(propertyPageModifiedDateField, new TableLayout.Constraints(6, 1));
            panel.add(new JLabel("Is Locked:"), new TableLayout.Constraints(7, 0));
            panel.add(isLockedFromUserEditingField, new TableLayout.Constraints(7, 1));
            panel.add(new JLabel("Was Locked When Opened:"), new TableLayout.Constraints(8, 0));
            panel.add(wasLockedWhenFirstOpenedField, new TableLayout.Constraints(8, 1));

            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            return mainPanel;
        }

        /**
         * Uses the same captioned grid as the modification tab, with five rows. The application
         * name is read from the context now, when the captions are created.
         */
        private Component getVersionPanel()
        {
            creationLogicBuilderVersionField = new JTextField();
            modifiedLogicBuilderVersionField = new JTextField();
            fileFormatVersonField = new JTextField();
            lastSavedFileFormatVersonField = new JTextField();
            isPrereleaseVersionField = new JTextField();

            creationLogicBuilderVersionField.setEditable(false);
            modifiedLogicBuilderVersionField.setEditable(false);
            fileFormatVersonField.setEditable(false);
            lastSavedFileFormatVersonField.setEditable(false);
            isPrereleaseVersionField.setEditable(false);

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

            JPanel panel = new JPanel();
            panel.setLayout(new TableLayout(5, 2, 0, 10));

            mainPanel.add(panel);
            mainPanel.add(Box.createHorizontalGlue());
            panel.add(new JLabel("Created With " + applicationContext.getApplicationName() +  " Version:"), new TableLayout.Constraints(0, 0));
            panel.add(creationLogicBuilderVersionField, new TableLayout.Constraints(0, 1));
            panel.add(new JLabel("Modified With " + applicationContext.getApplicationName() + " Version:"), new TableLayout.Constraints(1, 0));
            panel.add(modifiedLogicBuilderVersionField, new TableLayout.Constraints(1, 1));
            panel.add(new JLabel("File Format Version:"), new TableLayout.Constraints(2, 0));
            panel.add(fileFormatVersonField, new TableLayout.Constraints(2, 1));
            panel.add(new JLabel("Last Saved File Format Version:"), new TableLayout.Constraints(3, 0));
            panel.add(lastSavedFileFormatVersonField, new TableLayout.Constraints(3, 1));
            panel.add(new JLabel("Is Pre-release:"), new TableLayout.Constraints(4, 0));
            panel.add(isPrereleaseVersionField, new TableLayout.Constraints(4, 1));

            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            return mainPanel;
        }

        /**
         * Uses a three-column grid so the first two rows can carry a note in column 2 explaining
         * how the "any" and "real" microblock counts differ; the other rows leave that column
         * empty.
         */
        private Component getStatisticsPanel()
        {
            numberOfAnyMicroblocksField = new JTextField();
            numberOfRealMicroblocksField = new JTextField();
            numberOfWiresField = new JTextField();
            numberOfLabelsField = new JTextField();
            numberOfFiguresField = new JTextField();

            numberOfAnyMicroblocksField.setEditable(false);
            numberOfRealMicroblocksField.setEditable(false);
            numberOfWiresField.setEditable(false);
            numberOfLabelsField.setEditable(false);
            numberOfFiguresField.setEditable(false);

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

            JPanel panel = new JPanel();
            panel.setLayout(new TableLayout(5,3,0,10));

            mainPanel.add(panel);
            mainPanel.add(Box.createHorizontalGlue());
            panel.add(new JLabel("Number Of Any Microblocks:"), new TableLayout.Constraints(0, 0));
            panel.add(numberOfAnyMicroblocksField, new TableLayout.Constraints(0, 1));
            panel.add(new JLabel("(Includes custom microblocks and their IO)"), new TableLayout.Constraints(0, 2));
            panel.add(new JLabel("Number Of Real Microblocks:"), new TableLayout.Constraints(1, 0));
            panel.add(numberOfRealMicroblocksField, new TableLayout.Constraints(1, 1));
            panel.add(new JLabel("(Excludes custom microblocks and their IO)"), new TableLayout.Constraints(1, 2));
            panel.add(new JLabel("Number Of Wires:"), new TableLayout.Constraints(2, 0));
            panel.add(numberOfWiresField, new TableLayout.Constraints(2, 1));
            panel.add(new JLabel("Number Of Labels:"), new TableLayout.Constraints(3, 0));
            panel.add(numberOfLabelsField, new TableLayout.Constraints(3, 1));
            panel.add(new JLabel("Number Of Figures:"), new TableLayout.Constraints(4, 0));
            panel.add(numberOfFiguresField, new TableLayout.Constraints(4, 1));



            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            return mainPanel;
        }

        /**
         * Holds the ZN override signature details and the generic flag; populateZNOverrideFields
         * fills the three signature rows.
         */
        private Component getMiscellaneousPanel()
        {
            areZNRulesOverridden = new JTextField();
            signedBy = new JTextField();
            signature = new JTextField();
            signedDate = new JTextField();
            isGeneric = new JTextField();

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

            areZNRulesOverridden.setEditable(false);
            signedBy.setEditable(false);
            signature.setEditable(false);
            signedDate.setEditable(false);
            isGeneric.setEditable(false);

            JPanel panel = new JPanel();
            panel.setLayout(new TableLayout(5, 2, 0, 10));
            mainPanel.add(panel);
            mainPanel.add(Box.createHorizontalGlue());

            panel.add(new JLabel("Are ZN Rules Overridden:"), new TableLayout.Constraints(0, 0));
            panel.add(areZNRulesOverridden, new TableLayout.Constraints(0, 1));
            panel.add(new JLabel("Signed by:"), new TableLayout.Constraints(1, 0));
            panel.add(signedBy, new TableLayout.Constraints(1, 1));
            panel.add(new JLabel("Signature:"), new TableLayout.Constraints(2, 0));
            panel.add(signature, new TableLayout.Constraints(2, 1));
            panel.add(new JLabel("Signed Date:"), new TableLayout.Constraints(3, 0));
            panel.add(signedDate, new TableLayout.Constraints(3, 1));
            panel.add(new JLabel("Is Generic:"), new TableLayout.Constraints(4, 0));
            panel.add(isGeneric, new TableLayout.Constraints(4, 1));

            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            return mainPanel;
        }

        /**
         * Centres the single Close button between two glues, with a 10-pixel gap above it.
         */
        private Component getButtonPanel()
        {
            JPanel panel = new JPanel();

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            JButton closeButton = new JButton(new AbstractAction("Close")
            {
                public void actionPerformed(ActionEvent e)
                {
                    close();
                }
            });
            panel.add(Box.createHorizontalGlue());
            panel.add(closeButton);
            panel.add(Box.createHorizontalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

            return panel;
        }

        /**
         * Runs from both the Close button and the window's closing event. Settings are saved under
         * PREF_ID and this inner class, the same pair that restoreSettings reads in show, and the
         * dialog is then hidden rather than disposed.
         */
        public void close()
        {
            PreferencesAssistant.saveSettings(dialog, PREF_ID, getClass());
            dialog.setVisible(false);
        }

        /**
         * Fills the fields before restoring settings and making the dialog visible, so the window
         * never appears with the previous program's values. Callers must pass a non-null program.
         */
        public void show(ControlProgram controlProgram, LanguageInfo languageInfo)
        {
            populateFields(controlProgram, languageInfo);
            PreferencesAssistant.restoreSettings(dialog, PREF_ID, getClass());
            dialog.setVisible(true);
        }

        /**
         * Writes every field from the given program on each call. The four file-info fields that
         * can be null are replaced with a bracketed placeholder instead of text; for example, an
         * unsaved program has a null file and shows "[Not Saved Yet]" as its path. The date fields
         * call getTime on each VersionInfo getter's result directly, so those getters must return
         * non-null values.
         */
        private void populateFields(ControlProgram controlProgram, LanguageInfo languageInfo)
        {
            VersionInfo versionInfo = controlProgram.getVersionInfo();

            fileNameField.setText(controlProgram.getTitle());

            if (controlProgram.getFile() == null)
                fileField.setText("[Not Saved Yet]");
            else
                fileField.setText(controlProgram.getFile().getAbsolutePath());

            // Only this field uses the passed language info; the captions across the dialog are
            // fixed English strings.
            if (controlProgram.getEquipmentClassification() == null)
                lastEquipmentClassificationField.setText("[Not Compiled Yet]");
            else
                lastEquipmentClassificationField.setText(controlProgram.getEquipmentClassification().toString(languageInfo));

            if (controlProgram.getLastSavedFileName() == null)
                lastSavedFileNameField.setText("[Not Saved Yet]");
            else
                lastSavedFileNameField.setText(controlProgram.getLastSavedFileName());

            if (controlProgram.getFileWhenOriginallyOpened() == null)
                fileWhenOriginallyOpenedField.setText("[Not Set Yet]");
            else
                fileWhenOriginallyOpenedField.setText(controlProgram.getFileWhenOriginallyOpened().getAbsolutePath());

            // Formats a long date with a medium time in the JVM's default locale, not the language
            // passed in. One formatter is made per population and shared by the five date fields.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
            createdByField.setText(controlProgram.getCreatedBy());
            lastModifiedByField.setText(controlProgram.getLastEditedBy());
            structureModifiedDateField.setText(dateFormat.format(versionInfo.getStructureModifiedDate().getTime()));
            propertyModifiedDateField.setText(dateFormat.format(versionInfo.getPropertyModifiedDate().getTime()));
            propertyPageModifiedDateField.setText(dateFormat.format(versionInfo.getPropertyPageModifiedDate().getTime()));
            fileCreationDateField.setText(dateFormat.format(versionInfo.getFileCreationDate().getTime()));
            fileModifiedDateField.setText(dateFormat.format(versionInfo.getFileModifiedDate().getTime()));
            // Versions are floats printed with Float.toString, so a stored 3.5f appears as 3.5.
            creationLogicBuilderVersionField.setText(Float.toString(versionInfo.getCreationLogicBuilderVersion()));
            modifiedLogicBuilderVersionField.setText(Float.toString(versionInfo.getModifiedLogicBuilderVersion()));
            // When no file format version is recorded, both the current and last-saved format
            // fields show the same placeholder instead of numbers.
            if (versionInfo.hasFileFormatVersion())
            {
                fileFormatVersonField.setText(Float.toString(versionInfo.getFileFormatVersion()));
                lastSavedFileFormatVersonField.setText(Float.toString(versionInfo.getLastSavedFileFormatVersion()));
            }
            else
            {
                fileFormatVersonField.setText("Not saved yet");
                lastSavedFileFormatVersonField.setText("Not saved yet");
            }
            // Boolean flags are shown as the literal text true or false.
            isPrereleaseVersionField.setText(Boolean.toString(versionInfo.isPrereleaseVersion()));
            isLockedFromUserEditingField.setText(Boolean.toString(controlProgram.isLockedFromUser()));
            wasLockedWhenFirstOpenedField.setText(Boolean.toString(controlProgram.wasLockedWhenOpened()));
            isGeneric.setText(Boolean.toString(controlProgram.isGeneric()));

            // A new Statistics object is made for each population and filled from the program's
            // logic list, so no counts from an earlier display are carried into it.
            NativeSerializer.Statistics statistics = new NativeSerializer.Statistics();
            NativeSerializer.gatherStatistics(controlProgram.getLogicBlock().getLogicList(), statistics);
            numberOfAnyMicroblocksField.setText(Integer.toString(statistics.getNumberOfAnyMicroblocks()));
            numberOfRealMicroblocksField.setText(Integer.toString(statistics.getNumberOfRealMicroblocks()));
            numberOfWiresField.setText(Integer.toString(statistics.getNumberOfWires()));
            numberOfLabelsField.setText(Integer.toString(statistics.getNumberOfLabels()));
            numberOfFiguresField.setText(Integer.toString(statistics.getNumberOfFigures()));

            // Done last and kept separate because it may call a service and change text colours.
            populateZNOverrideFields(controlProgram);
        }

        /**
         * Shows whether ZN rules are overridden and, if so, the signer, public signature and
         * signature date reported by ZNOverrideService.
         */
        private void populateZNOverrideFields(ControlProgram controlProgram)
        {
            areZNRulesOverridden.setText(Boolean.toString(controlProgram.areZNRulesOverriden()));
            // Resets the three signature fields to the normal colour first. A previous display
            // with a missing authorization may have turned them red, and because the fields are
            // reused, that red would otherwise carry over to a valid signature.
            signedBy.setForeground(areZNRulesOverridden.getForeground());
            signature.setForeground(areZNRulesOverridden.getForeground());
            signedDate.setForeground(areZNRulesOverridden.getForeground());
            if (controlProgram.areZNRulesOverriden())
            {
                // Looked up only when rules are overridden, so programs without an override never
                // touch the service.
                ZNOverrideService service = serviceDirector.getService(ZNOverrideService.class);
                ZNOverrideService.PublicAuthorizationInfo overrideAuthorizationInfo = service.getOverrideInfo(controlProgram);
                // A null result is reported as a probable invalid signature, in red, across all
                // three fields.
                if (overrideAuthorizationInfo != null)
                {
                    signedBy.setText(overrideAuthorizationInfo.signedBy);
                    signature.setText(overrideAuthorizationInfo.publicSignature);
                    signedDate.setText(overrideAuthorizationInfo.signatureDate);
                }
                else
                {
                    signedBy.setText("ERROR! Probable invalid signature!");
                    signature.setText("ERROR! Probable invalid signature!");
                    signedDate.setText("ERROR! Probable invalid signature!");

                    signedBy.setForeground(Color.red);
                    signature.setForeground(Color.red);
                    signedDate.setForeground(Color.red);
                }
            }
            else
            {
                // Without an override, the three fields show dashes in the normal colour set
                // above.
                signedBy.setText("---");
                signature.setText("---");
                signedDate.setText("---");
            }
        }
    }
}
