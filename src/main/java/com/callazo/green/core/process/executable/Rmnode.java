/*
 * Deletes a single equipment node whose children cannot be read, as a repair for a missing
 * blob-children entry, and refuses to run outside design mode. builtinMain parses the dbid, loads
 * the node, and uses a getChildren call as the corruption probe. If the call succeeds nothing is
 * touched; if it throws CoreIntegrityException, removeNode deletes the node and commits. Any other
 * failure is logged, the core database is rolled back and the command exits 2, and the session is
 * closed in every case.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 *
 * This command is to be used to help correct database corruption involving the BLOB_CHILDREN table.
 * This command should only be run in design mode.
 *
 */
public class Rmnode extends CoreBuiltinBase {
    private static final CJTrace trace = new CJTrace(Rmnode.class);

    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo() { return info; }

    @Override
    public int builtinMain() {
        if (!CoreApp.isInDesignMode()) {
            stdout.println("This command can only be run in DESIGN mode.");
            return 0;
        }
        CoreDataSession session = null;
        try
        {
            // A missing argument becomes an empty string, so parsing throws NumberFormatException,
            // which the general catch reports as an error with exit 2.
            Integer dbid = Integer.parseInt(nextStringArg(""));

            session = CoreDataSession.open(1);

            CoreNode node = session.getNode(dbid);
            // Only delta-master nodes get past this check; removeNode later casts the node to
            // CoreEquipmentNode.
            if (!node.getIsDeltaMaster())
            {
                stdout.println("Only equipment nodes can be fixed with this command.");
                return 0;
            }

            try {
                node.getChildren();
                stdout.println("This equipment instance does not appear to be corrupt.");
            }
            catch(CoreIntegrityException ignored) {
                // this node appears to be corrupted, so attempt to fix it.
                removeNode(node, session);
                stdout.println("Equipment instance " + node.getPath() + " (dbid: " + dbid + ") has been deleted.");
                return 0;
            }
        }
        catch (Exception e) {
            stderr.println("Error: " + e.getMessage());
            CJProduct.logFault(e.getMessage(), e);
            CoreDatabaseServer.getCoreDB().rollback();
            return 2;
        }
        finally {
            if (session != null) {
                session.close();
            }
        }
        return 0;
    }

    private void removeNode(CoreNode node, CoreDataSession session) throws Exception {
        // For an attached node, a device lookup that fails with an integrity error leads to
        // setTrees(1) before the deletion; any other exception propagates.
        if(((CoreEquipmentNode)node).isAttached()) {
            try {
                node.findMyDevice();
            }
            catch(CoreIntegrityException ex1) {
                node.setTrees(1);
            }
        }

        // The commit runs only after both the insert and the delete succeed; an exception from
        // either reaches builtinMain, which rolls back.
        CoreDatabaseServer.getCoreDB().insertEmptyBlobChild(node);
        node.delete();
        session.commit();
    }

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Delete dbid from the node table to fix database corruption due to missing blob_children entry.";
        info.usage = "rmnode <dbid>\r\n";
    }
}
