/*
 * Collects reference-name conflicts found during a merge, such as a paste, and afterwards lists
 * them in a modeless dialog. The merge service is expected to call mergeStarted, which clears
 * earlier conflicts, then conflictingReferenceNameFound for each clash, then mergeComplete.
 * mergeComplete shows the dialog only if there are conflicts and the user preference allows it.
 * The dialog is built once and reused, and picking an entry selects the conflicting microblock in
 * the current logic block and scrolls the canvas to it. Closing the dialog stores its settings and
 * the checkbox choice in user preferences, and that choice decides whether later merges show the
 * dialog.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;
import com.callazo.green.toolscommon.properties.swing.properties.PropertiesUtility;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.SelectValueSetsDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SwingMergeInteraction implements MergeService.MergeInteraction {
    /**
     * Preference key for whether conflicts are shown; it is read and written only by the static
     * displayConflictsToUser methods.
     */
    private static final String DISPLAY_CONFLICTS = "display-conflicts";

    /**
     * One clash: the microblock whose reference name conflicts and the logic list it was reported
     * in. The list is used to check that the current block shows it before selecting.
     */
    private class Conflict {
        Microblock microblock;
        LogicList logicList;

        public Conflict(Microblock microblock, LogicList logicList) {
            this.microblock = microblock;
            this.logicList = logicList;
        }
    }

    private Window parent;
    private ControlProgramUI controlProgramUI;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private InternationalizationLord internationalizationLord;
    /**
     * Raw list of Conflict entries for the merge in progress; it is cleared at each mergeStarted
     * and copied into the list model at mergeComplete.
     */
    private List conflicts = new ArrayList();
    private SelectionService selectionService;

    /**
     * Key under which PreferencesAssistant saves and restores this dialog's settings.
     */
    private static final String MERGE_CONFLICTS_DIALOG = "merge-conflicts-dialog";
    /**
     * Built lazily by setupUI and kept for later merges; null means the UI has never been shown,
     * and languageInfoChanged relies on that.
     */
    private JDialog dialog;
    private JList list;
    private DefaultListModel model;
    private JScrollPane scroll;
    private JButton closeButton;
    private MultilineLabel descriptionLabel;
    private ConflictRenderer conflictRenderer;
    private JCheckBox showMergeConflictsOnPaste;

    public SwingMergeInteraction(Window parent, ControlProgramUI controlProgramUI, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, InternationalizationLord internationalizationLord) {
        this.parent = parent;
        this.controlProgramUI = controlProgramUI;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;
        // The selection service is looked up once here and later used to select or clear
        // microblocks when a conflict is picked.
        selectionService = serviceDirector.getService(SelectionService.class);
    }


    public void mergeStarted() {
        conflicts.clear();
    }

    public void mergeNotAllowed() {
        JOptionPane.showMessageDialog(parent, "Illegal Logic Source. Paste Not Allowed", "Error", JOptionPane.ERROR_MESSAGE);
    }

    public boolean promptToEnableValueSets(ValueSetIdentifierLord destinationValueSetIdentifierLord, List<MergeService.MergingValueSetIdentifier> newValueSetIdentifiers) {
        SelectValueSetsDialog selectValueSetsDialog = new SelectValueSetsDialog();
        // Returns whatever the value-set dialog reports; the destination lord is not consulted
        // here.
        return selectValueSetsDialog.show(parent, newValueSetIdentifiers, internationalizationLord.getCurrentApplicationLanguageInfo());
    }

    public void conflictingReferenceNameFound(Microblock microblock, LogicList logicList) {
        conflicts.add(new Conflict(microblock, logicList));
    }

    public void mergeComplete() {
        // Returns early when nothing clashed or the user turned the list off, so in that case the
        // dialog is never created.
        if (conflicts.isEmpty() || !displayConflictsToUser()) {
            return;
        }

        setupUI();
        // The model is refilled on every call, so a reused dialog shows only this merge's
        // conflicts.
        populateList();

        // The preference is true at this point, because a false value returned above, so the
        // checkbox always starts checked.
        showMergeConflictsOnPaste.setSelected(displayConflictsToUser());

        // Applies texts and fonts now, because languageInfoChanged does nothing until the dialog
        // exists.
        languageInfoChanged(internationalizationLord.getCurrentApplicationLanguageInfo());

        // The dialog is modeless, so this returns at once and the user can keep working on the
        // canvas while the list is open.
        dialog.setVisible(true);
    }

    private void setupUI() {
        // Built only once; later calls reuse the same components and listeners.
        if (dialog != null) {
            return;
        }

        dialog = new JDialog(parent, Dialog.ModalityType.MODELESS);
        // The window-close button is routed through close(), like Escape and the Close button, so
        // every way of closing saves the settings and the checkbox preference.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        // These helpers create the label, checkbox, list and close button, and they must run
        // before setDefaultButton below, which needs closeButton.
        panel.add(getDescriptionPanel(), BorderLayout.NORTH);
        panel.add(getCenterPanel(), BorderLayout.CENTER);
        panel.add(getButtonPanel(), BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(panel);
        dialog.setSize(500, 500);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Runs after the default size and centering, so whatever it restores is not overwritten by
        // them.
        PreferencesAssistant.restoreSettings(dialog, MERGE_CONFLICTS_DIALOG, getClass());
    }

    private Component getCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // The checkbox is created here, so setSelected in mergeComplete depends on setupUI having
        // run first.
        showMergeConflictsOnPaste = new InternationalizedCheckBox("show-reference-name-conflicts-after-pasting-microblocks", internationalizationLord.getCurrentApplicationLanguageInfo());
        panel.add(getListPanel(), BorderLayout.CENTER);
        panel.add(PropertiesUtility.createLeftJustifiedComponent(showMergeConflictsOnPaste), BorderLayout.SOUTH);
        return panel;
    }

    private Component getDescriptionPanel() {
        descriptionLabel = new MultilineLabel();
        descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return descriptionLabel;
    }

    private Component getListPanel() {
        model = new DefaultListModel();
        list = new JList(model);
        conflictRenderer = new ConflictRenderer();
        list.setCellRenderer(conflictRenderer);
        scroll = new JScrollPane(list);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events while the selection is still changing and acts once
                // on the final value.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                // A null selected value clears the canvas selection instead of selecting a
                // microblock.
                highlightConflict((Conflict)list.getSelectedValue());
            }
        });
        return scroll;
    }

    private void populateList() {
        model.clear();
        Iterator iterator = conflicts.iterator();
        while (iterator.hasNext()) {
            Conflict conflict = (Conflict)iterator.next();
            model.addElement(conflict);
        }
    }

    private JPanel getButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        closeButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        panel.add(closeButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }


    private void close() {
        // Saves the dialog settings and the checkbox state before hiding; an unchecked box makes
        // mergeComplete skip the dialog for later merges.
        PreferencesAssistant.saveSettings(dialog, MERGE_CONFLICTS_DIALOG, getClass());
        displayConflictsToUser(showMergeConflictsOnPaste.isSelected());
        // Hides rather than disposes, so setupUI can reuse the same dialog next time.
        dialog.setVisible(false);
    }

    public void highlightConflict(Conflict conflict) {
        // Conflicts are matched against whatever logic block is current when the entry is picked.
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        if (conflict == null) { // clear selection
            selectionService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
            return;
        }
        // This is an identity check: a conflict from another logic list, for example after
        // switching blocks, is ignored without selecting or scrolling.
        if (logicBlock.getLogicList() != conflict.logicList) {
            return;
        }
        selectionService.selectObject(conflict.microblock, logicBlock.getLogicList(), logicBlock.getSelectionLord(), null, this);

        Rectangle scrollToRect = conflict.microblock.getBounds();
        // Centers the microblock's bounds on the canvas, preferring a spot above or below the
        // dialog so it is not hidden behind it.
        controlProgramUI.getLogicBlockCanvas().scrollToCenterRectangle(scrollToRect, dialog.getBounds(), ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD);
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        if (dialog == null) {
            return;
        }
        closeButton.setFont(languageInfo.getFont());
        closeButton.setText(languageInfo.getText("general-close"));
        descriptionLabel.setFont(languageInfo.getFont());
        descriptionLabel.setText(languageInfo.getText("merge-conflicts-description"));
        dialog.setFont(languageInfo.getFont());
        dialog.setTitle(languageInfo.getText("merge-conflicts-title"));


    }

    private class ConflictRenderer implements ListCellRenderer {
        /**
         * One label is reused for every cell, and its text and colours are reset on each call.
         */
        private JLabel label;

        public ConflictRenderer() {
            label = new JLabel();
            // Opaque so that the background colour set below is actually painted.
            label.setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Conflict conflict = (Conflict)value;
            // Shows the reference name followed by the definition's display-name resource key in
            // parentheses.
            label.setText(conflict.microblock.getReferenceName() + " (" + conflict.microblock.getDefinition().getDisplayNameResourceKey() + ")");
            // Copies the list's own selection colours, so selected rows look like standard list
            // rows.
            if (isSelected) {
                label.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            } else {
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }

            label.revalidate();
            return label;
        }
    }

    public static boolean displayConflictsToUser() {
        // Uses the user-level preference node for this class's package, so the choice persists
        // across sessions for the current OS user.
        Preferences prefs = Preferences.userNodeForPackage(SwingMergeInteraction.class);
        // Defaults to true when nothing has been stored yet, so conflicts are shown on first use.
        return prefs.getBoolean(DISPLAY_CONFLICTS, true);
    }

    public static void displayConflictsToUser(boolean displayConflicts) {
        Preferences prefs = Preferences.userNodeForPackage(SwingMergeInteraction.class);
        prefs.putBoolean(DISPLAY_CONFLICTS, displayConflicts);
    }
}
