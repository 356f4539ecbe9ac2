/*
 * Runs a builtin command against its own copy of the process's current node, so a builtin such as
 * cd can move it, and the change is pushed to the process only after builtinMain returns.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

public abstract class CoreBuiltinBase extends CoreCommandBase {

	private static final CJTrace trace = new CJTrace(CoreBuiltinBase.class);
	
	private CoreNode originalNode;
	protected CoreNode currentNode;
	
	public CoreBuiltinBase() { }

	public abstract int builtinMain();
	
	public final int commandMain() {
		claimBuiltinMode();
		// The super getter is needed because this class overrides getCurrentNode to return the
		// local field.
		currentNode = originalNode = super.getCurrentNode(); // even "cd" commands want this
		int returnValue = builtinMain();
        // A reference comparison; a failure to store the new node is printed, but the builtin's
        // return value is still returned.
        if(currentNode!=originalNode) {
			try {
				super.setCurrentNode(currentNode);
			} catch (CoreDatabaseException e) {
				stderr.print("Builtin: error setting current working node: "+e);
			}
        }
		return returnValue;
	}
	
	public void openDataSession() {
		String errorMessage = "Internal Error - builtin tried to get its own data session.";
		stderr.println(errorMessage);
		trace.error(errorMessage);
		throw new CoreProcessQuitError(errorMessage); // die, badly, and let its parent process deal with it
	}
	
	public CoreNode getCurrentNode() { 	return currentNode;	}  /* let us cd */
	
	public void setCurrentNode(CoreNode node) { currentNode = node; }
    
	protected void showUsage(CoreProcInfo procInfo) {
		stdout.println(procInfo.description);
		stdout.println(procInfo.usage);
	}
	
}
