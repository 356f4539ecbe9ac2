/*
 * Presents one foundation control program through the add-on API by holding it alongside its logic
 * object, data and translation editors and file services, and mostly delegating each call to one
 * of them. Saving and closing hand this wrapper to the file services rather than acting on the
 * program directly. The edit-order and equipment-classification editors are built from their
 * factories on first request and then cached. The context used for validation comes from the logic
 * object.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgram;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.DataEditor;
import com.callazo.addonsupport.logicbuilder.controlprogram.EditOrderEditor;
import com.callazo.addonsupport.logicbuilder.controlprogram.EquipmentClassificationEditor;
import com.callazo.addonsupport.logicbuilder.controlprogram.TranslationEditor;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramFileServices;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.classification.EquipmentClassificationEditorFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.editorder.EditOrderEditorFactory;
import com.callazo.logicbuilder.foundation.LogicBlock;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlProgramImpl implements ControlProgram {
    @NotNull
    private com.callazo.logicbuilder.foundation.ControlProgram controlProgram;
    @NotNull private LogicImpl logic;
    @NotNull private DataEditor dataEditor;
    @NotNull private TranslationEditor translationEditor;
    @NotNull private ControlProgramFileServices fileServices;
    @NotNull private EditOrderEditorFactory editOrderEditorFactory;
    /**
     * Stays null until the first getEditOrderEditor call, which builds it from the factory and
     * keeps it for later calls.
     */
    @Nullable private EditOrderEditor editOrderEditor;
    @NotNull
    private EquipmentClassificationEditorFactory equipmentClassificationEditorFactory;
    private ReferenceObjectFactory referenceObjectFactory;

    /**
     * Stays null until the first getEquipmentClassificationEditor call builds and caches it.
     */
    private @Nullable EquipmentClassificationEditor equipmentClassificationEditor;

    public ControlProgramImpl(@NotNull com.callazo.logicbuilder.foundation.ControlProgram controlProgram,
                              @NotNull LogicImpl logic,
                              @NotNull DataEditor dataEditor,
                              @NotNull TranslationEditor translationEditor,
                              @NotNull ControlProgramFileServices fileServices,
                              @NotNull EditOrderEditorFactory editOrderEditorFactory,
                              @NotNull EquipmentClassificationEditorFactory equipmentClassificationEditorFactory,
                              @NotNull ReferenceObjectFactory referenceObjectFactory) {
        this.controlProgram = controlProgram;
        this.logic = logic;
        this.dataEditor=dataEditor;
        this.translationEditor=translationEditor;
        this.fileServices = fileServices;
        this.editOrderEditorFactory = editOrderEditorFactory;
        this.equipmentClassificationEditorFactory = equipmentClassificationEditorFactory;
        this.referenceObjectFactory = referenceObjectFactory;
    }

    @Override
    public void save() throws IOException {
        // Passes this wrapper, not the foundation program, to the file services; without a file
        // argument, the choice of target is left to them.
        fileServices.save(this);
    }

    @Override
    public void save(@NotNull File file) throws IOException {
        fileServices.save(this, file);
    }

    @Override
    public void close() {
        fileServices.close(this);
    }

    @Override
    @NotNull
    public ControlProgramReference getReference() {
        // Each call asks the factory again for a reference to the wrapped program, so nothing is
        // cached here.
        return referenceObjectFactory.create(getControlProgram());
    }

    public ControlProgramContext getContext() {
        // The context is owned by the logic object; getErrors relies on it for validation.
        return logic.getContext();
    }

    public com.callazo.logicbuilder.foundation.ControlProgram getControlProgram(){return controlProgram;}

    @Override
    public File getFile() {
        return controlProgram.getFile();
    }

    @Override
    public boolean isMetric() {
        // Units follow the program's default value set: the program counts as metric exactly when
        // that value set's identifier says so.
        return controlProgram.getValueSetLord().getDefaultValueSetIdentifier().isMetric();
    }

    @Override
    @NotNull
    public Logic getLogic(){return logic;}

    @Override
    @NotNull
    public List<com.callazo.addonsupport.logicbuilder.controlprogram.Error> getErrors(boolean fatalErrorsOnly) {
        // Validation is delegated to the context with this wrapper; passing true limits the result
        // to fatal errors.
        return getContext().validate(this, fatalErrorsOnly);
    }


    public boolean isModified(){return controlProgram.isModified();}

    @Override
    @NotNull
    public DataEditor getDataEditor(){return dataEditor;}

    @Override
    @NotNull
    public TranslationEditor getTranslationEditor() {
        return translationEditor;
    }

    @Override
    @NotNull
    public EquipmentClassificationEditor getEquipmentClassificationEditor() {
        // Built on first request and cached, so every later call on this wrapper returns the same
        // editor instance.
        if (equipmentClassificationEditor == null) {
            equipmentClassificationEditor = equipmentClassificationEditorFactory.create(controlProgram);
        }
        return equipmentClassificationEditor;
    }

    @Override
    @NotNull
    public EditOrderEditor getEditOrderEditor() {
        if (editOrderEditor == null) {
            // Unlike the classification editor, this factory also needs the logic object.
            editOrderEditor = editOrderEditorFactory.create(controlProgram, logic);
        }
        return editOrderEditor;
    }

    @NotNull
    public Rectangle getBounds() {
        LogicBlock logicBlock = getControlProgram().getLogicBlock();
        // Measures the top-level logic list of the program's logic block; the result may come back
        // null, which the next check handles.
        Rectangle bounds = logicBlock.getLogicList().calculateSmallestRectangle(false);
        // A null result becomes an empty rectangle at the origin (x 0, y 0, width 0, height 0), so
        // callers never receive null.
        if (bounds == null) {
            bounds = new Rectangle(0,0,0,0);
        }
        return bounds;
    }
}
