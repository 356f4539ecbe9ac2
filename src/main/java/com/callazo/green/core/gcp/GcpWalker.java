package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockOrderHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The GcpWalker Class assembles a list of references from the execution tree of GCP equipment
 */
public final class GcpWalker {
    private static final CJTrace trace = new CJTrace(GcpWalker.class);


    /**
     * This method returns the entire execution tree for GCP Equipment aNode
     * @param aNode The GCP Equipment node object e.g. AHU
     * @return the list of references which is the execution Order list
     */
    public static final List getExecutionOrder(CoreNode aNode) throws CJException {
        try{
            if (trace.general) trace.info("getExecutionOrder for: " + aNode);
            CoreNode gcpDef = aNode;
            // follow the definition links up to the GCP definition node (node type 200)
            while (gcpDef.getNodeType()!=200) {
                gcpDef = gcpDef.getCoreNodeAttribute(CoreNode.DEFINITION);
            }
            // The execution children are references; callers resolve each one through TARGET.
            return CoreNode.sort(gcpDef.getChild("execution").getChildren());
        }
        catch(CJException ex){
            if (trace.general) trace.error("getExecutionOrder for: " + aNode + "FAILED");
            ex.addInfo("GcpWalker.getExecutionOrder() problem with "+aNode);
            throw ex;
        }
    }

    /**
     * This method returns the list of OutputInputConnection objects for GCP Equipment coreEquipmentNode.
     * It preserves the original order from the GCP  definition.
     *
     * @param coreEquipmentNode The GCP Equipment node. e.g. AHU
     * @return the list of OutputInputConnection objects
     * @throws CJRuntimeException when the connections cannot be found
     */
    public static final List<OutputInputConnection> getOutputInputConnections(CoreEquipmentNode coreEquipmentNode) {
        try {
            if (trace.general) trace.info("getConnections for: " + coreEquipmentNode);
            CoreNode gcpDefinitionNode = coreEquipmentNode.getGCPDefinition();
            List<OutputInputConnection> connections = new ArrayList<>();
            List<CoreNode> connectionsChildNodes = gcpDefinitionNode.getChild("connections").getChildren();
            for (CoreNode connectionNode : connectionsChildNodes) {
                connections.add(new OutputInputConnection(connectionNode, coreEquipmentNode));
            }
            return connections;
        } catch (CJException ex) {
            if (trace.general) trace.error("getConnections for: " + coreEquipmentNode + "FAILED");
            // Wraps the checked exception, so callers of this method get an unchecked
            // CJRuntimeException.
            throw new CJRuntimeException("Cannot find connections:" + ex.getMessage(), ex);
        }
    }

    /**
     * Gets a filtered list of logicblocks for GCP Equipment.
     *
     * @param aNode The GCP Equipment node
     * @param wantExecutable true - if it should return a list of executable logic blocks
     *                       false - if it should return a list of non executable logicblocks
     * @return The list filtered on whether they are executable or not
     */
    public static List getFilteredExecutionOrder(CoreNode aNode, boolean wantExecutable) {
        // Only CoreNotFoundException is caught while finding the definition; other CJExceptions
        // propagate.
        Iterator iter = null;
        ArrayList filteredList = new ArrayList();

        try {
            if (trace.general) trace.info("getExecutionOrder for: " + aNode);
            CoreNode gcpDef = aNode;
            while (gcpDef.getNodeType()!=200) {
                gcpDef = gcpDef.getCoreNodeAttribute(CoreNode.DEFINITION);
            }

            iter = gcpDef.getChild("execution").getSortedChildren().iterator();
        } catch (CoreNotFoundException cnfex) {
            trace.error("Error while trying to get the list of executable microblocks", cnfex);
            // A missing definition or execution node gives an empty list instead of an error.
            return filteredList;
        }

        while(iter.hasNext()) {
            try {
                CoreNode mbNode = (CoreNode) iter.next();
                // The reference is replaced by its target, so the list holds the target nodes and
                // not the execution references.
                mbNode = mbNode.getCoreNodeAttribute(CoreNode.TARGET);
                CoreNode mbDefNode = mbNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                // A block counts as executable when its definition has an "exec" child.
                boolean isExecutable = mbDefNode.hasChild("exec");
                if (isExecutable == wantExecutable) {
                    filteredList.add(mbNode);
                }
            } catch (CoreNotFoundException cnfex) {
                // A broken reference is logged and skipped, so the list may be shorter than the
                // execution order.
                trace.error("Error while trying to create a filtered list of executable microblocks", cnfex);
            }
        }

        return filteredList;
    }


    /**
     * This method walks through the execution tree of GCP Equipment aNode and calls it's registered CallBack Object
     * with each declaration linked from the execution list.
     *
     * @param equipment The GCP Equipment node object e.g. AHU
     * @param callback The callback object for each linked declaration
     */
    public static void walkDefinitionMicroblocks(CoreNode equipment, NodeCallback callback) throws CJException {
        try{
            if (trace.general) trace.info("walkDefinitionMicroblocks for: " + equipment);
            // Callbacks receive the definition-side declarations, not the equipment's instance
            // nodes.
            List executionOrder = getExecutionOrder(equipment);
            CoreNode ref;
            CoreNode cbDecl;
            int i;

            //Walk through the execution list
            for(i=0;i<executionOrder.size();i++){
                //Get the next reference in the execution list
                ref=(CoreNode)executionOrder.get(i);
                //Get the linked declaration
                cbDecl=ref.getCoreNodeAttribute(CoreNode.TARGET);
                //Callback..
                callback.gcpNodeCallback(cbDecl);
            }//end for
        }//end try
        catch(CJException ex){
            ex.addInfo("GcpWalker.walkDefinitionMicroblocks() problem with "+equipment.getFullPath());
            throw ex;
        }
    }

    /**
     * <em>NOTE called "MB" Instances only.</em>
     * Walk the execution order of a GCP equipment node and call gcpNodeCallback() on each found MB instance.
     * The instance found depends on how the reference name matches the equipment's children.
     * @param equipment GCP equipment node
     * @param callback The callback object for each found MB node
     * @throws CJException A problem occurred walking the tree
     */
    public static void walkInstanceMicroblocks(CoreNode equipment, NodeCallback callback) throws CJException {
        try {
            if (trace.general) trace.info("walkInstanceMicroblocks for: " + equipment);
            List executionOrder = getExecutionOrder(equipment);
            CoreNode ref;
            CoreNode cbDecl;
            String cbName;

            // walk through the execution list
            for (int i = 0; i < executionOrder.size(); i++) {
                // get the next reference in the execution list
                ref = (CoreNode) executionOrder.get(i);
                // get the linked declaration
                cbDecl = ref.getCoreNodeAttribute(CoreNode.TARGET);

                // walkInstanceMicroblocks for the GCP Slave instance
                cbName = cbDecl.getReferenceName();
                try {
                    // Child lookup here uses getChild with the exact reference name, unlike
                    // findMblockByName, which ignores case.
                    callback.gcpNodeCallback(equipment.getChild(cbName));
                } catch (CoreNotFoundException cjex) {
                    // This is thrown if the GCP Instance does not match
                    // the GCP Definition
                }
            }
        } //end try
        catch (CJException ex) {
            ex.addInfo("GcpWalker.walkInstanceMicroblocks() problem with " + equipment.getFullPath());
            throw ex;
        }
    }

    /**
     * <em>NOTE: must operate on instance models only.</em>
     * Walks through the instance model in execution order, matching the equipment's MB nodes by reference name
     * and calling the callback on each matched MB and all of its descendants.
     *
     * @param equipment      GCP Equipment node
     * @param callback The callback object for each mb node
     * @throws CJException A problem occurred walking the tree
     */
    public static void walkInstanceProperties(CoreNode equipment, NodeCallback callback) throws CJException {
        try {
            if (trace.general) trace.info("walkInstanceProperties for: " + equipment);
            List executionOrder = getExecutionOrder(equipment);
            // Read once up front; each execution entry is matched against this snapshot.
            List eqMblocks = equipment.getChildren();
            CoreNode ref;
            CoreNode mb;
            CoreNode cbDecl;
            String cbName;

            //Walk through the execution list
            for (int i = 0; i < executionOrder.size(); i++) {
                // get the next reference in the execution list
                ref = (CoreNode) executionOrder.get(i);
                // get the linked declaration
                cbDecl = ref.getCoreNodeAttribute(CoreNode.TARGET);
                // get the function object
                cbName = cbDecl.getReferenceName();
                mb = findMblockByName(eqMblocks, cbName);
                // Execution entries with no matching instance block are skipped silently.
                if (mb != null) {
                    walkInstancePropertiesHelper(mb, callback);
                }
            }//end for
        }//end try

        catch (CJException ex) {
            ex.addInfo("GcpWalker.walkInstanceProperties() problem with " + equipment.getFullPath());
            throw ex;
        }
    }//end walkInstanceProperties

    /**
     * <em>NOTE: this method uses a MicroblockOrderHelper instance.</em>
     * <p>
     * Walks through the instance model in the execution order given by the MicroblockOrderHelper, matching the
     * equipment's MB nodes by reference name and calling the callback on each matched MB and all of its descendants.
     *
     * @param equipment      GCP Equipment node
     * @param mbOrderHelper  A helper class that determines the execution order for a mb tree.
     * @param callback The callback object for each mb node
     * @throws CJException A problem occurred walking the tree
     */
    public static void walkInstanceProperties(CoreNode equipment, MicroblockOrderHelper mbOrderHelper, NodeCallback callback) throws CJException {
        if (trace.general) {
            trace.info("walkInstanceProperties for: " + equipment);
        }

        try {
            CoreNode mb;
            CoreNode cbDecl;
            String cbName;

            // Entries from the helper are used directly as declarations with no TARGET lookup,
            // unlike the other overload.
            List executionOrder = mbOrderHelper.getMBsInExecutionOrder();
            List eqMblocks = equipment.getChildren();

            //Walk through the execution list
            for (int i = 0; i < executionOrder.size(); i++) {
                cbDecl = (CoreNode)executionOrder.get(i);
                // get the function object
                cbName = cbDecl.getReferenceName();
                mb = findMblockByName(eqMblocks, cbName);
                if (mb != null) {
                    walkInstancePropertiesHelper(mb, callback);
                }
            } //end for
        }
        catch (CJException ex) {
            ex.addInfo("GcpWalker.walkInstanceProperties() problem with " + equipment.getFullPath());
            throw ex;
        }

    }

    /**
     * Finds the MB with the given name in a list of MBs (case-insensitive match)
     * @param mblocks The list of mb nodes.
     * @param name  The referenceName to match.
     * @return  The matched mb node.  Null if no match was found.
     */
    private static CoreNode findMblockByName(List mblocks, String name) {
        for (Iterator it = mblocks.iterator(); it.hasNext();) {
            CoreNode node = (CoreNode) it.next();
            // Returns the first match, so if names differ only by case the earlier child wins.
            if (node.getReferenceName().equalsIgnoreCase(name))
                return node;
        }
        return null;
    }

    /**
     * Walks through the instance model for property types
     *
     * @param node The node to recurse through
     * @param callback The callback object for each mb node
     * @throws CJException A problem occurred walking the tree
     *
     */
    private static void walkInstancePropertiesHelper(CoreNode node, NodeCallback callback) throws CJException{
        if (trace.verbose) trace.info("walkInstancePropertiesHelper for: " + node);
        // Pre-order walk: the node is visited before its children, and children are visited in
        // sorted order at each level.
        callback.gcpNodeCallback(node);
        List children = CoreNode.sort(node.getChildren());
        //Walk through the list
        for (int i = 0; i < children.size(); i++) {
            //Process this reference
            walkInstancePropertiesHelper((CoreNode) children.get(i), callback);
        }
    }


    /**
     * The NodeCallBack Class.
     * This interface is necessary because the GcpWalker class methods accept object references to mb nodes
     */
    public interface NodeCallback {

        /**
         * This method is the callback method. The operation you wish to perform on the mb node ref should be implemented
         * in the body of this method.
         */
        public void gcpNodeCallback(CoreNode node) throws CJException;
    }
}// end class GcpWalker
