/*
 * Runs all integrity tools of a new system through Manager three times: first on the sound system,
 * then after a required connection node is deleted, and last after the tool for missing required
 * nodes has fixed that problem. The same tool list is passed to each run, and problems are read
 * from the tools after each run.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.integritycheck.system.MissingRequiredNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The integrity check of a system: a new system is sound, and a missing required node is found and put back. */
class ManagerTest {

    /**
     * Reports nothing and never cancels, so every run goes to the end without a user.
     */
    private static final IndeterminateLongOperationInteractionInterface QUIET = new IndeterminateLongOperationInteractionInterface() {
        public void reportProgress() {}
        public boolean hasCancelled() { return false; }
        public void operationHasBeenCanceled() {}
    };

    @BeforeAll
    static void installation() throws Exception {
        CoreTestSystems.enter();
        CoreTestSystems.create("check1");
        CoreDatabaseServer.open("check1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back() {
        CoreTestSystems.leave();
    }

    /**
     * Collects the problems each tool holds after the last run, in tool order.
     */
    private static List<Problem> problems(List<AbstractTool> tools) {
        List<Problem> all = new ArrayList<>();
        for (AbstractTool t : tools)
            all.addAll(t.getProblems());
        return all;
    }

    @Test
    void checkAndFixASystem() throws Exception {
        Manager manager = Manager.getInstance(QUIET);
        List<AbstractTool> tools = manager.getAllTools();
        manager.startIntegrityCheck(tools);
        assertEquals(List.of(), problems(tools));

        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
            // Deleting this required node and committing it is what the second run has to find.
            session.getExpectedNode("/trees/config/connections/noconnect").delete();
            session.commit();
        }
        manager.startIntegrityCheck(tools);
        // The first tool of the missing-required-node kind; orElseThrow fails the test if the
        // manager has none.
        AbstractTool required = tools.stream().filter(t -> t instanceof MissingRequiredNode).findFirst().orElseThrow();
        Problem missing = required.getProblems().get(0);
        assertEquals(Problem.CRITICAL_ERROR, missing.getSeverity());
        // the other tools wait until the general system problem is gone
        assertTrue(problems(tools).size() > 1);

        // Fixed with a null second argument; the problem then carries the resolution text asserted
        // next, and a third run finds nothing left.
        required.fixProblem(missing, null);
        assertEquals("Added missing 'noconnect' connection", missing.getResolution());
        manager.startIntegrityCheck(tools);
        assertEquals(List.of(), problems(tools));
    }
}
