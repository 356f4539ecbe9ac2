/*
 * Marks a well-known property as confirmed empty in each microblock from the librarian that has no
 * entries for it and is not yet confirmed empty, reporting progress as it goes. Each such
 * microblock is opened for editing through MicroblockDefinitionEditorService, the flag is set on
 * its editor-side well-known property, and the editor is saved with an interaction that approves
 * every save. Microblocks that already have entries or are already confirmed are left unchanged.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.util.Iterator;
import java.util.List;

public class SetWellKnownPropertyGloballyService {

    public interface ProgressInteraction {

        /**
         * Receives the microblock about to be examined and the share already done, as a whole
         * percentage.
         */
        public void reportProgress(MicroblockDefinition microblockDefinition, int fractionComplete);
    }

    public static void confirmEmpty(
        WellKnownProperty constant,
        MicroblockDefinitionEditorService.EditDefinitionInteraction editor,
        Librarian librarian,
        boolean optionsNeeded,
        MicroblockDefinitionEditorService.ValidationOptions microblockDefinitionCompilerOptions,
        FrameParentHTMLViewer frameParent,
        List<String> updatableReferences,
        ProgressInteraction progressInteraction,
        ValueSetIdentifier valueSetIdentifier) {

        List<MicroblockDefinition> microblocks = librarian.getAllMicroblocks();
        Iterator<MicroblockDefinition> microblockIterator = microblocks.iterator();
        AlwaysSaveInteraction saveInteraction = new AlwaysSaveInteraction();
        int entry = 0;
        float fraction = 0f;
        int fractionComplete = 0;

        while (microblockIterator.hasNext()) {
            MicroblockDefinition microblockDefinition = microblockIterator.next();
            // Progress is taken before entry is incremented, so it counts finished microblocks:
            // with four microblocks the reports are 0, 25, 50 and 75, and 100 is never sent. With
            // three, the second report is (int)(33.33) = 33. An empty list skips the loop, so this
            // division never runs with a size of zero.
            fraction = (float) entry / microblocks.size();
            fractionComplete = (int) (fraction * 100f);
            progressInteraction.reportProgress(microblockDefinition, fractionComplete);

            List propertyLinks = microblockDefinition.getWellKnownProperties().getAsList(constant);

            if (propertyLinks.isEmpty() && !microblockDefinition.getWellKnownProperties().isConfirmedEmpty(constant)) {

                MicroblockDefinitionEditor microblockDefinitionEditor = MicroblockDefinitionEditorService.editDefinition(editor, microblockDefinition, librarian, optionsNeeded, microblockDefinitionCompilerOptions, frameParent, updatableReferences, valueSetIdentifier);
                EditorWellKnownProperty wellKnownProperty = microblockDefinitionEditor.getWellKnownProperty(constant);
                wellKnownProperty.confirmEmpty(true);
                microblockDefinitionEditor.save(saveInteraction);
            }

            entry++;
        }
    }

    private static class AlwaysSaveInteraction implements MicroblockDefinitionEditor.SaveInteraction {

        public boolean saveDefinition(MicroblockDefinition microblockDefinition) {
            return true;
        }
    }
}
