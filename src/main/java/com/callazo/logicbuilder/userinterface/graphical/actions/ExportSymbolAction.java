/*
 * Exports the logic block currently in view as a symbol file, and can add the written file to the
 * favorites. actionPerformed builds a SymbolSerializeOutUnknownInteraction whose file chooser
 * carries two checkboxes, then hands it to a SwingWorker: construct() runs the serialization with
 * only SymbolSerializer allowed, and finished() acts on the result. finished() reads the
 * add-to-favorites checkbox from that same interaction object after the chooser has closed. The
 * selected-items checkbox decides whether the selection or the whole logic list is written.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.FavoritesEditor;
import com.callazo.logicbuilder.foundation.services.FavoritesService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FavoriteSymbolDialog;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;
import com.callazo.logicbuilder.userinterface.graphical.interactions.FileDescriptionInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSerializeOutUnknownInteraction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ExportSymbolAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private BlockingParent blockingParent;
	private InternationalizationLord internationalizationLord;
	private FavoritesLord favoritesLord;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ServiceDirector serviceDirector;
    private ControlProgramLord controlProgramLord;
	private StatusDisplay statusDisplay;
	private FileChooserAssistant fileChooserAssistant;
	private Foundation.ApplicationContext applicationContext;
    private FileSerializationService fileSerializationService;
    private FavoriteSymbolDialog  favoriteSymbolDialog;

    public ExportSymbolAction(BlockingParent blockingParent, InternationalizationLord internationalizationLord, FavoritesLord favoritesLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, StatusDisplay statusDisplay, FileChooserAssistant fileChooserAssistant, ControlProgramLord controlProgramLord, Foundation.ApplicationContext applicationContext) {
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "menu-save-as-symbol", "resources/toolbar/empty.gif", "copy-to-mnemonic", null, null);

        this.serviceDirector = serviceDirector;
        this.controlProgramLord = controlProgramLord;
        this.blockingParent = blockingParent;
        this.internationalizationLord = internationalizationLord;
        this.favoritesLord = favoritesLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.statusDisplay = statusDisplay;
		this.fileChooserAssistant = fileChooserAssistant;
		this.applicationContext = applicationContext;


        // Looked up once here and reused on every export; serviceDirector is still kept because
        // addToFavorites looks up FavoritesService on each call.
        fileSerializationService = serviceDirector.getService(FileSerializationService.class);
    }

    //------- Event Handling:

    public void actionPerformed(ActionEvent e) {
        // Both a current logic block and a current control program are required; if either is null
        // the action returns without showing anything.
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null)
            return;

        final ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		if (currentControlProgram == null)
			return;

        // Declared final so the worker's finished() can reach it, because the checkbox choices it
        // holds are only read once serialization is done.
        final SymbolSerializeOutUnknownInteraction interaction = new SymbolSerializeOutUnknownInteraction(blockingParent, internationalizationLord.getCurrentApplicationLanguageInfo(), controlProgramLord, currentControlProgram, logicBlock);
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
                // Offering a single serializer class limits the output format to the symbol
                // format.
                Class [] serializerClasses = new Class [] {SymbolSerializer.class};
					FileAndFormat fileAndFormat = fileSerializationService.serializeOutUnknownFileType(currentControlProgram, serializerClasses, interaction, internationalizationLord, applicationContext.getEndUserName());
					return fileAndFormat;
			}
			public void finished() {
				FileAndFormat fileAndFormat = (FileAndFormat) getValue();
				// A null result skips every follow-up step: no favorite, no recent-file entry and
				// no status message.
				if (fileAndFormat != null) {
                    // Favorites are handled before the file is recorded as most recently used, and
                    // only when the checkbox was ticked in the chooser.
                    if(interaction.addToFavorites()) {
                        addToFavorites(fileAndFormat.file);
                    }
					controlProgramViewInfoLord.addMostRecentlyUsedFile(fileAndFormat.file);
					// The localized text is a MessageFormat pattern whose {0} receives the
					// absolute path, so a pattern "Saved to {0}" with file /tmp/a gives "Saved to
					// /tmp/a".
					String format = internationalizationLord.getCurrentApplicationLanguageInfo().getText("Symbol_successfully_saved_to_0");
					String text = MessageFormat.format(format, fileAndFormat.file.getAbsolutePath());
					statusDisplay.displayStatusTemporarily(text);
				}
			}
		};
		worker.start();
    }

    /**
     * Reuses one FavoriteSymbolDialog, created on first use, but builds a new FavoritesEditor with
     * no observer on each call. The editor is fed the just-written file through the interaction
     * below, and save() runs only after addFromFile has returned, so the favorites are written
     * with the new entry already in them.
     */
    private void addToFavorites(final File outputFile) {
        if(favoriteSymbolDialog == null) {
            favoriteSymbolDialog = new FavoriteSymbolDialog(blockingParent);
        }
        FavoritesService favoritesService = serviceDirector.getService(FavoritesService.class);
        FavoritesEditor favoritesEditor = favoritesService.createEditor(favoritesLord, (FavoritesEditor.FavoritesEditorObserver)null, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord);

        FavoritesEditor.AddFromFileInteraction addFromFileInteraction = new FavoritesEditor.AddFromFileInteraction() {
            public File [] promptForFiles() {
                // Returns the exported file directly instead of prompting, so the user is not
                // asked to pick it a second time.
                return new File[]{outputFile};
            }

            public void informUserFileIsNotAValidSymbol(File file) {
				// This message is fixed English text rather than a localized key.
				JOptionPane.showMessageDialog(blockingParent.getWindow(), "An error occured. '"  + file.getName() + "' was not saved as a valid symbol file", "Invalid file", JOptionPane.ERROR_MESSAGE );
            }

            public void added(FavoritesEditor.WorkingFavoriteSymbol workingFavoriteSymbol) {
                // Called by the editor once the symbol has been added; the shared dialog then
                // shows the new favorite.
                favoriteSymbolDialog.show(workingFavoriteSymbol, internationalizationLord.getCurrentApplicationLanguageInfo());
            }
        };

        favoritesEditor.addFromFile(addFromFileInteraction);
        favoritesEditor.save();
    }

    /**
     * Inner, non-static class so it can use the outer fileChooserAssistant when building its
     * chooser.
     */
    private class SymbolSerializeOutUnknownInteraction extends SwingSerializeOutUnknownInteraction {
        private JCheckBox selectedItemsOnly;
        private JCheckBox addToFavorites;
        private LogicBlock currentLogicBlock;
        public SymbolSerializeOutUnknownInteraction(BlockingParent blockingParent, LanguageInfo languageInfo, ControlProgramLord controlProgramLord, ControlProgram controlProgram, LogicBlock currentLogicBlock) {
            super(blockingParent, languageInfo, true, null,controlProgramLord, controlProgram, false);
            this.currentLogicBlock = currentLogicBlock;
            selectedItemsOnly = new JCheckBox(languageInfo.getText("export-selected-items-only"));
            addToFavorites =  new JCheckBox(languageInfo.getText("export-and-add-to-favorites"));
            // Replaces the inherited chooser with a symbol-type chooser and attaches the two
            // checkboxes as its accessory.
            chooser = new LogicBuilderFileChooser(FileTypeConstants.Symbol  , languageInfo, fileChooserAssistant);
            chooser.setAccessory(getAccessoryPanel());
        }

        private JPanel getAccessoryPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(selectedItemsOnly);
            panel.add(addToFavorites);
            panel.add(Box.createVerticalGlue());
            // The selected-items option can only be ticked when the logic block has a selection,
            // and it starts unticked, so by default the whole logic list is exported.
            selectedItemsOnly.setEnabled(!currentLogicBlock.getSelectionLord().isEmpty());
            selectedItemsOnly.setSelected(false);
            return panel;
        }

        public FileAndFormat promptForOutFile(ControlProgram controlProgram, List<FileFilterEx> filters, File suggestedFile) {
            // A non-null program title becomes the default file name offered in the chooser.
            if (controlProgram.getTitle() != null)
                chooser.setSelectedFile(new File(controlProgram.getTitle()));

            // The file description is read back from the chooser itself and marked as editable by
            // the user.
            chooser.setFileDescriptionInteraction(new FileDescriptionInteraction() {
                public String getDescription(File file) {
                    return chooser.getDescription();
                }

                public boolean isEditable() {
                    return true;
                }
            });
            return super.promptForOutFile(controlProgram, filters, suggestedFile);
        }

        /**
         * Supplies the list to serialize: the selection when the checkbox is ticked, otherwise the
         * block's full logic list.
         */
        protected LogicList getTopLevelLogicListToWriteOut() {
           if(selectedItemsOnly.isSelected()) {
               return currentLogicBlock.getSelectionLord();
            } else {
               return currentLogicBlock.getLogicList();
           }
        }

        public boolean addToFavorites() {
            return addToFavorites.isSelected();
        }
    }
}
