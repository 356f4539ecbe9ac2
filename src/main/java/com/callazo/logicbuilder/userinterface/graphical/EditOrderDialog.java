package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.green.toolscommon.utility.swing.SpecificSideLineBorder;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.EditOrderEditor;
import com.callazo.logicbuilder.foundation.services.OrderedMicroblockListService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldFactoryInteraction;
import com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder.RnetMenuOrderDialog;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicListUI;

/**
 * Provides a list based editing interface for editing microblock/module order.
 */
public class EditOrderDialog
        implements InternationalizationObserver {

    //////////////////////////////////////////////////////////////////////////////
    // Private static final fields
    //////////////////////////////////////////////////////////////////////////////

    /**
     * The preference prefix for this panel used to save the size and location of this panel.
     */
    private static final String PREF_ID = "edit-order";

    /**
     * The maximum number of fields allowed to be displayed for an item in the list control.
     */
    private static final int MAXIMUM_FIELDS_ALLOWED = 6;


    //////////////////////////////////////////////////////////////////////////////
    // Constructor and Private Fields
    //////////////////////////////////////////////////////////////////////////////

    /**
     * The UI object that allows viewing and changing the currently selected logic block.
     */
    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    /**
     * A mechanism for accessing application resources such as logic blocks, methods, etc.
     */
    private Librarian librarian;

    /**
     * Handles the display of enumerated choices to the user.
     */
    private ChoicesFilterLord choicesFilterLord;

    /**
     * Provides access to all the services offered in this module.
     */
    private ServiceDirector serviceDirector;

    /**
     * The UI object that displays HTML help.
     */
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;

    /**
     * The UI object that displays property page field help.
     */
    private FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer;

    /**
     * The UI object that allows for popup windows, such as choice lists, to be attached to
     * a parent window.
     */
    private ExternalPopupAssistant externalPopupAssistant;

    /**
     * The service that provides access to retrieving the editor used to edit the ordering
     * of items.
     */
    private OrderedMicroblockListService editOrderService;


    //////////////////////////////////////////////////////////////////////////////
    // Private Fields
    //////////////////////////////////////////////////////////////////////////////

    /**
     * The actual frame for this dialog.
     */
    private JDialog dialog;

    /**
     * The frame that owns this dialog.
     */
    private JFrame frame;

    /**
     * The actual list control that displays the ordered objects.
     */
    private JList list;

    /**
     * The controlling model for the list control.
     */
    private EditOrderListModel model;

    /**
     * The OK button.
     */
    private InternationalizedButton okButton;

    /**
     * The cancel button.
     */
    private InternationalizedButton cancelButton;

    /**
     * The move down button.
     */
    private InternationalizedButton moveDownButton;

    /**
     * The move up button.
     */
    private InternationalizedButton moveUpButton;

    /**
     * The edit button.
     */
    private InternationalizedBuilderButton editButton;

    /**
     * The cut button.
     */
    private InternationalizedBuilderButton cutButton;

    /**
     * The paste button.
     */
    private InternationalizedBuilderButton pasteButton;

    /**
     * The editor that retrieves information for the logic block and enables the re-ordering
     * and editing of it's microblock/modules.
     */
    private EditOrderEditor editor;

    /**
     * The renderer that handles the display of each item in the list.
     */
    private OrderedObjectRenderer orderedObjectRenderer;

    /**
     * Provides text strings based on the current language.
     */
    private LanguageInfo languageInfo;

    /**
     * The application-wide language info
     */
    private LanguageInfo applicationLanguageInfo;

    /**
     * The dialog that allows editing of the property page text.
     */
    private EditPropertyPageTextDialog propertyPageDialog;

    /**
     * The dialog that displays the Find user interface.
     */
    private FindDialog findDialog;

    /**
     * The popup menu.
     */
    private JPopupMenu popupMenu;


    //////////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////////

    public EditOrderDialog(JFrame frame, ControlProgramViewInfoLord controlProgramViewInfoLord,
                           Librarian librarian, ServiceDirector serviceDirector, ChoicesFilterLord choicesFilterLord,
                           FrameParentHTMLViewer mainFrameParentHTMLViewer,
                           FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer,
                           ExternalPopupAssistant externalPopupAssistant) {

        // Only stores collaborators; no Swing components are built here. The dialog is built
        // lazily on the first call to show(), so an instance that is never shown creates no
        // windows.
        this.frame = frame;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.librarian = librarian;
        this.serviceDirector = serviceDirector;
        this.choicesFilterLord = choicesFilterLord;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
        this.fieldHelpFrameParentHTMLViewer = fieldHelpFrameParentHTMLViewer;
        this.externalPopupAssistant = externalPopupAssistant;

        // The ordering service is looked up once and reused. A new editor is created from it on
        // every show(), not here, so each editing session starts from the logic block that is
        // current at that time.
        editOrderService = serviceDirector.getService(OrderedMicroblockListService.class);
    }

    /**
     * Show the dialog for editing the order of items in a logic block.  The dialog will be constructed
     * the first time it is called and subsequently will just redisplay.
     * @param applicationLanguageInfo the current language to display.
     * @param valueSetIdentifier the value set to be used for matching methods and the like.
     * @param displayedFieldEditorInfo the displayed field editor information for this method editing
     * session.
     * @param initiallySelectedMicroblock the instance of the microblock to initially select in the list.
     */
    public void show(LanguageInfo applicationLanguageInfo, ValueSetIdentifier valueSetIdentifier,
                      final DisplayedFieldEditorInfo displayedFieldEditorInfo,
                      final Microblock initiallySelectedMicroblock) {

        this.applicationLanguageInfo = applicationLanguageInfo;

        // setupUI builds the components only on the first call. Later calls return at once and
        // reuse the same dialog, list, model and buttons.
        setupUI(applicationLanguageInfo);
        // Must follow setupUI, because languageInfoChanged returns early while the dialog is still
        // null. On the first show, calling it earlier would leave the title, button text and
        // renderer fonts unset. The renderer's regular and bold fonts are also first assigned
        // here.
        languageInfoChanged(applicationLanguageInfo);
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // A fresh editor is made for every session because close() ends the previous one and sets
        // the field to null. Every list callback reads the editor, so this must happen before the
        // list is shown or repainted.
        editor = editOrderService.createEditor(logicBlock, serviceDirector, valueSetIdentifier,
                displayedFieldEditorInfo, controlProgramViewInfoLord.getCurrentControlProgram());
        // The model only delegates to the editor. Until this call, getSize and getElementAt have
        // no editor to read from.
        model.setEditor(editor);
        // Both updates are queued rather than run now. The list is then refreshed and the initial
        // row selected only after the current event finishes. The two runnables run in the order
        // they were queued, so the contents are refreshed before the selection is made.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                model.fireContentsChanged();
            }
        } );
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                selectInitialItem(initiallySelectedMicroblock);
            }
        } );
        // Runs before setVisible because the dialog is modal: setVisible(true) blocks until the
        // dialog is hidden, so anything placed after it would run only after the session ends.
        enableButtonsAppropriately();
        // Blocks here until close() hides the dialog, which is when the editing session has ended.
        dialog.setVisible(true);
    }

    /**
     * Setup the user interface for the dialog window.
     * @param languageInfo the language information used to display the text.
     */
    private void setupUI(LanguageInfo languageInfo) {
        // The dialog is built once and kept for the life of this object; later sessions only swap
        // in a new editor.
        if (dialog != null) {
            return;
        }

        // Modal, so the owner frame cannot be used while ordering is being edited. This is also
        // why show() blocks on setVisible.
        dialog = new JDialog(frame, true);

        // Make sure that the window closing is intercepted.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE, the window close box goes through close(false). The session is
        // then ended and discarded, and the size and position are saved, the same as with Cancel.
        dialog.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e) {
                close(false);
            }});

        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);
        mainPanel.add(getListPanel(languageInfo), BorderLayout.CENTER);
        mainPanel.add(getSidePanel(languageInfo), BorderLayout.EAST);
        mainPanel.add(getBottomPanel(languageInfo), BorderLayout.SOUTH);
        // Enter anywhere in the dialog commits the changes through the OK button.
        dialog.getRootPane().setDefaultButton(okButton);
        // Escape acts like Cancel and discards the changes.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // This 500 by 500 size and the centred position are only defaults. restoreSettings below
        // runs afterwards, so any saved size and location replace them.
        dialog.setSize(500, 500);
        dialog.setLocationRelativeTo(dialog.getParent());

        PreferencesAssistant.restoreSettings(dialog, PREF_ID, getClass());
    }

    /**
     * Return the component that displays the list.
     * @param languageInfo the current language to display.
     * @return the component that displays the list.
     */
    private Component getListPanel(LanguageInfo languageInfo) {
        model = new EditOrderListModel();
        // The custom list subclass is needed because rows differ in height with the number of
        // fields shown. Without the layout refresh, cached cell sizes would go stale after items
        // change.
        list = new UpdateLayoutList(model);

        // Ctrl+X, Ctrl+V and Ctrl+F mirror the Cut, Paste and Find buttons. Keys pressed without
        // Ctrl are left to the list's normal handling.
        list.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if (e.isControlDown()) {
                    if (keyCode == KeyEvent.VK_X) {
                        cut();
                    } else if (keyCode == KeyEvent.VK_V) {
                        paste();
                    } else if (keyCode == KeyEvent.VK_F) {
                        displayFindDialog();
                    }
                }
            }
        });


        // A single right click opens the popup menu. A double click with any button opens the
        // property page text editor for the selected row.
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 1) {
                    // display the popup menu
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        displayPopupMenu(e.getPoint());
                    }
                } else if (e.getClickCount() == 2) {
                    editPropertyPageText();
                }
            }
        });

        // Button states are only recomputed once a selection gesture is finished, not on every
        // intermediate change while dragging.
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    enableButtonsAppropriately();
                }
            }
        });
        // One renderer is shared by every row. It must set all of its visible state on each call,
        // because the panel keeps whatever the previous row left on it.
        orderedObjectRenderer = new OrderedObjectRenderer(languageInfo);
        list.setCellRenderer(orderedObjectRenderer);
        return new JScrollPane(list);
    }

    /**
     * A list that refreshes the layout state of its UI each time it is laid out, so that the
     * cell sizes are recalculated, and that always tracks the width of the viewport.
     */
    public class UpdateLayoutList extends JList {

        /**
         * The custom UI is installed here so that doLayout can call updateLayoutState on it.
         * Replacing the UI later, for example through a look-and-feel update, would make the cast
         * in doLayout fail.
         */
        public UpdateLayoutList(ListModel listModel) {
            super(listModel);
            setUI(new UpdateLayoutListUI());
        }

        /**
         * BasicListUI caches cell heights. Forcing updateLayoutState before each layout makes the
         * heights follow rows whose number of visible fields has changed since the last layout.
         */
        public void doLayout() {
            UpdateLayoutListUI listUI = (UpdateLayoutListUI)getUI();
            listUI.updateLayoutState();
            super.doLayout();
        }

        /**
         * Always matching the viewport width means rows never scroll horizontally. The renderer's
         * horizontal glue then fills the remaining width.
         */
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }
    }

    /**
     * The list UI that makes the updateLayoutState() method accessible.
     */
    private static class UpdateLayoutListUI extends BasicListUI {
        /**
         * updateLayoutState is protected in BasicListUI. This override exists only to make it
         * callable from UpdateLayoutList.
         */
        public void updateLayoutState() {
            super.updateLayoutState();
        }
    }

    /**
     * Enable the buttons appropriately based on the selection.
     */
    private void enableButtonsAppropriately() {
        // With no selection, both indices are -1.
        ListSelectionModel lsm = list.getSelectionModel();
        int minIndex = lsm.getMinSelectionIndex();
        int maxIndex = lsm.getMaxSelectionIndex();
        // Move up is disabled only when the selection is one contiguous run starting at row 0. A
        // gapped selection such as rows {0, 2} stays enabled, because moving can still close the
        // gap.
        moveUpButton.setEnabled(minIndex != 0 || !isContiguous(lsm, minIndex, maxIndex));
        // This is the mirror rule for the last row. For example, with 5 rows, selecting rows 3 and
        // 4 disables move down, while selecting rows 2 and 4 does not.
        moveDownButton.setEnabled(maxIndex != list.getModel().getSize() - 1 || !isContiguous(lsm, minIndex, maxIndex));

        // Property page text can only be edited for a single selected row.
        if (minIndex != maxIndex) {
            editButton.setEnabled(false);
        } else {
            boolean canEdit = editor.canEditPropertyPageText(minIndex);
            editButton.setEnabled(canEdit);
        }
    }

    /**
     * Return true if the integer elements in the given ListSelectionModel lsm from minIndex to maxIndex
     * (inclusive) are all selected.
     * @param lsm the ListSelectionModel to check for selected indices.
     * @param minIndex the minimum index of the ListSelectionModel to check for selection.
     * @param maxIndex the maximum index of the ListSelectionModel to check for selection.
     * @return true if the integer elements in the given ListSelectionModel lsm from minIndex to maxIndex
     * (inclusive) are all selected.
     */
    private boolean isContiguous(ListSelectionModel lsm, int minIndex, int maxIndex) {
        // Checks every index between the bounds inclusively. For example, with min 2 and max 5,
        // rows 2, 3, 4 and 5 must all be selected.
        for (int i = minIndex; i <= maxIndex; i++) {
            if (!lsm.isSelectedIndex(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return the component that appears on the side of the list and solicits user input.
     * @param languageInfo the current language for display.
     * @return the component that appears on the side of the list and solicits user input.
     */
    private JPanel getSidePanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // The trailing 2 is passed the same way to every side-panel button, while the OK and
        // Cancel buttons pass 1.
        moveDownButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(
                languageInfo, null, "move-down.png", null, "edit-order-move-down-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        }, languageInfo, 2);

        moveUpButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(
                languageInfo, null, "move-up.png", null, "edit-order-move-up-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                moveUp();
            }
        }, languageInfo, 2);

        editButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(
                languageInfo, null, "edit.png", null, "edit-order-edit-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                editPropertyPageText();
            }
        }, languageInfo, 2);

        cutButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(
                languageInfo, null, "cut.gif", null, "edit-order-cut-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                cut();
            }
        }, languageInfo, 2);


        pasteButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(
                languageInfo, null, "paste.gif", null, "edit-order-paste-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                paste();
            }
        }, languageInfo, 2);

        InternationalizedBuilderButton findButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(
                languageInfo, null, "find.png", null, "edit-order-find-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                displayFindDialog();
            }
        }, languageInfo, 2);

        InternationalizedBuilderButton helpButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(
                languageInfo, null, "resources/toolbar/help.gif", "help-mnemonic", "logicbuilder-help-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                displayHelp();
            }
        }, languageInfo, 2);

        // Order in the panel is move up, move down, cut, paste, edit, find and help. The 20 pixel
        // struts separate these groups; the 5 pixel struts join the two buttons within a group.
        panel.add(moveUpButton);
        panel.add(Box.createVerticalStrut(5));

        panel.add(moveDownButton);
        panel.add(Box.createVerticalStrut(20));

        panel.add(cutButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(pasteButton);

        panel.add(Box.createVerticalStrut(20));

        panel.add(editButton);
        panel.add(Box.createVerticalStrut(20));

        panel.add(findButton);
        panel.add(Box.createVerticalStrut(20));

        panel.add(helpButton);

        panel.add(Box.createVerticalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
        return panel;
    }

    /**
     * Display the help page.
     */
    private void displayHelp() {
        // The help page is looked up under the same prefix that is used for the saved window
        // settings.
        mainFrameParentHTMLViewer.getHtmlViewer().displayPageUnderPrefixAddress(PREF_ID, frame);
    }

    /**
     * Return the component that appears on the bottom of the dialog panel, providing standard UI
     * that allows the accepting or cancelling of changes made.
     * @param languageInfo the current language for display.
     * @return Component the component to display on the bottom of the panel.
     */
    private Component getBottomPanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        okButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "okButtonText") {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        }, languageInfo, 1);

        cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "cancelButtonText") {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        }, languageInfo, 1);

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * End the editing session, saving the dialog settings, and hide the dialog.
     * @param applyChanges true to commit the changes made; false to discard them.
     */
    private void close(boolean applyChanges) {
        // Settings are saved before the dialog is hidden, so the recorded size and location are
        // those of the visible window.
        PreferencesAssistant.saveSettings(dialog, PREF_ID, getClass());
        // Commits or discards the session's edits. The editor is then cleared, so no later
        // callback can act on a finished session; a new editor is created on the next show().
        editor.endEdit(applyChanges);
        editor = null;
        dialog.setVisible(false);
    }

    /**
     * This can be called before the dialog is first built. In that case nothing is changed, and
     * the languageInfo field stays unset until the first show().
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        if (dialog == null) {
            return;
        }
        this.languageInfo = languageInfo;
        dialog.setTitle(languageInfo.getText("edit-order-title"));
        okButton.languageInfoChanged(languageInfo);
        cancelButton.languageInfoChanged(languageInfo);
        moveDownButton.languageInfoChanged(languageInfo);
        moveUpButton.languageInfoChanged(languageInfo);
        editButton.languageInfoChanged(languageInfo);
        cutButton.languageInfoChanged(languageInfo);
        pasteButton.languageInfoChanged(languageInfo);
        orderedObjectRenderer.languageInfoChanged(languageInfo);
        // The child dialogs are created lazily, so they only receive the change if they already
        // exist. A newly created child applies the application language in its constructor
        // instead.
        if (propertyPageDialog != null) {
            propertyPageDialog.languageInfoChanged(languageInfo);
        }
        if (findDialog != null) {
            findDialog.languageInfoChanged(languageInfo);
        }
    }

    /**
     * Move the selected objects down in list.
     */
    private void moveDown() {
        // A null result means nothing is selected, and the move is skipped.
        List selection = getSelectedValues();
        if (selection == null) {
            return;
        }
        // The editor returns the indices the moved items now occupy. The selection follows those
        // items to their new positions.
        int[] newSelection = editor.moveAfter(selection);
        // After a downward move, the last selected item is kept visible. The buffer keeps the row
        // below it visible too.
        setSelection(newSelection, false, true);
        // Fired after the selection is updated, so the repaint shows both the new order and the
        // new selection.
        model.fireContentsChanged();
    }

    /**
     * Move the selected objects up in the list.
     */
    private void moveUp() {
        List selection = getSelectedValues();
        if (selection == null) {
            return;
        }
        // This is the upward counterpart of moveDown: the selection follows the moved items, and
        // the first of them, with the row above it, is kept in view.
        int[] newSelection = editor.moveBefore(selection);
        setSelection(newSelection, true, true);
        model.fireContentsChanged();
    }

    /**
     * Display the dialog that allows the editing of property page text.
     */
    private void editPropertyPageText() {
        // Uses the lowest selected index; -1 when nothing is selected.
        int selected = list.getSelectedIndex();
        DisplayedFieldEditor displayedFieldEditor = editor.editPropertyPageText(selected);
        // A null editor from the service means the row has no editable property page text, and
        // nothing is shown.
        if (displayedFieldEditor == null) {
            return;
        }
        if (propertyPageDialog == null) {
            // Created once, on first use, and then reused for later edits.
            propertyPageDialog = new EditPropertyPageTextDialog(dialog);
        }
        // The property page dialog is modal, so this call blocks until that dialog is closed.
        propertyPageDialog.show(displayedFieldEditor);
    }

    /**
     * The purpose of this dialog is to create and display one or more displayed field editors in it's own window,
     * so that the user can change the text of the displayed field editor.
     */
    private class EditPropertyPageTextDialog
            implements InternationalizationObserver {

        //////////////////////////////////////////////////////////////////////////////
        // Private Fields
        //////////////////////////////////////////////////////////////////////////////

        /**
         * The actual dialog that displays the information.
         */
        private JDialog actualPropertyPageDialog;

        /**
         * The main panel in the dialog
         */
        private JPanel mainPanel;

        /**
         * The panel that contains the editor panel.
         */
        private JPanel editorPanel;

        /**
         * The close button.
         */
        private JButton closeButton;

        /**
         * The swing display field factory interaction
         */
        private SwingDisplayedFieldFactoryInteraction displayedFieldFactoryInteraction = null;


        //////////////////////////////////////////////////////////////////////////////
        // Public Static Final Fields
        //////////////////////////////////////////////////////////////////////////////

        /**
         * The id that is used to make the preferences used by this class unique from any other editing order
         * dialogs.
         */
        public static final String PROPERTY_PAGE_EDITOR_DIALOG_PREF = "property-page-editor-dialog";

    ////////////////////////////////////////////////////////////////////////////////
    // Constructor and Public Methods
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * Construct an instance of the EditPropertyPageTextDialog, allowing the parent dialog to be set.
         * @param parent the parent dialog
         */
        public EditPropertyPageTextDialog(JDialog parent) {
            // Modal over the order dialog, so the list cannot change while text is being edited.
            // The field factory uses the application language captured in show().
            actualPropertyPageDialog = new JDialog(parent, true);
            displayedFieldFactoryInteraction = new SwingDisplayedFieldFactoryInteraction(applicationLanguageInfo,
                    choicesFilterLord, fieldHelpFrameParentHTMLViewer, externalPopupAssistant);
            setupUI();
            // Applies the close button text and dialog title at once. Without this they would be
            // blank until the next language change.
            languageInfoChanged(applicationLanguageInfo);
        }

    ////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * Setup the user interface.
         */
        private void setupUI() {
            mainPanel = new JPanel(new BorderLayout());
            editorPanel = new JPanel(new BorderLayout());
            mainPanel.add(editorPanel, BorderLayout.CENTER);
            mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            actualPropertyPageDialog.getContentPane().add(mainPanel);

            // This is only the default size. Each show() restores any saved size and location over
            // it.
            actualPropertyPageDialog.setSize(400, 300);
            // Centred on the order dialog's owner frame, not on the order dialog itself.
            actualPropertyPageDialog.setLocationRelativeTo(dialog.getParent());

            actualPropertyPageDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    closePropertyPageTextDialog();
                }
            });

            actualPropertyPageDialog.getRootPane().registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    closePropertyPageTextDialog();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        }

        /**
         * Return the button panel that will be displayed on the bottom of this dialog.
         * @return the button panel that will be displayed on the bottom of this dialog.
         */
        private Component getButtonPanel() {
            closeButton = new JButton(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    closePropertyPageTextDialog();
                }
            });
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(Box.createHorizontalGlue());
            panel.add(closeButton);
            panel.add(Box.createHorizontalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0) );
            return panel;
        }

        /**
         * Show the dialog, resetting the field factory, getting the main component from the displayed
         * field editor and adding it to the UI, and restoring the size and position.
         * @param displayedFieldEditor the displayed field editor that was received from the service.
         */
        public void show(DisplayedFieldEditor displayedFieldEditor) {
            // The factory is reset before each build, so components from the previously edited
            // field do not carry into this one.
            displayedFieldFactoryInteraction.reset();
            displayedFieldEditor.buildEditorUI(displayedFieldFactoryInteraction);
            JComponent mainComponent = displayedFieldFactoryInteraction.getMainComponent();

            // The old editor component is removed before the new one is added. Otherwise each edit
            // would stack another component into the centre of the panel.
            editorPanel.removeAll();
            editorPanel.add(mainComponent, BorderLayout.CENTER);
            editorPanel.invalidate();
            actualPropertyPageDialog.validate();

            // Restored on every show, after the content is laid out, so the user's last size and
            // position win over the default.
            PreferencesAssistant.restoreSettings(actualPropertyPageDialog, PROPERTY_PAGE_EDITOR_DIALOG_PREF,
                    EditPropertyPageTextDialog.class);

            // Blocks until closePropertyPageTextDialog hides the dialog.
            actualPropertyPageDialog.setVisible(true);
        }

        /**
         * Close the dialog.
         */
        private void closePropertyPageTextDialog() {
            // Both the close button and Escape come through here, so the settings are always saved
            // before the dialog is hidden.
            PreferencesAssistant.saveSettings(actualPropertyPageDialog, PROPERTY_PAGE_EDITOR_DIALOG_PREF, EditPropertyPageTextDialog.class);
            actualPropertyPageDialog.setVisible(false);
        }

    ////////////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * Handle the change in language.
         * @param languageInfo the language to be displayed.
         */
        public void languageInfoChanged(LanguageInfo languageInfo) {
            // The close button is a plain JButton, so its text and font are set directly here
            // instead of through a language observer.
            closeButton.setText(languageInfo.getText("general-close"));
            closeButton.setFont(languageInfo.getFont());
            actualPropertyPageDialog.setTitle(languageInfo.getText("property-page-text"));
        }
    }

    /**
     * Cut the selected items out of the list and flag them as being cut.
     */
    private void cut() {
        // Unlike the move operations, there is no early return here, so the editor receives null
        // when nothing is selected.
        List selection = getSelectedValues();
        // Cut items stay in the list. The renderer draws them as ghosts until they are pasted.
        editor.cut(selection);
        model.fireContentsChanged();
    }

    /**
     * Paste the cut items into the location indicated by the first selected item in the list control.
     */
    private void paste() {
        // The paste position is the lowest selected index, or -1 when nothing is selected. The
        // editor decides where that places the items.
        int selected = list.getSelectedIndex();
        int[] newSelection = editor.paste(selected);
        // After a paste, the first pasted item is kept visible, without the extra row of buffer
        // used by moves.
        setSelection(newSelection, true, false);
        model.fireContentsChanged();
    }

    /**
     * Select the given indices in the list and scroll so that the selection is visible.
     *
     * @param newSelection an array of the selected indexes into the list.
     * @param ensureFirstVsLastIsVisible indicates that the scroll index of the first item
     * in the selection should be visible rather than the last item in the selection.
     * @param provideBuffer indicates that a buffer should be provided by making sure that
     * the item above the first item in the selection or below the last item, depending on
     * the ensureFirstVsLastIsVisible, is always visible.
     */
    private void setSelection(int[] newSelection, boolean ensureFirstVsLastIsVisible, boolean provideBuffer) {
        // A null result from the editor leaves the current selection and scroll position
        // unchanged.
        if (newSelection == null) {
            return;
        }
        ListSelectionModel selectionModel = list.getSelectionModel();
        // The selection is rebuilt one index at a time, so gapped results such as {1, 4, 7} can be
        // selected exactly.
        selectionModel.clearSelection();
        for (int selectedIndex : newSelection) {
            selectionModel.addSelectionInterval(selectedIndex, selectedIndex);
        }
        // The editor chooses which row to scroll to, based on the new selection, which end should
        // be visible, and whether a buffer row is wanted.
        int visibleIndex = editor.getPostMoveScrollIndex(newSelection, ensureFirstVsLastIsVisible, provideBuffer);
        list.ensureIndexIsVisible(visibleIndex);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Return the selected OrderedObjects in a list.
     * @return the selected OrderedObjects in a list, or null if nothing is selected.
     */
    private List getSelectedValues() {
        // Selection order follows list order, lowest index first.
        List selectedValues = list.getSelectedValuesList();
        // Returns null rather than an empty list, so callers can skip the work when nothing is
        // selected.
        if (selectedValues == null || selectedValues.isEmpty()) {
            return null;
        }
        List<EditOrderEditor.OrderedObject> result = new ArrayList<EditOrderEditor.OrderedObject>();
        for (Object selectedValue : selectedValues) {
            // Every list element comes from the editor as an OrderedObject, so this cast only
            // fails if the model's contents change type.
            result.add((EditOrderEditor.OrderedObject)selectedValue);
        }
        return result;
    }


    //////////////////////////////////////////////////////////////////////////////
    // EditOrderListModel Class
    //////////////////////////////////////////////////////////////////////////////

    /**
     * The List Model that hosts the objects to be displayed to the user and ordered.
     */
    private class EditOrderListModel extends AbstractListModel {

        //////////////////////////////////////////////////////////////////////////////
        // Private Fields
        //////////////////////////////////////////////////////////////////////////////

        /**
         * The orderable list that actually holds the objects.
         */
        private EditOrderEditor editor;


        //////////////////////////////////////////////////////////////////////////////
        // Public Methods
        //////////////////////////////////////////////////////////////////////////////

        /**
         * Set the list used as the basis of this model.
         * @param editor the editor and orderable list used as the basis of this model.
         */
        public void setEditor(EditOrderEditor editor) {
            this.editor = editor;
            // Refers to the outer model field, which holds this same instance once getListPanel
            // has assigned it. It must not be called before that assignment.
            model.fireContentsChanged();
        }

        /**
         * Notify the listeners that all the contents of the list have changed.
         */
        protected void fireContentsChanged() {
            // Reports the whole list as changed. For 4 items the range is 0 to 3; for an empty
            // list it is 0 to -1.
            super.fireContentsChanged(this, 0, editor.getSize() - 1);
        }

        /**
         * {@inheritDoc}.
         */
        public Object getElementAt(int index) {
            // Reads straight through to the current editor, so the list always shows the live
            // order with no copy to keep in sync.
            return editor.getOrderedObjectAt(index);
        }

        /**
         * {@inheritDoc}.
         */
        public int getSize() {
            return editor.getSize();
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    // OrderedObjectRenderer Class
    //////////////////////////////////////////////////////////////////////////////

    /**
     * The renderer used to display the objects held in the list model.
     *
     */
    private class OrderedObjectRenderer
            implements ListCellRenderer, InternationalizationObserver {

        //////////////////////////////////////////////////////////////////////////////
        // Private Fields
        //////////////////////////////////////////////////////////////////////////////

        /**
         * The main panel used in this editing mode.
         */
        private GhostPanel mainPanel;

        /**
         * The array of labels that display the field text as appropriate for the item to be displayed.
         */
        private JLabel[] editOrderFieldLabelArray = new JLabel[MAXIMUM_FIELDS_ALLOWED];

        /**
         * The value labels used to display the associated field text.
         */
        private JLabel[] editOrderFieldValueLabelArray = new JLabel[MAXIMUM_FIELDS_ALLOWED];

        /**
         * The label that displays the preview image.
         */
        private JLabel previewImageLabel;

        /**
         * The label that displays the index of the item in the list.
         */
        private JLabel indexLabel;

        /**
         * The label that displays the reference name.
         */
        private JLabel referenceNameLabel;

        /**
         * The label that has the header text "Reference Name" in it.
         */
        private JLabel referenceNameHeaderLabel;

        /**
         * The regular font.
         */
        private Font regularFont;

        /**
         * The bold font used for special fields.
         */
        private Font boldFont;

        /**
         * The JPanel that has the Reference Name: header text, the Reference Name field and then one
         * for each ordered field on the item.
         */
        private JPanel infoTablePanel;

    ////////////////////////////////////////////////////////////////////////////////
    // Constructor and Public Methods
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * Construct an instance of the class and prepare the UI.
         * @param languageInfo the current language in which to display text.
         */
        public OrderedObjectRenderer(LanguageInfo languageInfo) {
            // All components are built once here and then reused for every row.
            setupUI(languageInfo);
        }

    ////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * Prepare the user interface for displaying items for ordering.
         * @param languageInfo the current language info to display.
         */
        private void setupUI(LanguageInfo languageInfo) {
            // The same panel is returned for every cell, and Swing paints it once per row.
            mainPanel = new GhostPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
            mainPanel.add(getPreviewImagePanel());
            mainPanel.add(Box.createHorizontalStrut(5));
            mainPanel.add(getIndexPanel());
            mainPanel.add(Box.createHorizontalStrut(5));

            // Hack to get the infoPane to top justify under the other 2 panels horizontally.
            JPanel pushUpPanel = new JPanel();
            pushUpPanel.setLayout(new BoxLayout(pushUpPanel, BoxLayout.Y_AXIS));
            pushUpPanel.add(getInfoPanel(languageInfo));
            pushUpPanel.add(Box.createVerticalGlue());
            pushUpPanel.setOpaque(false);
            mainPanel.add(pushUpPanel);
            mainPanel.add(Box.createHorizontalGlue());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 5, 2));

            // This compound border replaces the plain empty border set just above. It pairs a line
            // drawn in the shared row separator colour with padding.
            SpecificSideLineBorder specificSideLineBorder = new SpecificSideLineBorder(RnetMenuOrderDialog.ROW_SEPARATOR_COLOR,
                    1, false, false, true, false);
            mainPanel.setBorder(BorderFactory.createCompoundBorder(specificSideLineBorder,  BorderFactory.createEmptyBorder(2, 2, 3, 2)));
        }

        /**
         * Return the component that has the preview image in it.
         * @return the component that has the preview image in it.
         */
        private Component getPreviewImagePanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setOpaque(false);
            previewImageLabel = new JLabel();
            previewImageLabel.setOpaque(false);
            panel.add(previewImageLabel);
            panel.add(Box.createVerticalGlue());
            return panel;
        }

        /**
         * Return the component that has the index in it.
         * @return the component that has the index in it.
         */
        private Component getIndexPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setOpaque(false);
            indexLabel = new JLabel();
            indexLabel.setOpaque(false);
            panel.add(indexLabel);
            panel.add(Box.createVerticalGlue());
            indexLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
            // Sized to the width of "000" in the application font, so indices up to three digits
            // (1 to 999) keep the column width steady.
            Rectangle2D bounds = applicationLanguageInfo.getFont().getStringBounds("000",
                    new FontRenderContext(null, false, false));
            Dimension minimumSize = new Dimension((int)bounds.getWidth(), 10);
            indexLabel.setMinimumSize(minimumSize);
            return panel;
        }

        /**
         * Return the component that shows the reference name and the values for all the ordered fields.
         * @param languageInfo the current language information for display.
         * @return the component that shows the reference name and the values for all the ordered fields.
         */
        private Component getInfoPanel(LanguageInfo languageInfo) {
            infoTablePanel = new JPanel();
            infoTablePanel.setOpaque(false);
            // Row 0 holds the reference name header and value. Rows 1 to 6 hold up to
            // MAXIMUM_FIELDS_ALLOWED field name and value pairs, with names in column 1 and values
            // in column 2.
            infoTablePanel.setLayout(new TableLayout(11, 3, 0, 5));

            referenceNameLabel = new JLabel();
            referenceNameHeaderLabel = new JLabel(languageInfo.getText("edit-order-reference-name"));

            referenceNameLabel.setOpaque(false);
            referenceNameHeaderLabel.setOpaque(false);

            add(infoTablePanel, referenceNameHeaderLabel, 0, 1);
            add(infoTablePanel, referenceNameLabel, 0, 2);

            // Every label slot is created up front. setFieldValues only changes their text and
            // visibility and never adds components.
            for (int index = 0; index < editOrderFieldValueLabelArray.length; index++) {
                JLabel labelFieldLabel = new JLabel();
                JLabel labelValueLabel = new JLabel();

                editOrderFieldValueLabelArray[index] = labelValueLabel;
                editOrderFieldLabelArray[index] = labelFieldLabel;

                labelFieldLabel.setOpaque(false);
                labelValueLabel.setOpaque(false);

                int tableRowIndex = index+1;
                add(infoTablePanel, labelFieldLabel, tableRowIndex, 1);
                add(infoTablePanel, labelValueLabel, tableRowIndex, 2);
            }
            return infoTablePanel;
        }

        /**
         * Add the given component to the given panel using the given row and column.
         * @param panel the panel to which to add the label.
         * @param component the component to be added.
         * @param row the row for the component.
         * @param column the column for the component.
         */
        private void add(JPanel panel, Component component, int row, int column) {
            panel.add(component, new TableLayout.Constraints(row, column));
        }

    ////////////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * {@inheritDoc}
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            EditOrderEditor.OrderedObject orderedObject = (EditOrderEditor.OrderedObject)value;
            // The displayed index is 1-based: list row 0 shows as "1".
            setFieldValues(orderedObject, index + 1);

            // Selected rows take their colours from the list. The error highlight and tooltip are
            // applied only to unselected rows.
            if (isSelected) {
                mainPanel.setBackground(list.getSelectionBackground());
                referenceNameLabel.setForeground(list.getSelectionForeground());
                referenceNameHeaderLabel.setForeground(list.getSelectionForeground());
                indexLabel.setForeground(list.getSelectionForeground());
                for (JLabel label : editOrderFieldValueLabelArray) {
                    label.setForeground(list.getSelectionForeground());
                }
                for (JLabel label : editOrderFieldLabelArray) {
                    label.setForeground(list.getSelectionForeground());
                }
            } else {
                mainPanel.setBackground(list.getBackground());
                mainPanel.setForeground(list.getForeground());

                // Unselected rows whose object reports an error are painted yellow, and the
                // tooltip shows the error message in the current locale.
                if (orderedObject.hasError()) {
                    mainPanel.setBackground(Color.YELLOW);
                    mainPanel.setToolTipText(orderedObject.getErrorHolder().getMessage(languageInfo.getLocale()));
                } else {
                    // The tooltip is cleared explicitly because the shared panel would otherwise
                    // keep the previous row's error text.
                    mainPanel.setToolTipText("");
                }

                referenceNameLabel.setForeground(list.getForeground());
                referenceNameHeaderLabel.setForeground(list.getForeground());
                indexLabel.setForeground(list.getForeground());
                for (JLabel label : editOrderFieldValueLabelArray) {
                    label.setForeground(list.getForeground());
                }
                for (JLabel label : editOrderFieldLabelArray) {
                    label.setForeground(list.getForeground());
                }
            }
            // Set on every call, so a row that is no longer cut is drawn fully opaque again.
            mainPanel.setGhost(orderedObject.isCut());
            // Hiding and showing field rows changes the preferred height. Revalidating here lets
            // the list UI measure the row at its current size.
            infoTablePanel.invalidate();
            mainPanel.invalidate();
            mainPanel.validate();
            return mainPanel;
        }

        /**
         * Set the field values using the given orderedObject and set the index.
         * @param orderedObject the instance of the OrderedObject that provides the information to display.
         * @param index the index of the item in the list.
         */
        private void setFieldValues(EditOrderEditor.OrderedObject orderedObject, int index) {
            indexLabel.setText(Integer.toString(index));
            previewImageLabel.setIcon(orderedObject.getIcon(languageInfo));
            referenceNameLabel.setText(orderedObject.getReferenceName());
            // Declared outside the loop so the second loop can continue from the first unused
            // slot.
            int editorFieldIndex;
            // An object with more than MAXIMUM_FIELDS_ALLOWED (6) fields would index past the
            // label arrays and throw ArrayIndexOutOfBoundsException.
            for (editorFieldIndex = 0; editorFieldIndex < orderedObject.getEditOrderFields().size(); editorFieldIndex++) {
                EditOrderField editOrderField = orderedObject.getEditOrderFields().get(editorFieldIndex);
                String displayName = languageInfo.getText(editOrderField.getDisplayNameKey());
                editOrderFieldLabelArray[editorFieldIndex].setText(displayName);
                String value = editOrderField.getValue(orderedObject.getEvaluator(), editor.getValueSetIdentifier(),
                        librarian.getChoiceLord());
                editOrderFieldValueLabelArray[editorFieldIndex].setText(value);
                editOrderFieldValueLabelArray[editorFieldIndex].setVisible(true);
                editOrderFieldLabelArray[editorFieldIndex].setVisible(true);

                // Set font as bold for special fields.
                if ("edit-order-property-page-text".equals(editOrderField.getDisplayNameKey())) {
                    editOrderFieldValueLabelArray[editorFieldIndex].setFont(boldFont);
                } else {
                    editOrderFieldValueLabelArray[editorFieldIndex].setFont(regularFont);
                }

                editOrderFieldValueLabelArray[editorFieldIndex].invalidate();
            }
            // Unused slots are emptied and hidden so that they take no room. For example, an
            // object with 2 fields hides slots 2 to 5.
            for (; editorFieldIndex < MAXIMUM_FIELDS_ALLOWED; editorFieldIndex++) {
                editOrderFieldValueLabelArray[editorFieldIndex].setText("");
                editOrderFieldLabelArray[editorFieldIndex].setText("");
                editOrderFieldValueLabelArray[editorFieldIndex].setVisible(false);
                editOrderFieldLabelArray[editorFieldIndex].setVisible(false);
                editOrderFieldLabelArray[editorFieldIndex].invalidate();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void languageInfoChanged(LanguageInfo languageInfo) {
            // The fonts must be set before the first render. regularFont and boldFont stay null
            // until this runs.
            previewImageLabel.setFont(languageInfo.getFont());
            indexLabel.setFont(languageInfo.getFont());
            referenceNameLabel.setFont(languageInfo.getFont());
            referenceNameHeaderLabel.setFont(languageInfo.getFont());
            referenceNameHeaderLabel.setText(languageInfo.getText("edit-order-reference-name"));
            for (int index = 0; index < MAXIMUM_FIELDS_ALLOWED; index++) {
                editOrderFieldLabelArray[index].setFont(languageInfo.getFont());
                editOrderFieldValueLabelArray[index].setFont(languageInfo.getFont());
            }
            regularFont = languageInfo.getFont();
            // The bold font is derived from the current language font, so it follows language
            // changes.
            boldFont = languageInfo.getFont().deriveFont(Font.BOLD);

        }

        /**
         * This panel allows the calling code to set the panel to be a ghost panel so that it's painting method
         * can be adjusted to use alpha blending.
         */
        class GhostPanel extends JPanel {

            //////////////////////////////////////////////////////////////////////////////
            // Private Fields
            //////////////////////////////////////////////////////////////////////////////

            /**
             * Indicates that this panel should paint itself as a ghost image.
             */
            private boolean ghost = false;


        ////////////////////////////////////////////////////////////////////////////////
        // Constructor and Public Methods
        ////////////////////////////////////////////////////////////////////////////////

            /**
             * {@inheritDoc}
             */
            public void paint(Graphics g) {
                // Restoring the previous composite after painting keeps the translucency from
                // leaking into later painting with the same Graphics.
                Graphics2D graphics2D = (Graphics2D)g;
                Composite oldComposite = graphics2D.getComposite();
                if (ghost) {
                    // Cut items are drawn at 40% opacity over whatever is behind them.
                    graphics2D.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER,
                            0.4f)); //set alphacomposites alpha value
                }
                super.paint(g);
                graphics2D.setComposite(oldComposite);
            }

            /**
             * Set the ghost indicator so that the panel will appear to be slightly transparent.
             * @param ghost true to indicate that the panel should paint a ghost image; false
             * to indicate the normal type of image.
             */
            public void setGhost(boolean ghost) {
                this.ghost = ghost;
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Display the find dialog to allow searching of items.
     */
    private void displayFindDialog() {
        if (findDialog == null) {
            // Created once, on first use, and reused afterwards. Its search field list is filled
            // from the editor of the session current at that time.
            findDialog = new FindDialog(dialog);
        }
        findDialog.show();
    }

    /**
     * The class that manages the display and control of the dialog that enables searching for text.
     */
    private class FindDialog
            implements InternationalizationObserver {

        //////////////////////////////////////////////////////////////////////////////
        // Private Fields
        //////////////////////////////////////////////////////////////////////////////

        /**
         * The actual dialog to be displayed to the user.
         */
        private JDialog actualFindDialog;

        /**
         * The find button.
         */
        private InternationalizedButton findButton;

        /**
         * The close dialog button.
         */
        private InternationalizedButton closeButton;

        /**
         * The <b>Find What:</b> label.
         */
        private InternationalizedLabel findWhatLabel;

        /**
         * The field that contains the text to be found.
         */
        private JTextField findWhatField;

        /**
         * The <b>Find Where:</b> label.
         */
        private InternationalizedLabel findWhereLabel;

        /**
         * The list of fields that you can search in, such as Reference Name, Property Page Text, etc.
         */
        private JComboBox findWhereComboBox;

        /**
         * The checkbox that indicates whether to search from the beginning or from the next index.
         */
        private JCheckBox searchFromBeginningCheckBox;


        //////////////////////////////////////////////////////////////////////////////
        // Public Static Final Fields
        //////////////////////////////////////////////////////////////////////////////

        /**
         * The preference id used to allow this find dialog to be uniquely identified from
         * other dialogs in this application.
         */
        public static final String FIND_DIALOG_PREF = "find-dialog-pref";

        /**
         * The preference that specifies what the last thing was that was searched for.
         */
        public static final String LAST_FIND_WHAT_PREF = "last-find-what-pref";

        /**
         * The preference that specifies where the last search was performed.
         */
        public static final String LAST_FIND_WHERE_PREF = "last-find-where-pref";


    ////////////////////////////////////////////////////////////////////////////////
    // Constructor and Public Methods
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * Construct an instance of the find dialog, allowing the parent dialog to be set.
         * @param parent the parent dialog.
         */
        public FindDialog(JDialog parent) {
            // Not modal, so the list stays usable while the find dialog is open, and results are
            // selected in it directly.
            actualFindDialog = new JDialog(parent, false);
            setupUI();
            // Uses the application language captured in show(), so the labels are filled in from
            // the start.
            languageInfoChanged(applicationLanguageInfo);
        }

    ////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * Setup the user interface.
         */
        private void setupUI() {
            JPanel mainPanel = new JPanel(new BorderLayout());
            actualFindDialog.getContentPane().add(mainPanel);
            mainPanel.add(getFindInfoPanel(), BorderLayout.CENTER);
            mainPanel.add(getFindButtonPanel(), BorderLayout.EAST);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            actualFindDialog.setSize(400, 250);
            actualFindDialog.setLocationRelativeTo(actualFindDialog.getParent());
            actualFindDialog.addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e) {
                    closeFindDialog();
                }});

            actualFindDialog.getRootPane().registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    closeFindDialog();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        /**
         * Return the panel for displaying the find information.
         * @return the panel for displaying the find information.
         */
        private Component getFindInfoPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            findWhatLabel = new InternationalizedLabel("find-replace-what", applicationLanguageInfo);
            findWhatField = new JTextField();
            findWhereLabel = new InternationalizedLabel("find-replace-where", applicationLanguageInfo);
            findWhereComboBox = new JComboBox();
            searchFromBeginningCheckBox = new InternationalizedCheckBox("edit-order-search-from-beginning",
                    applicationLanguageInfo);
            // Searching starts from the first row unless the user clears this box.
            searchFromBeginningCheckBox.setSelected(true);
            panel.add(getComponentWithHeaderPanel(findWhatField, findWhatLabel));
            panel.add(Box.createVerticalStrut(10));
            panel.add(getComponentWithHeaderPanel(findWhereComboBox, findWhereLabel));
            panel.add(Box.createVerticalStrut(10));
            panel.add(getCheckBoxPanel(searchFromBeginningCheckBox));
            panel.add(Box.createVerticalGlue());
            // Requires at least one searchable field: setSelectedIndex(0) on an empty JComboBox
            // throws IllegalArgumentException.
            populateFindWhereCombo();

            // Enter in the text field searches. This uses key release, so one press triggers a
            // single search.
            findWhatField.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        performSearch();
                    }
                }
            });

            return panel;
        }

        /**
         * Return the panel that displays the buttons.
         * @return the panel that displays the buttons.
         */
        private Component getFindButtonPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // These buttons use the languageInfo field, which show() has already set because this
            // dialog is only created after the order dialog is visible.
            findButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,
                    "find-replace-find-button", null, null, null, null) {
                public void actionPerformed(ActionEvent e) {
                    performSearch();
                }
            }, languageInfo, 1);

            closeButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,
                    "general-close", null, null, null, null) {
                public void actionPerformed(ActionEvent e) {
                    closeFindDialog();
                }
            }, languageInfo, 1);

            panel.add(closeButton);
            panel.add(Box.createVerticalStrut(5));
            panel.add(findButton);
            panel.add(Box.createVerticalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
            return panel;
        }

        /**
         * Show the dialog.
         */
        public void show() {
            PreferencesAssistant.restoreSettings(actualFindDialog, FIND_DIALOG_PREF, FindDialog.class);
            Preferences prefs = Preferences.userNodeForPackage(FindDialog.class);
            // When nothing was saved yet, the text already in the field is kept.
            String findWhat = prefs.get(LAST_FIND_WHAT_PREF, findWhatField.getText());
            // The fallback reads the combo's current selection, which always exists because
            // populateFindWhereCombo selects index 0.
            String findWhereDisplayNameKey = prefs.get(LAST_FIND_WHERE_PREF, ((FindWhereWrapper) findWhereComboBox.getSelectedItem()).findWhatDisplayNameKey);

            // Each opening starts a fresh search from the first row, whatever was chosen last
            // time.
            searchFromBeginningCheckBox.setSelected(true);

            // Set these values at the end because if we set them before the search from beginning checkbox is
            // re-initialized, then we potentially lose the value we restored from preferences.  JTextField and
            // JCombobox may call back to us.
            findWhatField.setText(findWhat);
            setSelectedFindWhereItem(findWhereDisplayNameKey);

            actualFindDialog.setVisible(true);
        }

        /**
         * Select the item with the given display name key in the find where combo box.
         * @param findWhereDisplayNameKey the String representing the displayed field key of the item
         * to be selected.
         */
        private void setSelectedFindWhereItem(String findWhereDisplayNameKey) {
            // If no item matches the saved key, the current selection is kept. When keys repeat,
            // the last match is the one selected.
            for (int index = 0; index < findWhereComboBox.getItemCount(); index++) {
                FindWhereWrapper itemText = (FindWhereWrapper) findWhereComboBox.getItemAt(index);
                if (itemText.findWhatDisplayNameKey.equals(findWhereDisplayNameKey)) {
                    findWhereComboBox.setSelectedIndex(index);
                }
            }
        }

        /**
         * Populate the combo box with the searchable fields.
         */
        private void populateFindWhereCombo() {
            // Only the fields reported by the editor at creation time are offered. The list is not
            // rebuilt for later sessions.
            for (String findWhereDisplayNameKey : editor.getSearchableFields()) {
                findWhereComboBox.addItem(new FindWhereWrapper(findWhereDisplayNameKey));
            }
            findWhereComboBox.setSelectedIndex(0);
        }

        /**
         * Close the dialog.
         */
        private void closeFindDialog() {
            // Both the close button and Escape come through here. The window settings and the last
            // search are saved before the dialog is hidden.
            PreferencesAssistant.saveSettings(actualFindDialog, FIND_DIALOG_PREF, FindDialog.class);
            Preferences prefs = Preferences.userNodeForPackage(FindDialog.class);
            prefs.put(LAST_FIND_WHAT_PREF, findWhatField.getText());
            prefs.put(LAST_FIND_WHERE_PREF, ((FindWhereWrapper)findWhereComboBox.getSelectedItem()).findWhatDisplayNameKey);
            actualFindDialog.setVisible(false);
        }

        /**
         * Perform the search.
         */
        private void performSearch() {
            String findWhat = findWhatField.getText();
            FindWhereWrapper findWhereWrapper = (FindWhereWrapper)findWhereComboBox.getSelectedItem();
            // The next search starts just after the selected row. With no selection,
            // getSelectedIndex() is -1, so the search starts at 0. For example, with row 4
            // selected, it starts at 5.
            int startingIndex = 0;
            if (!searchFromBeginningCheckBox.isSelected()) {
                startingIndex = list.getSelectedIndex() + 1;
            }
            int matchingIndex = editor.find(findWhat, findWhereWrapper.findWhatDisplayNameKey, librarian.getChoiceLord(),
                    startingIndex);
            // The editor returns -1 when no row at or after the start index matches.
            if (matchingIndex != -1) {
                list.setSelectedIndex(matchingIndex);
                list.ensureIndexIsVisible(matchingIndex);
            } else {
                String message = languageInfo.getText("edit-order-item-not-found", new Object[]{findWhat,
                        findWhereWrapper.getDisplayNameOnly()});
                // The not-found message is owned by the find dialog, so it appears over it rather
                // than over the order dialog.
                GenericMessageDialog.displayMessage(findDialog.actualFindDialog, languageInfo, message, languageInfo.getText(
                        "find_results_title"));
            }
        }

    ////////////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * Handle the change in language.
         * @param languageInfo the current language into which to convert text.
         */
        public void languageInfoChanged(LanguageInfo languageInfo) {
            findButton.languageInfoChanged(languageInfo);
            closeButton.languageInfoChanged(languageInfo);
            findWhatLabel.languageInfoChanged(languageInfo);
            findWhereLabel.languageInfoChanged(languageInfo);
            findWhatField.setFont(languageInfo.getFont());
            findWhereComboBox.setFont(languageInfo.getFont());
            actualFindDialog.setTitle(languageInfo.getText("find-only-title"));
        }
    }

    /**
     * Return the panel that combines the component with the header component.
     * @param component the component that serves as the main component on the panel.
     * @param headerComponent the component that serves as the header for the main component.
     * @return the panel that combines the component with the header component.
     */
    public static JPanel getComponentWithHeaderPanel(JComponent component, JComponent headerComponent) {
        JPanel panel = new JPanel();
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        headerPanel.add(headerComponent);
        headerPanel.add(Box.createHorizontalGlue());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(headerPanel);
        panel.add(component);
        // Limits the height to 20 pixels so that BoxLayout does not stretch the field vertically,
        // while still allowing any width.
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        return panel;
    }

    /**
     * Return the checkbox panel put together.
     * @param checkBox the instance of the checkbox.
     * @return the checkbox panel put together.
     */
    private JComponent getCheckBoxPanel(JCheckBox checkBox) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(checkBox);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }


    //////////////////////////////////////////////////////////////////////////////
    // FindWhereWrapper Class
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Wrapper class used to only display the name of where for finding.
     *
     */
    private class FindWhereWrapper {

        //////////////////////////////////////////////////////////////////////////////
        // Fields
        //////////////////////////////////////////////////////////////////////////////

        /**
         * The key that holds the displayed field name to display.
         */
        String findWhatDisplayNameKey;

        /**
         * The actual display name of the field.
         */
        String displayName;


    ////////////////////////////////////////////////////////////////////////////////
    // Constructor and Public Methods
    ////////////////////////////////////////////////////////////////////////////////

        /**
         * Construct an instance of the wrapper and set display name.
         * @param findWhatDisplayNameKey the key that holds the displayed field name to display.
         */
        public FindWhereWrapper(String findWhatDisplayNameKey) {
            this.findWhatDisplayNameKey = findWhatDisplayNameKey;
            // The display name is translated once, when the item is created, so toString keeps the
            // language of that moment.
            this.displayName = applicationLanguageInfo.getText(findWhatDisplayNameKey);
        }

        /**
         * {@inheritDoc}
         */
        public String toString() {
            return displayName;
        }

        /**
         * Return the display name associated with this item.
         *
         * @return String the display name associated with this item.
         */
        public String getDisplayNameOnly() {
            // Unlike toString, this translates again on each call, so messages use the language in
            // effect now.
            return applicationLanguageInfo.getText(findWhatDisplayNameKey);
        }
    }

    /**
     * Find the given microblock in the list and select it.
     * @param initiallySelectedMicroblock the Microblock to be selected; can be null, in which case
     * the first item in the list is selected instead.
     */
    private void selectInitialItem(Microblock initiallySelectedMicroblock) {
        int index = 0;
        if (initiallySelectedMicroblock != null) {
            // A microblock not found in the list (index -1) falls back to the first row.
            index = editor.getIndexOf(initiallySelectedMicroblock);
            if (index == -1) {
                index = 0;
            }
        }

        // An empty list gets no selection. The size check also guards an index past the end of the
        // list.
        if (model.getSize() > 0 && model.getSize() > index) {
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(index);
        }
    }

    /**
     * Display the popup menu for user access.
     * @param point the point at which the popup menu should be displayed.
     */
    private void displayPopupMenu(Point point) {
        buildPopupMenu();
        // Returns -1 only for an empty list. Otherwise it returns the nearest row, even below the
        // last one.
        int index = list.locationToIndex(point);
        if (index == -1) {
            list.clearSelection();
        } else if (!list.isSelectedIndex(index)) {
            list.setSelectedIndex(index);
        }
        popupMenu.show(list, point.x, point.y);
    }

    /**
     * Build the popup menu.
     */
    private void buildPopupMenu() {
        // Built once; the item labels keep the language that was current on the first right click.
        if (popupMenu != null) {
            return;
        }
        popupMenu = new JPopupMenu();

        popupMenu.add(new AbstractAction(languageInfo.getText("Cut")) {
            public void actionPerformed(ActionEvent e) {
                cut();
            }
        });
        popupMenu.add(new AbstractAction(languageInfo.getText("Paste")) {
            public void actionPerformed(ActionEvent e) {
                paste();
            }
        });
    }
}
