/*
 * Implements a hidden command that shows or hides the relative-scheduling block "driver/rts" of
 * devices at and below the current location by toggling its IS_INVISIBLE attribute. builtinMain
 * maps "on" to visible and "off" to hidden. setInvisibility opens a work session with an audit
 * log, runs an RtsWalker from the current node, and commits only when a block changed. The walker
 * keeps found and modified counters, which setInvisibility reads afterward to choose its message.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Relsched extends CoreBuiltinBase
{
	static public final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
		info.description = "Enable/Disable Relative Scheduling";
		info.usage = "relsched [<on|off>] ...........Turn relative scheduling UI on or off for device(s) here and below\r\n";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return (info);
	}

	public class RtsWalker extends TreeWalker
	{
		/**
		 * true means hide. The flag is compared with each block's IS_INVISIBLE, so blocks that
		 * already match are counted as found but left untouched.
		 */
		private boolean invisibility;
		private int numFound = 0;
		private int numModified = 0;

		public RtsWalker(boolean invisibility)
		{
			super(true);
			this.invisibility = invisibility;
		}

		public int getNumFound()
		{
			return (numFound);
		}

		public int getNumModified()
		{
			return (numModified);
		}

		@Override
		protected void process(CoreNode node) throws TreeWalkerException
		{
			// Descent happens explicitly here. The three listed node types and nodes in the first
			// category recurse into their children. A node in the second category updates its
			// enclosing device and does not descend. Nodes matching none of these are not
			// descended by this method.
			short type = node.getNodeType();
			if (type == 5 || type == 105 || type == 202)
			{
				walkChildrenList(node.getChildren());
			}
			else if (node.isInCategory(4352))
			{
				if (canSetRTS(node))
				{
					setRts(node);
				}
				walkChildrenList(node.getChildren());
			}
			else if (node.isInCategory(8192))
			{
				// walk up to find the device node
				try
				{
					// Each such node under the same device reaches setRts for that device, so
					// numFound can count one device several times, while numModified rises only on
					// the first change.
					CoreNode device = node.findMyDevice();
					if (canSetRTS(device))
					{
						setRts(device);
					}
				}
				catch (CoreNotFoundException ignored)
				{
				}
			}
		}

		private boolean canSetRTS(CoreNode node)
		{
			// Resolving driver/rts only tests that the block exists; a CoreExpressionException
			// means it is absent and the node is skipped.
			try
			{
				// check if this device has an RTS calculation block
				node.evalToNode("driver/rts");

				// check if the product type is allowed
				try
				{
					CoreNode compatible_product_types_node = node.getChild("~driver_info(limits/compatible_product_types)");
					final String COMPATIBLE_VCON_VALUE = " 506 ";
					// This is a plain substring test that needs a space on each side of the code,
					// so a value holding the code with no padding at its start or end does not
					// match.
					if (compatible_product_types_node.getValueString().contains(COMPATIBLE_VCON_VALUE))
					{
						return true;
					}
					return false;
				}
				catch (CoreNotFoundException e)
				{
					return true;  // driver info is missing; assume it's compatible
				}
			}
			catch (CoreExpressionException ignored)
			{
				return (false);
			}
		}

		private void setRts(CoreNode devNode)
		{
			try
			{
				CoreNode calsNode = devNode.evalToNode("driver/rts");
				++numFound;

				// Only a block whose flag differs is written, audited and reported, so rerunning
				// with the same setting changes nothing and ends in "No RTS devices modified".
				if (invisibility != calsNode.getBooleanAttribute(CoreNodeConstants.IS_INVISIBLE))
				{
					++numModified;

					calsNode.setBooleanAttribute(CoreNodeConstants.IS_INVISIBLE, invisibility);
					String msg = (invisibility ? "Hiding" : "Showing") + " the relative scheduling for " + devNode.getPath();
					devNode.getSession().logAuditDetail(msg);
					stdout.println(msg);
				}
			}
			catch (CoreExpressionException e)
			{
				// no action needed
			}
		}
	}

	private void setInvisibility(boolean invisibility)
	{
		try (CoreDataSession session = CoreDataSession.open(1))
		{
			RtsWalker rtsWalker = new RtsWalker(invisibility);
			CoreNode nodeInMyWorkSession = session.getCorrespondingCoreNode(this.getCurrentNode());
			AuditLog auditLog = AuditLog.beginTransaction(session.getOperator(), nodeInMyWorkSession, "Changing relative scheduling visibility");
			session.setAuditLog(auditLog);
			rtsWalker.process(nodeInMyWorkSession);
			if (rtsWalker.getNumFound() == 0)
			{
				stdout.println("No RTS devices found");
			}
			else if (rtsWalker.getNumModified() == 0)
			{
				stdout.println("No RTS devices modified");
			}
			else if (session.hasModifiedNode())
			{
				session.commit();
			}
		}
		catch (Exception e)
		{
			// Errors are only printed; builtinMain still returns 0 for "on" and "off".
			stderr.println("Unexpected error " + e.getMessage());
		}
	}

	@Override
	public int builtinMain()
	{
		String subcommand = nextStringArg("").toLowerCase();
		if (subcommand.equals("help"))
		{
			stdout.println(info.usage);
		}
		else if (subcommand.equalsIgnoreCase("on"))
		{
			// Turning relative scheduling on makes the block visible, so IS_INVISIBLE is set to
			// false.
			setInvisibility(false);
		}
		else if (subcommand.equalsIgnoreCase("off"))
		{
			setInvisibility(true);
		}
		else
		{
			// An empty argument also lands here and returns 1.
			stdout.println("You must specify an argument of \"on\" or \"off\"");
			return 1;
		}
		return 0;
	}
}
