/*
 * Defines the editing contract for multistate text as an indexed list of state entries of type ST.
 * States are added blank and removed only from the end, and each of these changes has a matching
 * can-method. The caller shown treats a null result from validate as valid.
 */
package com.callazo.logicbuilder.foundation.displayedfields.multistate;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;

import java.util.List;

public interface MultistateTextEditor<ST extends MultistateTextEditor.StateText>
{
    public enum Error
        implements ErrorCode
    {
        TooManyStates
    }
    int getSize();
    ST getStateText(int index);
    List<ST> getStateTextFields();
    EditorFieldError validate();
    ST addNewBlankState();

    boolean canAddNewBlankState();
    void deleteLastState();
    boolean canDeleteLastState();
    int getMaximumNumberOfLines();
    boolean hasAtLeastOneStateDefined();

    /**
     * Each entry reports its line number and whether its state is enabled, and it can be made
     * read-only.
     */
    interface StateText
    {
        int getLineNumber();
        void setEditable(boolean editable);
        boolean isStateEnabled();
    }
}
