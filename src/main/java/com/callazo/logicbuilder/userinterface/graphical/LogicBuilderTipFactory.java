package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.tipofday.HTMLTipFactory;
import com.callazo.logicbuilder.foundation.Foundation;

/**
 * Builds the HTML tips of the day for the logic tool, with the application name of the running
 * edition filled into the tips.
 */
public class LogicBuilderTipFactory extends HTMLTipFactory
{
    public LogicBuilderTipFactory(LanguageInfo languageInfo, Foundation.ApplicationContext applicationContext)
    {
        // The name is read once here, from the context given at construction.
        super(languageInfo, applicationContext.getApplicationName());
    }
}
