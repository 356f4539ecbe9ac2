/*
 * Builds key-to-display-name maps from a named SETDEF node. The node is searched for under a fixed
 * list of definition roots, and the first root holding it is used. The two public methods share
 * one lookup helper and differ only in whether keys are read as integers or strings. Display names
 * come in the requested locale.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.StandardDefinition;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public class StandardDefinitionImpl implements StandardDefinition {
    /**
     * Searched in this order, so a name present under several roots resolves to the earliest one.
     */
    private String[] setDefPaths = new String[]{
            "/defs/bacnet/ashrae/datatypes",    // ashrae standard
            "/defs/bacnet/cjc/datatypes",
            "/defs/ccn/cjc/datatypes",          // ccn enumerations
            "#commonui"                         // standard translations
    };

    @Override
    public Map<Integer, String> getStandardEnumeration(String name, Locale locale) {
        Map<Integer, String> map = new HashMap<>();
        Consumer<CoreNode> intMapConsumer = (coreNode) -> {
            // Children with the same KEY overwrite each other, so the map can end up smaller than
            // the child count.
            map.put(coreNode.getIntAttribute(CoreNode.KEY), coreNode.getDisplayName(locale));
        };
        getMapHelper(name, map, intMapConsumer);
        return map;
    }

    @Override
    public Map<String, String> getStandardMapping(String name, Locale locale) {
        Map<String, String> map = new HashMap<>();
        Consumer<CoreNode> stringMapConsumer = (coreNode) -> {
            map.put(coreNode.getAttribute(CoreNode.KEY), coreNode.getDisplayName(locale));
        };
        getMapHelper(name, map, stringMapConsumer);
        return map;
    }

    /**
     * Opens one session per call; try-with-resources closes it on the early return and on both
     * exceptions.
     */
    private void getMapHelper(String name, Map<?, String> map, Consumer<CoreNode> intMapConsumer) {
        CoreNode datatypeBase;
        try (CoreDataSession session = CoreDataSession.open()) {
            for (String setDefPath : setDefPaths) {
                datatypeBase = session.getExpectedNode(setDefPath);
                if (datatypeBase.hasChild(name)) {
                    populateMap(datatypeBase.getExpectedChild(name), intMapConsumer, map);
                    return;
                }
            }
            // Reached only when no root has a child with this name.
            throw new IllegalArgumentException(name + " is not an enumeration");
        } catch (CoreDatabaseException e) {
            // Database failures, including opening the session, surface as unchecked
            // IllegalStateException.
            throw new IllegalStateException("Cannot get session" + e.getMessage());
        }
    }

    private void populateMap(CoreNode setDefNode, Consumer<CoreNode> mapBuilder, Map<?, String> map) {
        // 413 is the SETDEF node type
        if(setDefNode.getNodeType() != 413) {
            throw new IllegalArgumentException(setDefNode.toString() + " is not a SETDEF");
        }
        setDefNode.getChildren().forEach(mapBuilder);
        // Requires at least two entries after filling. A SETDEF with one child, or whose children
        // all share one key, is rejected.
        if(map.size() <= 1) {
            throw new IllegalArgumentException(setDefNode.toString() + " does not have valid keys");
        }
    }
}
