/*
 * Renders a Bidders object as XHTML: the foundation-layer BiddersWriter fills a fresh <bidders>
 * dom4j element, and that element is run through bidders.xsl from the service's stylesheet
 * directory.
 */
package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.File;

import org.dom4j.Element;

/**
 *
 * Bidders XHTML Generator. 
 *
 */
public class BiddersWriter implements PDDConstants
{
    /**
     * Returns the root of the transformed result; any failure while writing or transforming
     * propagates to the caller as an exception.
     */
    public Element write(Bidders biddersInstance) throws Exception
    {
        // create a new document with a <bidders> tag
        Element xml = Dom4JUtility.createDocument("bidders");
        
        // write the bidders info into this tag
        com.callazo.salamander.foundation.project.xml.writer.BiddersWriter writer = new com.callazo.salamander.foundation.project.xml.writer.BiddersWriter(xml, biddersInstance);
        // Must run before the transform, since the stylesheet only sees what this writer added to
        // the element.
        writer.execute();
                
        // transform using bidders.xsl stylesheet
        String styleSheetPath = SalamanderServiceProvider.instance().provide().getStylesheetDirectory() + File.separator + "bidders.xsl";
        Element xhtml = BasicTransformer.transform(xml, styleSheetPath);
        
        return xhtml;
    }
}
