/*
 * Remembers a file path in user preferences and reopens that file as a control program once the
 * user interface has finished starting. The option dialog edits two preference entries, a flag and
 * a path: it reads them when shown and writes them when closed, and uiStartupComplete reads the
 * same entries at the next start. At startup the open is queued on the event thread and then run
 * through a SwingWorker. The worker's construct step deserializes the file through a
 * type-detecting serialization service, and its finished step records the result as recently used
 * and makes it the current program. Nothing is opened when the flag is false or the file no longer
 * exists.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.swing.SerializationUtilities;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSpecificFileSerializeInUnknownInteraction;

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
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This allows a control program to be opened automatically upon startup
 * the name of the file is kept in the preferences
 * 
 */
public class OpenFileOnStartupAction extends InternationalizedAbstractAction {

    /**
     * The application window passed to the constructor; it owns the option dialog and parents the
     * interactions and prompts raised while loading or browsing.
     */
    private BlockingParent blockingParent;

    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    private LanguageInfo languageInfo;

    /**
     * Handed on, together with the error-correction, import-choices, file-chooser and program-lord
     * collaborators, to the interaction that reads the startup file; this class does not call them
     * itself.
     */
    private LogicBlockCanvas logicBlockCanvas;

    private ErrorCorrectionInteraction errorCorrectionInteraction;

    /**
     * Preference key for the boolean flag. uiStartupComplete and the dialog read it, only the
     * dialog writes it, and it defaults to false when absent.
     */
    public static final String OPEN_FILE_AT_STARTUP = "open-file-at-startup";

    /**
     * Preference key for the path text, stored exactly as typed or chosen in the dialog.
     */
    public static final String FILE_TO_OPEN = "file-to-open-at-startup";

    private Foundation foundation;

    private ImportChoicesInteraction importChoicesInteraction;

    private FileChooserAssistant fileChooserAssistant;

    private ControlProgramLord controlProgramLord;

    /**
     * Passed to the serialization service when the startup file is read.
     */
    private LanguageLocaleCorrelator languageLocaleCorrelator;

    public OpenFileOnStartupAction(Application parent, Foundation foundation,
            ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo,
            LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction,
            ImportChoicesInteraction importChoicesInteraction, FileChooserAssistant fileChooserAssistant,
            ControlProgramLord controlProgramLord, LanguageLocaleCorrelator languageLocaleCorrelator) {
        super(languageInfo, "open-file-on-startup"); // $NON-NLS-1$
        this.foundation = foundation;
        blockingParent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.languageInfo = languageInfo;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.importChoicesInteraction = importChoicesInteraction;
        this.fileChooserAssistant = fileChooserAssistant;
        this.controlProgramLord = controlProgramLord;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new dialog is built on each invocation, so the radio buttons start from their built-in
        // default before the stored preferences are applied.
        OptionDialog optionDialog = new OptionDialog(blockingParent.getWindow());
        optionDialog.show();
    }

    /**
     * Checks the preference right away and defers the actual load.
     */
    public void uiStartupComplete() {
        Preferences pref = Preferences.userNodeForPackage(OpenFileOnStartupAction.class);
        boolean openFileAtStartup = pref.getBoolean(OPEN_FILE_AT_STARTUP, false);
        // With the flag off, the stored path is ignored even if one is present.
        if (!openFileAtStartup) {
            return;
        }
        final String fileToOpen = pref.get(FILE_TO_OPEN, "");
        System.out.println("File setup to open at startup: " + fileToOpen); // $NON-NLS-1$
        // invokeLater runs the open on the event dispatch thread after any events already queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                performActualOpen(fileToOpen);
            }
        });
    }

    /**
     * construct produces the loaded program, or null, and finished picks that result up through
     * getValue.
     */
    private void performActualOpen(final String fileToOpen) {
        SwingWorker worker = new SwingWorker() {

            public Object construct() {
                File file = new File(fileToOpen);
                // A path that no longer exists, for example a file deleted after it was chosen,
                // makes construct return null, which finished treats as nothing to open.
                if (!file.exists()) {
                    return null;
                }
                // A fresh interaction is created for this one read, tied to the Source file type
                // and this file, so prompts raised during loading are parented to the application
                // window.
                SwingSpecificFileSerializeInUnknownInteraction interaction = new SwingSpecificFileSerializeInUnknownInteraction(
                        blockingParent, FileTypeConstants.Source, file, languageInfo, logicBlockCanvas,
                        errorCorrectionInteraction, importChoicesInteraction, fileChooserAssistant,
                        controlProgramLord);
                FileSerializationService service = foundation.getServiceDirector()
                        .getService(FileSerializationService.class);
                ControlProgram controlProgram = service.serializeInUnknownFileType(new Class[0], languageInfo, true,
                        interaction, languageLocaleCorrelator, SerializationContext.EndUser);
                return controlProgram;

            }

            public void finished() {
                ControlProgram controlProgram = (ControlProgram) getValue();
                // A null result, from a missing file or a load that yields no program, leaves the
                // current program and the recent-file list unchanged.
                if (controlProgram != null) {
                    controlProgramViewInfoLord.addMostRecentlyUsedFile(controlProgram.getFile());
                    controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
                }
            }

        };
        // The worker does nothing until start is called; no reference to it is kept.
        worker.start();
    }

    /**
     * Edits the two preference entries and is built once per invocation of the action. Settings
     * are loaded in show and written in close, so edits take effect only after the dialog is
     * closed, either with its button or with its window frame.
     */
    private class OptionDialog {
        private JDialog dialog;

        private JTextField filePathTextField;

        private JRadioButton openFileOnStartupRadioButton;

        private JRadioButton doNotOpenFileOnStartupRadioButton;

        public OptionDialog(Window owner) {
            setupUI(owner);
        }

        public void show() {
            restoreSettings();
            // This JDialog constructor makes a modeless dialog, so show returns at once and saving
            // happens later, in close.
            dialog.setVisible(true);
        }

        /**
         * Only ever selects the "open" button. The "do not open" state comes from the default set
         * in getFilePathPanel, which holds because the dialog is built fresh each time.
         */
        private void restoreSettings() {
            Preferences pref = Preferences.userNodeForPackage(OpenFileOnStartupAction.class);
            boolean openFileAtStartup = pref.getBoolean(OPEN_FILE_AT_STARTUP, false);
            String fileToOpen = pref.get(FILE_TO_OPEN, ""); // $NON-NLS-1$
            filePathTextField.setText(fileToOpen);
            if (openFileAtStartup) {
                openFileOnStartupRadioButton.setSelected(true);
            }
        }

        /**
         * Both keys are written even when "do not open" is selected, so a path entered earlier
         * stays stored for next time.
         */
        private void saveSettings() {
            Preferences pref = Preferences.userNodeForPackage(OpenFileOnStartupAction.class);
            pref.putBoolean(OPEN_FILE_AT_STARTUP, openFileOnStartupRadioButton.isSelected());
            pref.put(FILE_TO_OPEN, filePathTextField.getText());
        }

        /**
         * getCenterControls must run before the dialog is created. Inside it, the radio buttons
         * are created before getFilePathPanel groups them; in the reverse order the ButtonGroup
         * would receive null.
         */
        private void setupUI(Window owner) {
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(getCenterControls(), BorderLayout.CENTER);
            mainPanel.add(getCloseButton(), BorderLayout.SOUTH);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            dialog = new JDialog(owner, "Open File On Startup"); // $NON-NLS-1$
            dialog.getContentPane().add(mainPanel);
            // Closing through the window frame is routed to close below, so it saves settings just
            // as the Close button does.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    close();
                }
            });
            dialog.setSize(600, 200);
            // The dialog's parent is the owner window, so the 600 by 200 dialog is centred over
            // it.
            dialog.setLocationRelativeTo(dialog.getParent());

        }

        private Component getCenterControls() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            // These labels, and those on the buttons below, are fixed English text and do not come
            // from languageInfo.
            openFileOnStartupRadioButton = new JRadioButton("Open file on startup:"); // $NON-NLS-1$
            doNotOpenFileOnStartupRadioButton = new JRadioButton("Do not open a file on startup"); // $NON-NLS-1$
            panel.add(doNotOpenFileOnStartupRadioButton);
            panel.add(Box.createVerticalStrut(10));
            panel.add(openFileOnStartupRadioButton);
            panel.add(getFilePathPanel());
            panel.add(Box.createVerticalGlue());
            openFileOnStartupRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            doNotOpenFileOnStartupRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            return panel;
        }

        private Component getFilePathPanel() {
            // Assigned to the shared field that restoreSettings, saveSettings and useCurrentFile
            // all use.
            filePathTextField = new JTextField();
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            JButton useCurrentFileButton = new JButton(new AbstractAction("Use Current") { // $NON-NLS-1$
                public void actionPerformed(ActionEvent e) {
                    useCurrentFile();
                }
            });
            JButton selectFileButton = new JButton(new AbstractAction("Browse...") { // $NON-NLS-1$
                public void actionPerformed(ActionEvent e) {
                    selectFile();
                }
            });
            // The group makes the two choices mutually exclusive; it relies on getCenterControls
            // having already created both buttons.
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(doNotOpenFileOnStartupRadioButton);
            buttonGroup.add(openFileOnStartupRadioButton);
            // Default choice; restoreSettings overrides it only when the stored flag is true.
            doNotOpenFileOnStartupRadioButton.setSelected(true);
            // Width is unlimited but height is capped at 25, so the BoxLayout does not stretch the
            // field vertically.
            filePathTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
            filePathTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            selectFileButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            useCurrentFileButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Indents the path row by 30 pixels so it sits under the "open" radio button.
            panel.add(Box.createHorizontalStrut(30));
            panel.add(filePathTextField);
            panel.add(Box.createHorizontalStrut(5));
            panel.add(selectFileButton);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(useCurrentFileButton);
            return panel;
        }

        private Component getCloseButton() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            JButton closeButton = new JButton(new AbstractAction("Close") { // $NON-NLS-1$
                @Override
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });

            panel.add(Box.createHorizontalGlue());
            panel.add(closeButton);
            panel.add(Box.createHorizontalGlue());

            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            closeButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            return panel;
        }

        /**
         * Both the Close button and the window frame end here; the dialog is hidden and then the
         * settings are saved.
         */
        private void close() {
            dialog.setVisible(false);
            saveSettings();
        }

        /**
         * Fills in the path from the program shown in the view and turns the option on. If no
         * program is open, or the program has never been saved to a file, the dialog is left
         * untouched.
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
         * Unlike useCurrentFile, this changes only the path text, not which radio button is
         * selected.
         */
        private void selectFile() {
            List fileFilters = new ArrayList();
            XeikonSerializer xeikonSerializer = foundation.getFormatLord().getSerializer(
                    XeikonSerializer.class);
            NativeSerializer nativeSerializer = foundation.getFormatLord().getSerializer(
                    NativeSerializer.class);
            SymbolSerializer symbolSerializer = foundation.getFormatLord().getSerializer(
                    SymbolSerializer.class);

            // Filters are offered in this order: native, then xeikon, then symbol formats, each
            // taken from that serializer's save filters.
            fileFilters.addAll(nativeSerializer.getSaveFileFilters());
            fileFilters.addAll(xeikonSerializer.getSaveFileFilters());
            fileFilters.addAll(symbolSerializer.getSaveFileFilters());

            // A new chooser is created for each browse, starting in the foundation's test
            // resources directory.
            JFileChooser chooser = new JFileChooser(Foundation.TEST_RESOURCES_DIRECTORY);

            FileAndFormat fileAndFormat = SerializationUtilities.promptForInFile(blockingParent, chooser, fileFilters,
                    languageInfo);
            // A null result leaves the path text as it was.
            if (fileAndFormat == null) {
                return;
            }
            filePathTextField.setText(fileAndFormat.file.getAbsolutePath());
        }

    }

}
