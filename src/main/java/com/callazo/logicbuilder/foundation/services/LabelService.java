package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegionSmarter;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.util.ArrayList;
import java.util.List;

/**
 * Service to handle renaming of Labels.
 */
public class LabelService
{
    /**
     * Renames one label and repaints only that label's bounds. The bounds are read after the
     * rename, so they cover the new display name.
     */
    public void renameSingleLabel(LogicList logicList, Label label, String newName, UndoList undoList, Modifiable modifiable, EditorInteraction editorInteraction)
    {
        renameSingleLabelInternal(logicList, label, newName, undoList, modifiable);
        editorInteraction.needsRepainting(new RectangularDirtyRegion(label.getBounds()));
    }

    /**
     * This function is "internal" because other programs should call "renameSingleLabel".
     * The memento created here is used for the undo; when it is restored, this function runs again
     * and creates the matching redo memento.
     */
    private void renameSingleLabelInternal(LogicList logicList, Label label, String newName, UndoList undoList, Modifiable modifiable)
    {// labels in groupings are not renamed
        // A label that belongs to a grouping is left as it is, and no undo memento is recorded for
        // it.
        if (logicList.getGroupings().contains(label))
            return;

        String originalName = label.getDisplayName();
        label.setDisplayName(newName);

        // A label counts as not connected when its equivalent-label set holds only itself, i.e.
        // the size is 1.
        boolean wasNotConnectedBeforeRename = label.getEquivalentLabels().size() == 1;
        // The label is first removed from its old connection and then joined to the one that
        // matches the new name. Both steps must come after setDisplayName so the new name is used
        // for the match.
        ConnectionAssistant.removeLabelConnection(label);
        ConnectionAssistant.connectLabel(logicList, label);
        boolean isNotConnectedAfterRename = label.getEquivalentLabels().size() == 1;
        // If we've put a label on a name that was previously a stub, or taken a label off a name that's now a stub, then all labels with that name change.
        int changeType = 5;
        // The connected state changed in one direction or the other, so bit 2 is added. For
        // example, 5 | 2 gives 7.
        if (wasNotConnectedBeforeRename != isNotConnectedAfterRename)
            changeType |= 2;
        modifiable.setModified(true, changeType);

        // The memento keeps the original name so restore can rename back. That restore runs this
        // method again, which records the matching redo.
        Memento memento = new RenameSingleLabelMemento(logicList, label, newName, originalName);
        undoList.add(memento);
    }

    /**
     * Undo/redo step for a single-label rename. Restoring it renames the label back and records
     * the opposite step.
     */
    private class RenameSingleLabelMemento implements Memento
    {
        private LogicList logicList;
        private String newName;
        private Label label;
        private String originalName;

        public RenameSingleLabelMemento(LogicList logicList, Label label, String newName, String originalName)
        {
            this.label = label;
            this.originalName = originalName;
            this.newName = newName;
            this.logicList = logicList;
        }

        @Override
        public String getDescription(LanguageInfo languageInfo)
        {
            return languageInfo.getText("Rename_single_label", new Object[]{originalName, newName});
        }

        @Override
        public void restore(UndoList undoList, Modifiable modifiable)
        {
            // The editor is not repainted here, because restore gets no EditorInteraction.
            renameSingleLabelInternal(logicList, label, originalName, undoList, modifiable);
        }
    }

    /**
     * Renames every label whose name matches originalName, skipping labels in groupings and labels
     * that already have newName.
     */
    public void renameMatchingLabels(LogicList logicList, String originalName, String newName, UndoList undoList, Modifiable modifiable, EditorInteraction editorInteraction)
    {
        List<Label> matchingLabels = ConnectionAssistant.getLabelsWithMatchingNames(originalName, logicList);
        renameMatchingLabelsInternal(logicList, matchingLabels, originalName, newName, undoList, modifiable, editorInteraction);
    }

    /**
     * This function is "internal" because other programs should call "renameMatchingLabels".
     * The memento created here is used for the undo; when it is restored, this function runs again
     * and creates the matching redo memento.
     *
     * When editorInteraction == null, that indicates that we're being restored from a memento, and only the displayNames
     * of the labels get updated; otherwise the dirty region is also repainted.
     */
    private void renameMatchingLabelsInternal(LogicList logicList, List<Label> matchingLabels, 
                                              String originalName, String newName, 
                                              UndoList undoList, Modifiable modifiable, EditorInteraction editorInteraction)
    {
        // Gathers the bounds of every renamed label so one repaint covers them all.
        RectangularDirtyRegionSmarter dirtyRegion = new RectangularDirtyRegionSmarter();
        List<Label> changedLabels = performActualLabelRenaming(matchingLabels, newName, logicList, dirtyRegion);

        // When no label actually changed, nothing is marked modified, no memento is added and
        // nothing is repainted.
        if (!changedLabels.isEmpty())
        {
            // Labels are reconnected only after all of them have been renamed and disconnected.
            // Reconnecting during the loop could link a label to others that still carry the old
            // name.
            for (Label label : changedLabels)
                ConnectionAssistant.connectLabel(logicList, label);

            modifiable.setModified(true, 5);

            // Only the labels that changed are stored, so undo touches exactly those. Restore then
            // swaps originalName and newName.
            Memento memento = new RenameMultipleLabelsMemento(logicList, changedLabels, originalName, newName);
            undoList.add(memento);

            if (editorInteraction != null)
                editorInteraction.needsRepainting(dirtyRegion);
        }
    }

    /**
     * Sets the new name, records the bounds and detaches each label that needs changing. It
     * returns those labels in the order of matchingLabels, or an empty list when none changed.
     */
    private List<Label> performActualLabelRenaming(List<Label> matchingLabels, String newName, LogicList logicList, RectangularDirtyRegionSmarter dirtyRegion)
    {
        List<Label> changedLabels = new ArrayList<Label>();
        for (Label label : matchingLabels)
        {
            if (!label.getDisplayName().equals(newName) && !logicList.getGroupings().contains(label))
            {
                changedLabels.add(label);
                // set up for paint
                label.setDisplayName(newName);
                dirtyRegion.add(label.getBounds());
                // remove from current connections
                ConnectionAssistant.removeLabelConnection(label);
            }
        }
        return changedLabels;
    }

    private class RenameMultipleLabelsMemento implements Memento
    {
        private List<Label> labels;
        private LogicList logicList;
        private String newName;
        private String originalName;

        public RenameMultipleLabelsMemento(LogicList logicList, List<Label> labels, String originalName, String newName)
        {
            this.labels = labels;
            this.originalName = originalName;
            this.newName = newName;
            this.logicList = logicList;
        }

        @Override
        public String getDescription(LanguageInfo languageInfo)
        {
            return languageInfo.getText("Rename_multiple_labels", new Object[]{originalName, newName});
        }

        @Override
        public void restore(UndoList undoList, Modifiable modifiable)
        {
            // pass null for the editor interaction because no editor is available here
            renameMatchingLabelsInternal(logicList, labels, newName, originalName, undoList, modifiable, null);
            // This runs after the labels are renamed back, so listeners see the restored names.
            for (Label label : labels)
                DisplayedFieldService.notifyDisplayedFieldChanged(null, label);
        }
    }
}
