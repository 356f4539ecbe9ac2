/*
 * When the resolution node is written, its value string is looked up in a static table of step
 * sizes. The result is stored as the minimum attribute of the sibling "cs_editincrement" node. For
 * example, "126" maps to 0.1, so the minimum becomes "0.1".
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.HashMap;

public class CSDisplayResolutionPostWriteHandler implements PostWriteHandler {
    private static HashMap<String, Double> keyValueMap = new HashMap<String, Double>();

    static {
        keyValueMap.put("124", .001);
        keyValueMap.put("125", .01);
        keyValueMap.put("126", .1);
        keyValueMap.put("127", 1d);
        keyValueMap.put("128", 10d);
        keyValueMap.put("129", 100d);
        keyValueMap.put("130", 1000d);
        keyValueMap.put("255", .5);
    }

    @Override
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        try {
            CoreNode editIncrementNode = node.getParent().getExpectedChild("cs_editincrement");
            double value = keyValueMap.get(node.getValueString());
            editIncrementNode.setAttribute(CoreNode.MINIMUM, Double.toString(value));
        } catch(CJException e) {
            node.getSession().getUserSession().notifyUserOfError(3010, e.getMessage());
        }
    }

    /**
     * This returns the live static map, not a copy, so changes made by a caller affect every later
     * write.
     */
    public static final HashMap<String, Double> getMap() {
        return keyValueMap;
    }
}
