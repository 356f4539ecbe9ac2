/*
 * Implements a hidden command that finds and repairs orphaned equipment or area nodes through an
 * OrphanedNodeFixer held by each command instance. builtinMain dispatches on the first argument.
 * "findbad" lists orphans and runs in any mode, while "fixall" and the no-argument form, which
 * repairs the node at the current location, need design mode. Fix results come back through
 * handleFixResult. Any exception rolls back the core database and returns 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.integritycheck.system.OrphanedNodeFixer;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Recovereq extends CoreBuiltinBase
{
	private static final CJTrace trace = new CJTrace(Recovereq.class);

	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		// Set user type and help type for the command.
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
		info.description = "Recover orphaned EQU or AREA. Must be run in DESIGN mode." +
				"\r\nIf not using fixall, use gotodbid <dbid> first.";
		info.usage =
				"recovereq\r\n" +
						"recovereq findbad\r\n" +
						"recovereq fixall\r\n";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return (info);
	}

	private OrphanedNodeFixer orphanedNodeFixer = new OrphanedNodeFixer();

	@Override
	public int builtinMain()
	{
		try
		{
			// The option is lowercased, so "FIXALL" and "fixall" match alike. A missing argument
			// becomes the empty string, which selects the single-node fix.
			String option = nextStringArg("").toLowerCase();

			// findbad is tested before the design-mode check, so listing works outside design
			// mode. Any other option, including an unknown one, meets the mode check first and
			// outside design mode gets that message and return code 0 rather than usageError.
			if (option.equals("findbad"))
			{
				handleAllOrphans(false);
			}
			else if (!CoreApp.isInDesignMode())
			{
				stdout.println("This command can only be run in DESIGN mode.");
			}
			else if (option.equals("fixall"))
			{
				handleAllOrphans(true);
			}
			else if (option.equals(""))
			{
				handleSingleEquipment();
			}
			else
			{
				return usageError();
			}
		}
		catch (Exception e)
		{
			stderr.println("Invoke failed. Error: " + e);
			// The rollback targets the core database and discards uncommitted work left behind by
			// a failed fix.
			CoreDatabaseServer.getCoreDB().rollback();
			return 2;
		}

		return 0;
	}

	private void handleSingleEquipment() throws Exception
	{
		// The node at the current location is passed as a one-element list with no orphan search,
		// which is why the description asks for gotodbid first.
		long currentDbid = getCurrentNode().getDbid();
		stdout.println("Fixing single equipment dbid: " + currentDbid);
		fixOrphaned(Arrays.asList(currentDbid));
	}

	private void handleAllOrphans(boolean fix) throws Exception
	{
		List<Long> dbids = orphanedNodeFixer.findOrphans();
		if (dbids.isEmpty())
		{
			stdout.println("No orphaned equipment found.");
		}
		else if (fix)
		{
			fixOrphaned(dbids);
		}
		else
		{
			listOrphaned(dbids);
		}
	}

	private void fixOrphaned(List<Long> dbids) throws Exception
	{
		orphanedNodeFixer.fixOrphans(dbids, this::handleFixResult);
		stdout.println("Some changes will take effect on restart.");
	}

	private void listOrphaned(List<Long> dbids) throws CJException
	{
		List<Long> fixable = new ArrayList<>();
		List<Long> unfixable = new ArrayList<>();

		try (CoreDataSession session = CoreDataSession.open())
		{
			for (Long dbid : dbids)
			{
				CoreNode node = session.getNode(dbid);
				OrphanedNodeFixer.Action action = orphanedNodeFixer.getRecommendedAction(node);
				// Only an ignored recommendation counts as unfixable; every other action is listed
				// as fixable.
				if (action == OrphanedNodeFixer.Action.ignored)
				{
					unfixable.add(dbid);
				}
				else
				{
					fixable.add(dbid);
				}
			}
		}
		stdout.append("Fixable Orphaned nodes: ");
		stdout.append(getDbidList(fixable));

		stdout.append("\n");
		stdout.append("Unfixable Orphaned nodes: ");
		stdout.append(getDbidList(unfixable));
	}

	private String getDbidList(List<Long> dbids)
	{
		// The separator is written before every element except the first: [4, 9, 12] gives "4, 9,
		// 12", and an empty list gives an empty string.
		StringBuilder buf = new StringBuilder();
		String prefix = "";
		for (Long dbid : dbids)
		{
			buf.append(prefix).append(dbid);
			prefix = ", ";
		}

		return buf.toString();
	}

	private void handleFixResult(OrphanedNodeFixer.Action action, String description)
	{
		// Only the description is printed; the action parameter exists to match the callback form
		// that fixOrphans takes as a method reference.
		stdout.println(description);
	}
}
