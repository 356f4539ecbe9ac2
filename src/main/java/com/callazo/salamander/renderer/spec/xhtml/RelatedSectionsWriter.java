package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.File;

import org.dom4j.Element;

/**
 *
 * Related Sections XHTML Generator. 
 *
 */
public class RelatedSectionsWriter implements PDDConstants
{
    /**
     * Builds a relatedsections XML element and renders it with sections.xsl, which is not named
     * after the root tag. Exceptions pass straight to the caller.
     */
    public Element write(RelatedSections sectionsInstance) throws Exception
    {
        // create a new document with a <relatedsections> tag
        Element xml = Dom4JUtility.createDocument("relatedsections");
        
        // write the related sections info into this tag
        com.callazo.salamander.foundation.project.xml.writer.RelatedSectionsWriter writer = new com.callazo.salamander.foundation.project.xml.writer.RelatedSectionsWriter(xml, sectionsInstance);
        writer.execute();
                
        // transform using sections.xsl stylesheet
        String styleSheetPath = SalamanderServiceProvider.instance().provide().getStylesheetDirectory() + File.separator + "sections.xsl";
        // Returns the transform result directly. The stylesheet name must stay sections.xsl for
        // the lookup to succeed.
        return BasicTransformer.transform(xml, styleSheetPath);
   
    }
}
