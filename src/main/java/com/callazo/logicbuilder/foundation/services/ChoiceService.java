/*
 * Loads, observes and imports user-editable choice lists. Static helpers name the choice files and
 * load user choices and filters into a ChoiceLord or ChoicesFilterLord. Instances hand out
 * ChoiceEditor and ChoicesFilterEditor objects that call back into
 * notifyChoicesOrChoiceFiltersChanged, which passes the change to every registered ChoiceObserver
 * through the shared ObservableOverlord. The INI import prompts for a file, scans it once per
 * known section, and replaces the matching user choice lists through a ChoiceEditor, reporting
 * failures through the caller's ImportEMSIniFileInteraction.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.ChoiceReaderWriter;
import com.callazo.logicbuilder.foundation.choice.FilterReaderWriter;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor.UserChoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ChoiceService
{
    /**
     * Callback for code that must refresh when a choice list or choice filter is saved; it
     * receives the ChoiceLord that was edited.
     */
    public interface ChoiceObserver
    {
        void choicesOrChoiceFilterChanged(ChoiceLord choiceLord);
    }
    
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    
    private Librarian librarian;

    public ChoiceService(Librarian librarian)
    {
        this.librarian = librarian;
    }

    /**
     * The inEventQueue flag is passed through unchanged to ObservableOverlord, which decides how
     * that observer is called back.
     */
    public void addChoiceObserver(ChoiceObserver observer, boolean inEventQueue)
    {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeChoiceObserver(ChoiceObserver observer)
    {
        observableOverlord.removeObserver(observer);
    }

    /**
     * Package-private so that the editors created by this service, such as
     * ChoicesFilterEditor.save, can announce a saved change. The notification casts each stored
     * observer to ChoiceObserver, so only ChoiceObserver instances should be registered.
     */
    void notifyChoicesOrChoiceFiltersChanged(final ChoiceLord choiceLord)
    {
        observableOverlord.notifyObservers(new ObserverNotification()
        {
            @Override
            public void notify(Object observer) {
                ((ChoiceObserver)observer).choicesOrChoiceFilterChanged(choiceLord);
            }
        });
    }

    public ChoiceEditor createChoiceEditor(ChoiceLord choiceLord)
    {
        return new ChoiceEditor(choiceLord, this);
    }

    /**
     * Builds a fresh array on every call, so a caller may change it without affecting other
     * callers.
     */
    public static UserChoice[] getAlarmAndScheduleCategoryUserChoices()
    {
        UserChoice[] userChoices = {UserChoice.Template, UserChoice.Category,
                UserChoice.BinaryScheduleCategories, UserChoice.MultistateScheduleCategories, UserChoice.ModeledSchedule};

        return userChoices;
    }

    public static UserChoice[] getRnetUserChoices()
    {
        UserChoice[] userChoices = {UserChoice.BinaryRnetTag, UserChoice.AnalogRnetTag, UserChoice.MultistateRnetTag};

        return userChoices;
    }
    
    public ChoicesFilterEditor createChoicesFilterEditor(ChoiceLord choiceLord, ChoicesFilterLord choicesFilterLord, LanguageInfo applicationLanguageInfo)
    {
        return new ChoicesFilterEditor(choiceLord, choicesFilterLord, this, librarian, applicationLanguageInfo);
    }
    
    /**
     * Returns a new list on each call with seven files in a fixed order: five from the XML files
     * directory, then two from the resources directory.
     */
    public static List<File> getChoiceFiles()
    {
        List<File> files = new ArrayList<File>();
        files.add(new File(Foundation.XML_FILES_DIRECTORY, "cjc.xml"));
        files.add(new File(Foundation.XML_FILES_DIRECTORY, "cjcccn.xml"));
        files.add(new File(Foundation.XML_FILES_DIRECTORY, "ashraedatatypes.xml"));
        files.add(new File(Foundation.XML_FILES_DIRECTORY, "ui.xml"));
        files.add(new File(Foundation.XML_FILES_DIRECTORY, "commonui.xml"));
        files.add(new File(Foundation.RESOURCES_DIRECTORY, "choices.xml"));
        files.add(new File(Foundation.RESOURCES_DIRECTORY, "overridden-choices.xml"));
        
        return files;
    }

    /**
     * The saved user file is read when it exists; otherwise the defaults file is read instead, so
     * exactly one of the two is loaded.
     */
    public static void loadUserChoices(ChoiceLord choiceLord)
    {
        if (Foundation.USER_CHOICES.exists()) {
            ChoiceReaderWriter.readChoiceFile(Foundation.USER_CHOICES, choiceLord);
        }
        else {
            ChoiceReaderWriter.readChoiceFile(Foundation.USER_CHOICES_DEFAULTS, choiceLord);
        }
    }

    /**
     * Unlike loadUserChoices, both files are read into the same lord, defaults first and the user
     * file second, so whatever the user file supplies is applied after the defaults.
     */
    public static void loadUserChoiceFilters(ChoicesFilterLord choicesFilterLord)
    {
        FilterReaderWriter.readFilterFile(Foundation.USER_FILTERS_DEFAULTS, choicesFilterLord);
        FilterReaderWriter.readFilterFile(Foundation.USER_FILTERS, choicesFilterLord);
    }
    
    /**
     * Returns false when the prompt gives no file or a missing file, and true once the lists have
     * been processed. The file is read once per section from getChoiceNameTranslations, and
     * choiceLists is filled in that same order, so index i of both lists belongs together in the
     * second loop.
     */
    public boolean importChoicesFromINIFile(ImportEMSIniFileInteraction interaction, ChoiceEditor choiceEditor)
    {
        File iniFile = interaction.promptForINIFile();
        if (iniFile == null || iniFile.exists() == false) {
            interaction.importWasCanceled();
            return false;
        }

        List<ChoiceNameTranslation> choiceNameTranslations = getChoiceNameTranslations();
        
        int totalChoices = 0;
        List<List<EMSIniValue>> choiceLists = new ArrayList<List<EMSIniValue>>();
        for(ChoiceNameTranslation choiceNameTranslation : choiceNameTranslations) {
            List<EMSIniValue> choices = readChoicesFromEMSIni(iniFile, choiceNameTranslation.eikonName, interaction);
            totalChoices += choices.size();
            choiceLists.add(choices);
        }

        // The lists are only cleared and refilled once something has been found to import.
        if (totalChoices == 0) {
            interaction.reportError("Nothing was found to import");
            return false;
        }

        for (int i = 0; i < choiceNameTranslations.size(); i++) {
            importSingleChoiceList(choiceEditor, choiceNameTranslations.get(i), choiceLists.get(i), interaction);
        }

        return true;
    }


    /**
     * Clears the target list's user choices before adding, so the list ends up holding the
     * imported entries rather than a merge. Values that choiceEditor reports as non-user choices
     * are skipped. Each failed add is reported with the message its interaction captured, and the
     * remaining values are still tried.
     */
    private void importSingleChoiceList(ChoiceEditor choiceEditor, ChoiceNameTranslation choiceNameTranslation, List<EMSIniValue> choices, ImportEMSIniFileInteraction interaction)
    {
        choiceEditor.removeAllUserChoices(choiceNameTranslation.webctrlUserChoice);

        for(EMSIniValue emsIniValue : choices) {
            String value = emsIniValue.getValue();
            
            if (! choiceEditor.isNonUserChoice(choiceNameTranslation.webctrlUserChoice, value)) {
                ImportINIAddChoiceInteraction importINIAddChoiceInteraction = new ImportINIAddChoiceInteraction(emsIniValue.getName(), value, interaction);
                if (!choiceEditor.addChoiceInternal(choiceNameTranslation.webctrlUserChoice, interaction.getLanguageInfo(), importINIAddChoiceInteraction, true)) {
                    interaction.reportError("Choice '" + value + "' for " + choiceNameTranslation.webctrlUserChoice.getKey() + " could not be added: " + importINIAddChoiceInteraction.getErrorMessage());
                }
            }
        }
    }

    /**
     * Answers the editor's add-choice prompts without user input, feeding in the INI name and
     * value and keeping the last error for the report.
     */
    private class ImportINIAddChoiceInteraction implements ChoiceEditor.AddChoiceInteraction
    {
        private String name;
        private String value;
        private ImportEMSIniFileInteraction interaction;
        private String errorMessage;

        public ImportINIAddChoiceInteraction(String name, String value, ImportEMSIniFileInteraction interaction)
        {
            this.name = name;
            this.value = value;
            this.interaction = interaction;
        }

        @Override
        public void promptForNewName(ChoiceEditor.ChoicePropertyEditor editor, String valueHeaderText)
        {
            if (editor.getDisplayNameField() != null) {
                editor.getDisplayNameField().setValue(name);
            }
            editor.getKeyValueField().setValue(value);

            if (! editor.editingComplete(true)) {
                editor.editingComplete(false);
            }
        }

        @Override
        public void displayErrorMessage(String message, ChoiceEditor.AddChoiceError addChoiceError)
        {
            errorMessage = name + " is not unique";
        }

        /**
         * Falls back to a fixed placeholder when the editor rejected the add without ever calling
         * displayErrorMessage.
         */
        public String getErrorMessage()
        {
            if (errorMessage == null) {
                return "[unknown internal error]";
            }
            else {
                return errorMessage;
            }
        }
    }

    /**
     * Maps each INI section header, matched as a whole line ignoring case, to the user choice list
     * it replaces. The order here is the order in which sections are read and lists are replaced.
     */
    private List<ChoiceNameTranslation> getChoiceNameTranslations()
    {
        List<ChoiceNameTranslation> choiceNameTranslations = new ArrayList<ChoiceNameTranslation>();
        
        choiceNameTranslations.add(new ChoiceNameTranslation("[Enum-Binary Schedule Categories]", UserChoice.BinaryScheduleCategories));
        choiceNameTranslations.add(new ChoiceNameTranslation("[Enum-Multistate Schedule Categories]", UserChoice.MultistateScheduleCategories));
        choiceNameTranslations.add(new ChoiceNameTranslation("[Enum-Model Schedule]", UserChoice.ModeledSchedule));
        choiceNameTranslations.add(new ChoiceNameTranslation("[Enum-Event Categories]", UserChoice.Category));
        choiceNameTranslations.add(new ChoiceNameTranslation("[Enum-Event Templates]", UserChoice.Template));

        return choiceNameTranslations;
    }

    private class ChoiceNameTranslation
    {
        private String eikonName;
        private UserChoice webctrlUserChoice;

        public ChoiceNameTranslation(String eikonName, UserChoice webctrlUserChoice)
        {
            this.eikonName = eikonName;
            this.webctrlUserChoice = webctrlUserChoice;
        }

        @Override
        public String toString()
        {
            return webctrlUserChoice.toString();
        }
    }

    /**
     * Scans until a line equals choicesToRead ignoring case, then reads value=name pairs until a
     * blank line or end of file, and stops after that first matching section. A line must split
     * into exactly two tokens on '=': 'A=Alpha' gives value 'A' and name 'Alpha', while 'A=B=C'
     * gives three tokens and '=Alpha' one, so both of those are skipped. Any exception is printed
     * and reported, and whatever was already collected is returned.
     */
    private List<EMSIniValue> readChoicesFromEMSIni(File iniFile, String choicesToRead, ImportEMSIniFileInteraction interaction)
    {
        List<EMSIniValue> choices = new ArrayList<EMSIniValue>();
        List<String> keys = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(iniFile))) {
            boolean done = false;
            String line;
            while((line = reader.readLine()) != null && !done) {
                if (choicesToRead.equalsIgnoreCase(line)) {
                    while((line = reader.readLine()) != null) {
                        if (!"".equalsIgnoreCase(line.trim())) {
                            StringTokenizer tokenizer = new StringTokenizer(line, "=");

                            if (tokenizer.countTokens() == 2) {
                                String value = tokenizer.nextToken();
                                String name = tokenizer.nextToken();
                                // An entry is visible only if its value was not seen earlier in
                                // this section; keys records every value, including the values of
                                // dropped duplicates.
                                boolean visible = ! keys.contains(value);
                                EMSIniValue keyValuePair = new EMSIniValue(name, value, visible);

                                // Entries equal in both name and value are kept once, but the same
                                // value with a different name is still added, marked not visible.
                                if (! choices.contains(keyValuePair)) {
                                    choices.add(keyValuePair);
                                }
                                keys.add(value);
                            }
                        }
                        else {
                            break;
                        }
                    }
                    done = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportError("Unexpected error: " + e.getMessage());
        }

        return choices;
    }

    /**
     * Supplied by the caller of importChoicesFromINIFile to choose the file, receive error text,
     * give the language for new choices and learn that the import was cancelled.
     */
    public interface ImportEMSIniFileInteraction
    {
        File promptForINIFile();

        void reportError(String message);

        LanguageInfo getLanguageInfo();

        void importWasCanceled();
    }
    
    /**
     * One value=name pair from an INI section; equals compares name and value but ignores visible.
     */
    public class EMSIniValue {

        private String name;
        private String value;
        private boolean visible;

        public EMSIniValue(String name, String value, boolean visible) {
            this.name = name;
            this.value = value;
            this.visible = visible;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public boolean isVisible() {
            return visible;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (! (obj instanceof EMSIniValue)) {
                return false;
            }

            EMSIniValue other = (EMSIniValue) obj;

            if ((other.name == null && name != null) || ! other.name.equals(name)) {
                return false;
            }

            if ((other.value == null && value != null) || ! other.value.equals(value)) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return value + "=" + name;
        }
    }
}
