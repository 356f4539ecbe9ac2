/*
 * Implements the add-on API's program manager by turning foundation control programs into API
 * references. New and opened programs come from the file services. The active program and logic
 * block come from the view info lord, and the open list comes from the control program lord. Every
 * result passes through the reference factory. When nothing is active, the factory's unreal
 * references are returned instead of null.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramManager;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.FileServices;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlProgramManagerImpl implements ControlProgramManager {
    @NotNull private FileServices fileServices;
    @NotNull private ReferenceObjectFactory referenceObjectFactory;
    @NotNull private ControlProgramViewInfoLord controlProgramViewInfoLord;
    @NotNull private ControlProgramLord controlProgramLord;

    public ControlProgramManagerImpl(@NotNull FileServices fileServices,
                                     @NotNull ReferenceObjectFactory referenceObjectFactory,
                                     @NotNull ControlProgramViewInfoLord controlProgramViewInfoLord,
                                     @NotNull ControlProgramLord controlProgramLord) {
        this.fileServices = fileServices;
        this.referenceObjectFactory = referenceObjectFactory;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramLord = controlProgramLord;
    }

    @Override
    @NotNull
    public ControlProgramReference createNew() {
        ControlProgram controlProgram = fileServices.createNew();
        return createReference(controlProgram);
    }

    /**
     * Two overloads: one wraps a program alone, the other a program together with one of its logic
     * blocks.
     */
    private ControlProgramReference createReference(ControlProgram controlProgram) {
        return referenceObjectFactory.create(controlProgram);
    }

    private LogicReference createReference(ControlProgram controlProgram, LogicBlock logicBlock) {
        return referenceObjectFactory.create(controlProgram,logicBlock);
    }

    @Override
    @NotNull
    public ControlProgramReference open(@NotNull File file) throws IOException {
        // Any IOException from opening the file propagates to the caller, and no reference is
        // made.
        ControlProgram controlProgram = fileServices.open(file);
        return createReference(controlProgram);
    }

    @Override
    @NotNull
    public ControlProgramReference getActiveControlProgram() {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no current program in the view, the factory's unreal reference keeps the method's
        // non-null promise.
        if (controlProgram==null) {
            return referenceObjectFactory.createUnrealControlProgramReference();
        }
        return createReference(controlProgram);
    }

    @Nullable
    @NotNull
    public LogicReference getActiveLogic() {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Both a current program and a current logic block are needed; if either is missing, the
        // unreal logic reference is returned.
        if (controlProgram==null || logicBlock==null) {
            return referenceObjectFactory.createUnrealLogicReference();
        }
        return createReference(controlProgram, logicBlock);
    }


    @Override
    @NotNull
    public List<ControlProgramReference> getOpenControlPrograms() {
        List<ControlProgramReference> results = new ArrayList<>();
        // One reference is built per program, in the order the lord's list holds them; an empty
        // list gives an empty result.
        final List<ControlProgram> copyOfControlPrograms = controlProgramLord.getCopyOfControlPrograms();
        for (ControlProgram controlProgram : copyOfControlPrograms) {
            results.add(createReference(controlProgram));
        }
        return results;
    }
}
