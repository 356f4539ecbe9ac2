package com.callazo.green.core.field;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.FindByAttributeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wire tracer for modeled BACnet equipment; trends are matched by node type 252 and by reference
 * name, not by following wires.
 */
public class WireTracerBACnetModeled extends WireTracer{

    CoreEquipmentNode equip;

    public WireTracerBACnetModeled(CoreEquipmentNode equip) {
        this.equip = equip;
    }

    @Override
    protected boolean isValidNode(CoreNode node) {
        // Trend nodes and present_value nodes are accepted without the uploaded check; other nodes
        // must be uploaded and be a color or prime node.
        if (node.getNodeType() == 252) {
            return true;
        } else if (node.getReferenceName().equals("present_value")) {
            return true;
        } else {
            if(!node.getIsUploaded()) {
                return false;
            }

            if(!isColorNode(node) && !isPrimeNode(node)) {
                return false;
            }
            return true;
        }
    }


    @Override
    protected CoreNode getAssociatedTrend(CoreNode node,CoreEquipmentNode equip) throws TrendNotFoundException, CoreNotFoundException {
        // Trends are matched by name: the parent's reference name plus "_tn". For example, parent
        // "zone_temp" matches trend "zone_temp_tn" among the equipment's type 252 children.
        if(node.getNodeType() == 252) {
            return node;
        } else {
            //this requires the trend for this equipment to have a reference name that
            //matches the pattern of the nodes being traced or you would have to use another
            //WireTracer provider.
            String searchName = node.getParent().getReferenceName() + "_tn";

            //for all the trends that are under the equipment.
            List<CoreNode> trns = equip.getChildrenByType((short) 252);
            for (CoreNode trn: trns) {
                //if one of the trends has a reference name that would indicate that it is for
                //the node you are searching for, then return that trend.
                if(trn.getReferenceName().equals(searchName)) {
                    return trn;
                }

            }

            throw new TrendNotFoundException("Corresponding trend not found for " + node);
        }
    }


    @Override
    protected CoreNode findPrime(CoreEquipmentNode equipDef) throws TrendNotFoundException {
        try {
            return equipDef.findMyPrime();
        } catch (CoreNotFoundException e) {
            throw new TrendNotFoundException("Prime not found in " + equipDef, e);
        }
    }

    @Override
    protected CoreNode findColor(CoreEquipmentNode equipDef) throws TrendNotFoundException {
        try {
            return  equipDef.findMyColor();
        } catch (CoreNotFoundException e) {
            throw new TrendNotFoundException("Color not found in " + equipDef, e);
        }
    }

    /**
     * Find nodes that are attached to the same equipment.
     * @param searchNode
     * @return returns a map of CoreNodes keyed by the corresponding trend that produces that link.
     */
    @Override
    public Map<CoreNode, List<CoreNode>> findRelevantNodes(CoreNode searchNode) {
        // Every lookup failure is swallowed, so a partial or empty map is returned and never null.
        Map<CoreNode, List<CoreNode>> result = new HashMap<CoreNode, List<CoreNode>>();
        CoreEquipmentNode equip = null;
        try {
            equip = (CoreEquipmentNode) searchNode.findMyEquipment();
            try {
                FindByAttributeWalker fw = new FindByAttributeWalker(CoreNode.IS_UPLOADED, "true");
                fw.start(equip);
                List<CoreNode> statusNodes = fw.getResults();

                for (CoreNode snode : statusNodes) {
                    try {
                        CoreNode trend = findRelevantTrend(snode);
                        result = insertTrendAssociation(trend, snode, result);
                    }
                    catch (TrendNotFoundException e){
                        //do nothing
                    }
                    catch (CoreNotFoundException e){
                        //do nothing.
                    }
                }
            } catch (TreeWalkerException e) {
                //do nothing
            }
            try {
                // The color node is traced separately and added after the uploaded nodes; if it is
                // missing, the results gathered so far are kept.
                CoreNode color = equip.getChild("~color");

                CoreNode trend = findRelevantTrend(color);
                result = insertTrendAssociation(trend, color, result);
            } catch (TrendNotFoundException e) {
                //do nothing.
            }

        } catch (CoreNotFoundException e) {
            //do nothing
        }
        return result;
    }

    private Map<CoreNode, List<CoreNode>> insertTrendAssociation(CoreNode trend, CoreNode node, Map<CoreNode, List<CoreNode>> result) {
        List<CoreNode> nodelist;
        if (result.containsKey(trend)) {
            nodelist = result.get(trend);
        } else {
            nodelist = new ArrayList<CoreNode>();
            result.put(trend, nodelist);
        }
        nodelist.add(node);
        return result;
    }

    @Override
    protected boolean isTrendType(CoreNode node) {
        if (node.getNodeType() == 252) return true;
        return false;
    }

    @Override
    protected boolean isSetPointNode(CoreNode node) {
        // Modeled equipment never reports setpoint nodes.
        return false;
    }
}
