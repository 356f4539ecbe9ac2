/*
 * Lets the user pick an experimental and a control equipment file plus comparison options, runs
 * the equipment comparison on a background worker, then reports the outcome. Both entry points,
 * actionPerformed and performComparison, go through promptForOptions and startComparison. The
 * prompt seeds its option panel from user preferences, and saves the panel's choices back only
 * when the user confirms. ComparisonSwingWorker runs EquipmentComparator and hands its results to
 * displayResults. That method shows a summary dialog and, when asked or when differences are
 * unacceptable, builds a CompareCompileFrame in a second worker. The frame gets this action as its
 * CompareAgain callback, so it can re-enter performComparison with the same pair of files as
 * defaults.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparator;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonOptions;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonResults;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandler;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandlerConstants;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.ChooseComparisonFilesPanel;
import com.callazo.logicbuilder.userinterface.debug.CompareCompileFrame;
import com.callazo.logicbuilder.userinterface.debug.DOMComparatorPaneInteraction;
import com.callazo.logicbuilder.userinterface.graphical.ActionLord;
import com.callazo.logicbuilder.userinterface.graphical.CompareCompileOptionPanel;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * An action to launch the compare compilations feature.
 */
public class CompareCompilationsAction extends InternationalizedAbstractAction implements CompareCompileFrame.CompareAgain
{
    /**
     * Most of these collaborators are held only to be passed on to DOMComparatorPaneInteraction
     * when the results frame is built; foundation also supplies the root librarian for the
     * comparator and is handed to the file chooser panel.
     */
    private Foundation foundation;
    private BlockingParent blockingParent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ActionLord actionLord;
    private LanguageInfo languageInfo;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private ImportChoicesInteraction importChoicesInteraction;
    private FileChooserAssistant fileChooserAssistant;
    private ControlProgramLord controlProgramLord;
    private LanguageLocaleCorrelator languageLocaleCorrelator;

    public CompareCompilationsAction(Foundation foundation, BlockingParent blockingParent,
                                     ControlProgramViewInfoLord controlProgramViewInfoLord, ActionLord actionLord, LanguageInfo languageInfo,
                                     LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction,
                                     ImportChoicesInteraction importChoicesInteraction, FileChooserAssistant fileChooserAssistant,
                                     ControlProgramLord controlProgramLord, LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        super(languageInfo, "compare-compilations");
        this.foundation = foundation;
        this.blockingParent = blockingParent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.actionLord = actionLord;
        this.languageInfo = languageInfo;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.importChoicesInteraction = importChoicesInteraction;
        this.fileChooserAssistant = fileChooserAssistant;
        this.controlProgramLord = controlProgramLord;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Null defaults mean the file panel starts with no files preselected; a null return means
        // the user cancelled, so nothing is started.
        Options options = promptForOptions(null, null);
        if (options == null)
            return;
        startComparison(options);
    }

    /**
     * Preference keys are read in getLastOptions and written in saveOptions; a key renamed in only
     * one of them makes the stored value be ignored and the default be used instead.
     */
    private static final String IS_METRIC = "equipment-comparison-is-metric";
    private static final String COMPILE_TYPE = "equipment-comparison-compile-type";
    private static final String COMPILE_VERSION = "equipment-comparison-compile-version";

    /**
     * These keys live in the same package preferences node as the three keys above.
     */
    private static final String FORMAT_TYPE = "format-type-at-startup";
    private static final String COMPARE_EXECUTION_ORDER = "compare-execution-order";
    private static final String COMPARE_MICROBLOCK_TEXT = "compare-microblock-text";
    private static final String DIFFERENCE_HANDLER = "difference-handler";

    /**
     * Builds one modal dialog holding the file chooser panel above the option panel. It returns
     * null on cancel, otherwise the chosen files and options; either file may still be null.
     */
    private Options promptForOptions(File defaultExperimentalEquipment, File defaultControlEquipment)
    {
        //choose the files.

        JPanel panel = new JPanel();
        // Stacks the children vertically: the files panel, a 10-pixel strut, then the options
        // panel.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        //Get the options from the panel
        CompareCompileOptionPanel compareCompileOptionPanel =
                new CompareCompileOptionPanel(languageInfo, getLastOptions(), false);

        compareCompileOptionPanel.getMainPanel().setPreferredSize(
            new Dimension(300, 250));

        ChooseComparisonFilesPanel chooseComparisonFilesPanel =
                new ChooseComparisonFilesPanel(foundation, blockingParent, languageInfo,
                        defaultExperimentalEquipment, defaultControlEquipment);

        panel.add(chooseComparisonFilesPanel.getMainPanel());
        panel.add(Box.createVerticalStrut(10));
        panel.add(compareCompileOptionPanel.getMainPanel());

        // With null options JOptionPane shows its standard OK and Cancel buttons; closing the
        // window returns CLOSED_OPTION, which the check below treats like Cancel.
        int result = JOptionPane.showOptionDialog(blockingParent.getWindow(), panel,
            "Compare Compile Options",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

        if (result != JOptionPane.OK_OPTION)
        {
            return null;
        }

        //Save the options.
        EquipmentComparisonOptions comparisonOptions = compareCompileOptionPanel.getOptions();
        // Options are saved only after OK, so cancelling leaves stored preferences unchanged; the
        // chosen files are never stored.
        saveOptions(comparisonOptions);

        return new Options(chooseComparisonFilesPanel.getExperimental(), chooseComparisonFilesPanel.getControl(),
            comparisonOptions);
    }

    /**
     * Rebuilds options from preferences, with each read falling back to a default when its key is
     * absent. On a fresh machine that gives: not metric, normal classification, both compare flags
     * true, the current compile version, the no-differences-allowed handler and the
     * LogicBuilderEquipment format.
     */
    private EquipmentComparisonOptions getLastOptions()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        boolean isMetric = prefs.getBoolean(IS_METRIC, false);

        String equipmentClassificationText = prefs
            .get(COMPILE_TYPE, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL.getValueAsString());
        // The stored text is parsed by a static helper on
        // CompareEikonAndLogicBuilderCompileAction, so it must be in the getValueAsString form
        // that saveOptions writes.
        EquipmentClassification equipmentClassification =
            CompareEikonAndLogicBuilderCompileAction.getEquipmentClassification(equipmentClassificationText);

        boolean compareExecutionOrder = prefs.getBoolean(COMPARE_EXECUTION_ORDER, true);
        boolean compareMicroblockText = prefs.getBoolean(COMPARE_MICROBLOCK_TEXT, true);

        String version = prefs
            .get(COMPILE_VERSION, LogicBuilderVersion.CURRENT_COMPILE_VERSION.toString());
        // Compile version, difference handler and format type each round-trip as their toString
        // text, parsed back by their own get methods.
        CompileVersion compileVersion = CompileVersion.get(version);

        String differenceHandlerToString = prefs.get(DIFFERENCE_HANDLER, ComparisonDifferenceHandlerConstants.NO_DIFFERENCES_ALLOWED.toString());
        ComparisonDifferenceHandler comparisonDifferenceHandler = ComparisonDifferenceHandlerConstants.get(differenceHandlerToString);

        String type = prefs.get(FORMAT_TYPE, EquipmentComparisonOptions.FormatType.LogicBuilderEquipment.toString());
        EquipmentComparisonOptions.FormatType formatType = EquipmentComparisonOptions.FormatType.get(type);

        EquipmentComparisonOptions options = new EquipmentComparisonOptions(equipmentClassification, isMetric, compileVersion,
            comparisonDifferenceHandler, formatType);

        // The two compare flags are not constructor arguments, so they are applied after
        // construction.
        options.setCompareExecutionOrder(compareExecutionOrder);
        options.setCompareMicroblockText(compareMicroblockText);

        return options;
    }

    /**
     * Writes every value that getLastOptions reads, under the same keys, so the next prompt
     * reproduces these choices.
     */
    private void saveOptions(EquipmentComparisonOptions panelOptions)
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        prefs.putBoolean(IS_METRIC, panelOptions.isMetric());
        prefs.put(COMPILE_TYPE, panelOptions.getEquipmentClassification().getValueAsString());
        prefs.put(COMPILE_VERSION, panelOptions.getCompileVersion().toString());
        prefs.putBoolean(COMPARE_EXECUTION_ORDER, panelOptions.compareExecutionOrder());
        prefs.putBoolean(COMPARE_MICROBLOCK_TEXT, panelOptions.compareMicroblockText());
        prefs.put(DIFFERENCE_HANDLER, panelOptions.getComparisonDifferenceHandler().toString());
        prefs.put(FORMAT_TYPE, panelOptions.getFormatType().toString());
    }

    private class Options
    {
        File experimentalEquipment;
        File controlEquipment;
        EquipmentComparisonOptions comparisonOptions;

        public Options(File experimentalEquipment, File controlEquipment, EquipmentComparisonOptions comparisonOptions)
        {
            this.comparisonOptions = comparisonOptions;
            this.experimentalEquipment = experimentalEquipment;
            this.controlEquipment = controlEquipment;
        }
    }

    private void startComparison(Options options)
    {
        // If either file was not chosen, nothing happens and no message is shown, although the
        // options were already saved.
        if (options.experimentalEquipment == null || options.controlEquipment == null)
        {
            return;
        }

        ComparisonSwingWorker worker = new ComparisonSwingWorker(
            options.experimentalEquipment, options.controlEquipment, options.comparisonOptions);
        // Hands off to the worker: its construct performs the comparison and its finished reports
        // the outcome.
        worker.start();
    }

    //compilations take place in a separate thread from the GUI

    private class ComparisonSwingWorker extends SwingWorker
    {
        /**
         * exception and equipmentComparisonResults are filled by construct and read by finished;
         * at most one is normally set.
         */
        private ProgressDialog mainProgressDialog;
        private EquipmentComparisonOptions options;
        private EquipmentComparisonResults equipmentComparisonResults;
        private Exception exception;
        private File experimentalEquipment;
        private File controlEquipment;

        public ComparisonSwingWorker(File experimentalEquipment, File controlEquipment,
                                     EquipmentComparisonOptions options)
        {
            this.experimentalEquipment = experimentalEquipment;
            this.controlEquipment = controlEquipment;
            this.options = options;
            // The progress dialog is created and shown in the constructor, before start is called,
            // and finished closes it whatever the outcome.
            mainProgressDialog = new ProgressDialog(blockingParent, languageInfo);
            mainProgressDialog.setTitle("Equipment Comparison");
            mainProgressDialog.show();
        }

        /**
         * Any Exception from building the comparator or comparing is caught, kept in exception and
         * printed, not propagated. The return value is always null and unused.
         */
        public Object construct()
        {
            try
            {
                EquipmentComparator equipmentComparator =
                        new EquipmentComparator(foundation.getRootLibrarian());

                equipmentComparisonResults = equipmentComparator.compareEquipment(options,
                    experimentalEquipment, controlEquipment);
            }
            catch (Exception e)
            {
                exception = e;
                e.printStackTrace();
            }

            return null;
        }

        public void finished()
        {
            // The dialog is closed before any branch, so it is dismissed on error, on empty
            // results and on success alike.
            mainProgressDialog.close();
            if (exception != null)
            {
                // The user sees only this generic text; the details go to standard error from
                // printStackTrace.
                JOptionPane.showMessageDialog(blockingParent.getWindow(),
                    "Unexpected exception occured");
                return;
            }
            // Null results without an exception end the run silently.
            if (equipmentComparisonResults == null)
            {
                return;
            }

            displayResults(experimentalEquipment, controlEquipment, options, equipmentComparisonResults);
        }
    }

    //comparison is done. Now show the results.
    private void displayResults(final File experimentalEquipment, final File controlEquipment,
                                final EquipmentComparisonOptions options,
                                final EquipmentComparisonResults equipmentComparisonResults)
    {
        // A fatal error message takes precedence: it is shown as an error dialog, and no
        // differences are examined.
        if (equipmentComparisonResults.getFatalErrorMessage() != null)
        {
            JOptionPane.showMessageDialog(blockingParent.getWindow(),
                equipmentComparisonResults.getFatalErrorMessage(), "Fatal Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A summary dialog is shown when there are zero differences or when the most severe level
        // is acceptable. Otherwise, for example with 2 differences whose worst level is
        // unacceptable, the code goes straight to building the results frame.
        if (equipmentComparisonResults.getDifferenceCount() == 0 ||
            !equipmentComparisonResults.getMostSevereDifferenceLevel().isUnacceptable())
        {
            String message;
            // The wording depends only on the severity level, tested first. The "identical" text
            // is reached only when the count is zero while the level reports unacceptable.
            if (!equipmentComparisonResults.getMostSevereDifferenceLevel().isUnacceptable())
            {
                message = "The equipment files have acceptable differences. They are equivalent.";
            }
            else
            {
                message = "The equipment files are identical.";
            }
            // Custom buttons: index 0 ("Done") ends here. "Show Comparison" (1) or closing the
            // dialog (CLOSED_OPTION, -1) falls through to build the results frame.
            Object[] dialogOptions = new Object[]{"Done", "Show Comparison"};
            int selectedOption = JOptionPane.showOptionDialog(blockingParent.getWindow(),
                    message,
                    "Comparison Successful",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null,
                    dialogOptions, dialogOptions[0]);

            if (selectedOption == 0)
                return;
        }

        // A second progress dialog covers the time the results frame takes to build; it is final
        // so the anonymous worker can close it.
        final ProgressDialog shorterProgressDialog = new ProgressDialog(blockingParent, languageInfo);
        shorterProgressDialog.setTitle("Comparison Complete");
        shorterProgressDialog.setDescription("Differences found. Building results...");
        shorterProgressDialog.show();

        SwingWorker worker = new SwingWorker()
        {
            @Override
            public Object construct()
            {
                // Note the argument order: the control file is passed before the experimental one,
                // the reverse of this method's parameters.
                DOMComparatorPaneInteraction domInteraction =
                        new DOMComparatorPaneInteraction(
                                foundation,
                                controlProgramViewInfoLord,
                                languageInfo,
                                blockingParent,
                                controlEquipment,
                                experimentalEquipment,
                                logicBlockCanvas,
                                errorCorrectionInteraction,
                                importChoicesInteraction,
                                fileChooserAssistant, controlProgramLord, languageLocaleCorrelator);

                // Passing this action as the CompareAgain callback lets the frame start a new
                // comparison through performComparison.
                CompareCompileFrame dialog =
                    new CompareCompileFrame(languageInfo, CompareCompilationsAction.this, "equipment-comparison",
                            domInteraction);

                // Titles label each side with its file name, for example "Control: a.xml" and
                // "Experimental: b.xml".
                dialog.show(blockingParent, "Equipment Comparison Results", controlEquipment,
                    experimentalEquipment,
                    "Control: " + controlEquipment.getName(),
                    "Experimental: " + experimentalEquipment.getName(), options, equipmentComparisonResults);
                return null;
            }

            @Override
            public void finished()
            {
                // Closes the building-results dialog once construct has returned.
                shorterProgressDialog.close();
            }
        };
        worker.start();
    }

    /**
     * Start another comparison in response to a user request from the CompareCompileFrame.
     * @param experimentalEquipment
     * @param controlEquipment
     */
    @Override
    public void performComparison(File experimentalEquipment, File controlEquipment)
    {
        // The previous files are passed as defaults, so the chooser starts pre-filled with the
        // same pair. The user can still change them; cancelling starts nothing.
        Options options = promptForOptions(experimentalEquipment, controlEquipment);
        if (options == null)
            return;
        startComparison(options);
    }
}
