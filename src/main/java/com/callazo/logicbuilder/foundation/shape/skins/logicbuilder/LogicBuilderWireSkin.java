/*
 * Paints wires exactly as the classic wire skin does, passing the language info straight to it.
 */
package com.callazo.logicbuilder.foundation.shape.skins.logicbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonWireSkin;

public class LogicBuilderWireSkin extends EikonWireSkin {

    public LogicBuilderWireSkin(LanguageInfo languageInfo) {
        super(languageInfo);
    }

}
