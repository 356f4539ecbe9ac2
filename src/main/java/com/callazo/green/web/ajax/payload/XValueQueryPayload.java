package com.callazo.green.web.ajax.payload;

import com.callazo.green.web.cjx.data.QueryParameters;

/**
 * This class wraps queries against the attribute data used to fill 
 * all aspects of the client views and display.
 * <br>
 * As you will see, this class is a very light wrapper for a QueryParameters internal.
 *
 */

public class XValueQueryPayload extends MessagePayload {
    
    

    QueryParameters parms;

    /**
     * @param queryXmlAsString
     */
    protected XValueQueryPayload(String queryXmlAsString) {
        // Body stays empty for this payload type; its query data lives only in parms.
        initialize(queryXmlAsString);
    }

    /**
     * Builds the internal query parameters from the given XML string.
     * @param queryXmlAsString
     */
    public void initialize(String queryXmlAsString) {
        parms = new QueryParameters(queryXmlAsString);
    }


    /**
     * 
     * @return the internal query parameters instance.
     */
    public QueryParameters getParms() {
        return parms;
    }
    
    

}
