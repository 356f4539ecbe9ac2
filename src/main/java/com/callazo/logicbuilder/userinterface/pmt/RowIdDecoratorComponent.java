/*
 * A DecoratorComponent subclass that adds nothing beyond passing its LanguageInfo to the parent
 * constructor.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;

public class RowIdDecoratorComponent
        extends DecoratorComponent {
    public RowIdDecoratorComponent(LanguageInfo languageInfo) {
        super(languageInfo);
    }
}
