/*
 * Runs a batch validation of all microblock definitions and reports the outcome in Swing dialogs.
 * actionPerformed first shows ValidationOptionsPrompt and turns its exclude checkboxes into a
 * ValidationOptions. performValidation then passes those options and the constructor's
 * collaborators to MicroblockDefinitionEditorService.validateAllMicroblocks inside a SwingWorker,
 * while a modal ProgressDialog blocks. Each per-definition callback files its
 * ValidationInformation into one of the three lists of a shared Results object, which also drives
 * the live progress counts. Once the progress dialog has been disposed, displayResults either
 * confirms success or opens a non-modal ResultDialog listing the failures, from which a definition
 * can be handed to SelectMicroblockDefinitionAction for editing.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * Validates all microblocks
 */
public class ValidateAction extends AbstractAction {

    private JFrame parent;
    private Librarian librarian;
    private LanguageInfo languageInfo;
    private SelectMicroblockDefinitionAction selectMicroblockDefinitionAction;
    /**
     * Decides whether the manually-edited exclusion checkbox is offered in the prompt, and is also
     * passed through to the validation service.
     */
    private boolean isAdvancedMode;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    /**
     * This list and the value set identifier below are only forwarded unchanged to the validation
     * service; nothing in this class reads them.
     */
    private List<String> allHelpIDs;
    private ValueSetIdentifier defaultValueSetIdentifier;

    public ValidateAction(JFrame parent, Librarian librarian, LanguageInfo languageInfo,
                          SelectMicroblockDefinitionAction selectMicroblockDefinitionAction,
                          boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer,
                          List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier){
        // The action label is fixed English text; only the icon is looked up through languageInfo.
        super("Validate All Definitions...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.librarian = librarian;
        this.languageInfo = languageInfo;
        this.selectMicroblockDefinitionAction = selectMicroblockDefinitionAction;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
    }

    /**
     * Runs three steps in order: prompt, validate, report. performValidation returns only after
     * its modal progress dialog has been disposed, so results is complete when displayResults
     * reads it. Cancelling the prompt skips both later steps.
     */
    public void actionPerformed(ActionEvent e) {
        ValidationOptionsPrompt prompt = new ValidationOptionsPrompt();

        if (!prompt.display()){
            // user canceled
            return;
        }

        // A fresh Results for each run, so lists from an earlier validation never carry over into
        // the next report.
        Results results = new Results();

        performValidation(prompt.getValidationOptions(), results);

        displayResults(results);
    }

    /**
     * Options form whose checkboxes each name something to exclude; getValidationOptions inverts
     * every one into a positive validate flag.
     */
    private class ValidationOptionsPrompt{
        private JPanel mainPanel = new JPanel();
        private JCheckBox excludeMissingWellKnownPropertiesCheckBox;
        private JCheckBox excludeMissingUserVisiblePropertiesCheckBox;
        private JCheckBox excludeDisplayMicroblocksCheckBox;
        private JCheckBox excludeManuallyEditedMicroblocksCheckBox;
        private JCheckBox excludeHelpCheckBox;
        private JCheckBox excludeInProgressMicroblocksCheckBox;

        public ValidationOptionsPrompt(){
            setupUI();
        }

        private void setupUI(){
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

            excludeMissingWellKnownPropertiesCheckBox =
                    new JCheckBox("Exclude Missing Well Known Properties", false);
            excludeMissingUserVisiblePropertiesCheckBox =
                    new JCheckBox("Exclude Missing User-Visible Properties", false);
            excludeDisplayMicroblocksCheckBox =
                    new JCheckBox("Exclude display microblocks", false);
            excludeManuallyEditedMicroblocksCheckBox =
                    new JCheckBox("Exclude microblocks that must be manually edited", false);
            // Help and in-progress exclusions start checked. A user who just presses OK therefore
            // validates everything except help IDs and in-progress microblocks.
            excludeHelpCheckBox =
                    new JCheckBox("Exclude Help", true);
            excludeInProgressMicroblocksCheckBox =
                    new JCheckBox("Exclude In Progress Microblocks", true);


            mainPanel.add(excludeMissingWellKnownPropertiesCheckBox);
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(excludeMissingUserVisiblePropertiesCheckBox);
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(excludeDisplayMicroblocksCheckBox);
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(excludeHelpCheckBox);
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(excludeInProgressMicroblocksCheckBox);

            // The manually-edited checkbox is only added in advanced mode. When hidden it stays
            // unselected, so getValidationOptions still turns validation of manually edited
            // microblocks on.
            if (isAdvancedMode) {
                mainPanel.add(Box.createVerticalStrut(5));
                mainPanel.add(excludeManuallyEditedMicroblocksCheckBox);
            }
        }

        /**
         * @return true if ok, false if canceled
         */
        public boolean display(){
            int option = JOptionPane.showConfirmDialog(parent, mainPanel, "Validate Options", JOptionPane.OK_CANCEL_OPTION);
            // showConfirmDialog returns JOptionPane.CANCEL_OPTION, whose value is 2, for the
            // Cancel button. Every other result, OK and closing the window (CLOSED_OPTION, -1)
            // included, is treated as confirmation.
            return (option != 2);
        }

        public MicroblockDefinitionEditorService.ValidationOptions getValidationOptions(){
            MicroblockDefinitionEditorService.ValidationOptions options =
                    new MicroblockDefinitionEditorService.ValidationOptions();

            // Each setter takes the negation of its checkbox: a checked 'Exclude Help' gives
            // setValidateHelpIDs(false). The display-microblocks checkbox feeds
            // setValidateModeledMicroblocks.
            options.setValidateMissingUserVisibleProperties(!excludeMissingUserVisiblePropertiesCheckBox.isSelected());
            options.setValidateMissingWellKnownProperties(!excludeMissingWellKnownPropertiesCheckBox.isSelected());
            options.setValidateModeledMicroblocks(!excludeDisplayMicroblocksCheckBox.isSelected());
            options.setValidateManuallyEditedMicroblocks(!excludeManuallyEditedMicroblocksCheckBox.isSelected());
            options.setValidateHelpIDs(!excludeHelpCheckBox.isSelected());
            options.setValidateInProgressMicroblocks(!excludeInProgressMicroblocksCheckBox.isSelected());

            return options;
        }

    }

    /**
     * Collects every ValidationInformation of one run, split by mostSevereError. The validation
     * callbacks fill it, ProgressDialog.setStatus reads it for live counts, and ResultDialog reads
     * it for the list.
     */
    private class Results{
        private List<MicroblockDefinitionEditorService.ValidationInformation> successes = new ArrayList<MicroblockDefinitionEditorService.ValidationInformation>();
        private List<MicroblockDefinitionEditorService.ValidationInformation> fatalFailures = new ArrayList<MicroblockDefinitionEditorService.ValidationInformation>();
        private List<MicroblockDefinitionEditorService.ValidationInformation> warningFailures = new ArrayList<MicroblockDefinitionEditorService.ValidationInformation>();

        /**
         * Successes alone never count as failures. A run with only warnings still counts as
         * failing and opens the results list.
         */
        public boolean hasFailures(){
            return !fatalFailures.isEmpty() || !warningFailures.isEmpty();
        }
    }

    public void performValidation(final MicroblockDefinitionEditorService.ValidationOptions validationOptions, final Results results){
        // Created before the worker so the interaction callbacks below can read its cancel flag
        // and update its labels.
        final ProgressDialog progressDialog = new ProgressDialog(parent);

        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                // The chosen options and all configuration from the constructor go straight to the
                // service. The two anonymous interactions are how the service reports back to this
                // class.
                MicroblockDefinitionEditorService.validateAllMicroblocks(
                        new MicroblockDefinitionEditorService.ValidateAllInteraction() {
                            public void validationComplete(MicroblockDefinitionEditorService.ValidationInformation validationInformation) {
                                // ErrorLevel.NONE goes to successes and WARNING to
                                // warningFailures. Every other level, FATAL included, lands in
                                // fatalFailures.
                                if (validationInformation.mostSevereError == ErrorLevel.NONE){
                                    results.successes.add(validationInformation);
                                }else if (validationInformation.mostSevereError == ErrorLevel.WARNING){
                                    results.warningFailures.add(validationInformation);
                                }else{
                                    results.fatalFailures.add(validationInformation);
                                }
                            }

                            // Only reports the flag set by the progress dialog's Cancel button or
                            // window close. Whether and when validation stops depends on how the
                            // service uses this callback.
                            public boolean hasCanceled() {
                                return progressDialog.hasCanceled();
                            }

                            // Each error text is shown in its own message dialog over the main
                            // frame.
                            public void reportError(String error) {
                                JOptionPane.showMessageDialog(parent, error);
                            }

                            // Passing results lets the dialog refresh its warning and fatal counts
                            // on every progress step, not just at the end.
                            public void reportProgress(MicroblockDefinition definition, int percentageComplete){
                                progressDialog.setStatus("Validating '" + definition.getDefinitionName() + "'", percentageComplete, results);
                            }
                        },
                        new MicroblockDefinitionEditorService.EditDefinitionInteraction() {
                            // Left empty, so requests to make an editor current are ignored during
                            // batch validation.
                            public void makeEditorCurrent(MicroblockDefinitionEditor editor) {
                            }
                        },
                        librarian,
                        validationOptions,
                        isAdvancedMode,
                        frameParentHTMLViewer,
                        allHelpIDs,
                        defaultValueSetIdentifier
                );
                // No value is produced; everything is gathered through the callbacks into the
                // shared Results.
                return null;
            }

            // Disposing the dialog is what releases the blocked show() call in performValidation.
            public void finished() {
                progressDialog.close();
            }
        };

        // The worker must be started before show(), because show() opens a modal dialog and does
        // not return until close() disposes it.
        worker.start();

        progressDialog.show();
    }

    /**
     * Modal dialog showing the current definition, the percentage done and running warning and
     * fatal counts, plus a Cancel button that only raises a flag.
     */
    private class ProgressDialog{
        private JDialog dialog;

        private JLabel statusLabel;
        private JLabel percentageCompleteLabel;
        private JLabel warningErrorsLabel;
        private JLabel fatalErrorsLabel;
        private JButton cancelButton;
        private boolean hasCanceled = false;

        public ProgressDialog(JFrame parent){
            setupUI(parent);
        }

        private void setupUI(JFrame parent){
            // The true flag makes the dialog modal, which is what makes performValidation wait for
            // the worker.
            dialog = new JDialog(parent, true);
            // Closing the window acts like Cancel; the dialog stays until the worker calls close().
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });

            statusLabel = new JLabel(" ");
            percentageCompleteLabel = new JLabel(" ");
            warningErrorsLabel = new JLabel(" ");
            fatalErrorsLabel = new JLabel(" ");


            cancelButton = new JButton(new AbstractAction("Cancel"){
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });

            JPanel panel = new JPanel(new BorderLayout());
            panel.add(getStatusPanel(), BorderLayout.CENTER);
            panel.add(getCancelPanel(), BorderLayout.EAST);
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            dialog.setTitle("Progress");
            dialog.getContentPane().add(panel);
            dialog.setSize(400, 130);

            dialog.setLocationRelativeTo(dialog.getParent());
        }

        public void show(){
            dialog.setVisible(true);
        }

        private Component getStatusPanel(){
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(statusLabel);
            panel.add(percentageCompleteLabel);
            panel.add(Box.createVerticalStrut(10));
            panel.add(warningErrorsLabel);
            panel.add(fatalErrorsLabel);
            
            return panel;
        }

        private Component getCancelPanel(){
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(cancelButton);
            panel.add(Box.createVerticalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            return panel;
        }

        /**
         * Only records the request. The dialog stays open until the worker's finished() calls
         * close().
         */
        private void cancel(){
            hasCanceled = true;
        }

        /**
         * A count appears only once its list is non-empty, so the labels stay blank during a clean
         * run. One warning gives '1 warning.' and three give '3 warnings.'; fatal errors follow
         * the same singular and plural rule.
         */
        public void setStatus(String status, int percentageComplete, Results results){
            statusLabel.setText(status);
            percentageCompleteLabel.setText(percentageComplete + " % Complete.");
            if (!results.warningFailures.isEmpty()){
                if (results.warningFailures.size() == 1){
                    warningErrorsLabel.setText(results.warningFailures.size() +" warning.");
                }else{
                    warningErrorsLabel.setText(results.warningFailures.size() +" warnings.");
                }
            }
            if (!results.fatalFailures.isEmpty()){
                if (results.fatalFailures.size() == 1){
                    fatalErrorsLabel.setText(results.fatalFailures.size() +" fatal error.");
                }else{
                    fatalErrorsLabel.setText(results.fatalFailures.size() +" fatal errors.");
                }
            }
            
        }

        public void close(){
            dialog.dispose();
        }

        public boolean hasCanceled(){
            return hasCanceled;
        }
    }

    /**
     * Successes are never listed. With no failures, only a confirmation message appears.
     */
    private void displayResults(Results results){
        if (!results.hasFailures()){
            JOptionPane.showMessageDialog(parent, "All microblocks validated successfully.");
            return;
        }

        ResultDialog dialog = new ResultDialog(parent);
        dialog.show(results);
    }

    /**
     * The false flag makes this dialog non-modal, so displayResults returns while the list stays
     * open beside the main frame.
     */
    private class ResultDialog{
        private JDialog dialog;
        private DefaultListModel model;
        private JList list;

        public ResultDialog(JFrame parent){
            setupUI(parent);
        }

        private void setupUI(JFrame parent){
            dialog = new JDialog(parent, false);
            dialog.setTitle("Validation Results");

            JPanel mainPanel = new JPanel(new BorderLayout());
            dialog.getContentPane().add(mainPanel);

            mainPanel.add(getListPanel(), BorderLayout.CENTER);
            mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);

            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            dialog.setSize(500, 500);
            dialog.setLocationRelativeTo(dialog.getParent());
        }

        private Component getListPanel(){
            model = new DefaultListModel();
            list = new JList(model);
            list.setCellRenderer(new ValidationInformationCellRenderer(list, languageInfo));
            list.addMouseListener(new MouseAdapter(){
               public void mouseClicked(MouseEvent e) {
                    // A double-click does the same as the Edit button.
                    if (e.getClickCount() == 2){
                        editSelectedDefinition();
                    }
                }
            });
            JScrollPane scroll = new JScrollPane(list);
            return scroll;
        }

        private Component getButtonPanel(){
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            JButton closeButton = new JButton(new AbstractAction("Close"){
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });

            JButton editButton = new JButton(new AbstractAction("Edit"){
                public void actionPerformed(ActionEvent e) {
                    editSelectedDefinition();
                }
            });

            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            panel.add(Box.createHorizontalGlue());
            panel.add(editButton);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(closeButton);
            panel.add(Box.createHorizontalGlue());

            return panel;
        }

        /**
         * Uses the current list selection and passes its definition to
         * SelectMicroblockDefinitionAction. With nothing selected, the click or button does
         * nothing.
         */
        private void editSelectedDefinition(){
            MicroblockDefinitionEditorService.ValidationInformation validationInformation =
                    (MicroblockDefinitionEditorService.ValidationInformation) list.getSelectedValue();
            if (validationInformation != null){
                selectMicroblockDefinitionAction.selectDefinition(validationInformation.definition);
            }
        }

        private void close(){
            dialog.dispose();
        }

        /**
         * Warnings and fatal failures are merged and then sorted by name, so the two severities
         * interleave rather than forming groups; only the renderer's icon tells them apart.
         */
        public void show(Results results){
            List<MicroblockDefinitionEditorService.ValidationInformation> failures = new ArrayList<MicroblockDefinitionEditorService.ValidationInformation>();
            failures.addAll(results.warningFailures);
            failures.addAll(results.fatalFailures);

            sort(failures);

            Iterator<MicroblockDefinitionEditorService.ValidationInformation> iterator = failures.iterator();
            while (iterator.hasNext()) {
                MicroblockDefinitionEditorService.ValidationInformation holder = iterator.next();
                //noinspection unchecked
                model.addElement(holder);
            }

            dialog.setVisible(true);
        }

        /**
         * Case-insensitive ordering by definition name: 'alpha', 'Beta', 'gamma' keep that order,
         * where plain compareTo would put 'Beta' first. Collections.sort is stable, so names equal
         * apart from case keep the order in which show added them, warnings before fatal errors.
         */
        private void sort(List<MicroblockDefinitionEditorService.ValidationInformation> definitionErrorHolderList){
            Collections.sort(definitionErrorHolderList, new Comparator(){
                public int compare(Object o1, Object o2) {
                    MicroblockDefinitionEditorService.ValidationInformation v1 =
                            (MicroblockDefinitionEditorService.ValidationInformation) o1;

                    MicroblockDefinitionEditorService.ValidationInformation v2 =
                            (MicroblockDefinitionEditorService.ValidationInformation) o2;

                    return v1.definition.getDefinitionName().compareToIgnoreCase(v2.definition.getDefinitionName());
                }
            });
        }
    }

    /**
     * Renders each entry as 'display name (definition name)' with an icon for its severity. One
     * panel and label are reused for every row.
     */
    private class ValidationInformationCellRenderer implements ListCellRenderer {
        private JPanel panel = new JPanel();
        private JLabel label = new JLabel();
        private Border focusedBorder;
        private Border notFocusedBorder;
        private ImageIcon fatalErrorIcon;
        private ImageIcon warningIcon;

        public ValidationInformationCellRenderer(JList list, LanguageInfo languageInfo){
            // Both borders are one pixel wide, so focus changes only the border colour, not the
            // row size.
            focusedBorder = BorderFactory.createLineBorder(list.getSelectionBackground(), 1);
            notFocusedBorder = BorderFactory.createLineBorder(list.getBackground(), 1);

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            panel.add(label);
            panel.add(Box.createHorizontalGlue());

            fatalErrorIcon = languageInfo.getImageIcon("resources/general/error.png");
            warningIcon = languageInfo.getImageIcon("resources/general/warning.gif");
        }

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            MicroblockDefinitionEditorService.ValidationInformation validationInformation =
                    (MicroblockDefinitionEditorService.ValidationInformation) value;

            String definitionName = validationInformation.definition.getDefinitionName();
            // The display name is looked up through languageInfo from the definition's resource
            // key; the definition name is shown as stored.
            String displayName = languageInfo.getText(validationInformation.definition.getDisplayNameResourceKey());

            label.setText(displayName + " (" +  definitionName + ")");

            if (isSelected){
                panel.setBackground(list.getSelectionBackground());
            }else{
                panel.setBackground(list.getBackground());
            }

            // NONE explicitly clears the icon because the shared label otherwise keeps whatever
            // icon the previous row set.
            if (validationInformation.mostSevereError == ErrorLevel.NONE){
                label.setIcon(null);
            }else if (validationInformation.mostSevereError == ErrorLevel.FATAL){
                label.setIcon(fatalErrorIcon);
            }else if (validationInformation.mostSevereError == ErrorLevel.WARNING){
                label.setIcon(warningIcon);
            }

            if (cellHasFocus){
                panel.setBorder(focusedBorder);
            }else{
                panel.setBorder(notFocusedBorder);
            }

            return panel;
        }
    }
}
