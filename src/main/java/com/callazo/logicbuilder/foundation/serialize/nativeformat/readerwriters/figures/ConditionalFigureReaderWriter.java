/*
 * Reuses the rectangle serialization for conditional figures by overriding two string hooks:
 * "conditional" as the figure type and "conditional-figure" as the definition name. Every read and
 * write step is inherited from RectangleReaderWriter.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.Foundation;

public class ConditionalFigureReaderWriter
extends RectangleReaderWriter {
    public ConditionalFigureReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext)
    {
        super(patternLord, applicationContext);
    }

    protected String getFigureType()
    {
        return "conditional";
    }

    protected String getFigureDefinitionName()
    {
        return "conditional-figure";
    }
}
