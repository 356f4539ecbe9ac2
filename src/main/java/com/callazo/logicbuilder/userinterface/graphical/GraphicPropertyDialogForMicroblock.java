/*
 * Lets the user choose, in a modal Swing dialog, which editable graphic properties of a microblock
 * are ticked, and attach a comment to each, working on the GraphicPropertiesForMicroblockEditor
 * passed to show. The components are built once, on the first show, and reused; each show fills
 * the check-box list from the editor, filtered by the common-only check box, and blocks until OK,
 * Cancel, Escape or the window's close button calls close. Tick state lives in the list rows until
 * setSelectedItems copies it back to the property objects, which happens before every refill and
 * on OK, and only OK calls the editor's save. Language changes arrive through the observer
 * callback and are applied to the components once they exist.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.services.GraphicPropertiesForMicroblockEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps one JDialog for its whole life; the editor field is replaced on each show, so one instance
 * can serve several microblocks in turn.
 */
public class GraphicPropertyDialogForMicroblock implements InternationalizationObserver {
    private JDialog dialog;
    private InternationalizedButton okButton;
    private InternationalizedButton cancelButton;
    private InternationalizedBuilderButton editCommentButton;
    private JFrame parent;
    private LanguageInfo languageInfo;
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    /**
     * Rows are EditableGraphicProperty objects, each with a check mark; the casts in
     * setSelectedItems and editComment rely on populateList adding only those.
     */
    private JCheckBoxList2 list;
    /**
     * Key under which PreferencesAssistant restores this dialog's settings in setupUI and saves
     * them in close.
     */
    private final static String PREF_ID = "GraphicPropertySelector";
    private JCheckBox showOnlyCommonCheckBox;
    private GraphicPropertiesForMicroblockEditor graphicPropertiesForMicroblockEditor;

    public GraphicPropertyDialogForMicroblock(JFrame parent,
                                              InternationalizationLord internationalizationLord,
                                              FrameParentHTMLViewer mainFrameParentHTMLViewer) {
        this.parent = parent;
        this.languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;

        // Modal, so setVisible(true) in show does not return until close hides the dialog.
        dialog = new JDialog(parent, true);
        internationalizationLord.addInternationalizationObserver(this, true);
    }

    public void show(GraphicPropertiesForMicroblockEditor graphicPropertiesForMicroblockEditor) {
        // A null editor leaves the dialog hidden and keeps the previous editor.
        if (graphicPropertiesForMicroblockEditor == null)
            return;
        this.graphicPropertiesForMicroblockEditor = graphicPropertiesForMicroblockEditor;

        setupUI();

        // The check box must be set before populateList, which reads it to pick the filter; it
        // starts ticked whenever the editor has common properties.
        showOnlyCommonCheckBox.setSelected(true);
        if( !graphicPropertiesForMicroblockEditor.hasCommonProperties()) {
            showOnlyCommonCheckBox.setSelected(false);    // as no common properties available
            showOnlyCommonCheckBox.setEnabled(false);     // disable checkbox
        } else {
            showOnlyCommonCheckBox.setEnabled(true);
        }

        // After a previous close the list is empty here, so the setSelectedItems call inside
        // populateList writes nothing onto the new editor's properties.
        populateList();
        enableItemsAppropriately();
        dialog.setVisible(true);
    }

    private void setupUI() {
        // okButton is created only in getButtonPanel during setupUI, so a non-null value means the
        // components are already built.
        if (okButton != null)   // already setup so no work to do
            return;
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(mainPanel);

        // The title-bar close button is routed to close(false), so settings are saved and the list
        // cleared just as for Cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(false);  // user messed with the close button, so pretend he hit cancel
            }
        });

        // The panel builders must run before setDefaultButton and languageInfoChanged below,
        // because they create okButton, list and the other fields those use.
        mainPanel.add(getPropertyListPanel(), BorderLayout.CENTER);
        mainPanel.add(getBottomPanel(), BorderLayout.SOUTH);
        mainPanel.add(getSidePanel(), BorderLayout.EAST);
        dialog.setSize(400, 500);
        dialog.setLocationRelativeTo(dialog.getParent());
        // Enter activates OK; the Escape binding registered next behaves as Cancel.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                GraphicPropertyDialogForMicroblock.this.close(false);  // user hit escape, so pretend he hit cancel
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Runs after setSize and setLocationRelativeTo, so any stored settings it applies are not
        // overwritten by those defaults.
        PreferencesAssistant.restoreSettings(dialog, PREF_ID, this.getClass());
        // Applies the current language to the newly built components, which languageInfoChanged
        // skips while okButton is null.
        languageInfoChanged(languageInfo);
    }

    private Component getSidePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        editCommentButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "edit.png", null,
                "graphic-properties-edit-comments-tooltip", null) {

            @Override
            public void actionPerformed(ActionEvent e) {
                editComment();
            }
        }, languageInfo, 2);

        InternationalizedBuilderButton helpButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "resources/toolbar/help.gif", "help-mnemonic",
                "logicbuilder-help-tooltip", null) {

            @Override
            public void actionPerformed(ActionEvent e) {
                displayHelp();
            }
        }, languageInfo, 2);

        panel.add(editCommentButton);
        panel.add(Box.createVerticalStrut(20));
        panel.add(helpButton);
        panel.add(Box.createVerticalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        return panel;
    }

    private void displayHelp() {
        mainFrameParentHTMLViewer.getHtmlViewer().displayPageUnderPrefixAddress("microblock-properties-for-graphics", parent);
    }

    private Component getPropertyListPanel() {
        list = new JCheckBoxList2();

        JScrollPane scroll = new JScrollPane(list);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click opens the comment editor for the selected row.
                if (e.getClickCount() == 2) {
                    editComment();
                }
            }
        });
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skipping adjusting events updates the buttons once per selection change rather
                // than at every step of a mouse drag.
                if (!e.getValueIsAdjusting()) {
                    enableItemsAppropriately();
                }
            }
        });
        return scroll;
    }


    private Component getBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(getCheckBoxPanel(), BorderLayout.NORTH);
        panel.add(getButtonPanel(), BorderLayout.SOUTH);

        return panel;
    }

    private Component getCheckBoxPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        showOnlyCommonCheckBox = new JCheckBox(languageInfo.getText("Show-properties-typically-shown-on-graphics"));
        showOnlyCommonCheckBox.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // populateList first stores the current ticks, so rows hidden by the filter keep
                // their state when they come back.
                populateList();
            }
        });
        panel.add(showOnlyCommonCheckBox);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private Component getButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        okButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,
                "okButtonText") {

            @Override
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        }, languageInfo, 1);

        cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,
                "cancelButtonText") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        close(false);
                    }
                }, languageInfo, 1);

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return panel;
    }

    private void populateList() {
        // Must run before clear, because the ticks exist only in the list rows until copied.
        // Example: tick a row, turn the filter on, then off; the row returns ticked because its
        // isSelected was updated here.
        setSelectedItems();

        list.clear();
        boolean showCommonOnly = showOnlyCommonCheckBox.isSelected();
        // Each property's stored isSelected becomes the row's initial tick.
        for (GraphicPropertiesForMicroblockEditor.EditableGraphicProperty property : graphicPropertiesForMicroblockEditor.getEditablePropertyInfo(showCommonOnly)) {
            list.addElement(property, property.isSelected());
        }
    }

    private void close(boolean save) {
        // Window settings are saved on every close path, Cancel and Escape included.
        PreferencesAssistant.saveSettings(dialog, PREF_ID, this.getClass());

        if (save) {
            // Ticks are copied back before save so the editor sees the final state; on cancel the
            // editor's save is not called.
            setSelectedItems();
            graphicPropertiesForMicroblockEditor.save();
        }
        // Leaves the list empty for the next show, so stale rows are never written onto another
        // editor's properties.
        list.clear();
        dialog.setVisible(false);
    }

    private void setSelectedItems() {
        // Model index and check index match row for row; an empty list makes this a no-op.
        for (int index = 0; index < list.getModel().getSize(); index++) {
            GraphicPropertiesForMicroblockEditor.EditableGraphicProperty holder =
                    (GraphicPropertiesForMicroblockEditor.EditableGraphicProperty) list.getElementAt(index);
            boolean isSelected = list.isChecked(index);
            holder.setSelected(isSelected);
        }
    }

    /**
     * Stores the new language and sets the title at once; the remaining updates run only after
     * setupUI has built the components, and by then show has set the editor, so the editor call is
     * never made on a null field.
     */
    @Override
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        dialog.setTitle(languageInfo.getText("select-property-for-graphics-title"));
        if (okButton == null)
            return;
        list.setFont(languageInfo.getFont());
        okButton.languageInfoChanged(languageInfo);
        cancelButton.languageInfoChanged(languageInfo);
        editCommentButton.languageInfoChanged(languageInfo);
        graphicPropertiesForMicroblockEditor.languageInfoChanged(languageInfo);
        showOnlyCommonCheckBox.setFont(languageInfo.getFont());
    }

    private void editComment() {
        // -1 means no row is selected, for example on a double-click over an empty list.
        int selectedIndex = list.getSelectedIndex();
        if (selectedIndex == -1)
            return;

        GraphicPropertiesForMicroblockEditor.EditableGraphicProperty property =
                (GraphicPropertiesForMicroblockEditor.EditableGraphicProperty) list.getElementAt(selectedIndex);
        if (property == null)
            return;

        // The row's current check mark is written to the property first, so a tick the user
        // changed but has not yet written back is kept; a comment entered below then selects it.
        property.setSelected(list.isChecked(selectedIndex));
        // A new comment dialog is built for each edit, so its changesMade flag starts false every
        // time.
        CommentEditorDialog commentEditorDialog = new CommentEditorDialog(dialog, languageInfo);
        // edit blocks until the modal comment dialog closes and returns true whenever its OK was
        // pressed, even if the text was not changed.
        if (commentEditorDialog.edit(property)) {

            // Replace the element in place so the list shows its updated values
            Object element = list.getElementAt(selectedIndex);
            list.replaceElementAt(selectedIndex, element, property.isSelected());

            list.repaint();
        }
    }

    /**
     * Modal child dialog that edits the comment of one property, writing it only when OK is
     * pressed.
     */
    private class CommentEditorDialog   {

        private JDialog commentDialog;
        private GraphicPropertiesForMicroblockEditor.EditableGraphicProperty property;
        private JTextArea commentsTextArea;
        /**
         * Result reported by edit: true after OK, false after Cancel or the close button.
         */
        private boolean changesMade = false;

        public CommentEditorDialog(JDialog parent, LanguageInfo languageInfo) {
            // Modal on the property dialog, so the setVisible(true) in edit returns only after
            // closeCommentDialog hides it.
            commentDialog = new JDialog(parent, true);
            setupCommentUI(languageInfo);
        }

        private void setupCommentUI(LanguageInfo languageInfo) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(getCommentPanel(), BorderLayout.CENTER);
            panel.add(getCommentButtonPanel(languageInfo), BorderLayout.SOUTH);
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            commentDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            commentDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closeCommentDialog(false);
                }
            });

            commentDialog.setTitle(languageInfo.getText("comment-for-property-for-graphics-title"));
            commentDialog.getContentPane().add(panel);
            commentDialog.setSize(400, 300);
            commentDialog.setLocationRelativeTo(commentDialog.getParent());

        }

        private Component getCommentPanel() {
            commentsTextArea = new JTextArea();
            commentsTextArea.setLineWrap(true);
            commentsTextArea.setWrapStyleWord(true);
            // Takes the font from the enclosing dialog's languageInfo field, which at construction
            // is the same object passed to setupCommentUI.
            commentsTextArea.setFont(languageInfo.getFont());
            commentsTextArea.setBorder(BorderFactory.createLoweredBevelBorder());

            return commentsTextArea;
        }

        private Component getCommentButtonPanel(LanguageInfo languageInfo) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            JButton okButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,
                    "okButtonText") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    closeCommentDialog(true);
                }
            }, languageInfo, 1);

            JButton cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,
                    "cancelButtonText") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            closeCommentDialog(false);
                        }
                    }, languageInfo, 1);

            panel.add(Box.createHorizontalGlue());
            panel.add(okButton);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(cancelButton);
            panel.add(Box.createHorizontalGlue());

            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

            return panel;
        }

        public boolean edit(GraphicPropertiesForMicroblockEditor.EditableGraphicProperty property) {
            this.property = property;
            // The text area starts from the stored comment, so Cancel leaves the property as it
            // was.
            commentsTextArea.setText(property.getComment());
            commentDialog.setVisible(true);
            return changesMade;
        }

        private void closeCommentDialog(boolean save) {
            if (save) {
                String newComment = commentsTextArea.getText();
                // The whole text replaces the comment; an empty text area stores an empty string.
                property.setComment(newComment);
                changesMade = true;
            } else {
                changesMade = false;
            }
            commentDialog.setVisible(false);
        }
    }

    private void enableItemsAppropriately() {
        // While locked, the list, OK and comment editing are disabled but Cancel stays enabled, so
        // the user can still leave without saving.
        if (graphicPropertiesForMicroblockEditor.isLockedFromUser()) {
            list.setEnabled(false);
            okButton.setEnabled(false);
            editCommentButton.setEnabled(false);
        } else {
            list.setEnabled(true);
            okButton.setEnabled(true);
            // Comment editing needs a selected row, matching the early return on -1 in
            // editComment.
            boolean hasSelection = !list.getSelectionModel().isSelectionEmpty();
            editCommentButton.setEnabled(hasSelection);
        }
    }
}
