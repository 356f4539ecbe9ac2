/*
 * Walks the tree under /trees/geographic looking for schedule nodes that cannot be read, rendered
 * or structured as expected, reports each one with an XML dump, deletes it and commits, then
 * prints the totals. builtinMain opens a session derived from the current node's session, hands
 * the geographic root to SchedTreeWalker, and reads the walker's public counters once start
 * returns. The walker commits after every deletion, so each removal is durable before the walk
 * moves on, and a schedules container left empty is removed as well. Descent stops at nodes in
 * category 2105344 and otherwise follows only children of category 16.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.RefName;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.xml.CoreXmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class Checksched extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    /**
     * Filled once at class load; getProcInfo returns this same shared instance to every caller.
     */
    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_COMMON;
        info.userPriv = 4 | 8 | 16 | 32 | 64 | 128;
        info.description = "Hunts for corrupted schedules.";
        info.usage = "checksched";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Discards every byte, so outputJavaScript can be run only to exercise the schedule data;
     * exceptions it raises still reach the caller.
     */
    private static class NullOutputStream extends OutputStream
    {
        public void write(int ch) throws IOException {}
    }

    //A schedule counts as corrupt if it has no time/value transitions
    //or does not have exactly one 'schedule' child.
    private static class SchedTreeWalker extends TreeWalker
    {
        /**
         * numFound counts every CoreScheduleNode examined, corrupt or not, while numProblems
         * counts only those that raised CoreNotFoundException and were therefore deleted.
         */
        public int numFound = 0;
        public int numProblems = 0;
        PrintWriter bitBucket;
        CoreWriter err;

        public SchedTreeWalker(CoreWriter err)
        {
            // Built once per walker and reused for every schedule rendered.
            bitBucket = new PrintWriter(new NullOutputStream());
            this.err = err;
        }

        public void process(CoreNode node)
            throws Exception
        {
            if(node.hasSchedule())
            {
                // Assumes a node reporting hasSchedule always has a SCHEDULES child; its children
                // are the individual schedules.
                CoreNode tildeSched = node.getChild(RefName.SCHEDULES);

                List scheds = tildeSched.getChildren();

                for(int i = 0; i < scheds.size(); i++)
                {
                    CoreNode n = (CoreNode)scheds.get(i);

                    // Children of other types are neither checked nor counted in numFound.
                    if(n instanceof CoreScheduleNode)
                    {

                        CoreScheduleNode sched = (CoreScheduleNode)n;

                        numFound++;

                        // Only CoreNotFoundException is treated as corruption; any other exception
                        // from loading or rendering propagates out of process and ends the whole
                        // walk.
                        try
                        {
                            try
                            {
                                // The returned list is ignored; the call is only a probe, and a
                                // CJRuntimeException is rethrown as CoreNotFoundException so it
                                // follows the same corrupt-schedule path below.
                                sched.getTransitionNodes();
                            }
                            catch(CJRuntimeException e)
                            {
                                throw new CoreNotFoundException("Not time/value transitions found");
                            }

                            sched.loadScheduleData();

                            sched.outputJavaScript(bitBucket);

                            List children = sched.getChildren();
                            int numSchedule = 0;

                            for(int j = 0; j < children.size(); j++)
                            {
                                CoreNode child = (CoreNode)children.get(j);

                                // Counts direct children whose reference name is exactly
                                // "schedule"; with none or with two, the check below fails, e.g.
                                // "Found 2 'schedule' children, expected exactly one".
                                if(child.getReferenceName().equals("schedule"))
                                {
                                    numSchedule++;
                                }
                            }

                            if(numSchedule != 1)
                            {
                                throw new CoreNotFoundException("Found " + numSchedule + " 'schedule' children, expected exactly one");
                            }

                        }
                        catch(CoreNotFoundException e)
                        {
                            numProblems++;
                            err.println("Found corrupt schedule \"" + sched.getDisplayName() +
                                            "\" at " + sched.getFullPath());

                            // The dump is taken before the delete so the data being removed is
                            // still readable in the report.
                            dumpNode((CoreNode)sched);

                            try
                            {
                                sched.delete();
                            }
                            catch(CoreDatabaseException ex)
                            {
                                err.println("Commit failed, cannot delete corrupt schedule " + ex.getMessage());
                                // Returning here abandons the rest of this node: its remaining
                                // schedules, the empty-container cleanup and descent into its
                                // children.
                                return;
                            }

                            node.getSession().commit();
                        }
                    }

                }

                // The container's children are fetched again after any deletions; only when none
                // remain is the container itself deleted, and a failure there is reported without
                // stopping the walk.
                if(tildeSched.getChildren().size() == 0)
                {
                    try
                    {
                        tildeSched.delete();
                        node.getSession().commit();
                    }
                    catch(CoreDatabaseException e)
                    {
                        err.println("Cannot delete " + RefName.SCHEDULES + " at " + node.getFullPath() + " : " + e.getMessage());
                    }
                }
            }

            // do not descend below equipment nodes
            if(node.isInCategory(2105344))
            {
                return;
            }

            // Only children of category 16 are walked further.
            walkChildrenList (node.getChildrenByCategory(16));
        }

        /**
         * Serializes the node into an in-memory string through CoreXmlWriter and prints it to the
         * error stream after a heading line.
         */
        private void dumpNode(CoreNode node)
        {
            StringWriter writer = new StringWriter();
            XmlPrintWriter printWriter = new XmlPrintWriter(writer,80);
            CoreXmlWriter coreWriter = new CoreXmlWriter(printWriter,0);
            coreWriter.write(node);
            printWriter.flush();
            printWriter.close();

            err.println("Corrupt schedule data:");
            err.println(writer.toString());
        }
    }

    public int builtinMain()
    {
        CoreNode node = getCurrentNode();

        CoreDataSession session = null;

        try
        {
            // The new session is closed in finally whether or not the walk succeeds.
            session = CoreDataSession.open(node.getSession());

            CoreNode geo = session.getExpectedNode("/trees/geographic");

            SchedTreeWalker walker = new SchedTreeWalker(stderr);
            
            walker.start(geo);

            // For example, 12 schedules with one corrupt prints "12 schedules found. 1 problems
            // found and deleted.".
            stdout.println(walker.numFound + " schedules found. " + walker.numProblems + " problems found and deleted.");

            if(walker.numProblems > 0)
            {
                stdout.println("Please contact technical support.");
            }
        }
        catch(Exception e)
        {
            // Any exception stops the walk, but deletions already committed stay in place; the
            // command returns 0 in every case.
            stderr.println("Schedule check failed: " + e.getMessage());
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }

        return 0;
    }
}
