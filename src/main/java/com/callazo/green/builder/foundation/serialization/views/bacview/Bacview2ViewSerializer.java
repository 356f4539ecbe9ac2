package com.callazo.green.builder.foundation.serialization.views.bacview;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InvalidViewException;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.io.File;

/**
 * Bacview2ViewSerializer supports the serialization of a single
 * <code>SerializedViewInfo.ViewType.BACVIEW2</code> BacView view.
 */
public class Bacview2ViewSerializer extends BacviewViewSerializer {
    /**
     * Bacview2ViewSerializer allows its caller to serialize, from a file,
     * a <code>SerializedViewInfo.ViewType.BACVIEW2</code> BacView view.
     *
     * @param viewLibrarian the ViewLibrarian.
     * @param languageLibrarian the language information.
     * @param languageFontLibrarian the language font relations.
     * @param actuatorsDirector the ActuatorsDirector.
     * @param controlSerializerLibrarian the ControlSerializerLibrarian.
     */
    public Bacview2ViewSerializer(ViewLibrarian viewLibrarian, LanguageInfo languageLibrarian,
                                          LanguageFontRelations languageFontLibrarian,
                                          ActuatorsDirector actuatorsDirector,
                                          ControlSerializerLibrarian controlSerializerLibrarian) {
        super(viewLibrarian, languageLibrarian, languageFontLibrarian, actuatorsDirector, controlSerializerLibrarian);
    }

    /**
     * Verify whether this file contains a CJV document that can be serialized
     * by this Bacview2ViewSerializer instance.
     *
     * @param fileToReadFrom the file to be read.
     * @throws com.callazo.green.builder.foundation.serialization.InvalidViewException for some serious problems
     * encountered while processing document.
     * @return true if serializable here, false otherwise.
     */
    public boolean canSerializeIn(File fileToReadFrom) throws InvalidViewException {
        SerializedViewInfo serializedViewInfo = new SerializedViewInfo();
        // An unreadable header yields false rather than an exception, letting the caller go on to
        // try other serializers.
        if (!serializedViewInfo.readInfo(fileToReadFrom)) {
            return false;
        }

        // Same test as the BACVIEW1 serializer except for the type; a BACVIEW1 file is declined
        // here so that only one serializer claims it.
        if (serializedViewInfo.internalViewType != SerializedViewInfo.ViewType.BACVIEW2) {
            return false;
        }

        // Both view types share BACVIEW_NS, so the namespace alone can't tell them apart; the type
        // check above is what separates them.
        return(super.canSerializeIn(fileToReadFrom, CJVSerializer.BACVIEW_NS));
    }

    protected BacviewView createBacviewView() {
        // Differs from the BACVIEW1 serializer only in the concrete view class requested.
        return (BacviewView)viewLibrarian.getViewInstance(BacviewView2.class);
    }
}
