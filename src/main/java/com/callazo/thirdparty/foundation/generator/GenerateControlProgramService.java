/*
 * Runs batch generation of control programs for the groups the user picks. The public entry point
 * builds a properties editor and hands it to the UI through promptUserForInformation; when that
 * editor is saved it calls the package-level generateControlPrograms with the selected groups.
 * That method runs one ControlProgramGenerator over the groups in order, reports a progress
 * percentage before each one, stops before the next group once cancellation is seen, and passes
 * per-group error lists to reportComplete. Each group gets its own MyInteraction, so errors never
 * carry over between groups.
 */
package com.callazo.thirdparty.foundation.generator;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroup;
import com.callazo.thirdparty.foundation.EditorDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GenerateControlProgramService {

    public static void generateControlPrograms(EditorDocument editorDocument, Foundation foundation, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo applicationLanguageInfo, Interaction interaction) {
        GenerateControlProgramsPropertiesEditor editor = new GenerateControlProgramsPropertiesEditor(true, editorDocument, foundation, languageLocaleCorrelator, applicationLanguageInfo, interaction);
        interaction.promptUserForInformation(editor);
    }



    /**
     * Runs synchronously on the calling thread and always ends with reportComplete, whether it
     * finishes or is cancelled.
     */
    static void generateControlPrograms(List<GroupInfoHolder> groupsToGenerate, EditorDocument editorDocument, Foundation foundation, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo applicationLanguageInfo, Interaction userInteraction) {

        List<ErrorInfo> errors = new ArrayList<>();
        // Float counters make the division below fractional instead of truncating to zero.
        float totalNumberOfControlProgramsToGenerate = groupsToGenerate.size();
        float counter = 0;
        float currentProgress = 0;
        userInteraction.reportStartingGeneration((int) totalNumberOfControlProgramsToGenerate);

        ControlProgramGenerator generator = new ControlProgramGenerator(foundation);

        for (GroupInfoHolder groupInfoHolder : groupsToGenerate) {
            // Cancellation is checked only between groups, so a group already being generated
            // always finishes.
            if (userInteraction.hasCanceled())
                break;

            // The percentage counts groups already finished, for example the third of four groups
            // gives 2 / 4 * 100 = 50, and the first group always reports 0.
            currentProgress = (counter / totalNumberOfControlProgramsToGenerate) * 100f;

            MyInteraction generationInteraction = new MyInteraction(languageLocaleCorrelator, applicationLanguageInfo);
            userInteraction.reportAboutToGenerate(groupInfoHolder, currentProgress);

            try {
                generator.generateControlProgram(groupInfoHolder.getDestinationFile(), groupInfoHolder.getGroup(), generationInteraction);
            } catch (Throwable e) {
                e.printStackTrace();
                generationInteraction.reportError("Internal error: " + e.getMessage());
            }

            // Groups that produced no messages get no ErrorInfo entry, so an empty list means
            // every attempted group succeeded.
            if (!generationInteraction.errors.isEmpty())
            {
                errors.add(new ErrorInfo(groupInfoHolder.getGroup(), generationInteraction.errors));
            }

            counter++;
        }

        // Cancellation is read again after the loop, so a cancel arriving during the last group is
        // still reported.
        boolean userCanceled = userInteraction.hasCanceled();
        userInteraction.reportComplete(userCanceled, errors);
    }




    public static File getGeneratedEquipmentFile(DiscoveredObjectGroup discoveredObjectGroup, File destinationDirectory)
    {
        // The file is the group name plus ".equipment" inside the directory, for example group
        // "AHU1" gives AHU1.equipment.
        return new File(destinationDirectory, discoveredObjectGroup.getName() + ".equipment");
    }


    /**
     * Pairs a group with the messages collected while generating it; toString shows only the
     * messages.
     */
    public static class ErrorInfo {
        public DiscoveredObjectGroup group;
        public List<String> errors;

        public ErrorInfo(DiscoveredObjectGroup group, List<String> errors) {
            this.group = group;
            this.errors = errors;
        }

        public String toString()
        {
            return errors.toString();
        }
    }




    /**
     * Collects error messages in a list read by the loop above, and never keeps generated programs
     * loaded.
     */
    private static class MyInteraction implements ControlProgramGenerator.Interaction {
        private List<String> errors = new ArrayList<String>();
        private LanguageLocaleCorrelator languageLocaleCorrelator;
        private LanguageInfo languageInfo;

        private MyInteraction(LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo languageInfo) {
            this.languageLocaleCorrelator = languageLocaleCorrelator;
            this.languageInfo = languageInfo;
        }

        @Override
        public TemplateMarker getTemplateMarker() {
            // The template marker comes from Foundation rather than from the caller's arguments.
            return Foundation.getTemplateMarker();
        }

        @Override
        public LanguageLocaleCorrelator getLanguageLocaleCorrelator() {
            return languageLocaleCorrelator;
        }

        @Override
        public LanguageInfo getApplicationLanguageInfo() {
            return languageInfo;
        }

        @Override
        public boolean keepControlProgram(ControlProgram controlProgram) {
            return false;
        }

        @Override
        public void reportError(String message) {
            errors.add(message);
        }

    }

    /**
     * This is how the UI is prompted for information as well as other interactions.
     */
    public interface Interaction {
        void promptUserForInformation(GenerateControlProgramsPropertiesEditor editor);

        void reportStartingGeneration(int totalControlPrograms);

        void reportAboutToGenerate(GroupInfoHolder groupInfoHolder, float currentProgress);

        boolean hasCanceled();

        void reportComplete(boolean canceled, List<ErrorInfo> overallList);


    }
}
