/*
 * Implements a hidden command that rebuilds equipment and driver definitions without marking them
 * for download, either for one node or for every definition. builtinMain passes the argument array
 * to parseArgumentsAndExecute. That method picks one of three paths from the argument count and
 * the "-a" flag. Every path ends in performReload, which rebuilds each definition in its own
 * session and commit and prints a progress line for it. Any exception that reaches builtinMain
 * prints the exception and the usage text and gives exit code 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Rebuilddef extends CoreBuiltinBase
{
	static public final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
		info.description = "Rebuild equipment without marking for download.";
		info.usage = getHelp(CoreProcInfo.USERTYPE_NORMAL);
	}

	public static final CoreProcInfo getProcInfo()
	{
		return (info);
	}

	/**
	 * valUserClass is not read, so the same three-line help text is returned for every user type;
	 * the static block stores it as info.usage.
	 */
	static String getHelp(CoreProcInfo.UserType valUserClass)
	{
		StringBuffer valBuffer = new StringBuffer();
		valBuffer.append("Rebuilddef -a ..... rebuilds all equipment and drivers, no download\r\n"
				+ "Rebuilddef ........ rebuilds the equipment or driver at current location, no download\r\n"
				+ "Rebuilddef <path> . rebuilds the equipment or driver at <path>, no download \r\n");
		return valBuffer.toString();
	}

	@Override
	public int builtinMain()
	{
		try
		{
			parseArgumentsAndExecute(getArgs());
			return 0;
		}
		catch (Exception ex)
		{
			showException(ex);
			stdout.println(info.usage);
			return 2;
		}
	}

	/**
	 * Only the array length and args[1] are examined. A length of 1 targets currentNode, a length
	 * of 2 with "-a" rebuilds everything, a length of 2 with anything else is treated as a path,
	 * and a length above 2 only prints usage. The conditions exclude one another, so at most one
	 * branch runs.
	 */
	private void parseArgumentsAndExecute(String[] args) throws CJException
	{
		if (args.length == 1)
			rebuildEquipmentOrDeviceAtNode(currentNode);
		if (args.length == 2 && args[1].equals("-a"))
			rebuildAllEquipmentAndDevices();
		if (args.length == 2 && !args[1].equals("-a"))
			rebuildEquipmentOrDeviceAtPath(args[1]);
		if (args.length > 2)
			stdout.println(info.usage);
	}

	private void rebuildAllEquipmentAndDevices() throws CJException
	{
		try (CoreDataSession session = CoreDataSession.open())
		{
			List<CoreEquipmentNode> allDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);

			// An empty list only prints a notice; execution still falls through to the sort and
			// performReload, which then have nothing to do.
			if (allDefs.isEmpty())
				stdout.println("No control programs found, nothing to rebuild");

			// definitions with the most instances are rebuilt first
			Collections.sort(allDefs, new Comparator<CoreNode>()
			{
				@Override
				public int compare(CoreNode cn1, CoreNode cn2)
				{
					// Returning 1 when the first definition has fewer instances gives descending
					// order: one with 7 instances sorts ahead of one with 3. Ties keep their
					// relative order because Collections.sort is stable.
					int numInstances1 = CoreEquipmentNode.getEquipmentInstances(cn1).size();
					int numInstances2 = CoreEquipmentNode.getEquipmentInstances(cn2).size();
					if (numInstances1 < numInstances2)
						return 1;
					if (numInstances1 > numInstances2)
						return -1;
					return 0;
				}
			});

			// The outer session stays open during performReload, which opens a separate session
			// for each definition.
			performReload(allDefs);
		}
	}

	private void rebuildEquipmentOrDeviceAtNode(CoreNode drvOrEquNode) throws CJException
	{
		// The node must belong to at least one of the two categories. Otherwise guidance and usage
		// are printed and the method returns without throwing, so builtinMain still reports 0.
		if (!drvOrEquNode.isInCategory(1048576) && !drvOrEquNode.isInCategory(8192))
		{
			stdout.println("Current location must be a driver or equipment node.");
			stdout.println(info.usage);
			return;
		}
		else
		{
			List<CoreEquipmentNode> eqDefs = new ArrayList<CoreEquipmentNode>();
			// The rebuild works on the node's DEFINITION attribute rather than on the node itself,
			// so the definition the node refers to is what gets rebuilt.
			eqDefs.add((CoreEquipmentNode) drvOrEquNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION));
			performReload(eqDefs);
		}
	}

	private void rebuildEquipmentOrDeviceAtPath(String drvOrEquPath) throws CJException
	{
		try (CoreDataSession session = CoreDataSession.open())
		{
			CoreNode equNode = null;
			try
			{
				// The path is evaluated from the session root, not from currentNode. A path that
				// does not resolve prints usage and returns without error.
				equNode = session.getRoot().evalToNode(drvOrEquPath);
			}
			catch (CoreExpressionException e)
			{
				stdout.println("Current location must be a driver or equipment node.");
				stdout.println(info.usage);
				return;
			}
			rebuildEquipmentOrDeviceAtNode(equNode);
		}
	}

	private void performReload(List<CoreEquipmentNode> eqDefs) throws CJException
	{
		eqDefs.iterator();
		// count is a float so that count / eqDefs.size() is floating-point division; with int
		// operands the result would be 0 until the last item. For the 3rd of 8 definitions, 100 *
		// (3 / 8) = 37.5, which the "0.##" pattern prints as "37.5%".
		float count = 0;
		for (CoreEquipmentNode eqDef : eqDefs)
		{
			count = count + 1;
			float percentComplete = 100.0F * (count / eqDefs.size());
			// Each definition gets its own session and commit, so earlier definitions stay
			// committed if a later rebuild throws; that exception ends the loop and reaches
			// builtinMain.
			try (CoreDataSession session = CoreDataSession.open(1))
			{
				// eqDef belongs to another session, so it is mapped into this work session before
				// it is changed, which lets the commit below cover it.
				CoreEquipmentNode workEqDef = (CoreEquipmentNode) session.getCorrespondingCoreNode(eqDef);
				stdout.print(CJIO.formatToLength("" + (int) count, 5, false) + " Rebuilding : "
						+ CJIO.formatToLength(workEqDef.getReferenceName(), 30, true));

				// The instance count is read before the rebuild and printed only after the commit
				// succeeds.
				int instCount = CoreEquipmentNode.getEquipmentInstances(workEqDef).size();
				workEqDef.rebuildDefinitionForUpgrade();
				session.commit();
				stdout.print(" " + CJIO.formatToLength(new DecimalFormat("0.##").format(percentComplete) + "%", 7, false)
						+ " Complete. " + CJIO.formatToLength("" + instCount, 5, false) + " instances.\r\n");
			}
		}
	}
}
