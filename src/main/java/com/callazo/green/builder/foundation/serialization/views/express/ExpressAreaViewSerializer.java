/*
 * Handles Express area views on top of GraphicViewSerializer, adding a file-type check, a
 * signature check and the view type written to saved info. canSerializeIn reads the file's stored
 * info first. It accepts both Express area and Express controller files, then defers to the
 * superclass namespace check. On write, every view is recorded as Express area.
 */
package com.callazo.green.builder.foundation.serialization.views.express;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InvalidViewException;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;
import com.callazo.green.builder.foundation.serialization.views.GraphicViewSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.io.File;
import java.text.MessageFormat;

public class ExpressAreaViewSerializer extends GraphicViewSerializer {

    public ExpressAreaViewSerializer(ViewLibrarian viewLibrarian, LanguageInfo lookup, LanguageFontRelations languageFontRelations, ActuatorsDirector actuatorsDirector, ControlSerializerLibrarian controlSerializerLibrarian) {
        super(viewLibrarian, lookup, languageFontRelations, actuatorsDirector, controlSerializerLibrarian);
    }

    protected Class getViewInstanceClass() {
        return ExpressAreaView.class;
    }

    @Override
    public boolean canSerializeIn(File file) throws InvalidViewException {
        // read in some of the attributes
        SerializedViewInfo info = new SerializedViewInfo();
        // When readInfo returns false, the file is rejected without running the superclass check.
        if (!info.readInfo(file)) {
            return false;
        }
        // The && short-circuits, so the superclass check against CJVSerializer.XMLNS runs only for
        // the two accepted view types.
        return (info.internalViewType == SerializedViewInfo.ViewType.EXPRESSAREA ||  info.internalViewType == SerializedViewInfo.ViewType.EXPRESSCONTROLLER) && super.canSerializeIn(file, CJVSerializer.XMLNS);
    }

    @Override
    public void isSignatureValid(String fileNameOnly) throws InvalidViewException {
        // The superclass checks run first. A raised inherited signatureNotFound flag then becomes
        // an InvalidViewException whose localized message is formatted with the file name.
        super.isSignatureValid(fileNameOnly);
        if(signatureNotFound) {
            String errorMessage = MessageFormat.format(lookup.getText("signature-not-found-invalid-view"), fileNameOnly);
            throw new InvalidViewException(errorMessage);
        }
    }

    @Override
    public void writeInternalViewTypeToInfo(SerializedViewInfo info, View view) {
        // Ignores the view, so a file read in as an Express controller has its info written as
        // Express area.
        info.internalViewType = SerializedViewInfo.ViewType.EXPRESSAREA;
    }

}
