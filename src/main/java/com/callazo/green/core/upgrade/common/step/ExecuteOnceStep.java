/*
 * Runs a list of upgrade tasks once against the root node of a new data session, rather than over
 * a selected node set. The constructor reads an optional description and builds the task list from
 * the source element's other children. execute reports the description, opens the session, runs
 * the tasks, commits only when a node changed, and closes the session in a finally block.
 */
package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import org.jdom.Element;

public class ExecuteOnceStep implements Step
{
    private String description;
    private TaskList tasks;

    public ExecuteOnceStep(Element sourceElem)
    {
        description = sourceElem.getChildText("description");
        // The description child is excluded here so it is not built as a task.
        tasks = ProcessorFactory.createTaskList(sourceElem, new String[] { "description" });
        if (tasks.isEmpty())
            throw new UpgradeFailedException("ExecuteOnceStep requires at least one task.");
    }

    /**
     * Execute a once step.  This will use the root node of the CoreNode's to execute the tasks, ignoring multiple threading,
     * and then commit the datasession, if data was modified.
     */
    @Override
    public void execute()
    {
        if (description != null)
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(description);

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), 1);
            // Passing false runs the tasks without multithreading, so they have finished before
            // the modified check and commit below.
            tasks.execute(session.getRoot(), false);
            if (session.hasModifiedNode())
                session.commit();
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Unexpected Exception", e);
        }
        finally
        {
            if (session != null) session.close();
        }
    }
}
