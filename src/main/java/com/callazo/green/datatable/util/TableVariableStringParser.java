/*
 * Parses a JSON text whose elements each carry "name" and "value" fields into an ordered
 * name-to-value map; input that fails to parse is logged and yields whatever was collected.
 */
package com.callazo.green.datatable.util;

import com.callazo.green.common.CJProduct;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TableVariableStringParser {
    public Map<String,String> extractTableVars( String expression ){
        Map<String,String> varMap = new LinkedHashMap<>();
        // Null input gives an empty map without logging.
        if ( expression == null ) {
            return varMap;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode jsonNode = mapper.readTree( expression );
            Iterator<JsonNode> elements = jsonNode.elements();
            // elements() walks array items or object values; for a plain value node it yields
            // nothing, leaving the map empty.
            elements.forEachRemaining( node -> extractVar( varMap, node ) );
        } catch ( Exception e ) {
            CJProduct.logFault( "cannot pars table variables '" + expression + "'", e );
        }
        return varMap;
    }
    private void extractVar( Map<String, String> varMap, JsonNode node ) {
        JsonNode nameNode = node.get("name");
        JsonNode valueNode = node.get("value");
        // Elements lacking either field are skipped.
        if ( nameNode == null || valueNode == null ) {
            return;
        }
        String name = nameNode.asText();
        String value = valueNode.asText();
        // A repeated name overwrites the earlier value but keeps its first position in the map.
        varMap.put( name, value );
    }
}
