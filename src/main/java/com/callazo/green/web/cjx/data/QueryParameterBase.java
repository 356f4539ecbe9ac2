/*
 * Reads and writes query parameters stored as PARAM child elements under a parent element that
 * subclasses must set first. Each PARAM carries a name attribute and holds its value as text.
 * Every returned parameter keeps its own PARAM element as parent, so the same methods can then
 * read parameters nested inside it. Values are trimmed when read, and lookups select by name with
 * XPath relative to the parent element.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJTrace;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public abstract class QueryParameterBase {
    private static final CJTrace trace = new CJTrace(QueryParameterBase.class);

    protected Element parentElement;

    public QueryParameter getParameter(String name) {
    	// The name is placed inside the quoted predicate; only the first matching PARAM in
    	// document order is returned.
    	XPath xpathSelector = DocumentHelper.createXPath( "PARAM[@name='" + name + "']" );
    	Element paramElement =  (Element)xpathSelector.selectSingleNode( parentElement );

        if(paramElement == null) {
            return null;
        }
        QueryParameter qparam = new QueryParameter(name, paramElement.getText().trim());
        qparam.setParentElement(paramElement);
        return qparam;
    }

    public void add(String key, String value) {
        // Each call appends a new PARAM, so adding a key twice yields two entries, and
        // getParameters sees both.
        parentElement.addElement("PARAM").addAttribute("name", key).setText(value);
    }

    public void add(QueryParameter queryParameter) {
        add(queryParameter.getName(), queryParameter.getValue());
    }

    private List findBy(String name) {
        XPath xpathSelector = DocumentHelper.createXPath( "PARAM[@name='" + name + "']" );
        return xpathSelector.selectNodes( parentElement );
    }

    protected QueryParameter[] getParameters(String name, boolean removeAsWell) {
        List paramList = findBy(name);
        // A null selection result is treated as no match.
        QueryParameter[] retVal = new QueryParameter[paramList == null ? 0 : paramList.size()];
        for(int i=0;i < retVal.length;i++) {
            Element paramElement = (Element)paramList.get(i);
            retVal[i] = new QueryParameter(name, paramElement.getText().trim());
            retVal[i].setParentElement(paramElement);
            if(removeAsWell) {
                // Detaching happens after the value is read, so the returned parameters keep their
                // data and elements while the parent no longer lists them.
                paramElement.detach();
            }
        }
        return retVal;
    }

    public QueryParameter[] getParameters(String name) {
        return getParameters(name, false);
    }

    public QueryParameter[] getAllParameters() {
        XPath xpathSelector = DocumentHelper.createXPath( "PARAM" );
        List paramList = xpathSelector.selectNodes( parentElement );
        QueryParameter[] retVal = new QueryParameter[paramList == null ? 0 : paramList.size()];
        for(int i=0;i < retVal.length;i++) {
            Element paramElement = (Element)paramList.get(i);
            // Here the name comes from each element's attribute, so a PARAM without one gets a
            // null name.
            retVal[i] = new QueryParameter(paramElement.attributeValue("name"), paramElement.getText().trim());
            retVal[i].setParentElement(paramElement);
        }
        return retVal;
    }

    public QueryParameter[] remove(String name) {
        return getParameters(name, true);
    }

    public boolean anyDelayed() {
        XPath xpathSelector = DocumentHelper.createXPath( "count(PARAM[@name='delayed'])" );
        try {
        	// Evaluates count() to a number; any evaluation failure is logged when tracing is on
        	// and reported as false.
        	return xpathSelector.numberValueOf( parentElement ).intValue() > 0;
        } catch (Exception e) {
            if (trace.general) {
               trace.error("Error evaluating xpath:", e);
               }
        }
        return false;
    }

    public void setParentElement(Element parentElement) {
        this.parentElement = parentElement;
    }
}
