/*
 * Betwixt name strategy that uses the upper-case type name as the element name.
 */
package com.callazo.green.web.ajax.foundation;

import org.apache.commons.betwixt.strategy.NameMapper;

public class AllCapitalizeNameMapper implements NameMapper {

    public String mapTypeToElementName(String s) {
        return s.toUpperCase();
    }
}
