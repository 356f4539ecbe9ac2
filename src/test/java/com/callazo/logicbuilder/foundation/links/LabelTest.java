/*
 * Checks Label.getShortDescription for an input label and an output label that share the display
 * name "supply". The text carries the name and then "Input" or "Output", chosen by the boolean
 * given to both the LabelDefinition and the Label. Language resources come from
 * Foundation.RESOURCES_DIRECTORY with user.dir set to the install directory. The
 * ValueSetIdentifier is a dynamic proxy that answers every method call with the current
 * LanguageInfo.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonLabelSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A label's short description names its direction.
 */
class LabelTest
{
    @Test
    void shortDescriptionNamesTheDirection() throws Exception
    {
        System.setProperty("user.dir", new File("install").getAbsolutePath());
        InternationalizationLord lord = new InternationalizationLord();
        lord.getResourceLord().addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
        LanguageInfo info = lord.getCurrentApplicationLanguageInfo();
        ValueSetIdentifier identifier = (ValueSetIdentifier) Proxy.newProxyInstance(ValueSetIdentifier.class.getClassLoader(),
                new Class<?>[]{ValueSetIdentifier.class}, (proxy, method, args) -> info);
        // The true passed to both LabelDefinition and Label marks the input; false, on the next
        // line, marks the output.
        Label input = new Label(new LabelDefinition(new EikonLabelSkin(), true), true, info);
        Label output = new Label(new LabelDefinition(new EikonLabelSkin(), false), false, info);
        input.setDisplayName("supply");
        output.setDisplayName("supply");
        assertEquals("Label supply (Input)", input.getShortDescription(identifier));
        assertEquals("Label supply (Output)", output.getShortDescription(identifier));
    }
}
