package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.File;

import org.dom4j.Element;

/**
 *
 * Building Codes XHTML Generator. 
 *
 */
public class BuildingCodesWriter implements PDDConstants
{
    /**
     * Builds a codes XML element from the building codes, then renders it to XHTML with
     * building_codes.xsl. Exceptions pass straight to the caller.
     */
    public Element write(BuildingCodes codesInstance) throws Exception
    {
        // create a new document with a <codes> tag
        Element xml = Dom4JUtility.createDocument("codes");
        
        // write the building codes info into this tag
        com.callazo.salamander.foundation.project.xml.writer.BuildingCodesWriter writer = new com.callazo.salamander.foundation.project.xml.writer.BuildingCodesWriter(xml, codesInstance);
        writer.execute();
                
        // transform using building_codes.xsl stylesheet
        String styleSheetPath = SalamanderServiceProvider.instance().provide().getStylesheetDirectory() + File.separator + "building_codes.xsl";
        // The stylesheet path is resolved on every call, so a change to the configured directory
        // takes effect without a restart of this writer.
        Element xhtml = BasicTransformer.transform(xml, styleSheetPath);
        
        return xhtml;
    }
}
