/*
 * Progress update that, on completion, also detaches itself from the ProgressOverlord that tracks
 * it.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.ProgressUpdate;

public class LengthyOperationProgressUpdateEx extends LengthyOperationProgressUpdate {

    private ProgressOverlord overlord;

    public LengthyOperationProgressUpdateEx(ProgressOverlord overlord, ProgressUpdate progress) {
        super(progress);
        this.overlord = overlord;
    }

    /**
     * The base completion runs first, then removal from the overlord, then the inherited update
     * call with itself.
     */
    public void operationComplete() {
        super.operationComplete();
        overlord.removeProgress(this);
        update(this);
    }

}
