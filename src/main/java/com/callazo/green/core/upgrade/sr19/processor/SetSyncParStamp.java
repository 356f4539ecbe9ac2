/*
 * Copies the value of the program child's parameter stamp into its sync parameter stamp child. A
 * node lacking the program child or either stamp child is left unchanged, because the not-found
 * exception is swallowed before anything is written.
 */
package com.callazo.green.core.upgrade.sr19.processor;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Processor;

public class SetSyncParStamp implements Processor {

    @Override
    public void execute(CoreNode node) {

        try {
            CoreNode program = node.getChild(RefName.PROGRAM);
            CoreNode parStamp = program.getChild(RefName.PAR_STAMP);
            CoreNode syncParStamp = program.getChild(RefName.SYNC_PAR_STAMP);
            String val = parStamp.getValueString();
            syncParStamp.setValueString(val);
        } catch (CoreNotFoundException ignored) {
            // nodes without these children are skipped
        }
    }
}
