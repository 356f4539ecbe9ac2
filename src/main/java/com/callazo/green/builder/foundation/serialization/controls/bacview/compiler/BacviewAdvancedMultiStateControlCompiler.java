/*
 * Turns an advanced multi-state control into BACview binary screen data. The control is described
 * as a select object with one option per value, and that object is written into an in-memory byte
 * buffer. The result pairs a placeholder screen data value with those meta bytes.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewAdvancedMultiStateControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.BacviewCompiler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ParseObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ScreenLinkHandler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.SelectObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class BacviewAdvancedMultiStateControlCompiler implements BacviewControlCompiler {

    public Class getCompilerClass() {
        return BacviewAdvancedMultiStateControl.class;
    }

    /**
     * This method will transform a BacviewAdvancedMultiStateControl into the BACview
     * bAScreen binary format.
     *
     * @return An instance of CompiledControlData.
     */
    public CompiledControlData compile(Control srcControl, int metaDataSize, int screenDataSize, ScreenLinkHandler screenLinkHandler) {
        // The meta bytes are collected in memory and returned as an array at the end.
        ByteArrayOutputStream metaOutputStream = new ByteArrayOutputStream();
        DataOutputStream metaOutput = new DataOutputStream(metaOutputStream);

        BacviewAdvancedMultiStateControl multiStateControl;
        // A wrong control type is rethrown as a RuntimeException that names the mismatch, rather
        // than as the bare ClassCastException.
        try {
            multiStateControl = (BacviewAdvancedMultiStateControl) srcControl;
        } catch (ClassCastException cce) {
            throw new RuntimeException("A Control Compiler was passed an incompatible control!\n" + cce);
        }

        SelectObject select = new SelectObject();
        select.setName(multiStateControl.getMicroblockPath());
        select.setNumberOfOptions(multiStateControl.getValuesModel().getValuesArray().size());
        select.setEditable(multiStateControl.isEditable());
        // Field size comes from the first usable source: a positive max character count, else the
        // length of the longest value description, else 6. For example, with no max set and a
        // longest description of "Unoccupied", the field is 10 characters wide.
        if(multiStateControl.getMaxCharacters()!=null && multiStateControl.getMaxCharacters()>0){
            select.setFieldSize(multiStateControl.getMaxCharacters());    
        }
        else {
            String longestText = multiStateControl.getValuesModel().getLongestDescription();
            if(longestText!=null && longestText.length()>0){
                select.setFieldSize(longestText.length());
            }
            else {
                select.setFieldSize(6);
            }
        }

        // Prepare the select options data
        select.setOptions(multiStateControl.getValuesModel().getValuesArray());

        // Write the Select object
        ParseObject selectObject = new ParseObject(CompilerConstants.SELECT, screenDataSize, select);
        // Offset to the next parse object: header size, plus the meta data that comes before this
        // control, plus this select object's own size, so the next object starts right after this
        // one.
        selectObject.setNextParseObjectOffset(BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + selectObject.getSize());
        selectObject.write(metaOutput, metaDataSize);

        return new CompiledControlData(CompilerConstants.PLACEHOLDER, metaOutputStream.toByteArray());
    }
}
