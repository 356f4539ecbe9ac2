package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.Foundation;

/**
 * Read and write a polygon.
 */
public class PolygonReaderWriter extends LineReaderWriter
{

    //============================== INTERNALS ===================================

    /**
     * Create a new instance of {@code PolygonReaderWriter}.
     * @param patternLord The pattern lord to assist in creating patterns from ids in the native file.
     * @param applicationContext The application context for this reader writer.
     */
    public PolygonReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext)
    {
        // All behaviour is inherited; this class changes only the names it is keyed by.
        super(patternLord, applicationContext);
    }

    //======================= OVERRIDE METHODS ====================================

    /**
     * {@inheritDoc}
     * @return "polygon".
     */
    @Override
    protected String getTag()
    {
        // The tag and the definition name are separate hooks, and both return "polygon" here;
        // everything else about reading and writing comes from LineReaderWriter.
        return "polygon";
    }

    /**
     * {@inheritDoc}
     * @return "polygon".
     */
    @Override
    protected String getDefinitionName()
    {
        // This name is the key used to look up the polygon definition, so it has to match the name
        // the librarian knows it by.
        return "polygon";
    }

}
