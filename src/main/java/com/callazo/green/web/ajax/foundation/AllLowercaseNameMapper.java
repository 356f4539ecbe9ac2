/*
 * Betwixt name strategy that uses the lower-case type name as the element name.
 */
package com.callazo.green.web.ajax.foundation;

import org.apache.commons.betwixt.strategy.NameMapper;

public class AllLowercaseNameMapper implements NameMapper {

    public String mapTypeToElementName(String s) {
        return s.toLowerCase();
    }
}
