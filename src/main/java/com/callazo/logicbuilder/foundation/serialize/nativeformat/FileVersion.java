/*
 * Picks the format version a control program is saved with and recognizes the versions treated as
 * current. A grouping anywhere in the logic tree forces 9.0; otherwise encryption, as judged by
 * FileSerializationService, selects 7.0 over 6.0.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;

public class FileVersion {

    public static final float LATEST_FILE_VERSION_GROUPS_ONLY = 9.0f;

    public static final float BACKWARD_COMPATIBLE_GEN5_FILE_VERSION = 8.0f;

    public static final float BACKWARD_COMPATIBLE_ENCRYPTED_FILE_VERSION = 7.0f;

    public static final float BACKWARD_COMPATIBLE_UNENCRYPTED_FILE_VERSION = 6.0f;

    public float getCurrentFileVersion(ControlProgram controlProgram) {
         if (hasGroups(controlProgram.getLogicBlock())) {
           return LATEST_FILE_VERSION_GROUPS_ONLY;
        } else if (FileSerializationService.isEncryptedFileFormat(controlProgram)) {
            return BACKWARD_COMPATIBLE_ENCRYPTED_FILE_VERSION;
        } else {
            return BACKWARD_COMPATIBLE_UNENCRYPTED_FILE_VERSION;
        }
    }

    /**
     * Depth-first search that returns true at the first logic list with a grouping, descending
     * into each multiblock's logic block. Example: the top level has no groupings but one
     * multiblock's nested list has one, so the recursion returns true and the version is 9.0.
     */
    private boolean hasGroups(LogicBlock logicBlock) {
        LogicList logicList = logicBlock.getLogicList();
        if (logicList.getGroupings().size() > 0) {
            return true;
        }

        for(Multiblock multiblock : logicList.getMultiblocks()) {
            if (hasGroups(multiblock.getLogicBlock())) {
                return true;
            }
        }

        return false;
    }

    public boolean isCurrentVersion(float whichVersion) {
        // Exact float equality works because each constant is a whole number stored exactly; 8.0
        // is accepted here although getCurrentFileVersion never returns it.
        return  whichVersion == LATEST_FILE_VERSION_GROUPS_ONLY ||
                whichVersion == BACKWARD_COMPATIBLE_GEN5_FILE_VERSION ||
                whichVersion == BACKWARD_COMPATIBLE_ENCRYPTED_FILE_VERSION ||
                whichVersion == BACKWARD_COMPATIBLE_UNENCRYPTED_FILE_VERSION;
    }
}
