package com.callazo.green.builder.foundation.serialization.views.bacview;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InvalidViewException;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.io.File;

/**
 * Bacview1ViewSerializer supports the serialization of a single
 * <code>SerializedViewInfo.ViewType.BACVIEW1</code> BacView view.
 */
public class Bacview1ViewSerializer extends BacviewViewSerializer {
    /**
     * Bacview1ViewSerializer allows its caller to serialize, from a file,
     * a <code>SerializedViewInfo.ViewType.BACVIEW1</code> BacView view.
     *
     * @param viewLibrarian the ViewLibrarian.
     * @param languageLibrarian the language information.
     * @param languageFontLibrarian the language font relations.
     * @param actuatorsDirector the ActuatorsDirector.
     * @param controlSerializerLibrarian the ControlSerializerLibrarian.
     */
    public Bacview1ViewSerializer(ViewLibrarian viewLibrarian, LanguageInfo languageLibrarian,
                                       LanguageFontRelations languageFontLibrarian,
                                       ActuatorsDirector actuatorsDirector,
                                       ControlSerializerLibrarian controlSerializerLibrarian) {
        super(viewLibrarian, languageLibrarian, languageFontLibrarian, actuatorsDirector, controlSerializerLibrarian);
    }

    /**
     * Verify whether this file contains a CJV document that can be serialized
     * by this Bacview1ViewSerializer instance.
     *
     * @param fileToReadFrom the file to be read.
     * @throws com.callazo.green.builder.foundation.serialization.InvalidViewException for some serious problems
     * encountered while processing document.
     * @return true if serializable here, false otherwise.
     */
    public boolean canSerializeIn(File fileToReadFrom) throws InvalidViewException {
        SerializedViewInfo serializedViewInfo = new SerializedViewInfo();
        // A file whose view info can't be read is declined with false instead of throwing, leaving
        // InvalidViewException for problems found further in.
        if (!serializedViewInfo.readInfo(fileToReadFrom)) {
            return false;
        }

        // Only BACVIEW1 is accepted here; a readable file of another view type is declined rather
        // than treated as an error, so a sibling serializer can claim it.
        if (serializedViewInfo.internalViewType != SerializedViewInfo.ViewType.BACVIEW1) {
            return false;
        }

        // The namespace check runs only after the cheaper view-type check has passed, and both
        // must succeed before this serializer claims the file.
        return(super.canSerializeIn(fileToReadFrom, CJVSerializer.BACVIEW_NS));
    }

    protected BacviewView createBacviewView() {
        // The cast holds only while the librarian returns a BacviewView subtype for
        // BacviewView1.class.
        return (BacviewView)viewLibrarian.getViewInstance(BacviewView1.class);
    }
}
