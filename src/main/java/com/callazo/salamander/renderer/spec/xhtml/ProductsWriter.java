/*
 * Renders a Products object as XHTML by filling a new <products> dom4j element with the
 * foundation-layer ProductsWriter and transforming it with products.xsl from the service's
 * stylesheet directory.
 */
package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.File;

import org.dom4j.Element;

/**
 *
 * Products XHTML Generator. 
 *
 */
public class ProductsWriter implements PDDConstants
{
    public Element write(Products productsInstance) throws Exception
    {
        

        // create a new document with a <products> tag
        Element xml = Dom4JUtility.createDocument("products");
        
        // write the products info into this tag
        com.callazo.salamander.foundation.project.xml.writer.ProductsWriter writer = new com.callazo.salamander.foundation.project.xml.writer.ProductsWriter(xml, productsInstance);
        // Populates xml in place; the transform below reads that same element, so this call has to
        // come first.
        writer.execute();
                
        // transform using products.xsl stylesheet
        String styleSheetPath = SalamanderServiceProvider.instance().provide().getStylesheetDirectory() + File.separator + "products.xsl";
        // Any error from the transform propagates to the caller.
        return BasicTransformer.transform(xml, styleSheetPath);

    }
}
