/*
 * Compares the URL value each downloaded node of type 7 holds in the database with the value read
 * back from its controller, printing mismatches and optionally queueing the affected equipment for
 * a parameter download. builtinMain opens a session, maps the current node into it and runs
 * AccessHackWalker over that subtree to replace URL encodings in access strings with their plain
 * counterparts, then runs CheckUrlWalker over the same subtree. CheckUrlWalker uploads each node's
 * field value and compares it without case against the database value normalized by FileCoder,
 * remembering equipment with a mismatch. After the walk, updateDownloadList marks those in a
 * separate session and commits once.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Checkurls extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_COMMON;
        info.userPriv = 1 | 2 | 8 | 16 | 32 | 64 | 128;
        info.description = "Examines URL values in the database with the controller.\r\n" +
                            "Will report if the controller value is not what is should be.\r\n" +
                            "Could be due to change in device/object ID of target controller. See 'url'";
        info.usage = "checkurls [-v] [-p]\r\n" +
                      "    -v shows all URLs, not just bad ones\r\n" +
                      "    -p marks affected equipment for parameter download";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        CoreDataSession session = null;
        boolean verbose = nextStringArgIs("-v");
        boolean markParameterDownload = nextStringArgIs("-p");
        try
        {
            session = CoreDataSession.open(9);
            // Both walkers start from this node in the newly opened session rather than from the
            // caller's node.
            CoreNode localNode = session.getCorrespondingCoreNode(getCurrentNode());
            (new AccessHackWalker()).start(localNode);      // Strip URL encodings from access strings first
            CheckUrlWalker walker = new CheckUrlWalker(stdout, verbose, markParameterDownload);
            walker.start(localNode);
            session.close();
            // Runs after the walk session is closed, since it opens its own session for the
            // writes.
            walker.updateDownloadList();
            stdout.println("Examined " + walker.getNumEq() + " equipment(s)");
        }
        catch (CJException e)
        {
            stderr.println("Error: " + e.getMessage());
        }
        finally
        {
            if (session != null) session.close();
        }
        return 0;
    }

    private static class AccessHackWalker extends TreeWalker
    {
        public AccessHackWalker()
        {
            super(true);
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            // follow the node to its target
            if( node.getNodeType() == 2 )
            {
                // A type 2 node is replaced by its TARGET before the checks, so the walk continues
                // under the target's children.
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
            }
            if (node.getNodeType() == 7 && node.getIsDownloaded())
            {
                String access = node.getAttribute(CoreNode.ACCESS);
                String accessWithoutUrl = access;
                // The CSURL form is tested first; the VCSURL form is replaced only when no CSURL
                // text is present, and replaceAll treats both encoding strings as regular
                // expressions.
                if (access.indexOf(Encoding.ENCODING_CSURL.toString())>= 0)
                {
                    accessWithoutUrl = access.replaceAll(Encoding.ENCODING_CSURL.toString(), Encoding.ENCODING_CS.toString());
                }
                else
                {
                    if (access.indexOf(Encoding.ENCODING_VCSURL.toString())>= 0)
                    {
                        accessWithoutUrl = access.replaceAll(Encoding.ENCODING_VCSURL.toString(), Encoding.ENCODING_VCS.toString());
                    }
                }

                // The attribute is written back even when no replacement was made.
                node.setAttribute(CoreNode.ACCESS, accessWithoutUrl);
            }

            walkChildrenList(node.getChildren());
        }
    }

    @SuppressWarnings("rawtypes")
    private static class CheckUrlWalker extends TreeWalker
    {
        private CoreWriter out;
        private boolean showAll;
        private boolean markParameterDownload;
        /**
         * numEq counts every node in category 2105344 reached, including those skipped because
         * they cannot be written to.
         */
        private int numEq = 0;
        /**
         * Cleared on entering each category 2105344 node and set by any mismatch found while its
         * subtree is walked, so it is read only after the children are processed.
         */
        private boolean foundBadEq = false;
        private List downloadList = new ArrayList();

        public CheckUrlWalker(CoreWriter out, boolean showAll, boolean markParameterDownload)
        {
            super(true);

            this.out = out;
            this.showAll = showAll;
            this.markParameterDownload = markParameterDownload;
        }

        public int getNumEq()
        {
            return numEq;
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            // follow the node to its target
            if( node.getNodeType() == 2 )
            {
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
            }

            if (node.isInCategory(2105344))
            {
                numEq++;
                foundBadEq = false;
                // A node that cannot be written to is skipped along with its whole subtree: no
                // comparisons and no marking.
                if (!node.canWriteToField())
                {
                    out.println("Skipping " + node.getDisplayPath() + ", on download list");
                    return;
                }
            }

            if (node.getNodeType() == 7 && node.getIsDownloaded())
            {
                try
                {
                    String dbValue = node.getDbCanonicalValueString();
                    // The database value is normalized to the form expected in the field so the
                    // two strings can be compared directly.
                    String downloadValue = FileCoder.getFieldNormalizedURL(node, dbValue,true);
                                        // Now upload the field value and compare to downloadValue
                    node.getSession().getFieldDataSession().doUpload(node,true,false,FieldPriority.DEFAULT.intValue());
                    String fieldValue = node.getValueString();
                    node.isKnown();
                    // Compared without case, so "ABC" in the database and "abc" from the field
                    // count as a match.
                    if (!downloadValue.equalsIgnoreCase(fieldValue))
                    {
                        foundBadEq = true;
                        out.println("ERROR: "+node + " db=\""+ dbValue +
                                    "\" db_encoded=\"" + downloadValue +
                                    "\" field=\""+ fieldValue + "\"");
                    }
                    else
                    {
                        if (showAll)
                        {
                            out.println(node + " db=\""+ dbValue +
                                        "\" db_encoded=\"" + downloadValue +
                                        "\" field=\""+ fieldValue + "\"");
                        }
                    }
                }
                catch (CJException e)
                {
                    // A node that cannot be read is reported and the walk continues without
                    // setting foundBadEq.
                    out.println("Cannot read "+ node +" : "+ e.getMessage());
                }
            }

            walkChildrenList(node.getChildren());

            if (markParameterDownload)
            {
                // Checked after the children have been walked, so equipment is marked when any
                // node beneath it had a mismatch.
                if (node.isInCategory(2105344) && foundBadEq)
                {
                     downloadList.add(node);
                     out.println("Marking \"" + node.getDisplayPath() + "\" for 'P'arameter download ");
                }
            }
        }

        /**
         * Does nothing for an empty list; otherwise each remembered node is looked up in the new
         * session, cast to CoreEquipmentNode, flagged for parameter writing and marked for
         * PARAM_DOWN, and all of it is committed in one call.
         */
        void updateDownloadList() throws CoreDatabaseException
        {
            if (downloadList.size()>0)
            {
                CoreDataSession commitSession = CoreDataSession.open(5);
                Iterator i1 = downloadList.iterator();
                while (i1.hasNext())
                {
                    CoreNode eqNode = (CoreNode) i1.next();
                    CoreEquipmentNode commitEqNode = (CoreEquipmentNode) commitSession.getCorrespondingCoreNode(eqNode);
                    commitEqNode.setParNeedsWriting(true);
                    commitEqNode.markForDownload(TaskSet.PARAM_DOWN);
                }
                commitSession.commit();
            }
        }

    }
}
