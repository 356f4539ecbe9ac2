/*
 * Presents a modal Swing dialog that lists a FavoritesEditor's working favorite symbols and lets
 * the user add symbol files, remove, reorder, edit properties, open a favorite into the canvas, or
 * view help. Widgets are built once, on the first show call; each show then binds the given
 * editor, refills the list from it and blocks until the dialog is hidden. Button actions pass the
 * list's selected indices or values to the editor, and the observer callback
 * notifyFavoritesChanged rebuilds the list and reselects the items it is given. Closing always
 * stores window settings, saves the editor only on OK, and empties the list model.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingGlassPane;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.FavoritesEditor;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.swing.ReorderableListModel;
import com.callazo.logicbuilder.userinterface.common.swing.SwingFileFilter;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSpecificFileSerializeInUnknownInteraction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

/**
 * Dialog for organizing favorites: add, remove, edit, move up, move down and open.
 */
public class OrganizeFavoritesDialog implements InternationalizationObserver, BlockingParent, FavoritesEditor.FavoritesEditorObserver {
    /**
     * Key used both to store and restore the dialog's window settings and as the page prefix
     * passed to the help viewer in displayHelp.
     */
    private static final String PRERENCES_ID = "organize-favorites";

    /**
     * Current language, replaced by languageInfoChanged and read by the renderer, the file
     * chooser, the prompts and the edit dialog.
     */
    private LanguageInfo languageInfo;
    private InternationalizationLord internationalizationLord;

    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    private FileChooserAssistant fileChooserAssistant;
    private LogicBlockCanvas logicBlockCanvas;
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    private ImportChoicesInteraction importChoicesInteraction;
    /**
     * Parent given to the constructor; its window owns the dialog and is also handed to the help
     * viewer.
     */
    private BlockingParent blockingParentOfDialog;
    private JDialog dialog;
    private JList list;
    /**
     * Doubles as the "UI built" flag: it stays null until getListPanel runs inside setupUI, and
     * both setupUI and languageInfoChanged test it.
     */
    private ReorderableListModel model;
    private JButton cancelButton;
    private JButton okButton;
    private InternationalizedBuilderButton addButton;
    private InternationalizedBuilderButton removeButton;
    private InternationalizedBuilderButton moveDownButton;
    private InternationalizedBuilderButton moveUpButton;

    private InternationalizedBuilderButton openButton;

    /**
     * Created on the first edit and reused for later edits.
     */
    private FavoriteSymbolDialog favoriteSymbolDialog;

    private BlockingGlassPane blockingGlassPane;

    /**
     * Created and configured on the first add, then reused, so its filters and current directory
     * carry over between adds.
     */
    private JFileChooser chooser;
    private FavoriteTemplateRenderer renderer;

    /**
     * Set by each show call; every list operation goes through it, so it is null until show has
     * run.
     */
    private FavoritesEditor favoritesEditor;

    public OrganizeFavoritesDialog(BlockingParent parent,
                                   InternationalizationLord internationalizationLord,
                                   ControlProgramViewInfoLord controlProgramViewInfoLord,
                                   FileChooserAssistant fileChooserAssistant,
                                   LogicBlockCanvas logicBlockCanvas,
                                   FrameParentHTMLViewer mainFrameParentHTMLViewer,
                                   ImportChoicesInteraction importChoicesInteraction) {
        this.importChoicesInteraction = importChoicesInteraction;

        this.blockingParentOfDialog = parent;
        this.internationalizationLord = internationalizationLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.fileChooserAssistant = fileChooserAssistant;
        this.logicBlockCanvas = logicBlockCanvas;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;

        this.languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();


        // Application modality makes setVisible(true) in show block until close hides the dialog.
        dialog = new JDialog(parent.getWindow(), Dialog.ModalityType.APPLICATION_MODAL);
    }

    /**
     * Order matters: the editor must be bound before populateList reads it, and setupUI must run
     * first because it creates the model. Because the dialog is modal, this call returns only
     * after close.
     */
    public void show(FavoritesEditor favoritesEditor) {

        this.favoritesEditor = favoritesEditor;

        setupUI();

        populateList();
        dialog.setVisible(true);
    }

    private void setupUI() {
        // Runs once; later show calls reuse the existing widgets and only refill the list.
        if (model != null) {
            return;
        }

        // Installed so block can cover the dialog while it is acting as a blocking parent.
        blockingGlassPane = new BlockingGlassPane(true);
        dialog.setGlassPane(blockingGlassPane);

        final JPanel panel = new JPanel(new BorderLayout());
        // getListPanel creates the model, list and renderer, and getBottomPanel creates okButton;
        // both must exist before setDefaultButton and languageInfoChanged below.
        panel.add(getListPanel(), BorderLayout.CENTER);
        panel.add(getBottomPanel(), BorderLayout.SOUTH);
        panel.add(getSidePanel(), BorderLayout.EAST);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(panel);

        dialog.setSize(400, 600);
        dialog.setLocationRelativeTo(dialog.getParent());
        // Pressing Enter triggers OK, which saves the editor.
        dialog.getRootPane().setDefaultButton(okButton);

        // Escape behaves like Cancel: window settings are stored, but favorites are not saved.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Called after setSize and setLocationRelativeTo so that any stored settings it applies
        // take precedence over those defaults.
        PreferencesAssistant.restoreSettings(dialog, PRERENCES_ID, getClass());
        // Now that the model is non-null, this pass applies titles, button texts and fonts.
        languageInfoChanged(languageInfo);
    }


    private JPanel getBottomPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // OK closes with save, Cancel closes without; both go through close so settings and model
        // are handled alike.
        okButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });
        cancelButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // Glue on both sides centers the OK and Cancel pair horizontally.
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private JPanel getSidePanel() {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        addButton = new InternationalizedBuilderButton(new AddAction(languageInfo), languageInfo, 2);

        removeButton = new InternationalizedBuilderButton(new RemoveAction(languageInfo), languageInfo, 2);
        moveDownButton = new InternationalizedBuilderButton(new MoveDownAction(languageInfo), languageInfo, 2);
        moveUpButton = new InternationalizedBuilderButton(new MoveUpAction(languageInfo), languageInfo, 2);
        final InternationalizedBuilderButton editButton = new InternationalizedBuilderButton(new EditAction(languageInfo), languageInfo, 2);
        final InternationalizedBuilderButton helpButton = new InternationalizedBuilderButton(new HelpAction(languageInfo), languageInfo, 2);
        openButton = new InternationalizedBuilderButton(new OpenSymbolAction(languageInfo), languageInfo, 2);
        panel.add(addButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(15));
        panel.add(editButton);
        panel.add(Box.createVerticalStrut(15));
        panel.add(moveUpButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(moveDownButton);
        panel.add(Box.createVerticalStrut(15));
        panel.add(openButton);
        panel.add(Box.createVerticalStrut(15));
        panel.add(helpButton);
        panel.add(Box.createVerticalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        return panel;
    }

    private void displayHelp() {
        // Shows the help page under the preference key, passing the parent's window rather than
        // this dialog's.
        mainFrameParentHTMLViewer.getHtmlViewer().displayPageUnderPrefixAddress(PRERENCES_ID, blockingParentOfDialog.getWindow());
    }

    private Component getListPanel() {
        // Creating the model here is what marks the UI as built for setupUI and
        // languageInfoChanged.
        model = new ReorderableListModel(new ReorderableList());
        list = new JList(model);

        JScrollPane scrollPane = new JScrollPane(list);
        renderer = new FavoriteTemplateRenderer();
        list.setCellRenderer(renderer);
        // A double-click edits the item under the pointer, which may differ from the current
        // selection.
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editSelectedAt(e.getPoint());
                }
            }
        });
        return scrollPane;
    }

    /**
     * Runs once from setupUI and again on each language change; before the UI exists it only
     * records the language.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;

        if (model == null) {
            // The UI has not been built yet; setupUI calls this method again once it has.
            return;
        }

        list.setFont(languageInfo.getFont());
        dialog.setTitle(languageInfo.getText("orgranize-favorites-title"));
        okButton.setFont(languageInfo.getFont());
        okButton.setText(languageInfo.getText("okButtonText"));
        cancelButton.setFont(languageInfo.getFont());
        cancelButton.setText(languageInfo.getText("cancelButtonText"));

        addButton.languageInfoChanged(languageInfo);
        removeButton.languageInfoChanged(languageInfo);
        moveDownButton.languageInfoChanged(languageInfo);
        moveUpButton.languageInfoChanged(languageInfo);
        openButton.languageInfoChanged(languageInfo);

        // The renderer reuses one label for every cell, so updating its font restyles the whole
        // list.
        renderer.label.setFont(languageInfo.getFont());
    }


    /**
     * The flag decides only whether the favorites are saved; window settings are stored in both
     * cases. Clearing the model drops the entries, and the next show refills them.
     */
    private void close(boolean saveSettings) {

        PreferencesAssistant.saveSettings(dialog, PRERENCES_ID, getClass());

        if (saveSettings) {
            favoritesEditor.save();
        }

        model.clear();
        dialog.setVisible(false);
    }

    /**
     * Rebuilds the whole list from the editor rather than patching it, then restores the selection
     * the editor asked for.
     */
    public void notifyFavoritesChanged(List<FavoritesEditor.WorkingFavoriteSymbol> favoritesToSelect) {
        populateList();

        selectItems(favoritesToSelect);
    }

    /**
     * Copies entries in editor order, so list index i is editor index i; remove, moveUp and
     * moveDown rely on this when they pass selected indices.
     */
    private void populateList() {
        model.clear();
        for (int i = 0; i < favoritesEditor.getSize(); i++) {
            FavoritesEditor.WorkingFavoriteSymbol wfs = favoritesEditor.getWorkingFavoriteSymbol(i);
            model.add(wfs);
        }
    }

    private void add() {
        // The editor drives the flow and calls back into the interaction below for files and error
        // reports.
        favoritesEditor.addFromFile(new SwingAddInteraction());
    }

    /**
     * Swing side of adding from files: picks files, reports invalid ones and is told of each
     * addition.
     */
    private class SwingAddInteraction implements FavoritesEditor.AddFromFileInteraction {

        public File[] promptForFiles() {
            // First use sets up symbol-only filters from the editor's serializer, drops the
            // accept-all filter, and allows several files but no directories.
            if (chooser == null) {
                chooser = new LogicBuilderFileChooser(FileTypeConstants.Symbol, languageInfo, fileChooserAssistant);
                SymbolSerializer serializer = favoritesEditor.getSymbolSerializer();
                SwingFileFilter.addFileFilters(chooser, languageInfo, serializer.getOpenFileFilters(), serializer.getClass());
                chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
                chooser.setMultiSelectionEnabled(true);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            }
            // Returns null when the user cancels or closes the chooser rather than approving.
            if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File[] openFiles = chooser.getSelectedFiles();
            return openFiles;
        }

        /**
         * This message and title are fixed English strings, not looked up in languageInfo.
         */
        public void informUserFileIsNotAValidSymbol(File file) {
            JOptionPane.showMessageDialog(dialog, "'" + file.getName() + "' is not a valid symbol file", "Invalid file", JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Nothing to do here; the list changes only through populateList, reached from show and
         * notifyFavoritesChanged.
         */
        public void added(FavoritesEditor.WorkingFavoriteSymbol newFavorite) {
        }
    }

    private void remove() {
        // Indices are valid editor indices because the list mirrors the editor's order.
        final int[] oldSelectedIndices = list.getSelectedIndices();
        favoritesEditor.remove(oldSelectedIndices, new FavoritesEditor.RemoveInteraction() {
            public FavoritesEditor.DeleteFileAnswer promptUserIfWeShouldDeleteTheFile(File file) {
                int answer = JOptionPane.showConfirmDialog(dialog, languageInfo.getText("Remove_file_0_for_favorite", new Object[]{file.getName()}), languageInfo.getText("Remove_favorites_title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Maps the three-way prompt: Cancel gives Cancel, Yes gives Delete, and No or
                // closing the prompt (CLOSED_OPTION) falls through to DoNotDelete.
                if (answer == JOptionPane.CANCEL_OPTION) {
                    return FavoritesEditor.DeleteFileAnswer.Cancel;
                }
                if (answer == JOptionPane.YES_OPTION) {
                    return FavoritesEditor.DeleteFileAnswer.Delete;
                }
                return FavoritesEditor.DeleteFileAnswer.DoNotDelete;
            }
        });
    }

    private void moveUp() {
        // Reordering is done by the editor; this dialog only passes the current selection.
        favoritesEditor.moveUp(list.getSelectedIndices());
    }

    private void moveDown() {
        favoritesEditor.moveDown(list.getSelectedIndices());
    }

    /**
     * Used after a rebuild, when populateList has cleared the selection along with the model.
     */
    private void selectItems(List<FavoritesEditor.WorkingFavoriteSymbol> items) {
        list.clearSelection();
        // Adjusting mode groups the single-row additions so selection listeners can treat them as
        // one change.
        list.setValueIsAdjusting(true);
        for (FavoritesEditor.WorkingFavoriteSymbol favoriteSymbol : items) {
            // Items are located by model.indexOf, so they must be entries the editor placed in the
            // model.
            final int index = model.indexOf(favoriteSymbol);
            list.getSelectionModel().addSelectionInterval(index, index);
        }
        list.setValueIsAdjusting(false);
    }

    private void editSelected() {
        // getSelectedValue gives the first selected entry, or null when nothing is selected, and
        // is passed on as is.
        FavoritesEditor.WorkingFavoriteSymbol selected = (FavoritesEditor.WorkingFavoriteSymbol) list.getSelectedValue();
        editFavoriteSymbol(selected);
    }

    private void editSelectedAt(Point point) {
        // locationToIndex returns the nearest cell, so a double-click below the last row edits the
        // last item; -1 arises when there is no cell, as in an empty list.
        int i = list.locationToIndex(point);
        if (i == -1) {
            return;
        }

        FavoritesEditor.WorkingFavoriteSymbol selected = (FavoritesEditor.WorkingFavoriteSymbol) model.getElementAt(i);
        editFavoriteSymbol(selected);
    }

    private void editFavoriteSymbol(FavoritesEditor.WorkingFavoriteSymbol selected) {
        if (favoriteSymbolDialog == null) {
            favoriteSymbolDialog = new FavoriteSymbolDialog(this);
        }

        // Repaints only when the edit dialog returns true, since the renderer shows the name and
        // description it may change.
        if (!favoriteSymbolDialog.show(selected, languageInfo)) {
            return;
        }
        list.repaint();
    }

    public Window getWindow() {
        return dialog;
    }

    public Image getIconImage() {
        // No icon image is supplied for this blocking parent.
        return null;
    }

    public void block(boolean b) {
        // Relies on setupUI having installed the glass pane.
        blockingGlassPane.block(b);
    }

    /**
     * Reuses one panel and label for every cell, so each call must reset text, colors and tooltip.
     */
    private class FavoriteTemplateRenderer implements ListCellRenderer {
        private JPanel panel;
        private JLabel label;

        public FavoriteTemplateRenderer() {
            panel = new JPanel();
            label = new JLabel();
            label.setFont(languageInfo.getFont());

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

            panel.add(label);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            FavoritesEditor.WorkingFavoriteSymbol favorite = (FavoritesEditor.WorkingFavoriteSymbol) value;

            // Example: name "Timer" with description "delay" renders as "Timer - delay"; an empty
            // description renders just "Timer".
            String text = favorite.getName();

            if(!favorite.getDescription().equals("")){
                text = text + " - " + favorite.getDescription();
            }

            label.setText(text);
            // Colors follow the list's own selection and normal colors so the custom panel matches
            // standard rendering.
            if (isSelected) {
                panel.setBackground(list.getSelectionBackground());
                label.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            }else{
                panel.setBackground(list.getBackground());
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }

            // Missing favorite files are shown in red with their path in the tooltip.
            if(!favorite.isPresent()){
                String tooltip = languageInfo.getText("missing-favorite-file-tooltip");
                // Fills the localized tooltip's placeholder with the missing file's absolute path;
                // the red foreground set next also overrides the selection color.
                String replace = MessageFormat.format(tooltip, new Object[]{favorite.getFile().getAbsolutePath()});
                panel.setToolTipText(replace);
                label.setForeground(Color.red);
            }else{
                // The panel is shared, so a tooltip left from a missing favorite must be cleared
                // for present ones.
                panel.setToolTipText(null);
            }

            panel.revalidate();
            return panel;
        }
    }

    private void openSymbol() {
        // With several rows selected only the first is opened; nothing happens when none is
        // selected.
        final FavoritesEditor.WorkingFavoriteSymbol favoriteSymbol = (FavoritesEditor.WorkingFavoriteSymbol) list.getSelectedValue();
        if (favoriteSymbol == null) {
            return;
        }

            // construct builds the interaction and returns the editor's openSymbol result;
            // finished reads it back through getValue and makes it the current program only when
            // it is non-null.
            SwingWorker worker = new SwingWorker() {
                public Object construct() {
                    // This dialog is passed as the first argument, so it serves as the blocking
                    // parent; the two null arguments are passed as they stand.
                    SwingSpecificFileSerializeInUnknownInteraction thirdPartySerializationInteraction =
                            new SwingSpecificFileSerializeInUnknownInteraction(
                                    OrganizeFavoritesDialog.this,
                                    null,
                                    favoriteSymbol.getFile(),
                                    languageInfo,
                                    logicBlockCanvas,
                                    null,
                                    importChoicesInteraction,
                                    fileChooserAssistant,
                                    favoritesEditor.getControlProgramLord());

                    return favoritesEditor.openSymbol(favoriteSymbol, thirdPartySerializationInteraction);
                }

                public void finished() {
                    ControlProgram controlProgram = (ControlProgram) getValue();
                    if (controlProgram != null) {
                        controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
                    }
                }
            };
            worker.start();

    }

    /**
     * Each action class below binds an icon and text keys for its button and forwards the press to
     * one private method of the dialog.
     */
    private class AddAction extends InternationalizedAbstractAction {
        public AddAction(LanguageInfo languageInfo) {
            super(languageInfo, null, "add.png", null, "Add_new_favorite", null);
        }

        public void actionPerformed(ActionEvent e) {
            add();
        }
    }

    private class RemoveAction extends InternationalizedAbstractAction {
        public RemoveAction(LanguageInfo languageInfo) {
            super(languageInfo, null, "remove.png", null, "Remove_favorite", null);
        }

        public void actionPerformed(ActionEvent e) {
            remove();
        }
    }

    private class MoveDownAction extends InternationalizedAbstractAction {
        public MoveDownAction(LanguageInfo languageInfo) {
            super(languageInfo, null, "move-down.png", null, "Move_down", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveDown();
        }
    }

    private class MoveUpAction extends InternationalizedAbstractAction {
        public MoveUpAction(LanguageInfo languageInfo) {
            super(languageInfo, null, "move-up.png", null, "Move_up", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveUp();
        }
    }

    private class EditAction extends InternationalizedAbstractAction {
        public EditAction(LanguageInfo languageInfo) {
            super(languageInfo, null, "edit.png", null, "Edits_favorites_properties", null);
        }

        public void actionPerformed(ActionEvent e) {
            editSelected();
        }
    }

    private class HelpAction extends InternationalizedAbstractAction {
        public HelpAction(LanguageInfo languageInfo) {
            // Unlike the other actions, help takes its icon from the toolbar resources and also
            // has a mnemonic key.
            super(languageInfo, null, "resources/toolbar/help.gif", "help-mnemonic", "logicbuilder-help-tooltip", null);
        }

        public void actionPerformed(ActionEvent e) {
            displayHelp();
        }
    }

    private class OpenSymbolAction extends InternationalizedAbstractAction {
        public OpenSymbolAction(LanguageInfo languageInfo) {
            // Forwards to openSymbol, which loads the selected favorite and makes the result the
            // current control program.
            super(languageInfo, null, "resources/toolbar/open.gif", null, "Open_the_favorite_for_editing", null);
        }

        public void actionPerformed(ActionEvent e) {
            openSymbol();
        }
    }
}
