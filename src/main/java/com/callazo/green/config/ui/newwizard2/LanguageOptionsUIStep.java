/*
 * Builds the language page of the new database wizard on top of a LanguageOptionsStep. initialize
 * must be called once after construction. It stores the step, lays out the panel the first time,
 * binds the system language field, creates one check box per language option and registers the
 * page as an error observer of the step. Each check box writes its state straight into its option.
 * On every error change the page shows the enabled languages error under the list and has the
 * dialog refresh its buttons.
 */
package com.callazo.green.config.ui.newwizard2;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.properties.fields.EditorFieldErrorObserverLord;
import com.callazo.green.config.foundation.services.newdatabase.LanguageOptionsStep;
import com.callazo.green.config.foundation.services.newdatabase.fields.EnabledLanguagesEditorField;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Language page of the new database wizard: one check box per known language for the languages
 * the system supports, and the system's own language.
 */
class LanguageOptionsUIStep implements SwingWizardDialog.WizardStep, EditorFieldErrorObserverLord.ErrorObserver
{
    /**
     * Dialog that hosts this page; it is asked to refresh its buttons whenever the error state
     * changes.
     */
    private final SwingWizardDialog wizardDialog;
    /**
     * Set in initialize; errorStateChanged and getWizardFoundationStep read it, so the page must
     * be initialized before it is shown.
     */
    private LanguageOptionsStep languageOptionsStep;
    private JPanel mainPanel;
    private final JPanel languagesPanel = new JPanel();
    private final JLabel languagesErrorLabel = new JLabel();
    private final EnumerationSwingEditorField systemLanguageField = new EnumerationSwingEditorField("System Language:", true);

    LanguageOptionsUIStep(SwingWizardDialog wizardDialog)
    {
        this.wizardDialog = wizardDialog;
    }

    @SuppressWarnings("unchecked")
    void initialize(LanguageOptionsStep languageOptionsStep)
    {
        this.languageOptionsStep = languageOptionsStep;
        // The panel must exist before the language field and check boxes are filled in; setupPanel
        // builds it only the first time.
        setupPanel();
        systemLanguageField.setEnumerationEditorField(languageOptionsStep.getSystemLanguageEditorField());
        fillLanguageCheckBoxes();
        languageOptionsStep.getErrorObserverLord().addErrorObserver(this, true);
    }

    private void setupPanel()
    {
        // Guard so a second initialize reuses the panel instead of adding its parts twice.
        if (mainPanel != null)
            return;

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        mainPanel.add(PropertiesUtility.createLeftJustifiedComponent(new JLabel("Supported Languages:")));
        languagesPanel.setLayout(new BoxLayout(languagesPanel, BoxLayout.Y_AXIS));
        // The check boxes sit in a scroll pane, so a long list of languages does not push the
        // system language field off the page.
        mainPanel.add(new JScrollPane(languagesPanel));
        languagesErrorLabel.setForeground(Color.red);
        mainPanel.add(PropertiesUtility.createLeftJustifiedComponent(languagesErrorLabel));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(systemLanguageField.getComponent());

        // Last child of the vertical box; its glue takes the leftover height so the fields stay at
        // the top.
        JPanel pushUpPanel = new JPanel(new BorderLayout());
        pushUpPanel.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        mainPanel.add(pushUpPanel);
    }

    private void fillLanguageCheckBoxes()
    {
        // Cleared first, so calling initialize again rebuilds the list rather than appending a
        // second set of boxes.
        languagesPanel.removeAll();
        EnabledLanguagesEditorField languagesField = languageOptionsStep.getEnabledLanguagesEditorField();
        for (final EnabledLanguagesEditorField.EnabledLanguageOption option : languagesField.getOptions())
        {
            final JCheckBox checkBox = new JCheckBox(option.getLangInfo().toString(), option.isSelected());
            // The field's enabled state is read once, when the boxes are built.
            checkBox.setEnabled(languagesField.isEnabled());
            // Each click sets the option straight from the box's current state.
            checkBox.addActionListener(e -> option.setSelected(checkBox.isSelected()));
            languagesPanel.add(checkBox);
        }
        // Boxes were removed and added, so the layout has to be recomputed.
        languagesPanel.revalidate();
    }

    public void aboutToBeDisplayed()
    {
        // Brings the error label and the dialog's buttons up to date before the page appears.
        errorStateChanged();
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public WizardFoundationStep getWizardFoundationStep()
    {
        return languageOptionsStep;
    }

    public void saveCurrentStepValues()
    {
        // the check boxes and the language field write into the editor fields as they change
    }

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_1.toString();
    }

    public void errorStateChanged()
    {
        EditorFieldError error = languageOptionsStep.getEnabledLanguagesEditorField().getError();
        // A single space instead of an empty string keeps the label one line tall, so the layout
        // does not shift when an error appears or goes away.
        languagesErrorLabel.setText(error == null ? " " : error.getMessage());
        wizardDialog.enableButtonsAppropriately();
    }
}
