package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreNode;

import org.xml.sax.SAXException;

/**
 * Something a request writes for each target object it outputs (a field, a list, an expression
 * set, a nested request).
 */
public interface OutputItem
{
    /**
     * Called once for each target object the request writes.
     */
    void output(Context context, CoreNode location, Object targetObject) throws SAXException;
}
