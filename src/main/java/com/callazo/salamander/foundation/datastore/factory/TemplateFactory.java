package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.common.XMLDocument;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.TemplateMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;

/**
 * Factory used for loading templates
 */
public class TemplateFactory
{

    /**
     * Static helper method for loading a template as a stream
     *
     * @param templateReferenceName the template reference name
     * @return the template data as a stream, or null if the template is not found
     */
    public static InputStream loadTemplateAsStream(String templateReferenceName, SALCrossDatabase salCrossDatabase)
    {
        // A template that is not found gives null rather than an exception. ProjectFactory relies
        // on that null to report the failure.
        TemplateDef templateDef = TemplateMapper.findByReferenceName(salCrossDatabase, templateReferenceName);
        if (templateDef != null)
        {    	
            byte[] templateBytes = templateDef.getData();
            // The stream reads the definition's byte array directly, with no charset conversion.
            return new ByteArrayInputStream(templateBytes);

        }
        return null;
    }
    /**
     * Loads a template and parses it as XML. When the template is missing, the null stream is
     * passed on to loadDocument.
     */
    public static Document loadTemplateAsDocument(String templateReferenceName, SALCrossDatabase salCrossDatabase) throws Exception
    {
        InputStream input = loadTemplateAsStream(templateReferenceName, salCrossDatabase);
        XMLDocument xmlDoc = new XMLDocument();
        Document specDoc =  xmlDoc.loadDocument(input);
        return specDoc;
    }
}
