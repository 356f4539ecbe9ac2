/*
 * Uploads the modeled schedules for the equipment instance at the current node. The work happens
 * in a separate data session that is committed only after the load and an audit-log comment both
 * succeed. Exit code 1 means the command was run from the wrong node, and 2 means a CJException.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.sched.ModeledReadScheduleUtility;
import com.callazo.green.core.ui.UserSession;

public class Uploadschedules extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_COMMON;
		info.userPriv = 251;
		info.description = "Attempt to upload schedules for the current equipment\r\n" +
				".This will create/replace individual schedules at this equipment level.";
		info.usage = "uploadschedules";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * The category check runs before any session is opened, so the wrong location costs nothing.
	 */
	public int builtinMain()
	{
		CoreNode node = getCurrentNode();
		// category of equipment instances in the GEO tree
		if (!node.isInCategory(2105344))
		{
			stderr.println("Must run from an equipment instance in the GEO tree");
			return 1;
		}
		try
		{
			// The new data session is opened for the user of the current node's session.
			UserSession user = getCurrentNode().getSession().getUserSession();
			CoreDataSession session = null;
			try
			{
				session = CoreDataSession.open(user, 13);
				// The node is re-resolved inside the new session so that the load and the audit
				// entry are covered by this session's commit.
				CoreNode eqNode = session.getCorrespondingCoreNode(node);
				ModeledReadScheduleUtility.loadModeledSchedule((CoreEquipmentNode)eqNode);
				AuditLog.logComment(session.getOperator(), getCurrentNode(), "Uploaded schedules for " + eqNode.getDisplayName() + " (" + eqNode + ")");
				// If the load or the audit log throws, commit is skipped and the finally block
				// just closes the session.
				session.commit();
			}
			finally
			{
				if (session != null) session.close();
			}
			return 0;
		}
		catch (CJException e)
		{
			stderr.println("Cannot upload schdules: " + e.getMessage());
			return 2;
		}
	}
}
