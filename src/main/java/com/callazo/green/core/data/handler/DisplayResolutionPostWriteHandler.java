/*
 * Propagates a point's display resolution to the calculations that read it, after a write to a
 * child of that point.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;

import java.util.List;
import java.util.stream.Collectors;

public class DisplayResolutionPostWriteHandler implements PostWriteHandler {
    @Override
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute attribute, String oldValue, String action) {
        final CoreNode integratorPoint = node.getParent();

        // Runs only when the written node's parent has node type 508; the calculations searched
        // are the type 510 children of the node's equipment.
        if (integratorPoint.getNodeType() == 508) {
            try {
                final CoreNode gen5Equipment = node.findMyEquipment();

                // copy the point's resolution to every calculation that uses it as its source
                List<CoreNode> calculations = gen5Equipment.getChildren().stream().filter(p -> p.getNodeType() == 510).collect(Collectors.toList());

                for (CoreNode calculation : calculations) {
                    // Matches the point's reference name to the calculation's source_point value
                    // ignoring case; a point without a resolution child changes nothing. Any
                    // exception ends the loop and is discarded.
                    if (integratorPoint.getReferenceName().equalsIgnoreCase(calculation.getChild("source_point").getValueString())) {
                        if (integratorPoint.hasChild("resolution"))
                            calculation.getChild("present_value").setAttribute(CoreNodeConstants.DISPLAY_RESOLUTION, integratorPoint.getChild("resolution").getValueString());
                    }
                }
            } catch (Exception ignored) {}
        }
    }
}
