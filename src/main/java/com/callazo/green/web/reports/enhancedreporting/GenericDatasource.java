/*
 * Parses an XML results stream with external entities and external DTD loading turned off. It then
 * splits the parsed tree in two: the /results/result-list element is detached into a new dataTree
 * under its own "results" root, and locationTree keeps everything else. Until build runs, both
 * documents are null.
 */
package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class GenericDatasource {
	private static final CJTrace trace = new CJTrace(GenericDatasource.class);
    /**
     * @return the locationTree
     */
    public Document getLocationTree() {
        return locationTree;
    }
    /**
     * @param locationTree the locationTree to set
     */
    public void setLocationTree(Document locationTree) {
        this.locationTree = locationTree;
    }
    
    /**
     * @return the dataTree
     */
    public Document getDataTree() {
        return dataTree;
    }
    
    /**
     * Requires a location tree to be set, whether by build or by setLocationTree.
     */
    public Element getLocationTreeRoot(){
    	return locationTree.getRootElement();
    }
    
    public Element getDataTreeRoot(){
    	return dataTree.getRootElement();
    }
    
	private Document dataTree = null;
	private Document locationTree = null;
    
    
    public GenericDatasource(){
    	
    }
    public GenericDatasource(InputStream dsIs) throws CJException {
        build( dsIs );
    }

    
    /**
     * The input must contain /results/result-list, because the selected element is used without a
     * null check. Parse and I/O failures are logged only when general tracing is on, and are
     * always rethrown as CJException.
     */
    public void build( InputStream dsIs) throws CJException {
        SAXBuilder sb = new SAXBuilder();
        // keep external entities and DTDs out of the parse
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        try{
            locationTree = sb.build(dsIs);
            XPath resultsListXpath = XPath.newInstance("/results/result-list");
            Element resultListTreeNode = (Element)resultsListXpath.selectSingleNode(locationTree.getRootElement());
            // Detaching is needed before adding the element to the new document, since a JDOM
            // element can have only one parent. It also removes the result list from locationTree.
            resultListTreeNode.detach();
            dataTree = new Document();
        	Element rootElement = new Element("results");
        	dataTree.setRootElement(rootElement);
        	rootElement.addContent(resultListTreeNode);
            
        } catch (JDOMException e) {
            if (trace.general) trace.error("Unexpected JDOMException", e);
            throw new CJException("Unexpected JDOMException", e);
        } catch (IOException e) {
            if (trace.general) trace.error("Unexpected IOException", e);
            throw new CJException("Unexpected IOException", e);
        }
    }
}
