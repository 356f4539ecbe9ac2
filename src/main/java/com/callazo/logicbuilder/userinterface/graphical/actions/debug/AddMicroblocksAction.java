package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.AddManyService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This action adds 1 or more microblocks to the control program with all the inputs connected so they can be validated
 */
public class AddMicroblocksAction extends InternationalizedAbstractAction{
    private JFrame parent;
    private Librarian librarian;
    private LanguageInfo languageInfo;
    private EditorInteraction interaction;
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    
    public static final String INSTRUCTIONS = "This will add 1 or more microblocks you specify and ensure that all their inputs are connected\n" +
                                              "so that a control program can be compiled using the specified microblocks.\n" +
                                              "Enter in a comma-delimited or newline-delimited list of microblock definition names.\n" +
                                              "You can also enter full paths to microblocks or multiple lines of sentences if each\n" +
                                              "line begins with a microblock definition followed by a space. This is meant to use error\n" +
                                              "messages and lists of microblocks for input. It will safely ignore things it doesn't\n" +
                                              "understand (opposed to throwing exceptions).\n" +
                                              "\n" +
                                              "Examples on single line:\n" +
                                              "\"m$baix1, m$rsf, m$ccnalm\"\n" +
                                              "\"C:\\development\\definitions\\m$baix1.xml, C:\\development\\definitions\\m$rsf.xml\"\n" +
                                              "\n" +
                                              "Examples on multiple lines:\n" +
                                              "\"m$baix1 has failed validation\n" +
                                              "C:\\development\\definitions\\m$rsf.xml has also failed validation\"\n" +
                                              "\n";

    /**
     * Constructor
     * @param parent parent frame
     * @param librarian used to lookup microblocks
     * @param languageInfo for internationalization
     * @param interaction editor interaction for the displayed field editor info
     * @param serviceDirector provides the add many service
     * @param controlProgramViewInfoLord provides the current control program
     */
    public AddMicroblocksAction(JFrame parent, Librarian librarian, LanguageInfo languageInfo, EditorInteraction interaction, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord) {
        super(languageInfo,"add-microblocks");
        this.parent = parent;
        this.librarian = librarian;
        this.languageInfo = languageInfo;
        this.interaction = interaction;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    /**
     * Adds microblocks
     * @param e event object
     */
    public void actionPerformed(ActionEvent e) {
        ControlProgram currentControlProgram = this.controlProgramViewInfoLord.getCurrentControlProgram();
        // If no control program is open, the action returns before any prompt is shown.
        if(currentControlProgram == null){
            // must have a control program open that we are supposed to affect
            return;
        }
        PromptPanel promptPanel = new PromptPanel();
        int result = JOptionPane.showOptionDialog(this.parent, promptPanel.mainPanel, "Add Microblocks", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

        // If they canceled out, then do nothing
        if(result != JOptionPane.OK_OPTION){
            return;
        }

        // Extract the microblock definition names from the text
        List<MicroblockDefinition> definitions = parseDefinitions(promptPanel.textArea.getText(), this.librarian);

        // Actually add the microblocks
        addDefinitions(definitions, currentControlProgram, promptPanel.makeReferenceNamesUniqueCheckBox.isSelected());
    }

    /**
     * Simple method which takes a text string that is parseable via our line-breaks and commas and returns the matching
     * microblock definitions
     * @param text text containing the definition names
     * @param librarian the definition librarian
     * @return the concrete class will not be known
     */
    public static List<MicroblockDefinition> parseDefinitions(String text, Librarian librarian) {

        List<MicroblockDefinition> definitions = new ArrayList<MicroblockDefinition>();

        // Commas, newlines and carriage returns all split tokens, and empty tokens are never
        // returned, so blank lines and doubled commas add nothing. Spaces do not split, which lets
        // a whole sentence stay one token.
        StringTokenizer tokenizer = new StringTokenizer(text, ",\n\r", false);
        while(tokenizer.hasMoreTokens()){
            String token = tokenizer.nextToken();
            // Trimming comes before cleanup so that an endsWith(".xml") check is not defeated by
            // trailing spaces, for example "m$rsf.xml " becomes "m$rsf".
            token = token.trim(); // get rid of any leading or trailing spaces

            // Straighten out names so that full paths will be good
            token = cleanupToken(token);

            // attempt to get exact definition based on token
            Definition definition = librarian.getDefinition(token);

            // if we didn't get it, try to break token into words and then look for a defintion based on first word
            if(definition == null){
                // For a token without a space this yields null and that null is passed to the
                // librarian as the lookup name. For "m$baix1 has failed validation" it yields
                // "m$baix1".
                token = getFirstWord(token);
                definition = librarian.getDefinition(token);
            }

            // If we found a microblock, then add them
            if(definition != null && definition instanceof MicroblockDefinition){
                definitions.add((MicroblockDefinition)definition);
            }
        }

        return definitions;
    }

    /**
     * This method cleans up definition names causing full paths to be replaced with just a reference name and also
     * dropping any trailing .xml extension
     * @param token the token to clean up
     * @return the cleaned up token
     */
    private static String cleanupToken(String token) {
        // Allow full paths to .xml files to work for definition names
        int indexOfSlash = token.lastIndexOf('\\');
        // Backslash paths are handled first and forward slash paths second, so a mixed path keeps
        // only the text after the last separator of either kind.
        if(indexOfSlash != -1){
            token = token.substring(indexOfSlash+1);
        }
        // For example "C:\dev\definitions\m$rsf.xml" becomes "m$rsf.xml" here, before the suffix
        // is removed.
        indexOfSlash = token.lastIndexOf('/');
        if(indexOfSlash != -1){
            token = token.substring(indexOfSlash+1);
        }

        // get rid of .xml suffix if present in case they copied filename for some reason
        if(token.endsWith(".xml")){
            token = token.substring(0, token.length() - ".xml".length());
        }

        return token;
    }

    /**
     * Attempts to get the first word in a token after breaking the token up on spaces
     * @param token the token
     * @return the first word, or null if the token contains no space
     */
    private static String getFirstWord(String token) {
        // Only a space counts as a word break, so a tab inside the token leaves it as a single
        // word.
        int indexOfSpace = token.indexOf(' ');
        if(indexOfSpace == -1){
            return null;
        }
        token = token.substring(0, indexOfSpace);

        // Allow full paths to .xml files to work for definition names
        return cleanupToken(token);
    }

    /**
     * Adds the microblocks
     * @param selectedDefinitions definitions to add
     * @param currentControlProgram control program to add them too
     * @param makeReferenceNamesUnique true if reference names should be made unique upon adding
     */
    private void addDefinitions(final List<MicroblockDefinition> selectedDefinitions, ControlProgram currentControlProgram, boolean makeReferenceNamesUnique) {
        // This is looked up on each add rather than kept, so the service in use is always the one
        // the director currently provides.
        AddManyService addManyService = this.serviceDirector.getService(AddManyService.class);
        // The current program is passed twice and design time is enabled, so the added blocks'
        // fields are edited against this program and its property validation.
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(interaction, currentControlProgram, currentControlProgram, new BasicDesignTimeEnabled(true), this.controlProgramViewInfoLord.getControlProgramPropertyValidation(currentControlProgram));
        addManyService.addMicroblocks(new AddManyService.AddManyInteraction() {
            // The full list offered by the service is ignored and replaced with the parsed
            // selection. An empty selection is handed over as is.
            public List<MicroblockDefinition> getDefinitions(List<MicroblockDefinition> allDefinitions) {
                return selectedDefinitions;
            }

            // This action needs no per-block follow-up, so added blocks are not tracked here.
            public void microblockAdded(Microblock microblock) {
                // Ignoring event
            }
        }, new Point(0,0), 800, currentControlProgram.getUndoLord(), currentControlProgram.getLogicBlock(), displayedFieldEditorInfo, currentControlProgram.getValueSetLord().getDefaultValueSetIdentifier(), currentControlProgram.getResourceDirector(), makeReferenceNamesUnique, currentControlProgram.getGraphicInfo(), currentControlProgram, currentControlProgram);
    }

    /**
     * Represents the panel that is used to prompt for the microblocks to add
     */
    private class PromptPanel {
        private JPanel mainPanel;
        private JTextArea textArea;
        private MultilineLabel instructionsLabel;
        private JCheckBox makeReferenceNamesUniqueCheckBox;

        public PromptPanel() {
            setupUI();
        }

        private void setupUI() {
            this.mainPanel = new JPanel(new BorderLayout());
            // Four rows high with zero columns, so the width comes from the layout rather than the
            // text area. With wrapping on and horizontal scrolling off, long pasted lines wrap
            // instead of widening the dialog.
            this.textArea = new JTextArea(4,0);
            this.instructionsLabel = new MultilineLabel(INSTRUCTIONS);
            this.makeReferenceNamesUniqueCheckBox = new JCheckBox("Make reference names unique.");
            this.textArea.setLineWrap(true);
            this.textArea.setWrapStyleWord(true);
            JScrollPane scrollPane = new JScrollPane(this.textArea);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            this.mainPanel.add(this.instructionsLabel, BorderLayout.NORTH);
            this.mainPanel.add(scrollPane, BorderLayout.CENTER);
            this.mainPanel.add(this.makeReferenceNamesUniqueCheckBox, BorderLayout.SOUTH);
            this.instructionsLabel.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
            this.makeReferenceNamesUniqueCheckBox.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        }
    }
}
