/*
 * Stamps or clears checkout details after a write under the checkout key. A write to the boolean
 * done node sets its sibling date and time to the current moment and its operator sibling to the
 * session's login name, or clears all three when done is false. A write to one of the listed
 * measurement or calibration nodes instead stamps the date and time under lasttab_date_time and
 * fills tabtech_name and taborg_name, unless either name field already holds a temporary or
 * modified value. CJException failures in either branch are logged, not rethrown.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.Calendar;

/**
 * Implemented when user does a checkout.
 * When the checkbox is checked, the handler assigns the current date and time as
 * well as the logged on operator name to the sibling nodes.
 * When the checkbox is unchecked, those values are cleared.
 */
public class CheckoutPostWriteHandler implements PostWriteHandler
{
	public static final String CHECKOUT_POST_WRITE_HANLDER_KEY = "checkout";

	public void postWrite(String aHandlerKey, CoreNode node, NodeAttribute na, String oldValue, String action)
	{
		// The key is matched ignoring case; any other key makes the call do nothing.
		if (aHandlerKey.equalsIgnoreCase(CHECKOUT_POST_WRITE_HANLDER_KEY)) {
			if (node.getReferenceName().equalsIgnoreCase("done")) {
                CoreNode parent = node.getParent();
				try
				{
                    // The parent must have date, time and operator children of these node types
                    // for the casts to succeed.
                    CoreDateNode date = (CoreDateNode)parent.getChild("date");
                    CoreTimeNode time = (CoreTimeNode)parent.getChild("time");
                    CoreNode operator = parent.getChild("operator");

                    // The value just written to done picks the branch: false clears the three
                    // values, true stamps them.
                    boolean doneBool = ((CoreBooleanNode)node).getValue();

					if(!doneBool) {
                        date.clearAttribute(CoreNode.VALUE);
                        time.clearAttribute(CoreNode.VALUE);
                        operator.clearAttribute(CoreNode.VALUE);
					}
                    else {
                        final String opName = node.getSession().getOperator().getLoginName();
                        // use the current date/time
                        Calendar cal = Calendar.getInstance();
                        // One Calendar read feeds both the date and the time, so the two fields
                        // describe the same instant.
                        date.setValue(CJDateContent.fromCalendar(cal));
                        time.setValue(CJTimeContent.fromCalendar(cal));
    
                        operator.setValueString(opName);
                    }
				}
				catch (CJException cje)
				{
					CJProduct.logFault("CheckoutPostWriteHandler failed", cje);
				}
            }
			else if (node.getReferenceName().equalsIgnoreCase("Occ_Min_Flow_Meas") ||
					 node.getReferenceName().equalsIgnoreCase("Cl_Ht_Max_Flow_Meas") ||
					 node.getReferenceName().equalsIgnoreCase("Damp_Full_Open_Meas") ||
					 node.getReferenceName().equalsIgnoreCase("Occ_Min_Flow_Sens") ||
					 node.getReferenceName().equalsIgnoreCase("Cl_Ht_Max_Flow_Sens") ||
					 node.getReferenceName().equalsIgnoreCase("Damp_Full_Open_Sens") ||
					 node.getReferenceName().equalsIgnoreCase("calibrationflag") ||
					 node.getReferenceName().equalsIgnoreCase("min_heat") ||
					 node.getReferenceName().equalsIgnoreCase("max_heat") ||
					 node.getReferenceName().equalsIgnoreCase("min_cool") ||
					 node.getReferenceName().equalsIgnoreCase("max_cool") ||
					 node.getReferenceName().equalsIgnoreCase("reheat_min")||
                     node.getReferenceName().equalsIgnoreCase("Setpoint_Calibration"))

            {
    			try
    			{

                    // The stamp fields are normally found under the grandparent. When the
                    // grandparent's node type is 277 or 274 they are read from the parent instead,
                    // and the write is ignored when the parent's test_balance_mode equals "0"
                    // ignoring case or cannot be evaluated.
                    CoreNode parent = node.getParent().getParent();
                    if(parent.getNodeType() == 277 || parent.getNodeType() == 274) {
						parent = node.getParent();
						try
						{
							if (node.getParent().evalToNode("test_balance_mode").getValueString().compareToIgnoreCase("0") == 0)
								return;
						}
						catch (CoreExpressionException cee)
						{
							return;
						}
					}
                    CoreNode dtParent = parent.getChild("lasttab_date_time");
                    CoreDateNode date = (CoreDateNode)dtParent.getChild("date");
                    CoreTimeNode time = (CoreTimeNode)dtParent.getChild("time");
                    CoreStringNode operator = (CoreStringNode)parent.getChild("tabtech_name");
                    CoreStringNode org = (CoreStringNode)parent.getChild("taborg_name");

					// If the technician or organisation name is already pending or modified in
					// this session, the method returns before touching the date, time or names, so
					// those entries stay as they are.
					if (operator.hasTempValue() || org.hasTempValue() || operator.isModified() || org.isModified())
						return;

                    final String opName = node.getSession().getOperator().getLoginName();
                    final String orgName = "";
                    // use the current date/time
                    Calendar cal = Calendar.getInstance();
                    date.setValue(CJDateContent.fromCalendar(cal));
                    time.setValue(CJTimeContent.fromCalendar(cal));

                    operator.setValueString(opName);
                    org.setValueString(orgName);
				}
				catch (CJException cje)
				{
					CJProduct.logFault("CheckoutPostWriteHandler failed", cje);
				}
			}
		}
	}
}
