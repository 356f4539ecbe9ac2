/*
 * Runs the database integrity check tools in report mode and prints each tool's problems. A static
 * canceller shared by all invocations lets only one check run at a time. builtinMain claims it,
 * picks either the quick tools or all tools from the manager, runs them, prints results through
 * handleProblems, and releases it in a finally block. After the run, a success line is printed
 * only if every selected tool reported no problems.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.integritycheck.AbstractTool;
import com.callazo.green.core.integritycheck.Manager;
import com.callazo.green.core.integritycheck.Problem;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Checkdatabaseintegrity extends CoreBuiltinBase {

    /**
     * Static, so its active flag is shared by every run of this command in the process.
     */
    private static final LongInteractionCanceler canceller;

    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Checks integrity of the database the same way as the SiteBuilder 'Database Integrity Check',\n " +
                "in report mode only. Repairs can be performed only via Sitebuilder. Shutdown and restart\n " +
                "the database after repairing.";
        info.usage = "checkdatabaseintegrity [fast|all] .... specify exactly what to do. Defaults to fast.\r\n";

        canceller = new LongInteractionCanceler();
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        try {
            // checkAndActivate returns the old active flag; true means another run holds it, so
            // this run prints a notice and leaves the flag alone.
            if (canceller.checkAndActivate()) {
                stdout.println("Database Integrity Check is already running");
            } else {
                stdout.println("Database Integrity Check running in fast Report mode.");

                // Defaults to fast; any argument other than "fast" selects every tool.
                String speed = nextStringArg("fast");
                Manager manager = Manager.getInstance(canceller);

                List<AbstractTool> tools = getTools(manager, speed.equals("fast"));
                try {
                    manager.startIntegrityCheck(tools);
                    handleProblems(tools);
                } finally {
                    // Released even when the check or the reporting throws, so later runs are not
                    // blocked.
                    canceller.complete();
                }

                // This line prints only when no tool reported problems.
                boolean problemsFound = false;
                for (AbstractTool tool : tools) {
                    problemsFound |= !tool.getProblems().isEmpty();
                }
                if (!problemsFound) {
                    stdout.println("Database Integrity Check successful.  No problems found.");
                }
            }
            // Returns 0 after a finished check, with or without problems, or after a blocked
            // start; returns 2 when an exception escapes.
            return 0;
        } catch (Exception e) {
            stdout.println("Checkdatabaseintegrity failed: " + e.getMessage());
            return 2;
        }
    }

    private List<AbstractTool> getTools(Manager manager, boolean fast) {
        List<AbstractTool> tools = new ArrayList<AbstractTool>();
        Iterator it = manager.getAllTools().iterator();
        while (it.hasNext()) {
            AbstractTool tool = (AbstractTool) it.next();
            // In fast mode only tools whose speed is SPEED_QUICK are kept; otherwise every tool
            // from the manager is kept, in iteration order.
            if (fast && (tool.getSpeed() != AbstractTool.SPEED_QUICK)) {
                continue;
            }
            tools.add(tool);
        }
        return tools;
    }

    /**
     * Prints one summary line per tool and, under it, one line per problem. If any problem is
     * fixable, a closing line says repairs cannot be done here, worded by whether
     * CJProduct.isAOpen() holds. Exceptions are logged as a fault and not rethrown.
     */
    private void handleProblems(List<AbstractTool> selTools) {
        try {
            boolean fixable = false;

            for (AbstractTool tool : selTools) {
                List<Problem> problems = tool.getProblems();
                if (problems.isEmpty()) {
                    printToolWithoutProblemsLine(tool);
                } else {
                    printToolWithProblemsLine(tool);
                    for (Problem problem : problems) {
                        printProblemLine(problem);
                        if (problem.isFixable()) {
                            fixable = true;
                        }
                    }
                }
            }

            if (fixable) {
                if (! CJProduct.isAOpen()) {
                    stdout.println("Repairs must be performed in SiteBuilder.  Run the 'Check Database Integrity' via SiteBuilder\n" +
                            "to fix the errors listed.");
                } else {
                    stdout.println("Automated repairs cannot be performed on this System.");
                }
            }
        } catch (Exception e) {
            String msg = "Error occurred while examining database. Integrity check can't continue.\n" +
                    "Please, contact Technical Support.";
            CJProduct.logFault(msg, e);
        }
    }

    private void printResolvedProblemLine(Problem problem) {
        if (problem.getResolution() != null) {
            stdout.println("    Repaired: " + problem.getResolution());
        }
    }

    private void printToolWithProblemsLine(AbstractTool tool) {
        stdout.println(tool.getProblems().size() + " problems with " + tool.getDescription());
    }

    private void printToolWithoutProblemsLine(AbstractTool tool) {
        stdout.println("No problems with " + tool.getDescription());
    }

    private void printProblemLine(Problem problem) {
        // For example, a fixable problem prints "  <severity> fixable - <description>", while a
        // non-fixable one leaves an empty word between the severity and the dash.
        stdout.println("  " + problem.getSeverity() + " " + (problem.isFixable() ? "fixable" : "") + " - " + problem.getDescription());
    }

    /**
     * Tracks whether a check is running, with the active flag guarded by a ReentrantLock, plus a
     * cancel flag that cancel() sets and hasCancelled() reports.
     */
    private static class LongInteractionCanceler implements IndeterminateLongOperationInteractionInterface {

        ReentrantLock mutex = new ReentrantLock();
        boolean cancel;
        boolean active;

        /**
         * Sets active under the lock and returns its previous value, so of two concurrent callers
         * only one sees false.
         */
        public boolean checkAndActivate() {
            mutex.lock();
            boolean wasActive = active;
            active = true;
            mutex.unlock();
            return wasActive;
        }

        public boolean isActive() {
            mutex.lock();
            try {
                return active;
            } finally {
                mutex.unlock();
            }
        }

        public void complete() {
            mutex.lock();
            active = false;
            mutex.unlock();
        }

        public void cancel() {
            cancel = true;
        }

        public boolean hasCancelled() {
            return cancel;
        }

        /**
         * A cancelled operation clears active the same way a finished one does.
         */
        public void operationHasBeenCanceled() {
            complete();
        }

        public void reportProgress() {
            // do nothing
        }
    }
}
