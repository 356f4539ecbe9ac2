/*
 * Sets the test and balance mode of one airflow node from the request's airflowdbid and mode
 * parameters, then records the change in the audit log. execute opens a data session, looks the
 * node up by its numeric database id and hands it to setValue. setValue writes the mode string
 * into the node's flow_tab/test_balance_mode child and logs an audit comment built by
 * getAuditComment. execute then commits through the node's own session, so the audit entry is
 * written before that commit.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class SetAirflowBalanceMode extends AbstractCommand{

	private static final CJTrace trace = new CJTrace(SetAirflowBalanceMode.class);
	
	public SetAirflowBalanceMode(){
		
	}
	
	@Override
	public void execute() {

		String airflowdbid = request.getParameter("airflowdbid");
		String mode = request.getParameter("mode");

		CoreDataSession session = null;
		try{
			// The session is closed in the finally block whether the lookup, write or commit
			// succeeds or throws.
			session = CoreDataSession.open(webBrowserSession, 13);
			CoreNode airflowNode = session.getNode(Long.valueOf(airflowdbid));
			
			setValue(airflowNode, mode);
			airflowNode.getSession().commit();
			
		}catch (CJException e) {
			// A CJException from the lookup, write or commit only goes to the trace log; the user
			// gets no notice from this command.
			if (trace.on) trace.error("Failed to find airflow microblock " , e);
			return;
		}
		finally {
			if (session != null) session.close();
		}
		
	}
	
	public void setValue(CoreNode airflowNode, String mode) throws CJException
	{
		CoreNode modeNode = airflowNode.evalToNode("flow_tab/test_balance_mode");
		modeNode.setValueString(mode);
		AuditLog.logComment(airflowNode.getSession().getOperator(), airflowNode.findMyEquipment(), getAuditComment(airflowNode,mode));
	}
	
	
	/**
	 * Maps the mode code to a label chosen by node type; for example type 274 with mode "3" gives
	 * "<name> damper commanded to \"Calibrated Damper Open\"". A code with no match for that type,
	 * such as "7" on type 277, leaves command null and yields the unknown-mode text carrying the
	 * raw code.
	 */
	private String getAuditComment(CoreNode airflowNode, String mode)
	{
		String command = null;
		
		// VAV Modes
		if (airflowNode.getNodeType() == 274) {
			if (mode.equals("0"))
				command = "Automatic Control";
			else if (mode.equals("1"))
				command = "Calibrated Damper Close";
			else if (mode.equals("2"))
				command = "Damper Full Close";
			else if (mode.equals("3"))
				command = "Calibrated Damper Open";
			else if (mode.equals("4"))
				command = "Cool Max";
			else if (mode.equals("5"))
				command = "Heat Max";
			else if (mode.equals("6"))
				command = "Cool Min";
			else if (mode.equals("7"))
				command = "Heat Min";
			else if (mode.equals("8"))
				command = "Reheat Min";
			else if (mode.equals("9"))
				command = "Vent";
			
		// Duct Pressure Modes
		}else if (airflowNode.getNodeType() == 277) {
			if (mode.equals("0"))
				command = "Automatic Control";
			else if (mode.equals("1"))
				command = "Zero Cal";
			else if (mode.equals("2"))
				command = "Damper Full Close";
			else if (mode.equals("3"))
				command = "Damper Full Open";
			else if (mode.equals("4"))
				command = "Pressure Sensor Cal";
					
		// Zone Modes
		}else {
			// Any node type other than 274 and 277 uses this table, which knows codes "0" through
			// "6".
			if (mode.equals("0"))
				command = "Automatic Control";
			else if (mode.equals("1"))
				command = "Zero Flow";
			else if (mode.equals("2"))
				command = "Close Damper";
			else if (mode.equals("3"))
				command = "Dampers Full Open";
			else if (mode.equals("4"))
				command = "Cool Max Airflow";
			else if (mode.equals("5"))
				command = "Heat Max Airflow";
			else if (mode.equals("6"))
				command = "Occupied Min Airflow";
		}
		if (command != null)
			return airflowNode.getDisplayName() + " damper commanded to \"" + command + "\"";
		else 
			return airflowNode.getDisplayName() + " damper commanded to unknown mode \"" + mode + "\"";
	}

}
