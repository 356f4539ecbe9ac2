/*
 * Uploads parameter values from field equipment into the database for every equipment node found
 * at or below the working node. The run starts from the matching ancestor when one exists. An
 * UploadWalker then walks the tree, descending through the child categories chosen for each tree
 * and passing each equipment node to uploadEquipment. The three flags are instance fields that
 * builtinMain sets before the walk and that are read during it, so they must be parsed first.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;

public class Paramupload extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo() { return info; }


    /**
     * Set only for users with a developer license, and passed through to the manual upload and the
     * details listing.
     */
    private boolean force   = false;
    private boolean onlyUD  = false;
    private boolean details = false;

    static
    {
        info.userType    = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType    = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv    = 251;
        info.description = "Initiate a parameter upload from the field for all equipment here and below.";
        info.usage       =
                "paramupload [-onlyUD] [-details]: uploads parameters from the field.\r\n" +
                "   *** Use of -details lists the field/database differences but does not commit to db."
                ;
    }
    /**
     * Decides for each node whether to upload it or to recurse into it. A CJException from one
     * node is printed and not rethrown.
     */
    private class UploadWalker extends TreeWalker
    {

        protected void process(CoreNode node) throws Exception
        {
            try
            {
                // Nodes of type 2 or 71 are replaced by their target node, so the checks below
                // apply to the node they point to.
                if(node.getNodeType() == 2 || node.getNodeType() == 71)
                {
                    node = node.getCoreNodeAttribute(CoreNode.TARGET);
                }

                // For these categories the owning equipment node is used. An unreadable device is
                // reported and skipped. Otherwise the upload goes ahead when the status is GOOD or
                // PARAMETER_MISMATCH, or in details mode whatever the status.
                if(node.isInCategory(8192) || node.isInCategory(1048576))
                {
                    CoreEquipmentNode eqNode = (CoreEquipmentNode)node.findMyEquipment();

                    FieldStatus status = eqNode.getFieldStatus();
                    if (!status.isReadable()) {
                        stdout.println("Cannot upload parameters for " + eqNode + ", " + status);
                    } else if((status == FieldStatus.GOOD) || (status == FieldStatus.PARAMETER_MISMATCH) || details) {
                        uploadEquipment(eqNode);
                    } else {
                        stdout.println("Cannot upload parameters for " + eqNode + ", " + status);
                    }
                }
                else if(node.isInTree(2))
                {
                    // Outside equipment, tree 2 descends only into category 32 children and tree 1
                    // only into category 16 children. Below a node in neither tree nothing further
                    // is visited.
                    walkChildrenList(node.getChildrenByCategory(32));
                }
                else if(node.isInTree(1))
                {
                    walkChildrenList(node.getChildrenByCategory(16));
                }
            }
            catch(CJException ex)
            {
                stderr.println(ex.toString());
            }

        }

    }

    @Override
    public int builtinMain()
    {
        force = nextStringArgIs("-force");

        // -force is refused with exit code 1 unless the user holds a developer license, and this
        // happens before the other flags are read.
        if(force && !CoreProduct.isDeveloper(getUser()))
        {
            stdout.println("Use of the -force option requires a developer license");
            return 1;
        }

        onlyUD = nextStringArgIs("-onlyUD");
        details = nextStringArgIs("-details");

        try
        {
            // A CJException from locating the start node or from the upload ends the command with
            // exit code 2.
            CoreNode startNode = walkUpIfNeeded(getCurrentNode());
            doUpload(startNode);
            return 0;
        }
        catch(CJException e)
        {
            stderr.println(e.getMessage());
            return 2;
        }
    }

    private void doUpload(CoreNode startNode)
    {
        TreeWalker walker = new UploadWalker();
        try
        {
            walker.start(startNode);
        }
        catch(TreeWalkerException ex)
        {
            stderr.println(ex.toString());
        }
    }

    private void uploadEquipment(CoreEquipmentNode eqNode)
    {
        try
        {
            // Parameters are uploaded only when the sync status is GOOD or VERSION_MISMATCH. Any
            // other status marks the whole device for memory download instead and skips this
            // equipment.
            ParSyncStatus parSyncStatus = eqNode.areParametersInSync(eqNode);
            boolean safeToUploadPars    = (parSyncStatus == ParSyncStatus.GOOD || parSyncStatus == ParSyncStatus.VERSION_MISMATCH);

            if(!safeToUploadPars)
            {
                String msg = "Control Program " + eqNode + " version in device does not match version in database, marking for memory download.";
                stdout.println(msg);
                CoreHWDevice device = (CoreHWDevice)eqNode.findMyDevice();
                ParameterUpload.markForMemoryDownload(device, msg);
                return;
            }

            FieldStatus status = eqNode.getFieldStatus();
            // The field status is read again here. Details mode prints the difference list without
            // committing it. Otherwise -force or -onlyUD select the manual upload path, and a
            // plain run uses the download service.
            if((status != FieldStatus.GOOD) && (status != FieldStatus.PARAMETER_MISMATCH) && !details) {
                stdout.println("Cannot upload parameters for " + eqNode + ", the device is marked for download.");
            } else if (details){
                stdout.println("Uploading parameter differences for " + eqNode);
                ArrayList detailsList = ParameterUpload.getDetailsList(eqNode, force, onlyUD, null);

                for (int i=0; i<detailsList.size(); i++) {
                    stdout.println("" + detailsList.get(i));
                }

            } else {
                stdout.println("Uploading parameters for " + eqNode);

                if(force || onlyUD)
                    ParameterUpload.uploadParametersManually(eqNode, force, onlyUD);
                else
                    ParameterUpload.uploadParametersUsingDownloadService(eqNode, true);

                stdout.println("Parameter upload complete.");
            }
        }
        catch(CJException ex)
        {
            // Failures are caught and reported per equipment, so this method never throws to the
            // walker.
            stderr.println("Cannot upload parameters for " + eqNode + ". " + ex.getMessage());
        }
    }

    private CoreNode walkUpIfNeeded(CoreNode node) throws CJException
    {
        // The start moves to the ancestor matched by the two category masks. So a run from inside
        // such a subtree covers that whole ancestor.
        if(hasDriverOrEquipmentAncestor(node))
            return getDriverOrEquipmentAncestor(node);
        return node;
    }

    private boolean hasDriverOrEquipmentAncestor(CoreNode node)
    {
        try
        {
            int[] catMasks = { 3145728, 2105344 };
            node.findAncestorOfCategories(catMasks);
            return true;
        }
        catch(CoreNotFoundException e)
        {
            return false;
        }
    }

    private CoreNode getDriverOrEquipmentAncestor(CoreNode node)
    {
        try
        {
            // Uses the same masks as hasDriverOrEquipmentAncestor and repeats the search. A miss
            // here is turned into a RuntimeException.
            int[] catMasks = { 3145728, 2105344 };
            return node.findAncestorOfCategories(catMasks);
        }
        catch(CoreNotFoundException e)
        {
            throw new RuntimeException("This should never happen as we already verified node '" + node + "' has ancestor of category driver or equipment instance");
        }
    }
}
