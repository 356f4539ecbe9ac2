/*
 * Shows a Swing dialog that lists the errors and warnings in an ErrorList. The user can view the
 * details of an entry, copy entries to the clipboard and, when a correction handler is supplied,
 * correct one. displayError builds the instance, which registers itself as an observer with the
 * ControlProgramLord, then builds and shows the UI on the event dispatch thread. Selection changes
 * drive the details text, the Correct button's enabled state and the optional Interaction
 * callback. The close button, Escape, the window close box and closing of the observed program all
 * end in close(), which saves settings, unregisters the observer, notifies the Interaction and
 * disposes the dialog.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.interfaces.ControlProgramObserver;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperMode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as a ControlProgramObserver so that the dialog goes away by itself when the program it
 * reports on is closed.
 */
public class ReportError implements ControlProgramObserver {
    private JDialog dialog;
    private BlockingParent blockingParent;
    private ErrorList errors;
    private ErrorCorrectionInteraction errorCorrectionInteraction;

    /**
     * Optional listener set through setInteraction, possibly after the dialog is already showing,
     * so every use is guarded against null.
     */
    private Interaction interaction;

    private ImageIcon errorImage;
    private ImageIcon warningImage;


    private JList list;
    private JPanel mainPanel;
    private JPanel listPanel;
    private JScrollPane scroll;
    private JButton detailsButton;
    private JTextArea detailsTextArea;
    private JPanel detailsPanel;
    private JButton correctErrorButton;

    /**
     * Read only when the left panel is built, so the details area always starts hidden;
     * showDetails keeps it in step with each toggle.
     */
    private boolean isShowingDetails = false;

    private ControlProgramLord controlProgramLord;
    private ControlProgram controlProgram;


    private LanguageInfo languageInfo;
    /**
     * Key under which PreferencesAssistant stores this dialog's settings when it closes.
     */
    private static final String PREFERNCES_ID = "report-error";

    /**
     * Returns null and creates nothing, registers no observer, when the list is empty. Otherwise
     * the dialog is built and shown before this returns, and the caller gets the instance so it
     * can attach an Interaction.
     */
    public static ReportError displayError(BlockingParent blockingParent, LanguageInfo languageInfo, ErrorList errors, ErrorCorrectionInteraction interaction,
                                           ControlProgramLord controlProgramLord, ControlProgram controlProgram) {
        if (errors.size() > 0) {
            ReportError dialog = new ReportError(blockingParent, languageInfo, errors, interaction, controlProgramLord, controlProgram);
            dialog.showDialogInEventDispatchThread();
            return dialog;
        }
        return null;
    }

    /**
     * On the event dispatch thread the UI is built directly. From any other thread invokeAndWait
     * blocks the caller until setupUI and showDialog finish. Any Throwable, including interruption
     * or an exception thrown inside the runnable, is only printed, so displayError still returns
     * the instance.
     */
    private void showDialogInEventDispatchThread() {
        if (EventQueue.isDispatchThread()) {
            setupUI();
            showDialog();
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        setupUI();
                        showDialog();
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Registration here means the observer stays attached until close() removes it.
     */
    private ReportError(BlockingParent blockingParent, LanguageInfo languageInfo, ErrorList errors, ErrorCorrectionInteraction errorCorrectionInteraction, ControlProgramLord controlProgramLord, ControlProgram controlProgram) {
        this.controlProgram = controlProgram;
        this.controlProgramLord = controlProgramLord;
        this.blockingParent = blockingParent;
        this.languageInfo = languageInfo;
        this.errors = errors;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        // Loaded once and shared by every cell the renderer paints.
        errorImage = languageInfo.getImageIcon("resources/general/error.png");
        warningImage = languageInfo.getImageIcon("resources/general/warning.gif");

        if (controlProgramLord != null) {
            controlProgramLord.addControlProgramObserver(this, true);
        }
    }

    /**
     * createDialog must come first, because building the button column sets the default button on
     * the dialog's root pane. Both branches currently yield the same layout, since the
     * single-error variant delegates.
     */
    private void setupUI() {
        createDialog();
        if (errors.size() == 1) {
            mainPanel = setupSingleErrorUI();
        } else {
            mainPanel = setupMultiErrorUI();
        }
        dialog.getContentPane().add(mainPanel);
    }

    private void createDialog() {
        // With no owner window Swing gives the dialog a shared hidden owner frame, and
        // setDialogSizeAndLocation then positions it relative to that frame.
        if (blockingParent.getWindow() != null)
            dialog = new JDialog(blockingParent.getWindow());
        else
            dialog = new JDialog();
        dialog.setTitle(languageInfo.getText("error-report-title"));
        equateEscapeWithCancel(dialog);
        equateCloseBoxWithCancel(dialog);
    }

    private JPanel setupSingleErrorUI() {
        return setupMultiErrorUI();
    }

    /**
     * Horizontal box: the list and the collapsible details on the left, the button column on the
     * right.
     */
    private JPanel setupMultiErrorUI() {
        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        mainPanel.setAlignmentX(0f);
        mainPanel.setAlignmentX(0f);
        mainPanel.add(getLeftSidePanel());
        mainPanel.add(getRightSidePanel());
        return mainPanel;
    }

    /**
     * The two helpers assign the list, scroll, listPanel, detailsPanel and detailsTextArea fields
     * that the later handlers depend on, so they must run before any selection or toggle event.
     */
    private JPanel getLeftSidePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(getListPanel());
        panel.add(getDetailsPanel());

        detailsPanel.setVisible(isShowingDetails);
        return panel;
    }

    private JPanel getListPanel() {
        listPanel = new JPanel();
        setupListControl();

        scroll = new JScrollPane(list);
        listPanel.setLayout(new BorderLayout());
        listPanel.add(scroll, BorderLayout.CENTER);
        // Keeps the list at least 100 by 100 pixels even when the details panel takes space.
        scroll.setPreferredSize(new Dimension(100, 100));
        scroll.setMinimumSize(new Dimension(100, 100));

        scroll.setAlignmentX(0f);
        listPanel.setAlignmentX(0f);

        return listPanel;
    }

    private void setupListControl() {
        list = new JList(errors.toArray());
        ErrorListCellRenderer errorListCellRenderer = new ErrorListCellRenderer();
        errorListCellRenderer.setFont(languageInfo.getFont());
        list.setCellRenderer(errorListCellRenderer);

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are skipped, so handleSelecton runs once per
                // settled selection.
                if (!e.getValueIsAdjusting())
                    handleSelecton();
            }
        });
    }

    /**
     * Toggles the details area and grows or shrinks the dialog by the panel's minimum height,
     * which getDetailsPanel fixes at 100. A 450 by 200 dialog becomes 450 by 300 when details are
     * shown and returns to 200 when they are hidden. The old visibility is read before anything
     * changes, so the label, the flag and the height all follow the same state.
     */
    private void showDetails() {
        boolean visible = detailsPanel.isVisible();

        Dimension detailsSize = detailsPanel.getMinimumSize();
        Dimension dialogSize = dialog.getSize();

        if (visible) {
            dialog.setSize(dialogSize.width, dialogSize.height - detailsSize.height);
            detailsButton.setText(languageInfo.getText("show_details"));
            isShowingDetails = false;
        } else {
            dialog.setSize(dialogSize.width, dialogSize.height + detailsSize.height);
            detailsButton.setText(languageInfo.getText("hide_details"));
            isShowingDetails = true;
        }
        detailsPanel.setVisible(!visible);

        // Refreshes the text for the current selection; with nothing selected the area is cleared.
        ErrorHolder errorHolder = (ErrorHolder) list.getSelectedValue();
        setDetailText(errorHolder);

        // The size change needs a fresh layout pass, so the panels are invalidated and the dialog
        // revalidated.
        listPanel.invalidate();
        scroll.invalidate();
        mainPanel.invalidate();
        dialog.validate();
    }

    /**
     * Runs on each settled selection change, once from showDialog before anything is selected, and
     * again after a correction. A null holder disables Correct, clears the details and is still
     * passed to the Interaction.
     */
    private void handleSelecton() {
        ErrorHolder holder = (ErrorHolder) list.getSelectedValue();
        if (holder != null)
            correctErrorButton.setEnabled(holder.isCorrectable());
        else
            correctErrorButton.setEnabled(false);
        if (interaction != null)
            interaction.selectionChanged(dialog, holder);
        setDetailText(holder);
    }

    /**
     * In developer mode the debug string is shown instead of the plain details. A null or empty
     * result falls back to a localized "no details" message.
     */
    private void setDetailText(ErrorHolder errorHolder) {
        if (errorHolder == null) {
            detailsTextArea.setText("");
            return;
        }

        String errorDetails;
        if (DeveloperMode.getInstance().isDeveloperModeEnabled())
            errorDetails = errorHolder.toDebugString(languageInfo);
        else
            errorDetails = errorHolder.getDetails();


        if (errorDetails == null || errorDetails.length() == 0) {
            errorDetails = languageInfo.getText("There-are-no-details-for-this-error");
        }

        detailsTextArea.setText(errorDetails);
        // Moves the caret to the start so the view scrolls back to the top instead of staying
        // where the previous text was scrolled.
        detailsTextArea.setCaretPosition(0);
    }

    /**
     * The outer panel keeps JPanel's default FlowLayout, so the button column stays at its
     * preferred height instead of stretching with the dialog.
     */
    private JPanel getRightSidePanel() {
        JPanel mainPanel = new JPanel();
        JPanel panel = new JPanel();
        mainPanel.add(panel);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JButton closeButton = new JButton(new AbstractAction(languageInfo.getText("general-close")) {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        // holding Ctrl copies every error instead of only the selected one
        JButton copyButton = new JButton(new AbstractAction(languageInfo.getText("Copy")) {
            public void actionPerformed(ActionEvent e) {
                copy((e.getModifiers() & InputEvent.CTRL_MASK) != 0);
            }
        });

        detailsButton = detailsButton = new JButton(new AbstractAction(languageInfo.getText("show_details")) {
            public void actionPerformed(ActionEvent e) {
                showDetails();
            }
        });

        // Always created, because handleSelecton and the sizing below refer to it, but it is added
        // to the column only when a correction handler exists.
        correctErrorButton = new JButton(new AbstractAction("Correct") {
            public void actionPerformed(ActionEvent e) {
                correctError();
            }
        });

        // Fix the font:
        copyButton.setFont(languageInfo.getFont());
        detailsButton.setFont(languageInfo.getFont());
        closeButton.setFont(languageInfo.getFont());
        correctErrorButton.setFont(languageInfo.getFont());

        // Enter presses Close.
        dialog.getRootPane().setDefaultButton(closeButton);

        panel.add(closeButton);
        panel.add(Box.createRigidArea(new Dimension(10, 10)));
        panel.add(copyButton);
        panel.add(Box.createRigidArea(new Dimension(10, 10)));
        panel.add(detailsButton);
        if (errorCorrectionInteraction != null) {
            panel.add(Box.createRigidArea(new Dimension(10, 10)));
            panel.add(correctErrorButton);
        }

        panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        // Every button takes the Details button's preferred size, measured while it reads
        // "show_details", so the column has one width. Later label changes do not resize the
        // others.
        Dimension sideButtonSize = detailsButton.getPreferredSize();
        closeButton.setPreferredSize(sideButtonSize);
        copyButton.setPreferredSize(sideButtonSize);
        closeButton.setMinimumSize(sideButtonSize);
        copyButton.setMinimumSize(sideButtonSize);
        closeButton.setMaximumSize(sideButtonSize);
        copyButton.setMaximumSize(sideButtonSize);

        correctErrorButton.setPreferredSize(sideButtonSize);
        correctErrorButton.setMinimumSize(sideButtonSize);
        correctErrorButton.setMaximumSize(sideButtonSize);

        panel.setAlignmentX(0.5f);
        closeButton.setAlignmentX(0.5f);
        copyButton.setAlignmentX(0.5f);
        detailsButton.setAlignmentX(0.5f);
        correctErrorButton.setAlignmentX(0.5f);
        return mainPanel;
    }

    /**
     * The 200 by 100 minimum size set here is what showDetails adds to or removes from the dialog
     * height.
     */
    private JComponent getDetailsPanel() {
        detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout());
        detailsTextArea = new JTextArea();
        detailsTextArea.setFont(languageInfo.getFont());
        detailsTextArea.setEditable(false);
        detailsTextArea.setWrapStyleWord(true);
        detailsTextArea.setLineWrap(true);
        detailsTextArea.setAutoscrolls(true);


        JScrollPane scroll = new JScrollPane(detailsTextArea);
        detailsPanel.add(scroll, BorderLayout.CENTER);
        detailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        detailsPanel.setAlignmentX(0f);
        detailsTextArea.setAlignmentX(0f);
        detailsPanel.setAlignmentX(0f);
        detailsPanel.setMinimumSize(new Dimension(200, 100));

        return detailsPanel;
    }

    /**
     * Without Ctrl only the selected entry is copied, and with no selection an empty string still
     * replaces the clipboard. With Ctrl every entry in the list model is copied under a numbered
     * separator starting at 1, so two errors give separator 1, the first error, separator 2, the
     * second. The clipboard owner is null, so no notice arrives when other content replaces it.
     */
    private void copy(boolean copyAll) {
        StringBuffer buffer = new StringBuffer();

        if (!copyAll) {
            ErrorHolder errorHolder = (ErrorHolder) list.getSelectedValue();
            if (errorHolder != null)
                buffer.append(errorHolder.toString());
        } else {
            for (int index = 0; index < list.getModel().getSize(); ++index) {
                ErrorHolder errorHolder = (ErrorHolder) list.getModel().getElementAt(index);
                buffer.append("\n--------------- " + (index + 1) + " ---------------\n");
                buffer.append(errorHolder.toString());
            }
        }

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(buffer.toString());
        clipboard.setContents(selection, null);
    }


    /**
     * handleSelecton first puts the buttons and details in the no-selection state. Selecting row 0
     * is queued, so it runs after setVisible and the current event, and fires the selection
     * listener for the first error.
     */
    private void showDialog() {
        handleSelecton();
        setDialogSizeAndLocation();

        if (list.getModel().getSize() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    list.setSelectedIndex(0);
                }
            });
        }
        dialog.setVisible(true);
    }

    /**
     * Fixed 450 by 200 size, centred horizontally on the parent and vertically at the parent's
     * quarter height. A parent at (100, 50) sized 800 by 600 gives x = 100 + 400 - 225 = 275 and y
     * = 50 + 150 - 100 = 100.
     */
    private void setDialogSizeAndLocation() {
        dialog.setSize(450, 200);
        Point parentLocation = dialog.getParent().getLocation();
        Dimension parentSize = dialog.getParent().getSize();
        int halfWidthOfParent = parentSize.width / 2;
        int quarterHeightOfParent = parentSize.height / 4;
        int halfWidthOfDialog = dialog.getSize().width / 2;
        int halfHeighOfDialog = dialog.getSize().height / 2;
        int x = parentLocation.x + halfWidthOfParent - halfWidthOfDialog;
        int y = parentLocation.y + quarterHeightOfParent - halfHeighOfDialog;
        dialog.setLocation(x, y);
    }


    /**
     * Settings are saved while the dialog still exists. The observer is removed so no program
     * event reaches a disposed dialog, and the Interaction hears about the close before disposal.
     */
    private void close() {
        PreferencesAssistant.saveSettings(dialog, PREFERNCES_ID, getClass());
        if (controlProgramLord != null)
            controlProgramLord.removeControlProgramObserver(this);
        if (interaction != null)
            interaction.dialogClosed();
        dialog.setVisible(false);
        dialog.dispose();
    }


    /**
     * Escape closes the dialog from any component in the focused window.
     */
    private void equateEscapeWithCancel(JDialog dialog) {
        JRootPane rootPane = dialog.getRootPane();
        rootPane.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        close();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private void equateCloseBoxWithCancel(JDialog dialog) {
        // The default close action is disabled so that the close box goes through close(), which
        // does its own disposal.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    /**
     * One opaque JLabel paints every row, so each call must reset text, icon and colours;
     * otherwise values from the previous row would carry over. A null icon for unknown levels
     * clears the previous icon.
     */
    private class ErrorListCellRenderer extends JLabel implements ListCellRenderer {
        public ErrorListCellRenderer() {
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            ErrorHolder errorHolder = (ErrorHolder) value;
            // The message is localized with the dialog's language locale.
            setText(errorHolder.getMessage(languageInfo.getLocale()));

            ImageIcon icon = null;
            int serverity = errorHolder.getErrorLevel().getSeverity();
            // 1 is a warning, 2 an error; other levels get no icon
            switch (serverity) {
                case 1:
                    icon = warningImage;
                    break;
                case 2:
                    icon = errorImage;
                    break;
            }

            setIcon(icon);

            // Uses the list's own colours so selected rows match the look of the platform.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());
            return this;
        }
    }

    /**
     * Callback for code that reacts to the dialog. selectionChanged receives the dialog and the
     * selected error, which may be null, and dialogClosed fires once close() runs.
     */
    public interface Interaction {
        void selectionChanged(JDialog dialog, ErrorHolder selectedError);

        void dialogClosed();
    }

    /**
     * Selection events that occur before this is set are not delivered.
     */
    public void setInteraction(Interaction interaction) {
        this.interaction = interaction;
    }


    /**
     * Relies on Correct being enabled only for a selected, correctable entry. After correcting,
     * handleSelecton re-reads the entry so the button and details reflect its new state.
     */
    private void correctError() {
        ErrorHolder errorHolder = (ErrorHolder) list.getSelectedValue();
        if (errorHolder.isCorrectable()) {
            errorHolder.correctError(errorCorrectionInteraction);
            handleSelecton();
        }
    }

    /**
     * Of the observer events, only a program being closed is acted on; opening, saving and
     * modified-flag changes are ignored.
     */
    @Override
    public void controlProgramOpened(ControlProgram controlProgram) {

    }

    @Override
    public void controlProgramClosed(ControlProgram controlProgram) {
        // Identity comparison: only the program this dialog was opened for closes it, and other
        // programs are ignored.
        if (controlProgram == this.controlProgram) {
            close();
        }
    }

    @Override
    public void controlProgramSaved(ControlProgram controlProgram) {

    }

    @Override
    public void controlProgramModifiedFlagChanged(ControlProgram controlProgram) {

    }
}
