/*
 * Defines something that can place a discovered object into a control program. It lists the BACnet
 * object types it accepts, gives a localized name, and adds itself at a position, returning the
 * area it occupies.
 */
package com.callazo.thirdparty.foundation.symbols;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.GeneratorObjectInfo;

import java.awt.Rectangle;
import java.util.List;

public interface Symbol {
    public List<BACnetObjectType> getObjectTypes();
    public Rectangle addToControlProgram(GeneratorObjectInfo generatorObjectInfo, DiscoveredObject discoveredObject, Foundation foundation, ControlProgram controlProgram,
                             UndoList undoList, int x, int y, DisplayedFieldEditorInfo displayedFieldEditorInfo, Foundation.ApplicationContext applicationContext, AddSymbolInteraction addSymbolInteraction);
    public String getDisplayName(LanguageInfo languageInfo);

    /**
     * Callback that placement code uses to report failures as text; MicroblockSymbolInstance
     * reports a failed add or an unusable property path here and carries on instead of throwing.
     */
    interface AddSymbolInteraction {
        void reportError(String s);
    }
}
