package com.callazo.green.core.integritycheck.system;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.integritycheck.AbstractTool;
import com.callazo.green.core.integritycheck.Problem;
import com.callazo.green.core.integritycheck.UIPrompter;

public abstract class SystemTool extends AbstractTool
{
	protected abstract void report(CoreDataSession session);

	protected abstract void repair(CoreDataSession session, Problem problem) throws Exception;

	@Override
	public NumericConstant[] getPossibleModes()
	{
		return new NumericConstant[]{MODE_REPORT, MODE_AUTOFIX};
	}

	@Override
	public NumericConstant getSpeed()
	{
		return AbstractTool.SPEED_QUICK;
	}

	/**
	 * By default, system tools are not developer only.
	 * If this changes, then the derived tool class should switch
	 * the return value to true.
	 *
	 * @return true of the tool is developer-only, false otherwise
	 */
	@Override
	protected boolean isDeveloperOnly()
	{
		return false;
	}

	/**
	 * This method runs the report operation inside a data session.
	 *
	 * @param reporter gives user feedback
	 */
	public void runTool(IndeterminateLongOperationInteractionInterface reporter)
	{
		// Read-only session; it is always closed, and report never commits.
		try (CoreDataSession session = CoreDataSession.open()) {
			report(session);
		}
		catch (Exception e)
		{
			// Any exception during scanning becomes one critical, unfixable problem; problems
			// added before the failure are kept.
			Problem myProblem = new Problem("Exception while trying to find system integrity problem ",
					Problem.CRITICAL_ERROR, false, "Unknown Failure");
			addProblem(myProblem);
		}
	}

	/**
	 * This runs the repair implementation inside a writable data session.
	 * The session is kept open so the repair implementation can
	 * manipulate the data using AE's core data API.
	 *
	 * @param problem the problem to be repaired
	 * @throws Exception
	 */
	@Override
	public void fixProblem(Problem problem, UIPrompter prompter) throws Exception {
		// Opened with 1, the writable mode also used by the orphan fixer, and committed only after
		// repair returns without throwing.
		try (CoreDataSession session = CoreDataSession.open(1))
		{
			repair(session, problem);
			session.commit();
		}
		catch (Exception e)
		{
			// A failed repair is logged and recorded as a new unfixable problem rather than
			// thrown, so the caller sees no exception.
			CJProduct.logFault("Exception while trying to fix system integrity problem "+problem.getDescription(), e);
			Problem myProblem = new Problem("Exception while trying to fix system integrity problem "+problem.getDescription(),
					Problem.CRITICAL_ERROR, false, "Unknown Failure");
			addProblem(myProblem);
		}
	}
}
