/*
 * Lets the user pick a control program file and comparison options that the application compares
 * automatically once its UI has started, keeping the choice in the user's Java preferences under
 * this class's package node. The dialog reads those preferences when shown and writes them back
 * when closed, and openUponStartup writes the same keys from code. At startup, uiStartupComplete
 * reads the keys again, checks that the file exists and that a serializer can read it, builds an
 * EquipmentComparisonOptions and passes the file to CompareEikonAndLogicBuilderCompileAction. The
 * key constants link these three paths, so a key read in one must be written with the same meaning
 * in the others.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonOptions;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandler;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandlerConstants;
import com.callazo.logicbuilder.userinterface.common.swing.SerializationUtilities;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ActionLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.CompareCompileOptionPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Invoking this action only opens the settings dialog; the comparison itself runs only from
 * uiStartupComplete.
 */
public class CompareEikonAndLogicBuilderCompileOnStartupAction extends InternationalizedAbstractAction {
    /**
     * Preference keys, looked up by exact text; renaming one leaves values stored under the old
     * text unread.
     */
    public static final String FILE_TO_OPEN = "file-to-compare-at-startup";
    public static final String OPEN_FILE_AT_STARTUP = "compare-file-at-startup";
    public static final String COMPILE_TYPE = "compile-type-at-startup";
    public static final String COMPILE_VERSION = "compile-version-at-startup";
    public static final String FORMAT_TYPE = "format-type-at-startup";
    public static final String IS_METRIC = "is-metric-at-startup";
    public static final String COMPARE_EXECUTION_ORDER = "compare-execution-order-at-startup";
    public static final String COMPARE_MICROBLOCK_TEXT = "compare-microblocks-at-startup";
    /**
     * Private because it is read and written only inside this class, unlike the other keys.
     */
    private static final String DIFFERENCE_HANDLER = "compare-at-startup-difference-handler";

    /**
     * Same object as application, held under its BlockingParent type for the owner window and the
     * file prompt.
     */
    private BlockingParent blockingParent;
    private Application application;
    private Foundation foundation;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ActionLord actionLord;
    private LanguageInfo languageInfo;

    public CompareEikonAndLogicBuilderCompileOnStartupAction(Application application, Foundation foundation, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                                             LanguageInfo languageInfo, ActionLord actionLord) {
        super(languageInfo, "compare-compile-on-startup");
        this.languageInfo = languageInfo;
        this.blockingParent = application;
        this.application = application;
        this.foundation = foundation;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.actionLord = actionLord;
    }

    /**
     * A fresh OptionDialog is built on each invocation, so the radio buttons start from their
     * built-in default before restoreSettings overlays the stored values; the dialog is modeless,
     * so this returns while it is still open.
     */
    public void actionPerformed(ActionEvent e) {
        OptionDialog optionDialog = new OptionDialog(blockingParent.getWindow());
        optionDialog.show();
    }

    /**
     * On a first run with nothing stored, OPEN_FILE_AT_STARTUP defaults to false and the method
     * returns before touching the file system.
     */
    public void uiStartupComplete() {
        Preferences pref = Preferences.userNodeForPackage(CompareEikonAndLogicBuilderCompileOnStartupAction.class);
        boolean openFileAtStartup = pref.getBoolean(OPEN_FILE_AT_STARTUP, false);

        if (!openFileAtStartup) {
            return;
        }

        // The path is read only after the flag check; saveSettings stores the text as typed, so a
        // relative path is resolved against the working directory at launch.
        String fileToOpen = pref.get(FILE_TO_OPEN, "");
        File file = new File(fileToOpen);

        // A missing file is reported in a message and nothing else runs; the stored flag stays
        // set, so the same message appears at each later startup until the dialog or
        // openUponStartup changes it.
        if (!file.exists()) {
            JOptionPane.showMessageDialog(blockingParent.getWindow(), "Will not compare file " + fileToOpen + ". It does not exist.");
            return;
        }
        // The serializer is looked up only to confirm the file's format is readable; it is not
        // passed on, and only the file and options reach the comparison action.
        FileSerializationService fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);
        FileSerializer inSerializer = fileSerializationService.getInSerializer(file);
        if (inSerializer == null) {
            JOptionPane.showMessageDialog(blockingParent.getWindow(), "Cannot determine what serializer to use for file " + file.getAbsolutePath());
            return;
        }

        // These defaults must match restoreSettings so the dialog shows what startup will use;
        // with nothing stored, both give non-metric, execution order and microblock text compared,
        // normal classification, the current compile version, no differences allowed and the
        // LogicBuilderEquipment format.
        boolean isMetric = pref.getBoolean(IS_METRIC, false);
        boolean compareExecutionOrder = pref.getBoolean(COMPARE_EXECUTION_ORDER, true);
        boolean compareMicroblockText = pref.getBoolean(COMPARE_MICROBLOCK_TEXT, true);
        String equipmentClassificationText = pref.get(COMPILE_TYPE, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL.getValueAsString());
        // Classification is parsed back from the text that saveSettings and openUponStartup write
        // with getValueAsString.
        EquipmentClassification equipmentClassification = CompareEikonAndLogicBuilderCompileAction.getEquipmentClassification(equipmentClassificationText);
        String version = pref.get(COMPILE_VERSION, LogicBuilderVersion.CURRENT_COMPILE_VERSION.toString());
        CompileVersion compileVersion = CompileVersion.get(version);
        String differenceHandlerToString = pref.get(DIFFERENCE_HANDLER, ComparisonDifferenceHandlerConstants.NO_DIFFERENCES_ALLOWED.toString());
        ComparisonDifferenceHandler comparisonDifferenceHandler = ComparisonDifferenceHandlerConstants.get(differenceHandlerToString);
        String type = pref.get(FORMAT_TYPE, EquipmentComparisonOptions.FormatType.LogicBuilderEquipment.toString());
        EquipmentComparisonOptions.FormatType formatType = EquipmentComparisonOptions.FormatType.get(type);
        // The two compare flags are not constructor arguments, so they are set afterwards; without
        // these calls startup would use whatever the constructor gives them.
        EquipmentComparisonOptions options = new EquipmentComparisonOptions(equipmentClassification, isMetric, compileVersion, comparisonDifferenceHandler, formatType);
        options.setCompareExecutionOrder(compareExecutionOrder);
        options.setCompareMicroblockText(compareMicroblockText);

        // The comparison goes to the instance registered with actionLord rather than a new one
        // built here.
        CompareEikonAndLogicBuilderCompileAction action = actionLord.getAction(CompareEikonAndLogicBuilderCompileAction.class);
        action.startComparison(file, options);
    }

    /**
     * Modeless settings dialog built once per actionPerformed; its components are created in
     * setupUI and must exist before restoreSettings or saveSettings run.
     */
    private class OptionDialog {
        private JDialog dialog;
        private JTextField filePathTextField;
        private JRadioButton openFileOnStartupRadioButton;
        private JRadioButton doNotOpenFileOnStartupRadioButton;
        private CompareCompileOptionPanel compareCompileOptionPanel;

        /**
         * Only builds the components; nothing is read from preferences until show.
         */
        public OptionDialog(Window frame) {
            setupUI(frame);
        }

        /**
         * Settings are restored before the dialog becomes visible, so the user sees the stored
         * values from the start.
         */
        public void show() {
            restoreSettings();
            dialog.setVisible(true);
        }

        private void restoreSettings() {
            Preferences pref = Preferences.userNodeForPackage(CompareEikonAndLogicBuilderCompileOnStartupAction.class);
            boolean openFileAtStartup = pref.getBoolean(OPEN_FILE_AT_STARTUP, false);

            String fileToOpen = pref.get(FILE_TO_OPEN, "");
            filePathTextField.setText(fileToOpen);
            // Only the true case needs handling, because getFilePathPanel has already selected the
            // do-not-compare button in the shared ButtonGroup, and the group deselects it when the
            // other one is chosen.
            if (openFileAtStartup) {
                openFileOnStartupRadioButton.setSelected(true);
            }

            boolean isMetric = pref.getBoolean(IS_METRIC, false);
            boolean compareExecutionOrder = pref.getBoolean(COMPARE_EXECUTION_ORDER, true);
            boolean compareMicroblockText = pref.getBoolean(COMPARE_MICROBLOCK_TEXT, true);
            String equipmentClassificationText = pref.get(COMPILE_TYPE, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL.getValueAsString());
            String version = pref.get(COMPILE_VERSION, LogicBuilderVersion.CURRENT_COMPILE_VERSION.toString());
            CompileVersion compileVersion = CompileVersion.get(version);
            String differenceHandlerToString = pref.get(DIFFERENCE_HANDLER, ComparisonDifferenceHandlerConstants.NO_DIFFERENCES_ALLOWED.toString());
            ComparisonDifferenceHandler comparisonDifferenceHandler = ComparisonDifferenceHandlerConstants.get(differenceHandlerToString);
            String type = pref.get(FORMAT_TYPE, EquipmentComparisonOptions.FormatType.LogicBuilderEquipment.toString());
            EquipmentComparisonOptions.FormatType formatType = EquipmentComparisonOptions.FormatType.get(type);
            EquipmentClassification equipmentClassification = CompareEikonAndLogicBuilderCompileAction.getEquipmentClassification(equipmentClassificationText);
            EquipmentComparisonOptions options = new EquipmentComparisonOptions(equipmentClassification, isMetric, compileVersion, comparisonDifferenceHandler, formatType);
            options.setCompareExecutionOrder(compareExecutionOrder);
            options.setCompareMicroblockText(compareMicroblockText);

            // Options are rebuilt the same way as in uiStartupComplete and handed to the panel to
            // fill its controls.
            compareCompileOptionPanel.setOptions(options);
        }

        /**
         * Writes every key, including the path as typed, even when do-not-compare is selected, so
         * a path survives being switched off and on; startup reads the path only when the flag is
         * true.
         */
        private void saveSettings() {
            Preferences pref = Preferences.userNodeForPackage(CompareEikonAndLogicBuilderCompileOnStartupAction.class);
            pref.putBoolean(OPEN_FILE_AT_STARTUP, openFileOnStartupRadioButton.isSelected());
            pref.put(FILE_TO_OPEN, filePathTextField.getText());

            // Values are stored through toString or getValueAsString and turned back by the
            // matching get methods in restoreSettings and uiStartupComplete, so each such pair
            // must stay the inverse of the other.
            EquipmentComparisonOptions options = compareCompileOptionPanel.getOptions();
            pref.putBoolean(IS_METRIC, options.isMetric());
            pref.put(COMPILE_TYPE, options.getEquipmentClassification().getValueAsString());
            pref.put(COMPILE_VERSION, options.getCompileVersion().toString());
            pref.putBoolean(COMPARE_EXECUTION_ORDER, options.compareExecutionOrder());
            pref.putBoolean(COMPARE_MICROBLOCK_TEXT, options.compareMicroblockText());
            pref.put(DIFFERENCE_HANDLER, options.getComparisonDifferenceHandler().toString());
            pref.put(FORMAT_TYPE, options.getFormatType().toString());
        }

        private void setupUI(Window window) {
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(getCenterControls(), BorderLayout.CENTER);
            mainPanel.add(getCloseButton(), BorderLayout.SOUTH);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

            dialog = new JDialog(window, "Compare Compile On Startup");
            dialog.getContentPane().add(mainPanel);
            // The frame's close button does nothing by itself; the listener below routes it to
            // close(), which both hides the dialog and saves.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close();
                }
            });
            dialog.setSize(600, 400);
            // getParent returns the owner window passed in, so the dialog is centred over it.
            dialog.setLocationRelativeTo(dialog.getParent());
        }

        /**
         * Both radio buttons and compareCompileOptionPanel are created before getOptionsPanel
         * runs, because getFilePathPanel adds the buttons to a ButtonGroup and getOptionsPanel
         * embeds the panel; created later, they would still be null in those calls.
         */
        private Component getCenterControls() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            openFileOnStartupRadioButton = new JRadioButton("Compare compile on startup:");
            doNotOpenFileOnStartupRadioButton = new JRadioButton("Do not compare compile on startup");
            compareCompileOptionPanel = new CompareCompileOptionPanel(languageInfo, true);

            // The do-not-compare button sits above the compare button, and the options panel
            // follows, indented beneath it.
            panel.add(getLeftJustifiedComponent(doNotOpenFileOnStartupRadioButton));
            panel.add(Box.createVerticalStrut(10));
            panel.add(getLeftJustifiedComponent(openFileOnStartupRadioButton));

            panel.add(getOptionsPanel());

            panel.add(Box.createVerticalStrut(10));

            // Vertical glue takes any spare height so the controls stay at the top when the dialog
            // is taller than they need.
            panel.add(Box.createVerticalGlue());

            openFileOnStartupRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            doNotOpenFileOnStartupRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);

            return panel;
        }

        private JComponent getOptionsPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            // The 30-pixel left border indents the path row and the options under the compare
            // button.
            panel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
            panel.add(getLeftJustifiedComponent(getFilePathPanel()));

            panel.add(compareCompileOptionPanel.getMainPanel());

            return panel;
        }

        /**
         * Besides building the row, this creates filePathTextField, groups the two radio buttons
         * and sets do-not-compare as the first selection, so it must run before restoreSettings or
         * saveSettings.
         */
        private JComponent getFilePathPanel() {
            filePathTextField = new JTextField();
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            Action useCurrentFileAction = new AbstractAction("Use Current") {
                public void actionPerformed(ActionEvent e) {
                    useCurrentFile();
                }
            };
            JButton useCurrentFileButton = new JButton(useCurrentFileAction);

            Action selectFileAction = new AbstractAction("Browse...") {
                public void actionPerformed(ActionEvent e) {
                    selectFile();
                }
            };
            JButton selectFileButton = new JButton(selectFileAction);

            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(doNotOpenFileOnStartupRadioButton);
            buttonGroup.add(openFileOnStartupRadioButton);

            doNotOpenFileOnStartupRadioButton.setSelected(true);

            // Capping only the height at 25 keeps BoxLayout from stretching the field vertically
            // while it takes all spare width in the row.
            filePathTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
            filePathTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            selectFileButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            useCurrentFileButton.setAlignmentX(Component.LEFT_ALIGNMENT);

            panel.add(filePathTextField);
            panel.add(Box.createHorizontalStrut(5));
            panel.add(selectFileButton);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(useCurrentFileButton);

            return panel;
        }

        /**
         * Glue on both sides centres the Close button in its row.
         */
        private Component getCloseButton() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            Action closeBoxAction = new AbstractAction("Close") {
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            };
            JButton closeButton = new JButton(closeBoxAction);
            panel.add(Box.createHorizontalGlue());

            panel.add(closeButton);

            panel.add(Box.createHorizontalGlue());

            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            closeButton.setAlignmentX(Component.LEFT_ALIGNMENT);

            return panel;
        }

        /**
         * Hides first, then saves; settings are written only here, so changes made in the dialog
         * are lost if the application ends while it is still open.
         */
        private void close() {
            dialog.setVisible(false);
            saveSettings();
        }

        /**
         * Does nothing when no program is current or the current one has no file; otherwise it
         * fills in the absolute path and turns on comparison at startup, unlike Browse, which
         * leaves the radio buttons as they are.
         */
        private void useCurrentFile() {
            ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
            if (currentControlProgram == null) {
                return;
            }
            if (currentControlProgram.getFile() == null) {
                return;
            }
            filePathTextField.setText(currentControlProgram.getFile().getAbsolutePath());
            openFileOnStartupRadioButton.setSelected(true);
        }

        /**
         * Offers the save filters of the three serializers as choices in the open prompt; a null
         * result leaves the path field unchanged.
         */
        private void selectFile() {
            List fileFilters = new ArrayList();
            XeikonSerializer xeikonSerializer = foundation.getFormatLord().getSerializer(XeikonSerializer.class);
            NativeSerializer nativeSerializer = foundation.getFormatLord().getSerializer(NativeSerializer.class);
            SymbolSerializer symbolSerializer = foundation.getFormatLord().getSerializer(SymbolSerializer.class);

            fileFilters.addAll(xeikonSerializer.getSaveFileFilters());
            fileFilters.addAll(nativeSerializer.getSaveFileFilters());
            fileFilters.addAll(symbolSerializer.getSaveFileFilters());

            JFileChooser chooser = new JFileChooser();
            FileAndFormat fileAndFormat = SerializationUtilities.promptForInFile(blockingParent, chooser, fileFilters, languageInfo);
            if (fileAndFormat == null) {
                return;
            }

            // Only the chosen file is kept; the format returned with it is dropped, since startup
            // finds the serializer again from the file.
            filePathTextField.setText(fileAndFormat.file.getAbsolutePath());
        }

        /**
         * Trailing glue absorbs spare width so the component sits at the left edge of its row.
         */
        private JPanel getLeftJustifiedComponent(JComponent component) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(component);
            panel.add(Box.createHorizontalGlue());
            return panel;
        }

        /**
         * Like getLeftJustifiedComponent, but a 30 by 2 pixel rigid area before the component
         * gives a fixed 30-pixel indent.
         */
        private JPanel getLeftJustifiedIndentedComponent(Component componentToIndent) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(Box.createRigidArea(new Dimension(30, 2)));
            panel.add(componentToIndent);
            panel.add(Box.createHorizontalGlue());
            return panel;
        }
    }

    /**
     * Stores a file and options so the next uiStartupComplete compares them; the flag is forced
     * true and the path made absolute, so it does not depend on the working directory at the next
     * launch.
     */
    public void openUponStartup(File file, EquipmentComparisonOptions options) {
        Preferences pref = Preferences.userNodeForPackage(CompareEikonAndLogicBuilderCompileOnStartupAction.class);
        pref.putBoolean(OPEN_FILE_AT_STARTUP, true);
        pref.put(FILE_TO_OPEN, file.getAbsolutePath());
        pref.putBoolean(IS_METRIC, options.isMetric());
        pref.put(COMPILE_TYPE, options.getEquipmentClassification().getValueAsString());
        pref.putBoolean(COMPARE_EXECUTION_ORDER, options.compareExecutionOrder());
        pref.putBoolean(COMPARE_MICROBLOCK_TEXT, options.compareMicroblockText());
        pref.put(FORMAT_TYPE, options.getFormatType().toString());
        pref.put(COMPILE_VERSION, options.getCompileVersion().toString());
        pref.put(DIFFERENCE_HANDLER, options.getComparisonDifferenceHandler().toString());
    }
}
