/*
 * Turns a CoreNode into the matching SiteBuilderNode wrapper by switching on its numeric node
 * type. Most type codes map straight to one wrapper class. Codes 5, 105 and 207 pick between two
 * classes using the tree type, the session's server settings or the equipment itself. Typed
 * wrappers get the node cast to the CoreNode subclass they expect. Codes that are not listed fall
 * back to GenericMicroblockNode when they are in category 64, and otherwise to UnknownNode after a
 * console message.
 */
package com.callazo.green.config.foundation.nodes;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.config.foundation.nodes.bacnet.DeviceBACnetNode;
import com.callazo.green.config.foundation.nodes.bacnet.DeviceHalfRouterBACnetNode;
import com.callazo.green.config.foundation.nodes.bacnet.DeviceRouterBACnetNode;
import com.callazo.green.config.foundation.nodes.bacnet.DriverBACnetNode;
import com.callazo.green.config.foundation.nodes.bacnet.EquipmentBACnetNode;
import com.callazo.green.config.foundation.nodes.bacnet.NetworkBACnetNode;
import com.callazo.green.config.foundation.nodes.ccn.EquipmentCCNNode;
import com.callazo.green.config.foundation.nodes.cmnet.DeviceCMnetNode;
import com.callazo.green.config.foundation.nodes.cmnet.DeviceRouterCMnetNode;
import com.callazo.green.config.foundation.nodes.cmnet.DriverCMnetNode;
import com.callazo.green.config.foundation.nodes.cmnet.EquipmentCMnetNode;
import com.callazo.green.config.foundation.nodes.cmnet.NetworkCMnetNode;
import com.callazo.green.config.foundation.nodes.custom.CustomNode;
import com.callazo.green.config.foundation.nodes.hierarchical.HierarchicalServerNode;
import com.callazo.green.config.foundation.nodes.hierarchical.HierarchicalServerTreeNode;
import com.callazo.green.config.foundation.nodes.hierarchical.NavigationLinkNode;
import com.callazo.green.config.foundation.nodes.points.AnalogInputNode;
import com.callazo.green.config.foundation.nodes.points.AnalogOutputNode;
import com.callazo.green.config.foundation.nodes.points.BinaryInputNode;
import com.callazo.green.config.foundation.nodes.points.BinaryOutputNode;
import com.callazo.green.config.foundation.nodes.points.FloatingMotorNode;
import com.callazo.green.config.foundation.nodes.points.GenericMicroblockNode;
import com.callazo.green.config.foundation.nodes.points.LogistatNode;
import com.callazo.green.config.foundation.nodes.points.ModeledPointNode;
import com.callazo.green.config.foundation.nodes.points.PulseToAnalogOutputNode;
import com.callazo.green.config.foundation.nodes.points.PulseWidthOutputNode;
import com.callazo.green.config.foundation.nodes.points.RSSensorNode;
import com.callazo.green.config.foundation.nodes.points.TimedLocalOverrideNode;
import com.callazo.green.config.foundation.nodes.strategy.CcnSiteNodeIconStrategy;
import com.callazo.green.config.foundation.nodes.strategy.StandardSiteNodeIconStrategy;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreCMnetNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;

public class SiteBuilderNodeFactory {
    /**
     * Returns null for a null node. Each other input gets a new wrapper. The casts in the typed
     * cases assume the node's class agrees with its type code, and a mismatch raises
     * ClassCastException. For example, a node of type 204 that is not a CoreBACnetHWDevice fails
     * at the cast.
     */
    public static SiteBuilderNode create(CoreNode node){
        if (node == null) return null;

        switch(node.getNodeType()){
            case 2:
            case 3:
            case 71:
                // Building a ReferencedNode can throw CJRuntimeException. Catching it here means
                // types 2, 3 and 71 still yield a usable node, an UnknownNode, instead of failing
                // the whole create call.
                try {
                    return new ReferencedNode(node);
                } catch (CJRuntimeException e) {
                    return new UnknownNode(node);
                }

            case 5:
                // The same type code 5 gives two different wrappers. A node in a source tree
                // becomes a SourceTreeRootNode, and any other tree gets a SystemNode.
                if (TreeType.isSourceTree(node.getTreeType()))
                    return new SourceTreeRootNode(node);
                else
                    return new SystemNode(node);

            case 105:   return createSiteNode((CoreSiteNode)node);
            case 9:     return new AreaNode(node);
            case 202:   return new NetworkBACnetNode((CoreBACnetNetwork) node);
            case 204:   return new DeviceBACnetNode((CoreBACnetHWDevice) node);
            case 237:   return new DeviceHalfRouterBACnetNode((CoreBACnetHWDevice) node);
            case 233:   return new DeviceRouterBACnetNode((CoreBACnetHWDevice) node);
            // Type 207 goes through createEquipmentNode, which may return a CCN wrapper instead of
            // the plain BACnet one. Type 253 uses the same core class but always becomes a driver
            // node.
            case 207:   return createEquipmentNode((CoreBACnetEquipmentNode) node);
            case 253:   return new DriverBACnetNode((CoreBACnetEquipmentNode) node);
            case 300:   return new NetworkCMnetNode((CoreCMnetNetwork) node);
            case 301:   return new DeviceCMnetNode((CoreCMnetHWDevice) node);
            case 305:   return new DeviceRouterCMnetNode((CoreCMnetHWDevice) node);
            case 302:   return new EquipmentCMnetNode((CoreCMnetEquipmentNode) node);
            case 306:   return new DriverCMnetNode((CoreCMnetEquipmentNode) node);

            case 211:   return new AnalogInputNode(node);
            case 212:   return new AnalogOutputNode(node);
            case 214:   return new BinaryInputNode(node);
            case 215:   return new BinaryOutputNode(node);
            case 241:   return new FloatingMotorNode(node);
            case 242:   return new PulseWidthOutputNode(node);
            case 243:   return new TimedLocalOverrideNode(node);
            case 244:   return new PulseToAnalogOutputNode(node);
            case 245:   return new LogistatNode(node);

            // Two type codes share the RSSensorNode wrapper.
            case 269:
            case 272:
                return new RSSensorNode(node);


            // Every code in this group gets the same ModeledPointNode wrapper. To move a code to
            // its own class, take it out of this list and add a case of its own.
            case 217:
            case 218:
            case 219:
            case 246:
            case 247:
            case 248:
            case 249:
            case 250:
            case 251:
            case 252:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 266:
            case 267:
            case 290:
            case 291:
            case 292:
            case 293:
                return new ModeledPointNode(node);

            // These codes are listed explicitly. Any other code in category 64 also ends up as a
            // GenericMicroblockNode through the default branch.
            case 213:
            case 216:
            case 256:
            case 268:
            case 270:
            case 274:
            case 277:
            case 280:
            case 281:
            case 282:
                return new GenericMicroblockNode(node);

            case 79:
                return new CustomNode(node);

            case 68:
                return new HierarchicalServerNode(node);

            case 66:
                return new HierarchicalServerTreeNode(node);

            case 67:
                return new NavigationLinkNode(node);

            default:
                // The category check runs before the warning, so category-64 types that are not
                // listed above are handled silently.
                if (NodeType.isInCategory(node.getNodeType(), 64))
                    return new GenericMicroblockNode(node);
                // Reports the unhandled type on standard output, giving its number, its NodeType
                // name and the core node class, then degrades to UnknownNode instead of throwing.
                System.out.println("Missing createSiteBuilderNode for node '" + node.getNodeType() + "' (" + NodeType.toString(node.getNodeType()) + "). Node class: " + node.getClass().getSimpleName());
                return new UnknownNode(node);


        }

    }

    /**
     * The server settings for the node's session decide the icon strategy. The SiteNode class is
     * the same in both cases, and only the icons differ.
     */
    private static SiteNode createSiteNode(CoreSiteNode siteNode) {
        if (ServerSettings.isUseCcn(siteNode.getSession())) {
            return new SiteNode(siteNode, new CcnSiteNodeIconStrategy());
        }
        return new SiteNode(siteNode, new StandardSiteNodeIconStrategy());
    }

    private static SiteBuilderNode createEquipmentNode(CoreBACnetEquipmentNode equipmentNode) {
        // isCarrierEquipment is asked first. Only when it rejects the node does the result fall
        // back to EquipmentBACnetNode.
        if (EquipmentCCNNode.isCarrierEquipment(equipmentNode)) {
            return new EquipmentCCNNode(equipmentNode);
        }
        return new EquipmentBACnetNode(equipmentNode);
    }

}
