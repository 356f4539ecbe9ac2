/*
 * Implements a developer-only stress-test command with two modes, chosen by the second argument.
 * The reload and rebuild modes list all equipment and device definitions and sort them by instance
 * count, highest first. They then reload or rebuild the first N definitions one at a time, each in
 * its own committed session, printing progress and the total duration. The simulateuser mode
 * queues simulated users on a fixed thread pool; each user walks the child trees of randomly
 * picked instances and returns its average visit time, which is printed per user and then
 * averaged.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Stresstests extends CoreBuiltinBase {
    public final static CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Help to stress test.";
        info.usage = "stresstests [type of test -> reload/rebuild or simulateuser] [args]\r\n" +
                "reload or rebuild [definitions to reload]\r\n" +
                "simulateuser [number of users] [number of active users] [number of objects per user]\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Chooses between reloadDefinition and rebuildDefinitionForUpgrade in performReload.
     */
    private enum ReloadType { Rebuild, Reload }

    /**
     * Any exception from the paths below, including NumberFormatException from a non-numeric
     * count, is shown with the usage text and gives exit code 2.
     */
    public int builtinMain() {
        try {
            return parseArgumentsAndExecute(getArgs());
        }
        catch (Exception e) {
            showException(e);
            stdout.println(info.usage);
            return 2;
        }
    }

    private int parseArgumentsAndExecute(String[] args) throws Exception {
        // args[1] is the test type and args[2] onward are its parameters, so at least two entries
        // are needed.
        if (args.length < 2) {
            throw new Exception("Missing args...\n" + info.usage);
        }

        // Matching uses contains, and reload is tested first, so any argument containing "reload"
        // selects Reload even if it also contains "rebuild".
        if (args[1].contains("reload") || args[1].contains("rebuild")) {
            // -1 means all definitions; initReloaddef replaces it with the list size.
            int defsToLoad = -1;
            if (args.length >= 3) {
                defsToLoad = Integer.parseInt(args[2]);
            }

            if (args[1].contains("reload")) {
                return initReloaddef(defsToLoad, ReloadType.Reload);
            }
            else {
                return initReloaddef(defsToLoad, ReloadType.Rebuild);
            }
        }
        else if (args[1].contains("simulateuser")) {
            int totalUsersToSimulate = 50;
            int simultaneousUsers = 25;
            int numberOfEqInstsToVisit = 50;

            // Parameters are positional: index 2 sets total users, 3 sets simultaneous users and 4
            // sets instances per user. Missing ones keep the defaults 50, 25 and 50, and further
            // arguments are ignored.
            for (int i = 2; i < args.length; i++) {
                String what = args[i];
                switch (i) {
                    case 2:
                        totalUsersToSimulate = Integer.parseInt(what);
                        break;
                    case 3:
                        simultaneousUsers = Integer.parseInt(what);
                        break;
                    case 4:
                        numberOfEqInstsToVisit = Integer.parseInt(what);
                        break;
                }
            }
            return initSimulateUsers(totalUsersToSimulate, simultaneousUsers, numberOfEqInstsToVisit);
        }
        else {
            throw new IllegalArgumentException("Unknown type of test to run.\n" + info.usage);
        }
    }

    /**
     * The listing session stays open for the whole run and is closed in finally. Errors from
     * listing or from any reload are shown and become exit code 2, and the timing is printed only
     * after a successful pass.
     */
    private int initReloaddef(int howManyDefsToReload, ReloadType reloadType) throws Exception {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            // Grab list of all control programs and sort by number of instances
            List<CoreEquipmentNode> allDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
            if (reloadType == ReloadType.Reload) {
                stdout.print("Reload ");
            }
            else {
                stdout.print("Rebuild ");
            }

            stdout.println("Definition Test starting...");
            if (allDefs.isEmpty()) {
                stdout.println("No control programs found, nothing to do");
                return 0;
            }
            // Gets a list of all the control programs sorted
            Collections.sort(allDefs, new Comparator<CoreNode>() {
                @Override
                public int compare(CoreNode cn1, CoreNode cn2) {
                    int numInstances1 = CoreEquipmentNode.getEquipmentInstances(cn1).size();
                    int numInstances2 = CoreEquipmentNode.getEquipmentInstances(cn2).size();

                    if (numInstances1 < numInstances2) {
                        return 1;
                    } else if (numInstances1 > numInstances2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            if (howManyDefsToReload == -1) {
                howManyDefsToReload = allDefs.size();
            }

            long startTime = System.currentTimeMillis();
            int result = performReload(allDefs, howManyDefsToReload, reloadType);
            if (0 == result) {
                long endTime = System.currentTimeMillis();
                long elapsedTimeMillis = endTime - startTime;
                // Converting elapsedTimeMills to seconds and minutes
                float minutes = elapsedTimeMillis / (60 * 1000);
                float seconds = elapsedTimeMillis / 1000;
                float remainderOfSeconds = seconds - (minutes * 60);
                stdout.println();
                stdout.println("Equipment reload took:");
                stdout.println("Duration: " + new DecimalFormat("0.##").format(minutes) + " (min) " +
                        new DecimalFormat("0.##").format(remainderOfSeconds) + " (sec)");
                stdout.println();
            }

            return result;
        }
        catch (Exception e) {
            showException(e);
            return 2;
        }
        finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Works in list order until the list ends or N definitions are done, whichever comes first; it
     * returns 0 or throws to initReloaddef.
     */
    private int performReload(List<CoreEquipmentNode> eqDefs, int howManyDefsToReload, ReloadType reloadType) throws Exception {
        Iterator<CoreEquipmentNode> it = eqDefs.iterator();
        // Number of definitions processed so far
        int count = 0;

        while (it.hasNext() && (count < howManyDefsToReload)) {
            ++count;
            // count is 1-based and the percentage is computed before the work, so the 3rd of 4
            // shows 75. If N exceeds the list length the loop stops early, so N of 10 with 4
            // definitions ends at 40.
            float percentComplete = 100 * ((float)count / (float)howManyDefsToReload);

            CoreDataSession session = null;
            CoreEquipmentNode eqDef = it.next();
            try {
                // Each definition gets its own session and commit, so definitions finished before
                // a failure keep their committed changes. The node from the listing session is
                // mapped into this session before it is changed.
                session = CoreDataSession.open(1);
                CoreEquipmentNode workEqDef = (CoreEquipmentNode) session.getCorrespondingCoreNode(eqDef);

                // Printed without a newline; the line written after the commit continues it with
                // padding and the percentage.
                stdout.print("Reloading #" + count + ": " + workEqDef.getReferenceName());
                if (reloadType == ReloadType.Reload){
                    workEqDef.reloadDefinition(null);
                } else if (reloadType == ReloadType.Rebuild){
                    workEqDef.rebuildDefinitionForUpgrade();
                }
                session.commit();
                stdout.print(formatStringToLength("Reloading #" + count + ": " + workEqDef.getReferenceName(),
                        new DecimalFormat("0.##").format(percentComplete) + "% Complete\r\n", 75));
            }
            finally {
                if (session != null) {
                    session.close();
                }
            }
        }

        return 0;
    }

    /**
     * Returns only the tail of the progress line, since s1 is already on screen. When s1 plus s2
     * is shorter than length, dots fill the gap before s2: a 40-character s1 and a 14-character s2
     * get 21 dots, for 75 in all. Otherwise s1 is returned again in front of s2.
     */
    private String formatStringToLength(String s1, String s2, int length) {
        int strLength = s1.length() + s2.length();
        if (strLength < length) {
            StringBuilder b = new StringBuilder();
            int diff = length - strLength;
            for (int i = 0; i < diff; i++) {
                b.append(".");
            }
            return b.append(s2).toString();
        } else {
            return s1 + s2;
        }
    }

    /**
     * Returns 2 when there are no instances; otherwise it returns 0 once the simulation ends, and
     * only then closes the listing session.
     */
    private int initSimulateUsers(int totalUsers, int simultaneousUsers, int numEqInstsPerUser) throws Exception {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            // Grab list of all equipment and device instances
            List<CoreEquipmentNode> allInsts = CoreEquipmentNode.getAllEquipmentAndDeviceInstances(session);
            stdout.println("Simulating Total Users: " + totalUsers);
            stdout.println("Simultaneous Users: " + simultaneousUsers);
            stdout.println("Number of EqInsts per User: " + numEqInstsPerUser);

            if (allInsts.isEmpty()) {
                stdout.println("No instances found, nothing to do...");
                return 2;
            }
            stdout.println("Starting Simulation...");
            simulateUsers(totalUsers, simultaneousUsers, numEqInstsPerUser, allInsts);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }

        return 0;
    }

    private void simulateUsers(int howManyUsersToSimulate, int simultaneousUsers, int numberOfEqInstsToVisit,
                                             List<CoreEquipmentNode> allInsts) throws Exception {
        // executor service to spawn x # of threads
        ExecutorService es = Executors.newFixedThreadPool(simultaneousUsers);
        List<Future<Float>> results = new ArrayList<>(howManyUsersToSimulate);
        for (int i = 0; i < howManyUsersToSimulate; i++) {
            Callable<Float> c = new UserThread(numberOfEqInstsToVisit, allInsts);
            Future<Float> singleResult = es.submit(c);
            results.add(singleResult);
        }

        // prevent any more futures to be added
        es.shutdown();
        // Waits up to one hour, and the get calls below still block on any task not finished by
        // then.
        es.awaitTermination(1, TimeUnit.HOURS);

        StringBuilder log = new StringBuilder();
        float sum = 0f;
        // get rethrows a task's failure as ExecutionException, which aborts the report; the second
        // get returns the same stored value.
        for (Future<Float> f : results) {
            log.append("Results: ").append(f.get()).append("ms").append(System.getProperty("line.separator"));
            sum += f.get();
        }

        // With zero users the list is empty, so the float division gives NaN.
        stdout.println(log.append(System.getProperty("line.separator"))
                          .append("Average time to navigate eqInsts for all users: ").append(sum/results.size()).append("ms"));
    }

    /**
     * One simulated user; all users share the caller's allInsts list and only read it.
     */
    private class UserThread implements Callable {
        private int numberOfEqInstsToVisit;
        private List<CoreEquipmentNode> allInsts;

        public UserThread(int numberOfEqInstsToVisit, List<CoreEquipmentNode> allInsts) {
            this.numberOfEqInstsToVisit = numberOfEqInstsToVisit;
            this.allInsts = allInsts;
        }

        /**
         * Recursive depth-first walk that touches every descendant through getChildren, consulting
         * checkAbort at each node and before each child; recursion depth follows the tree depth.
         */
        private void explodeTree(CoreNode node) {
            checkAbort();

            List<CoreNode> children = node.getChildren();
            int n = children.size();
            for (int i = 0; i < n; i++) {
                checkAbort();
                explodeTree(children.get(i));
            }
        }

        /**
         * Visits randomly chosen instances, with repeats allowed, opening a new session for each.
         * Only the node mapping and the tree walk are timed, not opening or closing the session.
         */
        public Object call() throws CoreDatabaseException {
            long elapsedTimeMillis = 0L;

            int instanceCount = 0;
            CoreDataSession session = null;
            do {
                try {
                    // Math.random times the size, truncated, gives an index from 0 to size-1, and
                    // initSimulateUsers has already checked that the list is not empty.
                    CoreEquipmentNode eqInst = allInsts.get((int)(Math.random() * allInsts.size()));
                    session = CoreDataSession.open();

                    long startTime = System.currentTimeMillis();

                    CoreEquipmentNode workEqInst = (CoreEquipmentNode) session.getCorrespondingCoreNode(eqInst);
                    explodeTree(workEqInst);

                    elapsedTimeMillis += (System.currentTimeMillis() - startTime);

                    ++instanceCount;
                }
                finally {
                    if (session != null) {
                        session.close();
                    }
                }
            } while (instanceCount < numberOfEqInstsToVisit);

            // Long division truncates before the float conversion, so 155 ms over 10 visits
            // returns 15.0. With a visit count of 0 the do-while still visits once, and the
            // division by zero throws ArithmeticException.
            return (float)(elapsedTimeMillis/numberOfEqInstsToVisit);
        }
    }
}
