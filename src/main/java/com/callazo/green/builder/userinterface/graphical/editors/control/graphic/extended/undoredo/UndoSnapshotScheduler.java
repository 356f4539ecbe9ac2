package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo;

/**
 * Decides when a property change takes an undo snapshot: outside an undo token every change does;
 * inside one, only the first change does, so all changes of the token undo as one step. Tokens may
 * nest; the outermost one counts.
 */
public class UndoSnapshotScheduler
{
    private int tokenDepth;
    private boolean snapshotTakenInToken;

    public void beginUndoToken()
    {
        // Only the outermost begin clears the flag, so a nested token joins the outer one's single
        // snapshot.
        if (tokenDepth == 0)
        {
            snapshotTakenInToken = false;
        }
        tokenDepth++;
    }

    /**
     * An end without a matching begin is ignored.
     */
    public void endUndoToken()
    {
        // The flag is not cleared on end; the next outermost begin clears it.
        if (tokenDepth > 0)
        {
            tokenDepth--;
        }
    }

    /**
     * Whether the caller should take a snapshot now; inside a token, asking counts as taking it.
     */
    public boolean shouldTakeUndoSnapshot()
    {
        // Outside a token the flag is neither read nor changed.
        if (tokenDepth == 0)
        {
            return true;
        }
        if (snapshotTakenInToken)
        {
            return false;
        }
        // Example: begin, change, change, end gives one snapshot at the first change; a change
        // after the end takes its own snapshot.
        snapshotTakenInToken = true;
        return true;
    }
}
