package com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors;

import org.jetbrains.annotations.NotNull;

/**
 * Size counts only labels, and renaming applies to the group as a whole.
 */
public interface LabelGroup
{
    /**
     * Returns the size of this LabelGroup. This is the number of labels in the label group.
     *
     * @return the number of labels in this group
     */
    int size();

    /**
     * Changes name of this label group to the indicated name.
     *
     * @param newName the new name to be given to this label group
     */
    void rename(@NotNull final String newName);
}
