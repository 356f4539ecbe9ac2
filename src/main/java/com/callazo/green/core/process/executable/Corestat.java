/*
 * A diagnostics command reports on data sessions and the server. commandMain reads the first
 * argument and dispatches to one of these: lifecycle stack-trace tracking and dumping, per-session
 * node distribution, size and change reports, or, for any other argument, general core and memory
 * statistics. Session ids come from an optional number, where -1 or a missing number means the
 * current node's session. writeNodeStatistics walks every cached node of a session through a
 * visitor and tallies nodes by their master or tree into shared counters, sets and lists. If the
 * walk hits a concurrent modification, it resets and refills them. It then prints a table and a
 * summary.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.main.diagnostics.SystemInformationWriter;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * get various statistics about the core process and various other aspects of the core.
 *
 */
public class Corestat extends CoreCommandBase
{
    /**
     * Help and permission metadata is filled once by the static block below, and getProcInfo
     * returns this same shared instance.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Display statistics about the server.";
        info.usage =
                "corestat [option]\r\n" +
                        "  where [option] is one of:\r\n" +
                        "    -free..................executes a GC prior to listing the in-memory sessions\r\n" +
                        "    -stack on..............turns on creation/close stack tracing\r\n" +
                        "    -stack off.............turns off creation/close stack tracing\r\n" +
                        "    -stack dump............writes stacks of all leaked sessions to stackdump.text\r\n" +
                        "    -stack [<num>].........prints the stack traces for the given session\r\n" +
                        "    -nodestat [-v] [<num>].prints node distribution info for the given session\r\n" +
                        "    -sizestat [<num>]......prints prune and in memory blob info for the given session\r\n" +
                        "    -changes [<num>].......prints uncommitted changes by the given session";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int commandMain()
    {
        // The empty default means no option was given, which falls through to the general
        // statistics branch at the end.
        String mainArg = nextStringArg("");

        // see if user wants tostart/stop tracking session lifecycle stacks
        if (mainArg.equals("-stack"))
        {
             // The "-1" default sends a missing sub-argument into the numeric branch, which then
             // shows the current node's session.
             String subArg = nextStringArg("-1");
            if (subArg.equals("on"))
            {
                // This is a static field, so one setting is shared by every caller of this command
                // until it is changed again.
                CoreDataSession.trackStacks = true;
                stdout.println("Creation/close stack trace tracking enabled");
            }
            else if (subArg.equals("off"))
            {
                CoreDataSession.trackStacks = false;
                stdout.println("Creation/close stack trace tracking disabled");
            }
            else if (subArg.equals("dump"))
            {

                // Memory.doFree is called with stdout before the in-memory sessions are listed.
                Memory.doFree(stdout);


                stdout.println("Dumping stack traces of leaked sessions to stackdump.text");
                PrintWriter pw = null;
                try
                {
                    // The file name is relative, so the dump lands in the process's working
                    // directory and replaces any earlier dump.
                    pw = new PrintWriter(new BufferedWriter(new FileWriter("stackdump.text")));

                    // Holds each distinct trace text already written, so sessions sharing an
                    // identical trace print only the first one.
                    java.util.Set stacksSet = new HashSet();

                    List sessionList = CoreDataSession.getRootSession().getInMemorySessions();
                    Iterator it = sessionList.iterator();
                    while (it.hasNext())
                    {
                        CoreDataSession aSession = (CoreDataSession) it.next();
                        // Only sessions that report themselves unhealthy and have a recorded trace
                        // are written. Healthy sessions are skipped.
                        if (!aSession.isHealthy())
                        {
                            if (aSession.getLifecycleStackTrace() != null)
                            {
                                // The trace is rendered into memory first, so its text can be
                                // compared with earlier traces before anything reaches the file.
                                CharArrayWriter charArrayWriter = new CharArrayWriter();
                                PrintWriter printWriter = new PrintWriter(charArrayWriter);
                                aSession.getLifecycleStackTrace().printStackTrace(printWriter);
                                String traces = charArrayWriter.toString();
                                // Set.add returns false for a duplicate. For example, three leaked
                                // sessions with the same trace give one entry, headed by the first
                                // session's toString.
                                if (stacksSet.add(traces))
                                {
                                    pw.println(aSession.toString());
                                    pw.println(traces);
                                    pw.println();
                                }
                            }
                        }
                    }

                }
                catch (IOException e)
                {
                    stdout.println("Error dumping to file: " + e.getMessage());
                    // FileWriter throws when the file cannot be opened. That ends the command with
                    // code 2, and the finally block closes the writer if it was created.
                    return 2;
                }
                finally
                {
                    if (pw != null)
                        pw.close();
                }

                return 0;
            }
            else
            {
                int sessionId;
                try
                {
                    // Non-numeric text such as "abc" becomes -1 through the catch, the same as the
                    // default, so it shows the current node's session.
                    sessionId = Integer.parseInt(subArg);
                }
                catch (NumberFormatException e)
                {
                    sessionId = -1;
                }

                // -1 selects the current node's session. Any other id is looked up among the
                // in-memory sessions, unlike findSession, which asks the root session's getSession
                // and catches CJException.
                CoreDataSession aSession = sessionId==-1 ? getCurrentNode().getSession() : CoreDataSession.getRootSession().getInMemorySession(sessionId);
                if (aSession==null)
                    stdout.println("Session has been garbage collected.  No information available.");
                else
                {
                    // A null trace means none was recorded for this session, and the message
                    // points the user to the "-stack on" switch.
                    if (aSession.getLifecycleStackTrace()==null)
                        stdout.println("No creation stack trace.  Use the \"-stack on\" option to enable stack tracing.");
                    else
                    {
                        aSession.getLifecycleStackTrace().printStackTrace(stdout);
                        stdout.println();
                    }
                }
            }
        }
        else
        {
            if (mainArg.equalsIgnoreCase("-nodestat"))
            {
                boolean verbose = false;
                // -v is checked only before the session number is read.
                if (nextStringArgIs("-v"))
                {
                    verbose = true;
                }

                // A missing number yields -1, which findSession resolves to the current node's
                // session.
                int sessionId = nextIntArg(-1);
                CoreDataSession workSession = findSession(sessionId);
                if (workSession == null)
                {
                    stdout.println("Cannot find session with id " + sessionId);
                    // Returns 1 when no session matches the id.
                    return 1;
                }
                writeNodeStatistics(workSession, verbose);
            }
            else if (mainArg.equalsIgnoreCase("-sizestat"))
            {
                int sessionId = nextIntArg(-1);
                CoreDataSession workSession = findSession(sessionId);
                if (workSession == null)
                {
                    stdout.println("Cannot find session with id " + sessionId);
                    return 1;
                }
                stdout.println(workSession.toString() + ": " + workSession.getSessionDescription());
                stdout.println(workSession.getSessionSizeDescription());
            }
            else if (mainArg.equalsIgnoreCase("-changes"))
            {
                int sessionId = nextIntArg(-1);
                CoreDataSession workSession = findSession(sessionId);
                if (workSession == null)
                {
                    stdout.println("Cannot find session with id " + sessionId);
                    return 1;
                }
                workSession.printChangeStats(stdout);
            }
            else
            {
                if (mainArg.equals("-free"))
                {
                    // Memory.doShow prints first, so its figures come before the finalization and
                    // collection requested next. The statistics written below come after them.
                    Memory.doShow(stdout);
                    System.runFinalization();
                    System.gc();
                }
                SystemInformationWriter writer = new SystemInformationWriter(stdout);
                writer.appendCoreStatistics();
                writer.appendMemoryUsage();
            }
        }
        return 0;
    }

    /**
     * Resolves a session id. -1 means the current node's session, and any other id is asked of the
     * root session. A CJException from that lookup becomes null, which the callers report before
     * returning 1.
     */
    public CoreDataSession findSession(int sessionId)
    {
        if (sessionId == -1) return getCurrentNode().getSession();
        try
        {
            return CoreDataSession.getRootSession().getSession(sessionId);
        } catch (CJException e)
        {
            return null;
        }
    }

    /**
     * A mutable long box, so the anonymous visitor, which can only capture final locals, can
     * update totals, and so values in the counts map can be raised in place.
     */
    private class MyCount {
        private long val;
        private MyCount(long val)
        {
            this.val = val;
        }
    }

    private void writeNodeStatistics(CoreDataSession session, final boolean verbose)
    {
        // Each total counts visited nodes. Each "Master" set collects distinct master nodes and
        // feeds the summary's master counts when not verbose.
        final MyCount rootTotal = new MyCount(0);
        final MyCount treesTotal = new MyCount(0);
        final MyCount gcpsTotal = new MyCount(0);
        final java.util.Set gcpsMaster = new HashSet();
        final MyCount equipTotal = new MyCount(0);
        final java.util.Set equipMaster = new HashSet();
        final MyCount equipDefTotal = new MyCount(0);
        final java.util.Set equipDefMaster = new HashSet();
        final MyCount drvTotal = new MyCount(0);
        final java.util.Set drvMaster = new HashSet();
        final MyCount drvDefTotal = new MyCount(0);
        final java.util.Set drvDefMaster = new HashSet();

        // Used only in verbose mode: maps each master or tree node to a MyCount of the nodes
        // attributed to it.
        final Map counts = new HashMap();

        // Used only in verbose mode: each list receives a master or tree the first time
        // incrementCount sees it, split by node type, in first-seen order for printing.
        final List trees = new ArrayList();
        final List gcps = new ArrayList();
        final List bequs = new ArrayList();
        final List bequdefs = new ArrayList();
        final List cequs = new ArrayList();
        final List cequdefs = new ArrayList();
        final List bdrvs = new ArrayList();
        final List bdrvdefs = new ArrayList();
        final List cdrvs = new ArrayList();
        final List cdrvdefs = new ArrayList();

        // The walk repeats until it finishes without a ConcurrentModificationException. Every
        // accumulator is reset at the top, so a partial pass leaves no counts behind.
        while (true)
        {
            rootTotal.val = 0;
            treesTotal.val = 0;
            gcpsTotal.val = 0;
            equipTotal.val = 0;
            equipDefTotal.val = 0;
            drvTotal.val = 0;
            drvDefTotal.val = 0;
            counts.clear();
            trees.clear();
            gcps.clear();
            bequs.clear();
            bequdefs.clear();
            cequs.clear();
            cequdefs.clear();
            bdrvs.clear();
            bdrvdefs.clear();
            cdrvs.clear();
            cdrvdefs.clear();

            try
            {

                // processThisNode returns null for every node and changes only the captured
                // counters, lists and sets.
                session.visitAllNodesInCache(new CoreNodeUtility.INodeTester()
                {
                    public List processThisNode(CoreNode node)
                    {
                        long dbid = node.getDbid();
                        // Only nodes with computed dbids are counted. Every other node is skipped
                        // with no tally.
                        if (!CoreDbid.isComputedDbid(dbid))
                            return null;

                        // Recovers the master id from the computed dbid. The master counts only if
                        // it is itself in the session's cache.
                        Long masterDbid = CoreDbid.getMasterPartOfComputedDbid(dbid);
                        CoreNode master = node.getSession().findInCache(masterDbid);
                        // nodes with a cached master of these kinds are counted against that master,
                        // all others against their tree (or the root)
                        if (master != null && (master.isInCategory(8192)
                                || master.isInCategory(1048576)
                                || (master.getNodeType() == 200)))
                        {
                            // In verbose mode newCount is true only for the first node of a given
                            // master. Otherwise, and always when not verbose, the master goes into
                            // the matching set, where duplicates collapse. Example: in verbose
                            // mode, three nodes of one type-207 master add it once to bequs and
                            // twice to equipMaster, and equipTotal grows by 3.
                            boolean newCount = false;
                            if (verbose)
                                newCount = incrementCount(counts, master);
                            // Types 207 and 302 share the equipment totals, 205 and 303 the
                            // equipment-definition totals, 253 and 306 the driver totals, and 255
                            // and 307 the driver-definition totals. A master that passed the
                            // category test with any other type is counted nowhere.
                            short type = master.getNodeType();
                            if (type == 200)
                            {
                                if (newCount)
                                    gcps.add(master);
                                else
                                    gcpsMaster.add(master);
                                gcpsTotal.val++;
                            }
                            else if (type == 207)
                            {
                                if (newCount)
                                    bequs.add(master);
                                else
                                    equipMaster.add(master);
                                equipTotal.val++;
                            }
                            else if (type == 205)
                            {
                                if (newCount)
                                    bequdefs.add(master);
                                else
                                    equipDefMaster.add(master);
                                equipDefTotal.val++;
                            }
                            else if (type == 302)
                            {
                                if (newCount)
                                    cequs.add(master);
                                else
                                    equipMaster.add(master);
                                equipTotal.val++;
                            }
                            else if (type == 303)
                            {
                                if (newCount)
                                    cequdefs.add(master);
                                else
                                    equipDefMaster.add(master);
                                equipDefTotal.val++;
                            }
                            else if (type == 253)
                            {
                                if (newCount)
                                    bdrvs.add(master);
                                else
                                    drvMaster.add(master);
                                drvTotal.val++;
                            }
                            else if (type == 255)
                            {
                                if (newCount)
                                    bdrvdefs.add(master);
                                else
                                    drvDefMaster.add(master);
                                drvDefTotal.val++;
                            }
                            else if (type == 306)
                            {
                                if (newCount)
                                    cdrvs.add(master);
                                else
                                    drvMaster.add(master);
                                drvTotal.val++;
                            }
                            else if (type == 307)
                            {
                                if (newCount)
                                    cdrvdefs.add(master);
                                else
                                    drvDefMaster.add(master);
                                drvDefTotal.val++;
                            }
                        }
                        else
                        {
                            try
                            {
                                // Nodes without a qualifying cached master are attributed to their
                                // tree. A CoreNotFoundException from the lookup counts the node as
                                // in the root instead.
                                CoreNode tree = TreeType.getTree(node);
                                if (verbose)
                                {
                                    if (incrementCount(counts, tree))
                                        trees.add(tree);
                                }
                                treesTotal.val++;
                            }
                            catch (CoreNotFoundException e)
                            {
                                rootTotal.val++;
                            }
                        }
                        return null;
                    }

                    // Returning false means the visitor never asks to stop early, so the whole
                    // cache is walked.
                    public boolean doneWalking()
                    {
                        return false;
                    }
                }

            );
            }
            catch (ConcurrentModificationException cme)
            {
                continue;       // clean up structures and try again.
            }
            // Reached only after a walk with no ConcurrentModificationException.
            break;
        }

        // The detail table needs verbose mode, because only then are counts and lists filled. Rows
        // print trees first, then masters grouped by type.
        if (verbose)
        {
            stdout.println("Node Type                     Full Path                              Node Count");
            stdout.println("========= =========================================================  ==========");
            printList(trees, counts);
            printList(gcps, counts);
            printList(bequs, counts);
            printList(cequs, counts);
            printList(bequdefs, counts);
            printList(cequdefs, counts);
            printList(bdrvs, counts);
            printList(cdrvs, counts);
            printList(bdrvdefs, counts);
            printList(cdrvdefs, counts);

        }

        stdout.println();
        stdout.println("  Summary NetworkResults:");

        stdout.print("Nodes in root:                        ");
        stdout.println(CJIO.formatToLength(String.valueOf(rootTotal.val), 12, false));

        stdout.print("Nodes in trees:                       ");
        stdout.println(CJIO.formatToLength(String.valueOf(treesTotal.val), 12, false));

        stdout.print("Nodes in ");
        // Master counts come from the lists in verbose mode and from the sets otherwise. Both hold
        // distinct masters, since a list gets a master only on its first count.
        stdout.print(CJIO.formatToLength(String.valueOf(verbose ? gcps.size() : gcpsMaster.size()), 5, false));
        stdout.print(" GCPs:                  ");
        stdout.println(CJIO.formatToLength(String.valueOf(gcpsTotal.val), 12, false));

        stdout.print("Nodes in ");
        stdout.print(CJIO.formatToLength(String.valueOf(verbose ? bequs.size()+cequs.size() : equipMaster.size()), 5, false));
        stdout.print(" equipment:             ");
        stdout.println(CJIO.formatToLength(String.valueOf(equipTotal.val), 12, false));

        stdout.print("Nodes in ");
        stdout.print(CJIO.formatToLength(String.valueOf(verbose ? bequdefs.size()+cequdefs.size() : equipDefMaster.size()), 5, false));
        stdout.print(" equipment definitions: ");
        stdout.println(CJIO.formatToLength(String.valueOf(equipDefTotal.val), 12, false));

        stdout.print("Nodes in ");
        stdout.print(CJIO.formatToLength(String.valueOf(verbose ? bdrvs.size()+cdrvs.size() : drvMaster.size()), 5, false));
        stdout.print(" drivers:               ");
        stdout.println(CJIO.formatToLength(String.valueOf(drvTotal.val), 12, false));

        stdout.print("Nodes in ");
        stdout.print(CJIO.formatToLength(String.valueOf(verbose ? bdrvdefs.size()+cdrvdefs.size() : drvDefMaster.size()), 5, false));
        stdout.print(" driver definitions:    ");
        stdout.println(CJIO.formatToLength(String.valueOf(drvDefTotal.val), 12, false));
    }

    /**
     * Prints one row per node whose count is above 1, so a tree or master seen once is left out.
     * It returns the sum of the printed counts, which the callers here discard.
     */
    private long printList(List list, Map counts)
    {
        long total = 0;
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            CoreNode node = (CoreNode) it.next();
            // Every listed node has a map entry, because a list gains a node only right after
            // incrementCount has stored it.
            long count = ((MyCount)counts.get(node)).val;
            if (count>1)
            {
                String nodeType = NodeType.toString(node.getNodeType());
                String fullPath = node.getFullPath();

                stdout.print(CJIO.formatToLength(nodeType, 10, true));
                stdout.print(CJIO.formatToLength(fullPath, 57, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(String.valueOf(count), 10, false));
                stdout.println();

                total += count;
            }
        }
        return total;
    }

    /**
     * Records one more node for the given key and returns true only when the key is new. For
     * example, the first call for a tree stores MyCount(1) and returns true, and a second call
     * raises it to 2 and returns false. Keys are matched through CoreNode's equals and hashCode.
     */
    private boolean incrementCount(Map counts, CoreNode node)
    {
        MyCount curVal = (MyCount) counts.get(node);
        if (curVal == null)
        {
            counts.put(node, new MyCount(1));
            return true;
        }
        else
        {
            curVal.val++;
            return false;
        }

    }
}
