/*
 * Shows the validation errors of a control program in a dialog built around an ErrorsPanel, with
 * Close and Help buttons beneath it. The two constructors give two modes. The first builds a
 * modeless dialog that registers itself with the foundation, the background validation editor, the
 * active-program source and the internationalization source, and it refills the panel whenever
 * validation results arrive for the active program. The second builds an application-modal dialog
 * that is filled once from a given logic block and error list, and it tells the panel when it
 * closes. In both modes the dialog layout is built on the first show, and every close path saves
 * the window settings, hides the dialog and notifies the panel.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class ErrorDialog implements Foundation.FoundationObserver, InternationalizationObserver, ActiveControlProgramObserver, ValidationResultsObserver {

    private JDialog dialog;
    private JButton closeButton;
    private ErrorsPanel errorsPanel;
    private ControlProgram currentControlProgram;
    private boolean isInitialized = false;
    /**
     * Key under which the dialog's size and position are saved on close and restored when the
     * layout is first built.
     */
    private static final String PREFERENCES_ID = "errors-dialog";
    /**
     * When true, close() also calls errorsPanel.close(); only the modal constructor sets it to
     * true.
     */
    private boolean informPanelOfClose = false;
    private Window parent;
    private LanguageInfo languageInfo;
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;

    public ErrorDialog(
                       Window parent,
                       Foundation foundation,
                       LogicBlockCanvas logicBlockCanvas,
                       ControlProgramViewInfoLord controlProgramViewInfoLord,
                       LanguageInfo languageInfo,
                       InternationalizationLord internationalizationLord,
                       LogicBuilderBackgroundValidationEditor backgroundValidationEditor,
                       FrameParentHTMLViewer mainFrameParentHTMLViewer) {
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
        // The dialog, panel and close button are created before anything else, because
        // languageInfoChanged and the observer callbacks all use them.
        instantiateBasicElements(parent, logicBlockCanvas, languageInfo, Dialog.ModalityType.MODELESS);
        foundation.addFoundationObserver(this, true);
        backgroundValidationEditor.addValidationObserver(this, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
        internationalizationLord.addInternationalizationObserver(this, true);
        // Applies the title, the button text and the fonts straight away, so they are in place
        // before the first show.
        languageInfoChanged(this.languageInfo);
        informPanelOfClose = false;
    }

    /**
     * Builds a modal dialog for a fixed error list; it registers with no observer source, so its
     * contents change only through this constructor.
     */
    public ErrorDialog(Window parent, LogicBlockCanvas logicBlockCanvas, LogicBlock logicBlock, LanguageInfo languageInfo, ErrorList errors, FrameParentHTMLViewer mainFrameParentHTMLViewer) {
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
        instantiateBasicElements(parent, logicBlockCanvas, languageInfo, Dialog.ModalityType.APPLICATION_MODAL);
        languageInfoChanged(this.languageInfo);
        errorsPanel.setLogicBlock(logicBlock);
        errorsPanel.populateErrorList(errors);
        informPanelOfClose = true;
    }

    /**
     * Shared by both constructors; the close button's action goes through close(), the same path
     * as the window-close and Escape handlers.
     */
    private void instantiateBasicElements(Window parent, LogicBlockCanvas logicBlockCanvas, final LanguageInfo languageInfo, final Dialog.ModalityType modalityType) {
        this.dialog = new JDialog(parent, modalityType);
        this.errorsPanel = new ErrorsPanel(logicBlockCanvas, languageInfo);
        this.closeButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
    }

    public void show() {
        // Returns early if the dialog is already visible; otherwise the panel is shown first, then
        // the layout is built once, then the dialog is made visible.
        if (dialog.isVisible()) {
            return;
        }
        errorsPanel.show();
        setupUI();
        dialog.setVisible(true);
    }

    private void setupUI() {
        // Guard so the window listener, the components and the Escape action are added only on the
        // first show; later shows reuse them.
        if (isInitialized) {
            return;
        }

        isInitialized = true;

        // DO_NOTHING_ON_CLOSE together with the windowClosing listener routes the title-bar close
        // through close(), so settings are saved and the panel is notified.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(errorsPanel.getMainPanel(), BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
        dialog.getContentPane().add(mainPanel);

        // Enter presses the close button as the default button, and Escape anywhere in the focused
        // window also calls close().
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The 400x400 size and centring are only defaults; restoreSettings runs after them so that
        // saved settings can override both.
        dialog.setSize(400, 400);
        dialog.setLocationRelativeTo(dialog.getParent());
        PreferencesAssistant.restoreSettings(dialog, PREFERENCES_ID, this.getClass());
    }

    /**
     * Glue on both sides centres Close and Help in the row, with a 10-pixel strut between them.
     */
    private JPanel getButtonPanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        // The help button takes its text, mnemonic and tooltip from the language keys given here
        // and opens the help page when pressed.
        InternationalizedButton helpButton = new InternationalizedButton(
                                                                         new InternationalizedAbstractAction(languageInfo,
                                                                                                             "help-button",
                                                                                                             null,
                                                                                                             "help-mnemonic",
                                                                                                             "logicbuilder-help-tooltip",
                                                                                                             null) {
                                                                           public void actionPerformed(ActionEvent e) {
                                                                               displayHelp();
                                                                           }
                                                                         },
                                                                         languageInfo);

        panel.add(Box.createHorizontalGlue());
        panel.add(closeButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(helpButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    private void displayHelp() {
        // Opens the help page under the "errors" prefix, passing the dialog's parent window.
        mainFrameParentHTMLViewer.getHtmlViewer().displayPageUnderPrefixAddress("errors", parent);
    }

    private void close() {
        if (informPanelOfClose) {
            errorsPanel.close();
        }
        // Settings are saved before hiding, while the dialog still has the size and position the
        // user left it in.
        PreferencesAssistant.saveSettings(dialog, PREFERENCES_ID, this.getClass());
        dialog.setVisible(false);
        errorsPanel.notifyIsHidden();
    }

    public void shutdownComplete() {
    }

    /**
     * Only a visible dialog is closed on shutdown, so its settings are saved and the panel is
     * notified once.
     */
    public void shuttingDown() {
        if(dialog.isVisible()) {
            close();
        }
    }

    public void startupComplete() {
    }

    public void definitionsLoaded() {
    }

    /**
     * Also called from both constructors; it updates the title and close button and then forwards
     * the change to the panel.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        dialog.setTitle(languageInfo.getText("error-title"));
        closeButton.setText(languageInfo.getText("close"));
        closeButton.setFont(languageInfo.getFont());
        errorsPanel.languageInfoChanged(languageInfo);
    }

    public void reportStartupError(String errorMessage) {
    }

    /**
     * A null view info means no program is active: the panel loses its logic block and the current
     * program becomes null.
     */
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        if (controlProgramViewInfo == null) {
            errorsPanel.setLogicBlock(null);
            currentControlProgram = null;
        } else {
            LogicBlock currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();
            errorsPanel.setLogicBlock(currentLogicBlock);
            currentControlProgram = controlProgramViewInfo.getControlProgram();
        }
    }

    public void availableControlProgramsChanged() {
    }

    public void validationResultsChanged(ErrorList errors, ControlProgram controlProgram) {
        // Identity comparison, so results for any program other than the active one are ignored.
        if (controlProgram == currentControlProgram) {
            errorsPanel.populateErrorList(errors);
        }
    }

    public void validationCanceled() {
        // A cancel empties the panel whatever program was being validated.
        errorsPanel.clear();
    }
}
