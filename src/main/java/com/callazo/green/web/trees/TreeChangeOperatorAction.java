package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.ajax.bean.TreeNode;
import com.callazo.green.web.data.CoreDataAccessLayer;
import com.callazo.green.web.util.Item;

import java.util.Map;

//This Action sets a new operator for the tree's permissions.
//If "callpostaction" is "true", a "post_changeOperator" message is created
//and posted after this operation completes.
public class TreeChangeOperatorAction extends TreeClientAction {
	public void handleAction(Map info) {

		/** changing trees operator        **/
		String sop = (String) info.get("operator");

		// Without "operator" nothing changes, and only the optional post action runs.
		if (sop != null) {
			TreeFamily family = getFamily();
			String tpID = (String) info.get("treeid");   // id of which family member

			try {
				CoreDataAccessLayer dal = (CoreDataAccessLayer) family.getDataAccessLayer();
				Operator op = Operator.getOperator(sop);
				dal.setOperator(op);
				// The family is reset only after the new operator is in place. If the lookup
				// fails, the old operator and tree stay, and navigation is still attempted.
				family.reset();
			} catch (CJException e) {
				CoreProduct.logFault("Could not find operator to set tree permissions ", e);
			}

			// If the UI provides a path as well- navigate after changing ...
			try {
				/** path to navigate to and expand to after changing operator */
				String destinationPath = (String) info.get("path");
				if (destinationPath != null) {
					// A null branch queues nothing. Otherwise its children are retrieved before
					// the select message, which is marked internal and expanding.
					Item navigateToMe = family.requestBranch(tpID, destinationPath, null);
					if (navigateToMe != null) {
						family.retrieveChildren(navigateToMe);
						TreeNode msg = family.createMessage(navigateToMe, "select");
						msg.setInternal(true);
						msg.setExpand(true);
						family.addUpdate(msg);
					}
				}
			} catch (CJException e) {
			}
		}

		// The post action carries every entry of info and is queued whether or not the operator
		// change succeeded.
		boolean doCallback = "true".equals(info.get("callpostaction"));
		//Issue Post Action here if required, passing any and all parameters that were actually
		// in 'info' and will serve as payload for this  ...
		if (doCallback) {
			TreeNode postAction = new TreeNode();
			postAction.setValues(info);
			postAction.setAction("post_changeOperator");
			getFamily().addUpdate(postAction);
		}
	}	
}
