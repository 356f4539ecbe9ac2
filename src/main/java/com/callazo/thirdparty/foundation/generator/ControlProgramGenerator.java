/*
 * Builds a control program from a discovered object group and writes it to a file, merging into
 * the program already stored there when that file exists. The file-based entry point reads any
 * existing program through the native compiled serializer and passes it to the program-based entry
 * point. That method creates a fresh program when none was read, stacks each member's symbol
 * vertically below any logic already present, and then the result is saved through the same
 * serializer. The caller's Interaction supplies language, locale and template settings, receives
 * error messages, and decides whether the program stays registered with the control program lord.
 */
package com.callazo.thirdparty.foundation.generator;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.AbstractFileOutSerializerInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.BasicFileInSerializerInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.userinterface.graphical.preferences.GeneralPreferencesPanel;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroup;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroupMember;
import com.callazo.thirdparty.foundation.symbols.Symbol;

import java.awt.Rectangle;
import java.io.File;

public class ControlProgramGenerator {
    /**
     * Source of the service director, the control program lord and the application context used
     * throughout generation.
     */
    private Foundation foundation;

    public ControlProgramGenerator(Foundation foundation) {
        this.foundation = foundation;
    }

    /**
     * Generates a control program for the given group and saves it to the given destinationFile.  If the destinationFile
     * exist, the group will be added to the existing control program if possible.
     */
    public ControlProgram generateControlProgram(File destinationFile, DiscoveredObjectGroup discoveredObjectGroup, Interaction interaction) {
        // Stays null when there is no file, which makes the next call create a brand new program
        // instead of merging.
        ControlProgram controlProgram = null;
        if (destinationFile.exists()) {
            controlProgram = readControlProgram(destinationFile, interaction);
        }

        // Saving happens after generation even when the interaction declined to keep the program
        // loaded, because removal from the lord happens inside generation and this reference still
        // holds the populated program.
        controlProgram = generateControlProgram(controlProgram, discoveredObjectGroup, interaction);
        saveControlProgram(discoveredObjectGroup, controlProgram, destinationFile, interaction);

        return controlProgram;
    }


    /**
     * Adds every member of the group to the existing program, or to a newly created one when
     * existingControlProgram is null, and returns the program that received the symbols.
     */
    public ControlProgram generateControlProgram(ControlProgram existingControlProgram, DiscoveredObjectGroup group, Interaction interaction) {
        // Gap left between stacked symbols; it is also passed to each symbol's
        // addToControlProgram.
        final int VERTICAL_SPACE = 8;
        // Top offset for the first symbol when nothing is above it.
        final int START_Y_TOP = 32;

        int yPosition = START_Y_TOP;
        ControlProgram controlProgram = existingControlProgram;

        if (controlProgram == null) {
            controlProgram = createControlProgram(interaction);
        } else
        {
            // place this new control program row beneath the rest of the rows
            Rectangle boundingRectangle = controlProgram.getLogicBlock().getLogicList().calculateSmallestRectangle(false);
            // A null rectangle leaves the start position at 32.
            if (boundingRectangle != null)
            {
                // Starts the new rows below everything already drawn, for example a bounding
                // rectangle with maxY 200 gives a start of 32 + 200 = 232.
                yPosition += boundingRectangle.getMaxY();
            }
        }

        // One editor info object is shared by all members; its DummyInteraction discards repaint
        // and edit notifications raised while symbols are added.
        DisplayedFieldEditorInfo unusedDisplayedFieldEditorInfo = new DisplayedFieldEditorInfo(new DummyInteraction(), controlProgram, controlProgram, new BasicDesignTimeEnabled(true), null);

        for (DiscoveredObjectGroupMember discoveredObjectGroupMember : group.getMembers()) {
            // Each member's symbol inserts its discovered object at the current y position and
            // returns the rectangle it ended up occupying.
            Rectangle theRectangle = discoveredObjectGroupMember.getGeneratorObjectInfo().getSymbol().addToControlProgram(discoveredObjectGroupMember.getGeneratorObjectInfo(),
                    discoveredObjectGroupMember.getDiscoveredObject(), foundation, controlProgram, controlProgram.getUndoLord(), VERTICAL_SPACE, yPosition, unusedDisplayedFieldEditorInfo, foundation.getApplicationContext(), interaction);
            // The next symbol goes 8 below the bottom of the previous one, for example y 232 and
            // height 40 give 280; an empty group leaves the position untouched.
            yPosition = VERTICAL_SPACE + theRectangle.y + theRectangle.height;
        }

        // Removal happens only after all symbols are added, so the returned program is complete
        // even when it is no longer loaded.
        if (!interaction.keepControlProgram(controlProgram)){
            foundation.getControlProgramLord().removeControlProgram(controlProgram);
        }

        return controlProgram;
    }


    /**
     * New programs take the interaction's locale, language and template marker plus the metric
     * setting from the general preferences.
     */
    private ControlProgram createControlProgram(Interaction interaction) {
        NewService newService = foundation.getServiceDirector().getService(NewService.class);

        return newService.createNewControlProgram(interaction.getLanguageLocaleCorrelator(), interaction.getApplicationLanguageInfo(), GeneralPreferencesPanel.getCreateNewControlProgramsAsMetricSetting(), interaction.getTemplateMarker());
    }

    /**
     * The file name is normalized to the serializer's extension and case before the program is
     * read from it.
     */
    private ControlProgram readControlProgram(File fileToOpen, Interaction interaction) {

        // create the serialization interaction
        BasicFileInSerializerInteraction fileInSerializerInteraction = new BasicFileInSerializerInteraction(interaction.getApplicationLanguageInfo());

        // find the serializer
        FileSerializationService fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);
        NativeCompiledSerializer nativeCompiledSerializer = fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);

        fileToOpen = nativeCompiledSerializer.ensureFileHasCorrectExtensionAndCase(fileToOpen);

        return nativeCompiledSerializer.serializeInSpecificFile(fileToOpen, false, fileInSerializerInteraction, interaction.getLanguageLocaleCorrelator(), SerializationContext.AllAccessTool);
    }

    /**
     * Mirrors readControlProgram: same serializer and the same name normalization, with failures
     * reported through FileOutSerializerInteraction.
     */
    private void saveControlProgram(DiscoveredObjectGroup group, ControlProgram controlProgram, File fileToSave, Interaction interaction) {
        // create the serialization interaction
        FileOutSerializerInteraction fileOutSerializerInteraction = new FileOutSerializerInteraction(group, controlProgram, interaction);

        // find the serializer
        FileSerializationService fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);
        NativeCompiledSerializer nativeCompiledSerializer = fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);

        fileToSave = nativeCompiledSerializer.ensureFileHasCorrectExtensionAndCase(fileToSave);

        nativeCompiledSerializer.serializeOutToSpecificFile(fileToSave, controlProgram, fileOutSerializerInteraction, interaction.getLanguageLocaleCorrelator(), "3rd Party BACnet Utility");
    }

    /**
     * Callbacks the generator needs from its caller; reportError, used for save failures, comes
     * from the inherited symbol interaction.
     */
    public interface Interaction extends Symbol.AddSymbolInteraction {

        TemplateMarker getTemplateMarker();

        LanguageLocaleCorrelator getLanguageLocaleCorrelator();

        LanguageInfo getApplicationLanguageInfo();

        /**
         * The control program created contains only the discovered objects added to it.  The control program
         * is removed from the control program lord after being generated.  Return true from this method to keep it loaded.
         */
        boolean keepControlProgram(ControlProgram controlProgram);
    }

    /**
     * Both callbacks are empty, so generation produces no redraws or edit-stop handling.
     */
    private class DummyInteraction implements EditorInteraction {
        @Override
        public void needsRepainting(DirtyRegion inDirtyRegion) {
        }

        @Override
        public void editingStopped(DirtyRegion inDirtyRegion) {
        }
    }

    /**
     * Converts serializer callbacks into error messages that name the group being saved.
     */
    private class FileOutSerializerInteraction extends AbstractFileOutSerializerInteraction {
        private DiscoveredObjectGroup group;
        private Interaction interaction;

        private FileOutSerializerInteraction(DiscoveredObjectGroup group, ControlProgram controlProgram, Interaction interaction) {
            super(controlProgram, interaction.getApplicationLanguageInfo());
            this.group = group;
            this.interaction = interaction;
        }

        @Override
        public void warnUserFileNameIsIllegal(String messageStem, String actionFragment) {
            // Only actionFragment goes into the message; messageStem is not included.
            interaction.reportError("Failed to save control program for group '" + group.getName() + "'. Illegal file name: " + actionFragment);
        }

        @Override
        public void notifySerializationComplete(ControlProgram theIPaddedControlProgram) {
            // Only fatal errors are reported; non-fatal errors collected by the serializer produce
            // no message.
            if (hasFatalErrors()){
                String errorString = getErrors().toString();
                interaction.reportError("Failed to save control program for group '" + group.getName() + "'. Fatal errors exist: " + errorString);
            }
        }
    }
}
